package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A common 'warning', notice or information screen
 *
 * Several optional values can be passed via a [Bundle]
 *
 *  1. `msg`: Optional [String]
 *  1. `msg_cs`: Optional
 * [CharSequence], in case the message needs colorized words etc.
 *  1. `action`: Optional [Int]. Can be used as request code to
 * return data if any action was performed when called. See
 * [DialogInterface.OnClickListener].
 *  1. `bt.pos.visible`: Optional
 * [Boolean]. Default is `true`
 *  1. `bt.neg.visible`: Optional
 * [Boolean]. This is used to hide the second button (a 'Cancel' button).
 * Default is `true`. If set to `false` there is no Cancel/Negative button.
 */
open class AlertDialogFragment : DialogFragment() {

    /**
     * Implemented by the target fragment or the host activity. The target fragment is checked
     * first for button callbacks.
     */
    interface Callback {

        /**
         * A callback for the positive button being clicked.
         *
         * @param requestCode If given when creating the dialog.
         * @param resultIntent If given when creating the dialog.
         */
        fun onPositive(requestCode: Int, resultIntent: Intent?)

        /**
         * A callback for the negative button being clicked.
         *
         * @param requestCode When initially passing a bundle to the dialog.
         * @param resultIntent When initially passing a bundle to the dialog.
         */
        fun onNegative(requestCode: Int, resultIntent: Intent?)

        /**
         * Called when the dialog gets dismissed.
         *
         * Any button got clicked or the dialog was canceled.
         *
         * @param requestCode When initially passing a bundle to the dialog.
         */
        fun onDismissed(requestCode: Int)

        /**
         * Callback for the neutral button being clicked.
         */
        fun onNeutral(requestCode: Int)
    }

    private var resultIntent: Intent? = null
    /**
     * Stays 0 when no arguments are passed.
     */
    private var requestCode: Int = 0

    private fun onPositiveClicked(di: DialogInterface, i: Int) {
        notifyCallbackPositive()
    }

    private fun onNegativeClicked(di: DialogInterface, i: Int) {
        if (isCallbackSuppressed().not()) {
            // The target fragment takes precedence over the activity. If neither implements
            // Callback, the click is ignored and the dialog still closes.
            val callback = if (targetFragment != null && targetFragment is AlertDialogFragment.Callback)
                targetFragment
            else if (activity is AlertDialogFragment.Callback)
                activity
            else return
            (callback as AlertDialogFragment.Callback).onNegative(requestCode, resultIntent)
        }
    }

    private fun onNeutralClicked(di: DialogInterface, i: Int) {
        val callback = if (targetFragment != null && targetFragment is AlertDialogFragment.Callback)
            targetFragment
        else if (activity is AlertDialogFragment.Callback)
            activity
        else return
        (callback as AlertDialogFragment.Callback).onNeutral(requestCode)
    }

    /**
     * Returning true only skips the negative callback. Positive, neutral and dismiss notifications
     * are unaffected.
     */
    protected open fun isCallbackSuppressed(): Boolean {
        return false
    }

    /**
     * Protected so subclasses can confirm from their own views. A target fragment without Callback
     * still receives onActivityResult with RESULT_OK.
     */
    protected fun notifyCallbackPositive() {
        if (targetFragment != null && targetFragment is AlertDialogFragment.Callback) {
            (targetFragment as AlertDialogFragment.Callback).onPositive(requestCode, resultIntent)
        } else if (activity is AlertDialogFragment.Callback) {
            (activity as AlertDialogFragment.Callback).onPositive(requestCode, resultIntent)
        } else if (targetFragment != null) {
            targetFragment?.onActivityResult(requestCode, Activity.RESULT_OK, resultIntent)
        }
    }

    /**
     * Optional: Implementors can configure the [AlertDialog.Builder] here prior to creating the
     * [AlertDialog] instance via subclassing.
     */
    protected open fun configureBuilder(b: Bundle?, builder: AlertDialog.Builder) {

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val b = arguments
        if (b != null) {
            // "action" overrides the request code set with the target fragment.
            requestCode = if (b.containsKey("action")) b.getInt("action") else targetRequestCode
            if (b.containsKey("returnData")) {
                resultIntent = b.getParcelable("returnData")
            }

            // The positive button is shown unless explicitly hidden, labelled with the platform OK
            // text unless "bt.pos.txt" is set.
            val showPositive = if (b.containsKey("bt.pos.visible")) b.getBoolean("bt.pos.visible") else true
            if (showPositive) {
                val posText = b.getString("bt.pos.txt") ?: getString(android.R.string.ok)
                builder.setPositiveButton(posText) { di, i -> onPositiveClicked(di, i) }
            }

            val title = b.getString("title")
            if (title != null) {
                builder.setTitle(title)
            }
            // "msg" takes precedence when both "msg" and "msg_cs" are present.
            if (b.containsKey("msg")) {
                builder.setMessage(b.getString("msg"))
            } else if (b.containsKey("msg_cs")) {
                builder.setMessage(b.getCharSequence("msg_cs"))
            }

            if (b.containsKey("dlg_cnc")) {
                builder.setCancelable(b.getBoolean("dlg_cnc"))
                isCancelable = b.getBoolean("dlg_cnc")
            }

            val showNegative = if (b.containsKey("bt.neg.visible")) b.getBoolean("bt.neg.visible") else true
            if (showNegative) builder.setNegativeButton(
                b.getString("bt.neg.txt") ?: getString(
                    android.R.string.cancel
                )
            ) { di, i -> onNegativeClicked(di, i) }

            if (b.containsKey("bt.neutral.text")) {
                builder.setNeutralButton(b.getString("bt.neutral.text")) { di, i ->
                    this.onNeutralClicked(
                        di,
                        i
                    )
                }
            }
        }

        // Called even without arguments, and after the defaults, so subclasses can replace
        // buttons, title or message.
        configureBuilder(b, builder)

        return builder.create()
    }

    /**
     * Fires after any button or a cancel. Only the activity is told, never the target fragment.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (activity is AlertDialogFragment.Callback) {
            (activity as AlertDialogFragment.Callback).onDismissed(requestCode)
        }
    }

    companion object {}
}
