/*
 * Wraps an AsyncTask with a progress dialog fragment shown under the tag "prg_dlg". onPreExecute
 * locks the screen orientation, builds the fragment with the message and the indeterminate flag as
 * arguments, and shows it. onPostExecute finds the fragment by the same tag, removes it, and
 * always unlocks the orientation. When the task is used as a dialog cancel listener, it cancels
 * itself with interruption allowed. Subclasses reach the activity, the dialog and strings through
 * protected getters.
 */
package app.asynctask

import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.ScreenUtils
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.ProgressDialogFragment

/**
 * Parent class for simple progress dialogs using [AsyncTask].
 */
abstract class ProgressTask<Params, Progress, Result>(private val activity: FragmentActivity, private val msgResId: Int,
                                                       private val cancelable: Boolean,
                                                       private val indeterminate: Boolean) : AsyncTask<Params, Progress, Result>(), DialogInterface.OnCancelListener {

    /**
     * Falls back to the default progress message resource.
     */
    constructor(activity: FragmentActivity, cancelable: Boolean = false, indeterminate: Boolean = true) : this(activity, R.string.defaultProgressMessage, cancelable, indeterminate)

    private var progressDialog: ProgressDialogFragment? = null

    /**
     * Resolved from the activity's resources on each read.
     */
    private val message: String
        get() = activity.getString(msgResId)

    protected fun getProgressDialog() : ProgressDialogFragment? = progressDialog

    protected fun getActivity(): FragmentActivity = activity

    protected fun getString(resId: Int): String {
        return activity.getString(resId)
    }

    override fun onCancel(dialog: DialogInterface) {
        cancel(true)
    }

    override fun onPostExecute(result: Result?) {
        try {
            val fm = activity.supportFragmentManager
            // Uses the same tag as onPreExecute; if no fragment is found, nothing is removed.
            val prevFrag = fm.findFragmentByTag("prg_dlg")
            if (prevFrag != null) {
                val ft = fm.beginTransaction()
                ft.remove(prevFrag)
                ft.commit()
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        } finally {
            // Runs even when the removal throws, so the lock taken in onPreExecute is released
            // either way.
            ScreenUtils.setOrientationLock(activity, false)
        }
    }

    override fun onPreExecute() {
        ScreenUtils.setOrientationLock(activity, true)
        val dialog = ProgressDialogFragment()

        val args = Bundle()
        args.putString("msg", message)
        args.putBoolean("prg_ind", indeterminate)
        dialog.arguments = args
        progressDialog = dialog

        DialogHelper.showInActivity(activity, dialog, "prg_dlg")
    }

    companion object
}
