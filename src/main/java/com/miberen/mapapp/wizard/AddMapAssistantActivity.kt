/*
 * Takes the map from the intent's data, or launches the system open-document picker and waits for
 * its result; a cancelled pick or a result without a URI finishes the activity. importMap works
 * off the main thread: it detects the format when the request named none, then copies the content
 * into the map files folder. Back on the main thread it starts the add-layer screen with the file
 * path and, when one is known, the layer class name. The activity finishes after every import
 * attempt, whether it succeeded or failed.
 */
package com.miberen.mapapp.wizard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import app.geo.AppLog
import app.geo.FileUtils
import app.geo.MapImportLauncher
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.AddOfflineArchiveMapActivity
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.BaseActivity
import com.miberen.mapapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Adds a map file picked with the system document picker (or handed over as intent data): copies it
 * into the app's map files folder and opens the screen that adds the layer for its format. The
 * extra "pickMap" names the expected [MapImportLauncher.MapFormat] code.
 */
class AddMapAssistantActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity has already started the picker or the import, so neither is started
        // again.
        if (savedInstanceState != null) return

        val uri = intent.data
        if (uri != null) {
            importMap(uri)
        } else {
            val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // Any type is accepted; the request extra or detection decides the format later.
                type = "*/*"
            }
            @Suppress("DEPRECATION")
            startActivityForResult(pick, REQUEST_PICK_MAP)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK_MAP) return
        val uri = data?.data
        if (resultCode == Activity.RESULT_OK && uri != null) {
            importMap(uri)
        } else {
            finish()
        }
    }

    private fun importMap(uri: Uri) {
        val ctx = applicationContext
        CoroutineScope(Dispatchers.Main).launch {
            // The expected format comes with the request; a file opened from elsewhere is judged by
            // its name and first line.
            var format = MapImportLauncher.MapFormat.fromCode(intent.getIntExtra("pickMap", -1))
            // A missing "pickMap" extra is passed to fromCode as -1. Detection and copying both
            // run on the IO dispatcher; any exception from either is logged and turns into null,
            // which shows the error toast.
            val mapFile = withContext(Dispatchers.IO) {
                try {
                    if (format == MapImportLauncher.MapFormat.UNKNOWN) {
                        format = MapImportLauncher.detectFormat(ctx, uri)
                    }
                    copyToMapFiles(uri)
                } catch (e: Exception) {
                    AppLog.logError(e)
                    null
                }
            }

            if (mapFile == null) {
                Toast.makeText(ctx, R.string.error_occurred, Toast.LENGTH_LONG).show()
            } else {
                // MBTILES goes to the offline archive screen; every other format, UNKNOWN
                // included, goes to the locally rendered map screen.
                val target = if (format == MapImportLauncher.MapFormat.MBTILES) {
                    AddOfflineArchiveMapActivity::class.java
                } else {
                    AddLocalRenderedMapActivity::class.java
                }
                val next = Intent(this@AddMapAssistantActivity, target)
                // The class name extra is added only when layerClassForFormat returns a class.
                MapImportLauncher.layerClassForFormat(ctx, format)?.let {
                    next.putExtra("tc_classname", it.name)
                }
                next.putExtra("fpath", mapFile.absolutePath)
                startActivity(next)
            }
            // Reached after both the error toast and the start of the next screen.
            finish()
        }
    }

    private fun copyToMapFiles(uri: Uri): File? {
        // A file URI is used where it lies, with no copy.
        if (uri.scheme == "file") {
            return uri.path?.let { File(it) }
        }
        val dir = AppUtils.getMapFilesDir(applicationContext) ?: return null
        // Only the last segment of the display name is kept, so the copy is placed directly in
        // dir. A missing folder or name gives null.
        val name = FileUtils.getDisplayName(applicationContext, uri)?.let { File(it).name } ?: return null
        val dest = File(dir, name)
        // If no stream can be opened, the result is null and the caller shows the error toast.
        contentResolver.openInputStream(uri)?.use { FileUtils.copyStreamToFile(it, dest) } ?: return null
        return dest
    }

    companion object {
        private const val REQUEST_PICK_MAP = 4719
    }
}
