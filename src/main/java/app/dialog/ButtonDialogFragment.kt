/*
 * Builds an alert dialog whose title, message, button labels and button visibility come from the
 * fragment arguments, and reports a button click to a listener. onCreateDialog reads the request
 * code and the optional result Intent into fields, and the click handlers later pass them on
 * unchanged. A positive click goes to the target fragment if it implements
 * AlertDialogFragment.Callback, otherwise to the hosting activity, otherwise to the target
 * fragment's onActivityResult with RESULT_OK. A negative click tries the same two listeners but
 * has no fallback.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A dialog fragment with an optional positive and an optional negative button, reporting the clicked button
 * to an [AlertDialogFragment.Callback].
 */
class ButtonDialogFragment : DialogFragment() {
    /**
     * Set in onCreateDialog before any button exists, so both click handlers see the value chosen
     * there.
     */
    private var requestCode: Int = 0
    /**
     * Stays null unless the arguments carry BKEY_RETURN_DATA, and a null is handed to the
     * callbacks as it is.
     */
    private var resultData: Intent? = null

    private fun onPositiveClick(dialog: DialogInterface, which: Int) {
        notifyResult()
    }

    private fun onNegativeClick(dialog: DialogInterface, which: Int) {
        val targetFragment = targetFragment
        // The target fragment is used only when it implements the callback, and the activity is
        // tried next. When neither does, the click does nothing, since there is no
        // onActivityResult fallback as on the positive side.
        val callback = if (targetFragment is AlertDialogFragment.Callback) targetFragment else activity
        if (callback is AlertDialogFragment.Callback) {
            (callback as AlertDialogFragment.Callback).onNegative(requestCode, resultData)
        }
    }

    private fun notifyResult() {
        val targetFragment = targetFragment
        if (targetFragment != null && targetFragment is AlertDialogFragment.Callback) {
            targetFragment.onPositive(requestCode, resultData)
        } else if (activity is AlertDialogFragment.Callback) {
            (activity as AlertDialogFragment.Callback).onPositive(requestCode, resultData)
        } else {
            // simulate the onActivityResult callback....
            if (targetFragment != null) {
                // Reached only when neither the target fragment nor the activity implements the
                // callback. Without a target fragment the click is dropped.
                targetFragment.onActivityResult(requestCode, Activity.RESULT_OK, resultData)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val args = arguments
        // An explicit BKEY_REQUEST_CODE argument takes precedence, even when its value is 0.
        requestCode = if (args != null && args.containsKey(BKEY_REQUEST_CODE)) {
            args.getInt(BKEY_REQUEST_CODE)
        } else {
            // the fragment got started for result, just use its "requestCode"
            targetRequestCode
        }

        if (args != null && args.containsKey(BKEY_RETURN_DATA)) {
            resultData = args.getParcelable(BKEY_RETURN_DATA)
        }

        // A missing visibility key means visible, so a dialog without arguments shows both buttons
        // with the platform OK and Cancel labels. Example: with only BKEY_BUTTON_POS_VISIBLE set
        // to false, the dialog has just a Cancel button.
        val posBtnVisible = if (args != null && args.containsKey(BKEY_BUTTON_POS_VISIBLE)) args.getBoolean(BKEY_BUTTON_POS_VISIBLE) else true
        val posBtnText = args?.getString(BKEY_BUTTON_POS_TEXT) ?: getString(android.R.string.ok)

        // Title and message are set only when present, and an absent key leaves the dialog without
        // that part.
        args?.getString(BKEY_TITLE_TEXT)?.let { builder.setTitle(it) }
        args?.getString(BKEY_MSG_TEXT)?.let { builder.setMessage(it) }

        if (posBtnVisible) {
            builder.setPositiveButton(posBtnText) { dialog, which ->
                onPositiveClick(dialog, which)
            }
        }

        val negBtnVisible = if (args != null && args.containsKey(BKEY_BUTTON_NEG_VISIBLE)) args.getBoolean(BKEY_BUTTON_NEG_VISIBLE) else true
        val negBtnText = args?.getString(BKEY_BUTTON_NEG_TEXT) ?: getString(android.R.string.cancel)

        if (negBtnVisible) {
            builder.setNegativeButton(negBtnText) { dialog, which ->
                onNegativeClick(dialog, which)
            }
        }

        return builder.create()
    }

    companion object {
        const val BKEY_REQUEST_CODE = "action"
        const val BKEY_TITLE_TEXT = "title"
        private const val BKEY_MSG_TEXT = "msg"

        /**
         * Read with getParcelable and handed unchanged to onPositive, onNegative or
         * onActivityResult.
         */
        const val BKEY_RETURN_DATA = "returnData"

        private const val BKEY_BUTTON_POS_VISIBLE = "bt.pos.visible"
        private const val BKEY_BUTTON_POS_TEXT = "bt.pos.txt"

        private const val BKEY_BUTTON_NEG_VISIBLE = "bt.neg.visible"
        private const val BKEY_BUTTON_NEG_TEXT = "bt.neg.txt"
    }
}
