/*
 * Removes empty directories below startDir depth first, so a chain of nested empty directories
 * collapses from the bottom up in one run. startDir itself is never removed. Run on its own, the
 * task finishes through the service; as a sub task it makes no service calls.
 */
package app.lrt

import android.app.Activity
import android.content.Context
import app.geo.AppLog
import app.geo.FileUtils
import com.miberen.mapapp.R
import java.io.File

class RemoveEmptyDirsTask(
        activity: Activity,
        private val startDir: File, private val subTask: Boolean
) : LongRunningTask(activity) {

    /**
     * A dir is regarded as removable if it contains no sub dirs and at most one file;
     * a single ".nomedia" file gets deleted.
     */
    private fun isRemovableDir(dir: File): Boolean {
        val subDirs = FileUtils.listDirectories(dir)
        if (subDirs.isNotEmpty()) {
            return false
        }

        val files = FileUtils.listRegularFiles(dir)
        if (files.size > 1) {
            return false
        }
        if (files.size == 1) {
            // Side effect: a lone .nomedia file is deleted here, before the caller deletes the
            // directory.
            if (".nomedia" == files[0].name) {
                files[0].delete()
            }
        }

        return true
    }

    private fun removeEmptyDirs(file: File) {
        for (subDir in FileUtils.listDirectories(file)) {
            // Checked before each directory at every depth. After a cancel, the directories
            // already walked can still be removed as the recursion unwinds.
            if (isCancelled) {
                return
            }
            // Children go first, so a directory emptied by this call can be removed right after
            // it.
            removeEmptyDirs(subDir)
            if (isRemovableDir(subDir)) {
                AppLog.debugLog("Deleting dir " + subDir.absolutePath)
                subDir.delete()
            }
        }
    }

    override fun run() {
        // A missing start, or one that is not a directory, returns without marking the task
        // running or finishing it.
        if (!startDir.isDirectory) {
            return
        }

        isRunning = true
        try {
            removeEmptyDirs(startDir)
        } finally {
            if (!subTask) {
                taskService.finishTask(this, if (isCancelled) R.string.cancelled else R.string.finished, true)
            }
            isRunning = false
        }
    }

    override fun getDescription(ctx: Context): String {
        return ctx.getString(R.string.removing_empty_folder)
    }

}
