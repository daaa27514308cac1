/*
 * In onCreate, a BackupStatsUpdater receives the count views and the share button, which starts
 * disabled, and fills the counts in a lifecycle coroutine. Sharing runs on the IO dispatcher.
 * writeBackupFile zips whichever databases exist into a timestamped .atlbackup file, and
 * BackupFileCreator turns that file into the file to share. Back on the main thread, the share
 * sheet is opened with that file, or an error toast is shown if any step gave null. The four count
 * fields are read and written only through the companion's accessors, which take the activity.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.geo.AppLog
import app.geo.ShareUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Backup: shows how many waypoints, tracks, routes and photos are stored and shares a backup file
 * (.atlbackup, a zip of the waypoint, track and route databases) that the import can restore.
 */
class BackupActivity : BaseActivity() {

    /**
     * The counts start at 0 and are changed only through the companion setters.
     */
    private var waypointCount = 0L
    private var trackCount = 0L
    private var routeCount = 0L
    private var photoCount = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val shareButton = findViewById<Button>(R.id.bt_share)
        // The button starts disabled and is handed to BackupStatsUpdater below.
        shareButton.isEnabled = false
        shareButton.setOnClickListener { shareBackup() }

        val updater = BackupStatsUpdater(
            findViewById<TextView>(R.id.tv_waypoint_count), this,
            findViewById<TextView>(R.id.tv_track_count),
            findViewById<TextView>(R.id.tv_route_count), true,
            findViewById<TextView>(R.id.tv_photo_count), shareButton
        )
        // Runs in lifecycleScope, so the update is cancelled if the activity is destroyed.
        lifecycleScope.launch { updater.update() }
    }

    private fun shareBackup() {
        lifecycleScope.launch {
            // Zipping and file creation stay off the main thread. The result is null if
            // writeBackupFile or createBackupFile gives null.
            val shared = withContext(Dispatchers.IO) {
                writeBackupFile()?.let { BackupFileCreator(it, this@BackupActivity).createBackupFile() }
            }
            if (shared != null) {
                try {
                    // A failure to share is only logged; no toast is shown for it.
                    ShareUtils.shareFile(this@BackupActivity, shared, null, shared.name)
                } catch (e: Exception) {
                    AppLog.logError(e)
                }
            } else {
                Toast.makeText(this@BackupActivity, R.string.error_occurred, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Zips the item databases into the app's backup folder.
     */
    private fun writeBackupFile(): File? {
        // Gives null when there is no backup folder or it cannot be created; the caller then shows
        // the error toast.
        val dir = StorageHelper.getBackupDir(this) ?: return null
        if (!dir.exists() && !dir.mkdirs()) return null
        // Locale.US keeps the timestamp digits ASCII whatever the device language. The name has
        // one-second resolution, and FileOutputStream replaces an existing file of the same name.
        val name = "backup-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".atlbackup"
        val out = File(dir, name)
        return try {
            ZipOutputStream(FileOutputStream(out)).use { zip ->
                for (db in BACKUP_DATABASES) {
                    val f = getDatabasePath(db)
                    // A missing database is skipped, so the zip can hold fewer than three entries,
                    // or none.
                    if (!f.exists()) continue
                    // Each entry is named by the bare database file name, with no folder part.
                    zip.putNextEntry(ZipEntry(db))
                    FileInputStream(f).use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            out
        } catch (e: Exception) {
            // Any failure while zipping is logged and turned into null, which the caller reports
            // with a toast.
            AppLog.logError(e)
            null
        }
    }

    companion object {
        /**
         * These names are resolved with getDatabasePath, i.e. in the app's own database folder.
         */
        private val BACKUP_DATABASES = arrayOf("waypoints.db", "tracks.db", "routes.db")

        /**
         * The accessors take the activity so that code outside the instance can read and set its
         * private counts.
         */
        fun getWaypointCount(activity: BackupActivity) = activity.waypointCount
        fun setWaypointCount(activity: BackupActivity, count: Long) { activity.waypointCount = count }
        fun getTrackCount(activity: BackupActivity) = activity.trackCount
        fun setTrackCount(activity: BackupActivity, count: Long) { activity.trackCount = count }
        fun getRouteCount(activity: BackupActivity) = activity.routeCount
        fun setRouteCount(activity: BackupActivity, count: Long) { activity.routeCount = count }
        fun getPhotoCount(activity: BackupActivity) = activity.photoCount
        fun setPhotoCount(activity: BackupActivity, count: Long) { activity.photoCount = count }
    }
}
