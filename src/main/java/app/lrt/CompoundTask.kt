/*
 * Runs a fixed list of sub tasks one after another as one task, reporting one progress step per
 * sub task and finishing once at the end. Sub tasks are run by calling run() directly on the same
 * thread and are never attached to the service, so they are built with a sub task flag that skips
 * their own service calls. Cancelling stops later sub tasks from starting, but a sub task that is
 * already running is not told.
 */
package app.lrt

import android.app.Activity
import android.content.Context
import app.geo.AppLog
import com.miberen.mapapp.R

/**
 * A long running task consisting of further sub tasks.
 * A subtask is added by Constructor or the [addTask] method.
 */
open class CompoundTask protected constructor(
        activity: Activity, id: String, private val title: String,
        vararg tasks: LongRunningTask
) : LongRunningTask(activity, id) {

    private var tasks: Array<LongRunningTask>
    private val context: Context = activity.applicationContext

    init {
        // Spreads the vararg into an array that addTask can replace later.
        this.tasks = arrayOf(*tasks)
    }

    /**
     * Appends after the existing tasks by rebuilding the array. Subclasses call it from their init
     * blocks, which run after this class has set tasks.
     */
    protected fun addTask(task: LongRunningTask) {
        val tmp = ArrayList<LongRunningTask>()
        for (a in this.tasks) {
            tmp.add(a)
        }
        tmp.add(task)
        this.tasks = tmp.toTypedArray()
    }

    /**
     * Called to run the Task!
     */
    override fun run() {
        isRunning = true
        try {
            // Max is the sub task count plus one, so with three sub tasks the bar stands at 3 of 4
            // when the last one starts.
            taskService.setTaskMax(this, (tasks.size + 1).toLong())
            for ((idx, task) in tasks.withIndex()) {
                taskService.reportProgress(this, (idx + 1).toLong(), task.getDescription(context))
                // After a cancel the loop still reports a step for every remaining sub task but
                // does not run them.
                if (!isCancelled) {
                    task.run()
                }
            }
        } catch (e: Exception) {
            // An exception ends the loop and is logged, not rethrown, and finishTask still passes
            // true.
            AppLog.logError(e)
        } finally {
            taskService.finishTask(this, if (isCancelled) R.string.cancelled else R.string.finished, true)
            isRunning = false
        }
    }

    override fun getDescription(ctx: Context): String {
        return title
    }

}
