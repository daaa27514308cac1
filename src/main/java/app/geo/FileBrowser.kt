package app.geo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.miberen.mapapp.util.FileBrowseActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Lets the user pick a file, either with Android's document picker or with the own
 * file browse activity.
 *
 * Activity results have to be forwarded to onActivityResult() and permission results
 * to onRequestPermissionsResult().
 */
class FileBrowser {

    /**
     * error is private, so outside this class a failure shows only as a null file.
     */
    class FileResult(val file: File? = null, private val error: Exception? = null)

    companion object DocumentPicker {

        /**
         * If available on the system, launch Android's document picker.
         *
         * @param activity the hosting Activity (needed for result).
         * @param reqCode the request code for the intent that's been fired.
         * @param mimeType the type of file.
         * @param extraTitle if not null an extra "*.extra.TITLE" value is added to the intent.
         */
        fun launchDocumentPicker(activity: Activity, reqCode: Int, mimeType: String = "*/*",
                                 extraTitle: String? = null): Boolean {

            // Returns false below API 24 so the caller can offer another way to pick a file.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false

            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = mimeType

            extraTitle?.let {
                intent.putExtra(Intent.EXTRA_TITLE, it)
            }

            activity.startActivityForResult(intent, reqCode)

            // The title is shown as a toast after the picker is started.
            extraTitle?.let {
                Toast.makeText(activity, it, Toast.LENGTH_LONG).show()
            }

            return true
        }
    }

    /**
     * Holds the options for the file picker.
     */
    class BrowseOptions {
        /**
         * If true, the own file browse activity is used even on Android 10 and later.
         */
        var useDocumentPicker: Boolean = false

        var startDir: String? = null

        var title: String? = null

        var extensions: Array<String>? = null

        var hintText: String? = null
    }

    /**
     * Stored by start() so the permission and activity callbacks can resume or match the same
     * request.
     */
    private var requestCode: Int = 0
    private var options: BrowseOptions? = null
    private var pendingFile: File? = null

    private var copyToFile: Boolean = false

    /**
     * Copy the stream to a file with the given name inside pendingFile.
     *
     * @param stream the input stream from the Android "Document Picker".
     * @param fileName the name of the file.
     */
    private suspend fun copyFileSuspend(stream: InputStream, fileName: String): FileResult = withContext(Dispatchers.IO) {
        try {
            // Taking only the name part drops any directories from the display name, so "../x"
            // becomes "x".
            val outFile = File(pendingFile, File(fileName).name)
            val baseDir = pendingFile
            if (baseDir != null) {
                // Canonical paths resolve ".." and links; the target must lie strictly inside
                // pendingFile, not be the directory itself. Without pendingFile the bare name is
                // used and this check is skipped.
                val basePath = baseDir.canonicalFile.toPath()
                val outPath = outFile.canonicalFile.toPath()
                if (outPath == basePath || !outPath.startsWith(basePath)) {
                    throw IOException("Invalid file name: $fileName")
                }
            }
            FileUtils.copyStreamToFile(stream, outFile)
            FileResult(outFile)
        } catch (e: Exception) {
            AppLog.logError(e)
            FileResult(null, e)
        }
    }

    /**
     * Call this method from within the hosting Activity's `Activity.onActivityResult` method.
     *
     * @param ctx a context (used for file naming or internal file access)
     * @param reqCode the "request code"
     * @param resultCode the "result code"
     * @param intent the intent result
     * @param cb the finishing callback.
     */
    fun onActivityResult(ctx: Context, reqCode: Int, resultCode: Int, intent: Intent?, cb: (file: FileResult?) -> Unit) {
        // This check comes before the request code match, so a cancel for any request code still
        // calls cb with null.
        if (resultCode != Activity.RESULT_OK || intent == null) {
            cb.invoke(null)
            return
        }

        // Results for other request codes never reach cb.
        when (reqCode) {
            requestCode -> {
                val uri = intent.data ?: return cb.invoke(null)

                if (!copyToFile) {
                    val file = FileUtils.getFileFromUri(uri)
                    cb.invoke(FileResult(file))
                } else {
                    val fileName = FileUtils.getDisplayName(ctx, uri) ?: return cb.invoke(null)

                    Toast.makeText(ctx, fileName, Toast.LENGTH_SHORT).show()

                    val coroutineScope = CoroutineScope(Dispatchers.Main)
                    // The stream is opened on the main thread; copyFileSuspend() copies on the IO
                    // dispatcher and cb runs on the main thread afterwards.
                    val inputStream = ctx.contentResolver.openInputStream(uri) ?: return cb.invoke(null)
                    coroutineScope.launch {
                        val result = inputStream.use { copyFileSuspend(it, fileName) }
                        withContext(Dispatchers.Main) {
                            cb.invoke(result)
                        }
                    }
                }
            }
        }

    }

    /**
     * Call this method from within the hosting Activity's `Activity.onRequestPermissionResult`
     * method.
     */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>,
                                   grantResults: IntArray) {

        if (grantResults.isEmpty()) return

        // Only the first result is checked, matching the single permission requested in start().
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) return

        if (requestCode != this.requestCode) return

        // Repeats start() with the stored values; with the permission now granted it goes on to
        // open a picker.
        start(activity, this.requestCode, options, pendingFile)
    }

    /**
     * Start the activity that allows the user to select a file.
     *
     * @param activity the calling activity
     * @param reqCode the request code for the file browser activity.
     * @param options optional extra data
     * @param pendingFile if not null this file will be used when result file denotes a remote file.
     */
    fun start(activity: Activity, reqCode: Int, options: BrowseOptions? = null, pendingFile: File? = null) {
        val appCtx = activity.applicationContext

        // Saved before the permission request so onRequestPermissionsResult() can resume with
        // them.
        this.pendingFile = pendingFile
        this.requestCode = reqCode
        this.options = options

        // request read access to external storage first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            // reqCode doubles as the permission request code, which onRequestPermissionsResult()
            // compares against.
            ActivityCompat.requestPermissions(activity, arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE), reqCode)
            return
        }

        // From API 29 the system picker is the default; its result is a content Uri, so it is
        // copied only when pendingFile is given.
        if (options?.useDocumentPicker != true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            copyToFile = pendingFile != null
            try {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                activity.startActivityForResult(intent, reqCode)
            } catch (e: Exception) {
                AppLog.logError(e)
                Toast.makeText(activity, "No file explorer installed", Toast.LENGTH_SHORT).show()
            }
            return
        }

        val fileBrowseIntent = Intent(appCtx, FileBrowseActivity::class.java).apply {
            action = "de.miberen.tilemapview.util.PICK_FILE"

            options?.let {
                // A String or a File is passed here, so the extra is stored as Serializable;
                // getExternalFilesDir() may give null.
                putExtra("start.dir", it.startDir ?: appCtx.getExternalFilesDir(null))
                it.title?.let { s ->
                    putExtra("com.miberen.filebrowser.TITLETEXT", s)
                }
                it.extensions?.let { exts ->
                    putExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY", exts)
                    putExtra("de.miberen.tilemapview.util.HINTTEXT", it.hintText ?: StringUtils.join(exts))

                }
            }
        }
        activity.startActivityForResult(fileBrowseIntent, reqCode)
    }
}
