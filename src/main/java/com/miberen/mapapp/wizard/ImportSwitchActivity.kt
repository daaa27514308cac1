/*
 * Takes an incoming file uri, waits for the map tile source to initialize, picks an import screen
 * from the file's extension (or its detected content), forwards the uri to that screen and closes
 * itself. onCreate starts the initialization, and its callback hands the uri to
 * checkFileTypeAndContinue. That method detects the format on the IO dispatcher and may copy the
 * file into the cache directory. It then starts the chosen activity on the main thread. Every
 * failure path goes through showError, which also finishes the activity.
 */
package com.miberen.mapapp.wizard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.FeatureProvider
import com.miberen.mapapp.R
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.RestoreActivity
import com.miberen.mapapp.StorageHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.AppLog
import app.geo.DeviceUtils
import app.geo.FileUtils
import app.geo.MapImportLauncher
import app.geo.ShareUtils
import java.io.File

class ImportSwitchActivity : AppCompatActivity() {

    private enum class ImportFormat {
        Map,
        GeoItems,
        Shapes,
        BackupFile
    }

    /**
     * Read once in onCreate; when true, the cache copy is skipped and the original uri is
     * forwarded unchanged.
     */
    private var startFromApp = false

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_switch)

        val intent = intent ?: return
        startFromApp = intent.getBooleanExtra("start_from_app", false)
        val uri = intent.data
        if (uri == null) {
            showError("Uri is null !!")
        } else {
            val specifics = MapAppSpecificsLoader.getSpecifics(this)
            val tileSource = specifics.createTileSource(application)
            tileSource.initialize(application, object : FeatureProvider.InitCallback {
                override fun onInitialized(initResult: FeatureProvider.InitResult) {
                    // The callback may arrive after the activity began finishing or was destroyed,
                    // so those cases are treated like an init error and never reach navigation.
                    if (initResult.state == FeatureProvider.InitResult.InitState.ERROR || isFinishing || DeviceUtils.isActivityDestroyed(
                            this@ImportSwitchActivity
                        )
                    ) {
                        showError("init had error")
                    } else {
                        checkFileTypeAndContinue(uri)
                    }
                }
            })
        }
    }

    private fun checkFileTypeAndContinue(uri: Uri) {
        val ctx = applicationContext
        // decide the format in the background; unless started from within the app,
        // the content is also copied to a cache file and passed on as a shareable uri
        CoroutineScope(Dispatchers.Main).launch {
            // Declared outside withContext so the copy step below can reuse the reported file
            // name; it stays null when no file info is available.
            var fi: FileUtils.FileInfo? = null
            val format = withContext(Dispatchers.IO) {
                fi = FileUtils.getFileInfo(ctx, uri)
                // Without file info the content is treated as geo items, and because fi stays null
                // the copy step is skipped too.
                if (fi == null) {
                    ImportFormat.GeoItems
                } else {
                    val ext = FileUtils.getExtension(fi!!.name)
                    // Branches are checked in order and case-insensitively: a missing extension or
                    // "trip.GPX" gives GeoItems, "x.atlbackup" gives BackupFile, "a.json" gives
                    // Shapes, and any other extension falls through to content detection.
                    when {
                        (ext == null) || (
                                ext.equals("gpx", true)
                                        || ext.equals("kml", true)
                                        || ext.equals("kmz", true)
                                ) -> ImportFormat.GeoItems
                        (ext != null) && (ext.equals("atlbackup", true)) -> ImportFormat.BackupFile
                        // ext is non-null here, since a null extension already matched the first
                        // branch.
                        ext.equals("geojson", true) || ext.equals("json", true) -> ImportFormat.Shapes
                        else -> {
                            when (MapImportLauncher.detectFormat(ctx, uri)) {
                                // Content that cannot be recognized as a map is still offered to
                                // the geo items import.
                                MapImportLauncher.MapFormat.UNKNOWN -> ImportFormat.GeoItems // fall back
                                else -> ImportFormat.Map
                            }
                        }
                    }
                }
            }

            var uriToUse: Uri = uri

            fi?.let {
                // copy the content to a cache file and use a shareable uri of that file
                if (startFromApp) return@let
                val copiedFile = withContext(Dispatchers.IO) {
                    // File(name).name keeps only the last path segment, so "dir/b.gpx" becomes
                    // "b.gpx" inside the cache directory.
                    val f = File(StorageHelper.getCacheDir(ctx), File(it.name).name)
                    try {
                        // If the canonical parent differs from the cache directory (for example a
                        // name of ".."), nothing is copied.
                        if (f.canonicalFile.parentFile != f.parentFile?.canonicalFile) {
                            null
                        } else {
                            // A null stream yields no copy, and the original uri is used.
                            contentResolver.openInputStream(uri)?.let { inStream ->
                                FileUtils.copyStreamToFile(inStream, f)
                                f
                            }
                        }
                    } catch (e: Exception) {
                        // Any copy failure is only logged; the import continues with the original
                        // uri.
                        AppLog.logError(e)
                        null
                    }
                }
                if (copiedFile != null) {
                    // The shareable uri of the cached copy replaces the incoming uri as the
                    // forwarded data.
                    uriToUse = ShareUtils.getShareUri(ctx, copiedFile)
                }
            }

            withContext(Dispatchers.Main) {
                val intent = when (format) {
                    ImportFormat.GeoItems -> Intent(ctx, ImportGeoDataActivity::class.java)
                    ImportFormat.Shapes -> Intent(ctx, ImportShapesActivity::class.java)
                    // The restore screen receives the original uri as an extra, while its data
                    // holds uriToUse, which may point to the cached copy.
                    ImportFormat.BackupFile -> Intent(ctx, RestoreActivity::class.java).apply {
                        this@apply.putExtra("backup_file_uri", uri)
                    }
                    else -> Intent(ctx, AddMapAssistantActivity::class.java)
                }
                intent.data = uriToUse
                startActivity(intent)
                // Finishing removes this screen from the back stack once the next screen is
                // started.
                finish()
            }
        }
    }

    private fun showError(msg: String) {
        // The toast shows a generic message only while the activity is alive; msg goes only to the
        // log, and finish runs either way.
        if (DeviceUtils.isActivityAlive(this)) {
            Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show()
        }
        AppLog.logMessage(msg)
        finish()
    }
}
