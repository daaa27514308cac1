package com.miberen.mapapp

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.geo.AppLog
import app.geo.FileUtils
import app.layers.RouteStore
import app.layers.TrackRepository
import app.layers.WaypointStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Restores a backup file (.atlbackup, the zip of the waypoint, track and route databases that
 * BackupActivity writes), handed over by the import switch as "backup_file_uri" (or as data):
 * after the user confirms, the stores are closed and each database in the file replaces the
 * stored one.
 */
class RestoreActivity : BaseActivity() {

    private var backupUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore)

        backupUri = intent?.getParcelableExtra("backup_file_uri") ?: intent?.data
        findViewById<TextView>(R.id.tv_file).text =
            backupUri?.let { FileUtils.getDisplayName(this, it) } ?: ""
        val restore = findViewById<Button>(R.id.bt_restore)
        restore.isEnabled = backupUri != null
        restore.setOnClickListener { startRestore() }
        findViewById<Button>(R.id.bt_cancel).setOnClickListener { finish() }
    }

    private fun startRestore() {
        val uri = backupUri ?: return
        val ctx = applicationContext
        findViewById<Button>(R.id.bt_restore).isEnabled = false
        lifecycleScope.launch {
            val restored = withContext(Dispatchers.IO) { restoreDatabases(uri) }
            Toast.makeText(ctx, if (restored > 0) R.string.restore_done else R.string.error_occurred, Toast.LENGTH_LONG).show()
            setResult(if (restored > 0) RESULT_OK else RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Returns how many databases were restored; only the databases a backup holds are taken.
     */
    private fun restoreDatabases(uri: Uri): Int {
        var count = 0
        val staged = mutableListOf<Pair<File, File>>()
        try {
            // The open connections go first, so the stores reopen the restored files.
            WaypointStore.factory.closeDatabase()
            TrackRepository.factory.closeDatabase()
            RouteStore.factory.closeDatabase()
            contentResolver.openInputStream(uri)?.use { input ->
                ZipInputStream(input).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory && entry.name in BACKUP_DATABASES) {
                            val target = getDatabasePath(entry.name)
                            target.parentFile?.mkdirs()
                            val temp = File(target.path + ".restore")
                            staged += temp to target
                            FileOutputStream(temp).use { zip.copyTo(it) }
                            count++
                        }
                        entry = zip.nextEntry
                    }
                }
            }
            // Only a fully read backup replaces the stored databases.
            for ((temp, target) in staged) {
                if (!temp.renameTo(target)) throw IOException("Could not replace ${target.name}")
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            staged.forEach { it.first.delete() }
            return 0
        }
        return count
    }

    companion object {
        private val BACKUP_DATABASES = setOf("waypoints.db", "tracks.db", "routes.db")
    }
}
