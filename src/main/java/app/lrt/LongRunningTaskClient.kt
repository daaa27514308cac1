/*
 * Binds to the long-running task service as soon as the client is built, keeps the returned remote
 * interface in `service`, and registers the optional listener with it once connected. The run
 * methods check isIdle first. isIdle reads false until the connection arrives. When the service is
 * busy they show a wait message; otherwise they call startTask on the remote interface.
 * runWithDialog also adds a progress dialog fragment when the start returns 1. Remote failures are
 * logged and become -1, false or null, and the owner calls unbind to release the listener and the
 * binding.
 */
package app.lrt

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException

import androidx.fragment.app.FragmentManager

import com.miberen.mapapp.lrt.LongRunningTaskService
import com.miberen.mapapp.R

import app.dialog.AlertDialogFragment
import app.geo.AppLog
import app.geo.DialogHelper

/**
 * Glue code to talk to [LongRunningTaskService]
 */
class LongRunningTaskClient(private val activity: Activity, private val listener: ITaskCallback? = null,
                            @Suppress("unused") private val connectedCallback: ConnectionCallback? = null) {

    /**
     * Called after the binder arrives and after the listener, if any, has been registered with the
     * service.
     */
    interface ConnectionCallback {
        fun onConnected()
    }

    companion object {
        /**
         * Replaces any fragment already held under the fixed tag with a new TaskProgressDialog.
         * Its arguments carry the task id, description, message and indeterminate flag under the
         * keys that TaskProgressDialog.onCreate reads back.
         */
        private fun addProgressFragment(activity: Activity, manager: FragmentManager, task: LongRunningTask, intermediate: Boolean) {
            val frgTa = "pgr_frg"

            // Removal and addition share one transaction, so at most one progress dialog sits
            // under this tag.
            val ft = manager.beginTransaction()
            val prev = manager.findFragmentByTag(frgTa)
            if (prev != null) {
                ft.remove(prev)
            }

            val frg = TaskProgressDialog()
            val b = Bundle()
            b.putString("task.id", task.id)
            b.putString("task.title", task.getDescription(activity))
            b.putString("task.msg", task.message)
            b.putBoolean("task.intermediate", intermediate)
            frg.arguments = b
            // commitAllowingStateLoss lets the add go through even after the activity state has
            // been saved.
            ft.add(frg, frgTa).commitAllowingStateLoss()
        }
    }

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every remote call goes
     * through ?. and is skipped while it is null.
     */
    private var service: IRemoteTaskService? = null
    /**
     * Holds the result of bindService, so it records that a binding was requested, not that the
     * service is connected.
     */
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {
            this@LongRunningTaskClient.service = IRemoteTaskService.Stub.asInterface(service)
            if (listener != null) {
                try {
                    this@LongRunningTaskClient.service?.registerCallback(listener)
                } catch (e: RemoteException) {
                    AppLog.logErrorTag(e)
                }
            }

            // Runs after registration, so the callback sees the listener already attached.
            connectedCallback?.onConnected()
        }

        // bound stays set so a later unbind() still releases the binding.
        override fun onServiceDisconnected(arg0: ComponentName) {
            if (listener != null) {
                try {
                    service?.unregisterCallback(listener)
                } catch (e: RemoteException) {
                    AppLog.logErrorTag(e)
                }
            }
            service = null
        }
    }

    init {
        // The binding completes asynchronously through the connection. BIND_AUTO_CREATE creates
        // the service if it is not already running.
        bound = activity.bindService(Intent(activity, LongRunningTaskService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    val isIdle: Boolean
        get() {
            try {
                // The comparison with true maps both a null service and a false answer to false,
                // so an unconnected client counts as busy.
                return service?.isIdle == true
            } catch (e: RemoteException) {
                AppLog.logErrorTag(e)
            }

            return false
        }

    val runningTask: LongRunningTask?
        get() {
            try {
                // Null both before the connection exists and when the service reports no current
                // task.
                return service?.currentTask
            } catch (e: RemoteException) {
                AppLog.logErrorTag(e)
            }

            return null
        }

    /**
     * The callback is unregistered before unbinding. bound stays true if unbinding throws.
     */
    fun unbind() {
        if (bound) {
            try {
                // Unregistering happens while the binding still exists; a null service skips it.
                listener?.let {
                    service?.unregisterCallback(it)
                }
            } catch (e: Exception) {
                AppLog.logErrorTag(e)
            }
            try {
                activity.unbindService(connection)
                bound = false
            } catch (e: Exception) {
                AppLog.logErrorTag(e)
            }
        }
    }

    private fun startTask(task: LongRunningTask): Int {
        try {
            // -1 covers both a missing connection and a remote failure, besides whatever the
            // service itself returns.
            return service?.startTask(task) ?: -1
        } catch (e: RemoteException) {
            AppLog.logErrorTag(e)
        }

        return -1
    }

    private fun startTaskWithDialog(activity: Activity, fm: FragmentManager, task: LongRunningTask, intermediate: Boolean): Int {
        try {
            val retval = service?.startTask(task) ?: -1
            // Only a result of 1 shows the progress dialog; any other value, such as -1 from a
            // missing connection, returns without it.
            if (retval == 1) {
                addProgressFragment(activity, fm, task, intermediate)
            }

            return retval
        } catch (e: RemoteException) {
            AppLog.logErrorTag(e)
        }

        return -1
    }

    /**
     * Returns false without starting when isIdle is false, including before the connection
     * exists. True only means start was called; its result is dropped.
     */
    fun runIfBound(task: LongRunningTask): Boolean {
        if (!isIdle) {
            return false
        }

        startTask(task)
        return true
    }

    /**
     * When isIdle is false, shows the wait message and returns -1; otherwise returns the
     * start result.
     */
    fun runWithMessage(ctx: Context, fm: FragmentManager, task: LongRunningTask): Int {
        return if (!isIdle) {
            showMessageDialog(ctx, fm)
            -1
        } else startTask(task)

    }

    /**
     * Like runWithMessage, but starts through startTaskWithDialog. A start returning 1 therefore
     * also shows the progress dialog, with intermediate passed as its indeterminate flag.
     */
    fun runWithDialog(activity: Activity, fm: FragmentManager, task: LongRunningTask, intermediate: Boolean): Int {
        return if (!isIdle) {
            showMessageDialog(activity, fm)
            -1
        } else startTaskWithDialog(activity, fm, task, intermediate)

    }

    /**
     * Builds an AlertDialogFragment with the other-task-running text and only one button, labelled
     * OK. The positive button is hidden and the OK text goes to the negative button.
     */
    private fun showMessageDialog(context: Context, manager: FragmentManager) {
        val msgFrg = AlertDialogFragment()
        val args = Bundle()
        args.putString("msg", context.getString(R.string.other_task_running_wait))
        args.putBoolean("bt.pos.visible", false)
        args.putString("bt.neg.txt", context.getString(android.R.string.ok))
        msgFrg.arguments = args
        DialogHelper.showOrAdd(manager, msgFrg, true)
    }
}
