package com.miberen.mapapp.lrt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.miberen.mapapp.R
import app.lrt.IRemoteTaskService
import app.lrt.ITaskCallback
import app.lrt.LongRunningTask
import app.geo.AppLog
import app.geo.DeviceUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Allows running of long running tasks in an expendable thread using a service.
 *
 */
class LongRunningTaskService : Service() {

    companion object

    /**
     * Implementation of the binder interface for the service.
     * This one basically extends the [IRemoteTaskService] so that other JVM's ('activity','app widgets',...)
     * can call remote methods of this service as well and execute the long running task.
     *
     */
    internal inner class TaskBinder : IRemoteTaskService.Stub() {

        private var currentTask: LongRunningTask? = null
        private var startError: Exception? = null

        @Throws(RemoteException::class)
        override fun isTaskRunning(id: String): Boolean = currentTask?.let {
            // A matching id whose task has already finished reports false.
            return id == it.id && it.isRunning
        } ?: false

        @Throws(RemoteException::class)
        override fun startTask(task: LongRunningTask): Int {
            // -2: another task is still running
            if (currentTask?.isRunning == true) return -2

            // Starting the service as well as binding keeps it alive after clients unbind, until
            // stopIfIdle stops it once the task finishes.
            startService(Intent(applicationContext, LongRunningTaskService::class.java))

            try {
                // currentTask and isRunning are set before the task is queued, so a second
                // startTask is rejected with -2 and isTaskRunning reports true from here on.
                task.startTimeStamp = System.currentTimeMillis()
                task.attachService(this@LongRunningTaskService)
                currentTask = task
                task.isRunning = true

                // build notification and ask the service to run itself as a foreground service using the notification
                val notification = createNotification(task)
                // The id 1234 is shared with showNotification and with the cancel calls in
                // finishTaskWithMessage and onDestroy, so progress updates replace this
                // notification in place and finishing removes it.
                startForeground(1234, notification)
                broadcastTask(task)
                // The executor has a single thread, so the task runs there and not on the calling
                // binder thread.
                execService.execute(task)
            } catch (e: Exception) {
                startError = e
                task.isRunning = false
                currentTask = null
                return -1
            }

            // Returns 1 once the task was started; an exception thrown above is kept in
            // startError, the task is no longer marked running and -1 is returned.
            return 1
        }

        @Throws(RemoteException::class)
        override fun getCurrentTask(): LongRunningTask? {
            return currentTask?.let {
                // A finished task stays in currentTask but is reported as null here once its
                // isRunning was cleared.
                return if (it.isRunning) currentTask else null
            }
        }

        @Throws(RemoteException::class)
        override fun cancel(taskId: String): Boolean {
            currentTask?.let {
                if (it.id == taskId) {
                    // Only the task with the given id is cancelled; the foreground state and its
                    // notification are dropped right away.
                    currentTask?.cancel()
                    stopForeground(true)
                    return true
                }
            }

            return false
        }

        @Throws(RemoteException::class)
        override fun registerCallback(cb: ITaskCallback) {
            callbacks.register(cb)
        }

        @Throws(RemoteException::class)
        override fun isIdle(): Boolean {
            // With no task ever started the service counts as idle.
            return currentTask?.let {
                return !it.isRunning
            } ?: true
        }

        @Throws(RemoteException::class)
        override fun unregisterCallback(cb: ITaskCallback) {
            callbacks.unregister(cb)
        }
    }

