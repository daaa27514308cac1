/*
 * Deletes the "-shm" and "-wal" files stored beside a database file, if they exist, and logs each
 * attempt.
 */
package app.geo

import java.io.File

object DatabaseFiles {

    /**
     * Delete the "-shm" and "-wal" files of the database, if present.
     */
    fun deleteSidecarFiles(dbFile: File) {
        File(dbFile.parentFile, dbFile.name + "-shm").also { f ->
            if (f.exists()) {
                val deleted = f.delete()
                // Logs the result of delete(), so a file that exists but could not be removed
                // shows up as false.
                AppLog.logMessage("${f.absolutePath} deleted: $deleted")
            }
        }

        File(dbFile.parentFile, dbFile.name + "-wal").also { f ->
            if (f.exists()) {
                val deleted = f.delete()
                AppLog.logMessage("${f.absolutePath} deleted: $deleted")
            }
        }
    }
}
