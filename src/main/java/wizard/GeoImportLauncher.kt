/*
 * Starts a geo-data import from a FragmentActivity. Each import entry point first checks that the
 * app is licensed, then asks for storage read permission, and only then opens a file chooser. On
 * Android N and later the system open-document picker is used, either through a supplied
 * ActivityResultLauncher or through a request code. Earlier versions open the in-app file browser,
 * filtered by extension. The host activity must forward its results to handleActivityResult and
 * onPermissionResult, which pass the chosen Uri on to ImportSwitchActivity or resume the picker
 * once permission has been asked. The last browsed directory is kept in the activity's private
 * preferences between imports.
 */
package wizard

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.StorageHelper as AppUtils
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.wizard.ImportGeoDataActivity
import com.miberen.mapapp.wizard.ImportSwitchActivity
import app.geo.MimeTypes
import app.geo.StringUtils
import app.geo.getErrorMessage
import java.io.File

object GeoImportLauncher {

    /**
     * Evaluated once, when the object is first used, and then decides for every launch between the
     * document picker (API 24 and up) and the in-app file browser.
     */
    private val useDocumentLauncher = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    /**
     * When the application is not licensed, this shows the default dialog and returns false, and
     * every caller then stops the import.
     */
    internal fun ensureInitialized(activity: FragmentActivity): Boolean {
        if (!AppUtils.isLicensed(activity.application)) {
            AppUtils.showDefaultDialog(activity)
            return false
        }
        return true
    }

