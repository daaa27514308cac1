/*
 * Deletes a directory tree through FileUtils.clearDirectory. It passes a Cancellable that forwards
 * progress to the service and through which cancel() can stop the deletion. The task finishes as
 * successful only when no IOException was caught.
 */
package app.lrt

import android.app.Activity
import android.content.Context
import app.geo.Cancellable
import app.geo.FileUtils
import com.miberen.mapapp.R
import java.io.File
import java.io.IOException

/**
 * Task for deleting a specific directory and all its sub directories and files.
 */
class DeleteDirTask(activity: Activity, id: String, private val dirToDelete: File)
    : LongRunningTask(activity, id) {

    private var deleteListener: Cancellable? = null

    /**
     * Create a [DeleteDirTask] instance.
     *
     * @param activity The starting [Activity].
     * @param dir2Delete The directory to be deleted.
     */
    constructor(activity: Activity, dir2Delete: File) : this(activity, DeleteDirTask::class.java.name, dir2Delete)

    override fun cancel() {
        // Before run() has created the listener, cancel() does nothing and isCancelled stays
        // false.
        if (deleteListener != null) {
            deleteListener!!.cancel()
            isCancelled = true
        }
    }

    override fun run() {

        try {
            isRunning = true

            deleteListener = object : Cancellable() {

                private var first = true

                override fun onProgress(progress: Int, max: Int) {
                    // The first progress callback sets the max; later changes to max are ignored.
                    if (first) {
                        taskService.setTaskMax(this@DeleteDirTask, max.toLong())
                        first = false
                    }
                    taskService.reportProgress(this@DeleteDirTask, progress.toLong(), null)
                }
            }
            deleteListener?.also { FileUtils.clearDirectory(dirToDelete, it) }
        } catch (e: IOException) {
            error = e
        } finally {
            isRunning = false
        }
        // Success is passed as error == null, so a caught IOException ends the task as failed.
        taskService.finishTask(this, R.string.finished, error == null)
    }

    override fun getDescription(ctx: Context): String {
        return ctx.getString(R.string.deleting_0, dirToDelete.absolutePath)
    }
}
