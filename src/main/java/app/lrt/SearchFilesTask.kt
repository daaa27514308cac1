/*
 * Walks startDir and collects the entries whose name ends with matchExpr. It keeps only regular
 * files or only directories, as entryType demands, then finishes with a message giving the number
 * found. The collected list is used only for that count.
 */
package app.lrt

import android.app.Activity
import android.content.Context
import app.geo.CancelableCallback
import app.geo.FileUtils
import java.io.File

class SearchFilesTask(
        activity: Activity, private val startDir: File,
        private val entryType: EntryType, private val match: SearchMatchMode, private val matchExpr: String
) : LongRunningTask(activity) {

    override fun run() {
        isRunning = true
        taskService.reportProgress(this, -1, "Started searching for $matchExpr")
        val result = ArrayList<File>()

        FileUtils.walkFiles(startDir, object : CancelableCallback<File> {

            private var cancelled = false

            override val isCancelled: Boolean
                get() = cancelled

            override fun deliver(t: File) {
                // FILE drops anything that is not a regular file, and FOLDER drops anything that
                // is not a directory.
                if (entryType == EntryType.FILE && !t.isFile) {
                    return
                }
                if (entryType == EntryType.FOLDER && !t.isDirectory) {
                    return
                }

                val name = t.name
                if (name.endsWith(matchExpr)) {
                    result.add(t)
                }
            }
        })

        var msg: String? = null
        if (result.size > 0) {
            // The message says files even when FOLDER entries were matched.
            msg = "Found " + result.size + " files in " + startDir.absolutePath
        } else {
            msg = "No matching files found in dir " + startDir.absolutePath
        }
        // isRunning is cleared before the finish call here, where DeleteFilesTask clears it after.
        isRunning = false
        taskService.finishTaskWithMessage(this, msg, true)
    }

    override fun getDescription(ctx: Context): String {
        return "Searching for matching files..."
    }

    enum class SearchMatchMode {
        ENDSWITH
    }

    enum class EntryType {
        FILE,
        FOLDER
    }
}