    // Returns true when the permission still has to be granted and was requested.
    private fun ensureStoragePermission(activity: FragmentActivity): Boolean {
        // Below API 23 permissions are granted at install time, so nothing is requested and the
        // method returns false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The answer arrives later in the activity, and onPermissionResult matches this
                // same request code to resume the import.
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    34587
                )
                return true
            }
        }
        return false
    }

    /**
     * The generic XML and plain-text types are added after the types mapped from the extensions.
     * If the mapping returns null, only these three types remain.
     */
    private fun buildMimeTypes(extensions: Array<String>): List<String> {
        val mimeTypes = ArrayList<String>()
        MimeTypes.getMimeTypesForExtensions(extensions)?.let { values ->
            mimeTypes.addAll(values)
        }
        mimeTypes.add("application/xml")
        mimeTypes.add("text/plain")
        mimeTypes.add("text/xml")
        return mimeTypes
    }

    /**
     * Used by startImport and after a permission request. It passes no MIME types to the document
     * picker, and on older versions it filters by the default formats.
     */
    private fun launchPicker(activity: FragmentActivity, launcher: ActivityResultLauncher<Intent>? = null) {
        if (useDocumentLauncher) {
            launchDocumentPicker(activity, launcher, null)
        } else {
            launchFileBrowser(activity, ImportGeoDataActivity.defaultFormats)
        }
    }

    fun startImport(activity: FragmentActivity) {
        if (!ensureInitialized(activity)) return
        // If permission was just requested, the import stops here and restarts from
        // onPermissionResult.
        if (ensureStoragePermission(activity)) return
        launchPicker(activity)
    }

    /**
     * The import methods differ only in which format list from ImportGeoDataActivity they hand to
     * the picker or the browser.
     */
    fun importGeoData(
        activity: FragmentActivity,
        launcher: ActivityResultLauncher<Intent>? = null
    ) {
        if (!ensureInitialized(activity)) return
        if (ensureStoragePermission(activity)) return
        if (useDocumentLauncher) {
            launchDocumentPicker(
                activity,
                launcher,
                buildMimeTypes(ImportGeoDataActivity.geoDataFormats)
            )
        } else {
            launchFileBrowser(activity, ImportGeoDataActivity.geoDataFormats)
        }
    }

    fun importSecondaryFormats(
        activity: FragmentActivity,
        launcher: ActivityResultLauncher<Intent>? = null
    ) {
        if (!ensureInitialized(activity)) return
        if (ensureStoragePermission(activity)) return
        if (useDocumentLauncher) {
            launchDocumentPicker(
                activity,
                launcher,
                buildMimeTypes(ImportGeoDataActivity.secondaryFormats)
            )
        } else {
            launchFileBrowser(activity, ImportGeoDataActivity.secondaryFormats)
        }
    }

    fun importDefaultFormats(
        activity: FragmentActivity,
        launcher: ActivityResultLauncher<Intent>? = null
    ) {
        if (!ensureInitialized(activity)) return
        if (ensureStoragePermission(activity)) return
        if (useDocumentLauncher) {
            launchDocumentPicker(
                activity,
                launcher,
                buildMimeTypes(ImportGeoDataActivity.defaultFormats)
            )
        } else {
            launchFileBrowser(activity, ImportGeoDataActivity.defaultFormats)
        }
    }

    fun handleActivityResult(
        activity: FragmentActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // A cancelled or empty result returns false, so the caller can treat the result as not
        // handled here.
        if (resultCode != Activity.RESULT_OK || data == null) return false
        val uri = data.data
        return when (requestCode) {
            // result of the file browser: remember the directory for the next import
            9845 -> {
                // For example, picking /sdcard/maps/track.gpx stores /sdcard/maps, and
                // launchFileBrowser then starts there on the next import.
                val prefs = activity.getPreferences(Context.MODE_PRIVATE)
                val file = File(uri!!.path!!)
                prefs.edit {
                    putString("last_import_dir", file.parent)
                }
                startImportSwitch(activity, uri)
                true
            }

            // result of the document picker
            9846 -> {
                startImportSwitch(activity, uri)
                true
            }

            else -> false
        }
    }

    fun onPermissionResult(activity: FragmentActivity, requestCode: Int): Boolean {
        // Any other request code returns false. This one resumes through launchPicker, so the
        // picker opens with its default setup rather than the format list of the import that asked
        // for permission.
        if (requestCode == 34587) {
            launchPicker(activity)
            return true
        }
        return false
    }

    private fun launchFileBrowser(activity: FragmentActivity, extensions: Array<String>) {
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        // Falls back to the parent of the external storage directory when no import directory has
        // been saved yet.
        val startDir = prefs.getString(
            "last_import_dir",
            android.os.Environment.getExternalStorageDirectory().parent
        )
        // The action and the extra keys are what FileBrowseActivity reads. The extensions also
        // serve as the hint text, joined by StringUtils.join.
        val intent = Intent(activity, FileBrowseActivity::class.java).apply {
            action = "de.miberen.tilemapview.util.PICK_FILE"
            putExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY", extensions)
            putExtra("start.dir", startDir)
            putExtra(
                "de.miberen.tilemapview.util.HINTTEXT",
                StringUtils.join(extensions)
            )
        }
        // The result comes back through handleActivityResult under this request code, which also
        // saves the directory.
        activity.startActivityForResult(intent, 9845)
    }

    private fun launchDocumentPicker(
        activity: FragmentActivity,
        launcher: ActivityResultLauncher<Intent>?,
        mimeTypes: List<String>?
    ) {
        // Any exception thrown while launching, such as no activity being able to handle the
        // intent, is shown as a long toast and is not propagated.
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
            // With a launcher, the result goes to the launcher's own callback and not to
            // handleActivityResult. Without one, request code 9846 routes it there.
            if (launcher != null) {
                launcher.launch(intent)
            } else {
                activity.startActivityForResult(intent, 9846)
            }
        } catch (e: Exception) {
            Toast.makeText(activity, e.getErrorMessage(activity), Toast.LENGTH_LONG).show()
        }
    }

    private fun startImportSwitch(activity: FragmentActivity, uri: Uri?) {
        // The chosen Uri travels as intent data, together with the start_from_app flag.
        activity.startActivity(Intent(activity, ImportSwitchActivity::class.java).apply {
            data = uri
            putExtra("start_from_app", true)
        })
    }
}
