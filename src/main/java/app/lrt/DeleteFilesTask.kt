/*
 * Walks every entry under startDir and deletes the regular files whose name ends with matchExpr.
 * It then finishes with the number of files actually deleted. Cancelling the task stops the walk
 * through the callback's isCancelled.
 */
package app.lrt

import android.app.Activity
import android.content.Context
import app.geo.CancelableCallback
import app.geo.FileUtils
import java.io.File

class DeleteFilesTask(
        activity: Activity, private val startDir: File, private val match: DeleteMatchMode,
        private val matchExpr: String
) : LongRunningTask(activity) {

    private var matchCount = 0

    override fun run() {
        isRunning = true
        // Reset so that a rerun counts from zero.
        matchCount = 0
        taskService.reportProgress(this, -1, "Started file deletion $matchExpr")
        FileUtils.walkFiles(startDir, object : CancelableCallback<File> {

            override val isCancelled: Boolean
                get() = this@DeleteFilesTask.isCancelled

            override fun deliver(t: File) {
                if (t.isFile) {
                    val name = t.name
                    if (name.endsWith(matchExpr)) {
                        // Only deletions that succeed are counted.
                        if (t.delete()) {
                            matchCount++
                        }
                    }
                }
            }
        })

        taskService.finishTaskWithMessage(this, "Deleted $matchCount matching files.", true)
        isRunning = false
    }

    override fun getDescription(ctx: Context): String {
        return "Deleting files ending with $matchExpr"
    }

    enum class DeleteMatchMode {
        ENDSWITH
    }
}
