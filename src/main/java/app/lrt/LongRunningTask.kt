package app.lrt

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.lrt.LongRunningTaskService

/**
 * A long running background task.
 *
 * @param startingActivity The activity that starts the task.
 * @param id The id of the task aka the class name of the implementation by default.
 */
abstract class LongRunningTask : Runnable, Parcelable {

    /**
     * The starting activity's class is kept instead of the activity, so the task holds no
     * reference to that activity instance.
     */
    val activityClass: Class<out Activity>

    /**
     * The ID of the task.
     */
    val id: String

    var message: String? = null
        private set

    var progress: Long = 0L

    /**
     * `true` if the task is currently running, `false` otherwise.
     */
    var isRunning: Boolean = false

    /**
     * Application context from the starting activity, so it stays valid after that activity is
     * destroyed.
     */
    val appContext: Context

    /**
     * Set to "true" to cancel the task. The getter has its own JVM name, so tasks that are also
     * tile visitors can implement [app.geo.TileWalker.TileVisitor.isCancelled].
     */
    @get:JvmName("isTaskCancelled")
    protected var isCancelled = false

    /**
     * Time the service started the task, in milliseconds since the epoch.
     */
    var startTimeStamp: Long = 0L

    /**
     * Optional [PendingIntent] attached to the task.
     */
    var pendingIntent: PendingIntent? = null

    /**
     * The error that might have occured while executing the task.
     */
    var error: Exception? = null
        protected set

    /**
     * Returns a user-visible description of the task.
     */
    abstract fun getDescription(ctx: Context): String

    /**
     * Reference to the service the task is attached to.
     */
    protected lateinit var taskService: LongRunningTaskService

    protected constructor(startingActivity: Activity) {
        activityClass = startingActivity.javaClass
        // By default the id is the implementation's class name, so all instances of one class
        // share the same id.
        id = this.javaClass.name
        appContext = startingActivity.applicationContext
    }

    protected constructor(startingActivity: Activity, id: String) {
        this.activityClass = startingActivity.javaClass
        this.id = id
        appContext = startingActivity.applicationContext
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    /**
     * Requests cancellation of the task.
     */
    open fun cancel() {
        isCancelled = true
    }

    /**
     * Must be called before run(). taskService is lateinit, and reading it unset throws
     * UninitializedPropertyAccessException.
     */
    fun attachService(taskService: LongRunningTaskService) {
        this.taskService = taskService
    }

    /**
     * False for a sub task of a [CompoundTask], which runs without a service of its own.
     */
    protected val isAttached: Boolean
        get() = this::taskService.isInitialized

    companion object {

        @JvmField
        var CREATOR: Parcelable.Creator<out LongRunningTask>? = null
    }
}