    /**
     * Broadcast receiver listening to actions like cancel task requested from the user
     * and will broadcast the information to the currently running task.
     *
     */
    private inner class StopReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (null == binder || null == intent) return
            try {
                when (intent.action) {
                    "stop_Task" -> {
                        intent.getStringExtra("task_id")?.let {
                            // Goes through the same binder path as remote clients, so an id not
                            // matching the current task is ignored.
                            binder!!.cancel(it)
                        }
                    }
                }
            } catch (re: RemoteException) {
                AppLog.logError(re)
            }
        }

    }

    /**
     * Thead executor for the running task.
     */
    private lateinit var execService: ExecutorService

    /**
     * The binder connecting the service to activities in the same process.
     * Also implements the AIDL interface to make the service remote so other processes
     * (app widgets e.g.) can connect.
     */
    private val binder = TaskBinder()

    /**
     * Callback list for observers of e.g. long running tasks.
     */
    private val callbacks = RemoteCallbackList<ITaskCallback>()

    /**
     * Mapping which holds task type (id) and it's indeterminate state information.
     */
    private val indeterminate: MutableMap<String, Boolean> = HashMap()

    /**
     * Mapping which holds task type (id) and it's max value.
     */
    private val taskMaxes: MutableMap<String, Long> = HashMap()

    /**
     * Mapping to hold task type (id) and the current progress.
     */
    private val taskProgress = HashMap<String, Long>()

    /**
     * BroadcastReceiver to be notified of cancellations etc. from the user for the notification etc.
     */
    private var stopReceiver: StopReceiver? = null

    /**
     * Counter giving each finished task notification its own id.
     */
    private var notificationId = 0

    /**
     * Time stamp of the last progress report to the callbacks.
     */
    private var lastNotifyTime = 0L

    private var lastProgressTime = 0L

    private var bindCount = 0

    private var channelCreated = false

    private fun addCancelAction(builder: NotificationCompat.Builder, taskId: String) {
        val intent = Intent()
        intent.action = "stop_Task"
        intent.putExtra("task_id", taskId)
        // FLAG_ONE_SHOT lets the cancel broadcast be sent only once per pending intent; FLAG_UPDATE_CURRENT
        // keeps the task id of an existing pending intent current.
        val pi = PendingIntent.getBroadcast(applicationContext, -1, intent, DeviceUtils.addImmutableFlag(PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT))
        val action = NotificationCompat.Action(R.drawable.ic_cancel, getString(R.string.cancel), pi)
        builder.addAction(action)
    }

    private fun stopIfIdle() {
        // bindCount is onBind calls minus onUnbind calls; the service stops itself only when no
        // client is bound.
        if (bindCount == 0) {
            stopSelf()
        }
    }

    private fun createNotification(task: LongRunningTask): Notification {
        val builder = createBuilder()

        builder.setSmallIcon(R.drawable.ic_long_running_task)
        val ctx = applicationContext
        val taskDesciption = task.getDescription(ctx)
        builder.setTicker(taskDesciption)
        builder.setContentTitle(taskDesciption)
        builder.setContentText(task.message)
        builder.setOngoing(true)
        builder.setProgress(100, 0, false)

        var pendingIntent: PendingIntent? = null

        /*
         * This's the case if the long running task was started from a widget. Then we want to use the
         * intent of the task, which should have been built by the widget.
         */
        if (null != task.pendingIntent) {
            // Started from a widget, the task carries a ready-made pending intent that is used as
            // is.
            pendingIntent = task.pendingIntent
        } else {
            val intent = Intent(task.appContext, task.activityClass)
            val stackBuilder = TaskStackBuilder.create(applicationContext)
            stackBuilder.addParentStack(task.activityClass)
            stackBuilder.addNextIntent(intent)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent and updates
            // its extras instead of creating a new one.
            pendingIntent = stackBuilder.getPendingIntent(0, DeviceUtils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT))
        }
        builder.setContentIntent(pendingIntent)

        addCancelAction(builder, task.id)

        return builder.build()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        if (channelCreated) return

        val name = getString(R.string.long_running_tasks)
        val importance = NotificationManager.IMPORTANCE_LOW
        val notificationChannel = NotificationChannel("lr_tasks", name, importance)
        notificationChannel.lightColor = Color.BLUE
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        // Together with IMPORTANCE_LOW the channel stays silent, since progress updates are posted
        // up to once a second.
        notificationChannel.setSound(null, null)
        val notificationManager = getNotificationManager()
        notificationManager.createNotificationChannel(notificationChannel)
        channelCreated = true
    }

    /**
     * Callback helper method. Broadcast the started task to the registered observer.
     *
     * @param task
     */
    private fun broadcastTask(task: LongRunningTask) {
        // beginBroadcast and finishBroadcast must be paired and may not overlap, so every
        // broadcast locks on callbacks and ends the broadcast in finally even if the loop throws.
        synchronized(callbacks) {
            try {
                val count = callbacks.beginBroadcast()
                for (i in 0 until count) {
                    try {
                        val cb = callbacks.getBroadcastItem(i)
                        cb.onTaskStarted(task)
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    private fun createBuilder(): NotificationCompat.Builder {
        // Notification channels exist only from API 26; below that the channel id given to the
        // builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createChannel()
        return NotificationCompat.Builder(this, "lr_tasks")
    }

    /**
     * Helper method to return the notification manger.
     */
    private fun getNotificationManager(): NotificationManager {
        return this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Returns a new id for a finished task notification.
     */
    private fun nextNotificationId(): Int {
        return ++notificationId
    }

    /**
     * Used to update the notification on regular times.
     *
     * @param task The long running task to be processed.
     * @param taskProgress The current progress of the task (min...max).
     * @param taskMax The task max value.
     */
    private fun updateProgressNotification(task: LongRunningTask, taskProgress: Long, taskMax: Long) {
        val now = System.currentTimeMillis()

        // only update the notification every 1000 ms ...
        if (now - lastProgressTime < 1000) return

        val builder = createBuilder()
        builder.setSmallIcon(R.drawable.ic_notification_small)
        val ctx = applicationContext
        builder.setContentTitle(task.getDescription(ctx))
        val isIndeterminate = indeterminate[task.id] == true
        builder.setContentText(if (isIndeterminate) "$taskProgress" else "$taskProgress / $taskMax")
        builder.setOngoing(true)
        builder.setSound(null)

        // The notification API takes Int values, so max and progress are narrowed with toInt.
        builder.setProgress(if (isIndeterminate) 0 else taskMax.toInt(), taskProgress.toInt(), isIndeterminate)

        addCancelAction(builder, task.id)

        showNotification(task, builder)

        lastProgressTime = now

    }

    private fun showNotification(task: LongRunningTask, builder: NotificationCompat.Builder) {
        val targetIntent = Intent(this, task.activityClass)

        val contentIntent: PendingIntent?
        if (null != task.pendingIntent) {
            contentIntent = task.pendingIntent
        } else {
            val contentIntentBuilder = TaskStackBuilder.create(applicationContext)
            contentIntentBuilder.addParentStack(task.activityClass)
            contentIntentBuilder.addNextIntent(targetIntent)
            contentIntent = contentIntentBuilder.getPendingIntent(0, DeviceUtils.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT))
        }

        builder.setContentIntent(contentIntent)

        getNotificationManager().notify(1234, builder.build())
    }

    /**
     * Used to update the notification on regular times.
     *
     * @param task The long running task to be processed.
     * @param msg The message from the task used as content text of the notification.
     */
    private fun updateMessageNotification(task: LongRunningTask, msg: CharSequence) {
        val now = System.currentTimeMillis()

        // only update the notification every 1000 ms ...
        if (now - lastProgressTime < 1000) return

        val builder = createBuilder()
        builder.setSmallIcon(R.drawable.ic_notification_small)
        val ctx = applicationContext
        builder.setContentTitle(task.getDescription(ctx))
        builder.setContentText(msg)
        builder.setOngoing(true)
        builder.setSound(null)
        // Indeterminate bar; the max of 1 and progress of 0 are not shown while indeterminate.
        builder.setProgress(1, 0, true)

        addCancelAction(builder, task.id)

        showNotification(task, builder)

        lastProgressTime = now
    }

    /**
     * Main method to be called by the [LongRunningTask] implementations to update the caller/callback.
     *
     * @param task The running task
     * @param taskProgress The task's progress.
     * @param msg The task's message (nullable).
     */
    fun reportProgress(task: LongRunningTask, taskProgress: Long, msg: CharSequence?) {
        val now = System.currentTimeMillis()
        // only update the notification and try to inform the caller every second
        if (now - lastNotifyTime < 1000) return

        val taskType = task.id
        // Without a setTaskMax call, callbacks receive max 100 and only a message notification is
        // shown (when msg is non-null); after setTaskMax the notification shows "progress / max".
        val max = taskMaxes[taskType] ?: 100L

        if (taskMaxes.containsKey(taskType)) {
            updateProgressNotification(task, taskProgress, max)
        } else if (null != msg) {
            updateMessageNotification(task, msg)
        }

        this.taskProgress[taskType] = taskProgress

        synchronized(callbacks) {
            try {
                val count = callbacks.beginBroadcast()
                for (i in 0 until count) {
                    try {
                        val cb = callbacks.getBroadcastItem(i)
                        cb.onTaskProgress(taskType, taskProgress, max, msg)
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }

        lastNotifyTime = now
    }

    /**
     * Set the task's maximum value and bookkeeping information.
     * @param task The task to be modified.
     * @param taskMax The max value of the task used for progress calculations.
     *
     */
    fun setTaskMax(task: LongRunningTask, taskMax: Long) {
        val taskType = task.id
        // A max of -1 marks the task as indeterminate; the value is still stored in taskMaxes.
        indeterminate[taskType] = taskMax == -1L

        taskMaxes[taskType] = taskMax
    }

    public override fun onBind(intent: Intent?): IBinder? {
        bindCount++
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // One worker thread per service instance runs tasks one at a time; shutdown in onDestroy
        // accepts no new tasks.
        execService = Executors.newSingleThreadExecutor()

        val iFilter = IntentFilter()
        iFilter.addAction("stop_Task")
        stopReceiver = StopReceiver()
        // Receives the broadcast sent by the notification's cancel action; unregistered again in
        // onDestroy.
        registerReceiver(stopReceiver, iFilter)
    }

    override fun onDestroy() {
        stopReceiver?.let { unregisterReceiver(it) }
        execService.shutdown()

        // Removes the ongoing notification if the service is destroyed while a task is still
        // shown.
        getNotificationManager().cancel(1234)

        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        bindCount--
        if (binder.isIdle()) stopIfIdle()
        return super.onUnbind(intent)
    }

    /**
     * Will publish the task information to the notification center and anyone who is listening to.
     *
     * @param task The task to finish / close.
     * @param msgResId Message Id for the complete/failed message.
     * @param success Success flag passed on to the callbacks.
     */
    fun finishTask(task: LongRunningTask, msgResId: Int, success: Boolean) {
        val msg = getString(msgResId)
        finishTaskWithMessage(task, msg, success)
    }

    /**
     * Will publish the task information to theh notification center and anyone who is listening to.
     *
     * @param task The task to finish / close.
     * @param msg The complete/failed message.
     * @param success Success flag passed on to the callbacks.
     */
    fun finishTaskWithMessage(task: LongRunningTask, msg: String, success: Boolean) {
        // Clearing isRunning first makes isIdle true and lets startTask accept a new task while
        // this result is still being published.
        task.isRunning = false
        val nm = getNotificationManager()

        // The ongoing notification is removed and the result is posted under a fresh id, so
        // results of earlier tasks stay visible side by side.
        nm.cancel(1234)

        // Uses the "lr_tasks" channel without createBuilder, relying on createNotification having
        // created it when the task started.
        val builder = NotificationCompat.Builder(this, "lr_tasks")
            .setSmallIcon(R.drawable.ic_notification_small)
        val ctx = applicationContext
        val taskName = task.getDescription(ctx)
        builder.setContentTitle(taskName)
        builder.setContentText(msg)

        val contentIntent: PendingIntent?
        contentIntent = if (null == task.pendingIntent) {
            val intent = Intent(task.appContext, task.activityClass)
            val contentIntentBuilder = TaskStackBuilder.create(applicationContext)
            contentIntentBuilder.addParentStack(task.activityClass)
            contentIntentBuilder.addNextIntent(intent)
            // The result notification's intent can be used once; with auto cancel the notification
            // also goes away on tap.
            contentIntentBuilder.getPendingIntent(0, DeviceUtils.addImmutableFlag(PendingIntent.FLAG_ONE_SHOT))
        } else {
            task.pendingIntent
        }

        builder.setContentIntent(contentIntent)

        builder.setAutoCancel(true)
        nm.notify(nextNotificationId(), builder.build())

        synchronized(callbacks) {
            try {
                val count = callbacks.beginBroadcast()
                for (i in 0 until count) {
                    try {
                        val cb = callbacks.getBroadcastItem(i)
                        cb.onTaskFinished(task.id, msg, success)
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }

        stopForeground(true)
        stopIfIdle()
    }
}
