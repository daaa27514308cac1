/*
 * Shows a ProgressDialog for the single task whose id arrives in the fragment arguments, and
 * follows that task by binding to the task service from onResume until onPause. On connection it
 * registers a listener. Progress reports move the bar unless the dialog is indeterminate. A finish
 * report for the same id, or a service answering that the task is no longer running, dismisses the
 * dialog. The fragment is retained across recreation, so its fields survive while onCreateDialog
 * rebuilds the dialog. Cancel asks the service to cancel, and the second button defers to the
 * activity when it implements ProgressButtonHandler.
 */
package app.lrt

import android.app.Dialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException

import androidx.fragment.app.DialogFragment

import com.miberen.mapapp.lrt.LongRunningTaskService
import com.miberen.mapapp.R

import app.geo.AppLog

/**
 * Dialog that shows the progress of background tasks.
 */
class TaskProgressDialog : DialogFragment() {

    /**
     * Implemented by a hosting activity to take over the second button; otherwise that button just
     * closes the dialog.
     */
    interface ProgressButtonHandler {
        fun onRunInBackgroundRequested()
    }

    private var taskId: String? = null
    private var title: String? = null
    private var message: String? = null
    private var buttonText: String? = null
    /**
     * When true the dialog is indeterminate and progress reports are ignored.
     */
    private var intermediate = false
    /**
     * Assigned in onCreateDialog, which runs before onResume binds the service, so listener
     * callbacks find it set.
     */
    private lateinit var progressDialog: ProgressDialog
    private var service: IRemoteTaskService? = null
    /**
     * Set when onResume requests the binding and cleared in onPause.
     */
    private var bound = false


    private val listener: ITaskCallback.TaskListener = object: ITaskCallback.TaskListener {

        override fun onTaskFinished(taskId: String, msg: String, noMsgRequired: Boolean) {
            // Callbacks can arrive after the fragment is detached; isAdded filters them out.
            if (!isAdded) return

            // The service reports every task, and only a matching id closes this dialog.
            if (this@TaskProgressDialog.taskId == taskId) {
                dialog?.dismiss()
            }
        }

        override fun onTaskProgress(taskId: String, curVal: Long, maxVal: Long, prgMsg: CharSequence) {
            if (!isAdded) return

            if (!intermediate) {
                // The maximum is reset only when it changes; e.g. maxVal 500 against a current max
                // of 100 sets 500 before the progress is applied. Both values are narrowed with
                // toInt, so they must fit in an Int.
                if (progressDialog.max.toLong() != maxVal) {
                    progressDialog.max = maxVal.toInt()
                }
                progressDialog.progress = curVal.toInt()
            }
        }

        override fun onTaskStarted(task: LongRunningTask) { }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {
            this@TaskProgressDialog.service = IRemoteTaskService.Stub.asInterface(service)
            try {
                this@TaskProgressDialog.service!!.registerCallback(listener)

                // Catches a task that ended while unbound, for example during a pause, whose
                // finish callback was therefore never received.
                if (!this@TaskProgressDialog.service!!.isTaskRunning(taskId)) {
                    dialog?.dismiss()
                }
            } catch (e: RemoteException) {
                AppLog.logErrorTag(e)
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Drops only the listener and the reference; bound stays true, so onPause still
            // unbinds.
            releaseService()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must be present, as addProgressFragment supplies them; a missing "task.id"
        // leaves taskId null.
        val b = arguments!!
        taskId = b.getString("task.id")
        if (b.containsKey("task.title")) {
            title = b.getString("task.title")
        }
        if (b.containsKey("task.msg")) {
            message = b.getString("task.msg")
        }
        if (b.containsKey("task.intermediate")) {
            intermediate = b.getBoolean("task.intermediate")
        }
        // addProgressFragment never sets this key; without it the second button falls back to the
        // run_in_bg text.
        if (b.containsKey("action_bt_txt")) {
            buttonText = b.getString("action_bt_txt", null)
        }

        // Keeps this instance, including its connection and bound flag, when the activity is
        // recreated.
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        progressDialog = ProgressDialog(activity)
        progressDialog.isIndeterminate = intermediate
        if (!intermediate) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        }

        if (title != null) progressDialog.setTitle(title)
        if (message != null) progressDialog.setMessage(message)

        progressDialog.setButton(getString(android.R.string.cancel)) { dialogInterface, _ -> onCancelClicked(dialogInterface) }
        val pbtWanted = buttonText ?: getString(R.string.run_in_bg)
        progressDialog.setButton2(pbtWanted) { dialogInterface, _ -> onRunInBackgroundClicked(dialogInterface) }

        return progressDialog
    }

    override fun onDestroyView() {
        // Clearing the dismiss listener first keeps the dialog teardown during recreation from
        // dismissing the retained fragment.
        if (dialog != null && retainInstance) {
            dialog?.setOnDismissListener(null)
        }

        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        if (bound && connection != null) {
            // The flag is cleared first, then the listener is unregistered while still bound, then
            // the binding is released; failures are only logged.
            bound = false
            releaseService()
            try {
                activity!!.unbindService(connection)
            } catch (e: Exception) {
                AppLog.logErrorTag(e)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (!bound) {
            // Rebinding on every resume makes onServiceConnected register the listener again and
            // recheck whether the task still runs.
            activity!!.bindService(Intent(activity, LongRunningTaskService::class.java), connection, Context.BIND_AUTO_CREATE)
            bound = true
        }
    }

    private fun releaseService() {
        try {
            service?.unregisterCallback(listener)
        } catch (e: RemoteException) {
            AppLog.logErrorTag(e)
        }
        service = null
    }

    private fun onCancelClicked(dialogInterface: DialogInterface) {
        try {
            // A null service, a false answer or a remote error skips only this early dismissal;
            // the dismiss below always runs.
            if (service?.cancel(taskId) == true)
                dialog?.dismiss()
        } catch (e: RemoteException) {
            AppLog.logErrorTag(e)
        }

        dialog?.dismiss()
    }

    private fun onRunInBackgroundClicked(dialogInterface: DialogInterface) {
        // The activity property is read twice, once for the type check and once for the cast.
        if (activity is ProgressButtonHandler) {
            val pbh = activity as ProgressButtonHandler
            pbh.onRunInBackgroundRequested()
        } else {
            dialog?.dismiss()
        }
    }

}
