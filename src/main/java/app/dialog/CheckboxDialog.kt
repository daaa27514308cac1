/*
 * Shows a confirmation dialog with one checkbox and reports the checkbox state when the positive
 * button is pressed. onCreateDialog reads the title, message, button text, checkbox text and an
 * action code from the arguments bundle, and inflates the checkbox layout. onPause writes a
 * checked state back into the arguments, so a rebuilt dialog restores it. On confirm, the result
 * goes to the hosting activity if it implements ResultListener, otherwise to a ResultListener
 * target fragment. Failing both, a plain target fragment receives it through onActivityResult,
 * with the state and extra bundle in an Intent.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

class CheckboxDialog : DialogFragment() {

    companion object {
        const val ARG_ACTION = "action"
        const val ARG_EXTRA_BUNDLE = "com.miberen.mapapp.ptbundle"
        const val ARG_CHECKBOX_TEXT = "cb.text"
        const val ARG_CHECKBOX_STATE_RESULT = "res.cb.state"
        const val ARG_BUTTON_POSITIVE_TEXT = "bt.pos.txt"
        const val ARG_TITLE = "title"
        const val ARG_MESSAGE = "msg"
    }

    private lateinit var checkBox: CheckBox

    private var extraBundle: Bundle? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)

        // Arguments must be set before the dialog is shown; a missing bundle throws here.
        val args = arguments!!

        // An explicit action argument wins; without it the target request code doubles as the
        // action, so a caller set up with setTargetFragment(f, 7) gets action 7.
        val action = if (args.containsKey(ARG_ACTION)) {
            args.getInt(ARG_ACTION)
        } else targetRequestCode

        extraBundle = args.getBundle(ARG_EXTRA_BUNDLE)

        val inflater = layoutInflater
        val content = inflater.inflate(R.layout.dlg_checkbox, null)
        checkBox = content.findViewById(R.id.checkbox)

        if (args.containsKey(ARG_CHECKBOX_TEXT)) {
            checkBox.text = args.getString(ARG_CHECKBOX_TEXT)
        }

        // Restores the state saved by onPause when the dialog is recreated.
        if (args.containsKey(ARG_CHECKBOX_STATE_RESULT)) {
            checkBox.isChecked = args.getBoolean(ARG_CHECKBOX_STATE_RESULT)
        }

        builder.setView(content)

        // Falls back to the platform OK label when no positive text is given.
        val posTxt = args.getString(ARG_BUTTON_POSITIVE_TEXT) ?: getString(android.R.string.ok)

        args.getString(ARG_TITLE)?.let { builder.setTitle(it) }
        args.getString(ARG_MESSAGE)?.let { builder.setMessage(it) }
        builder.setPositiveButton(posTxt) { di, _ -> onConfirm(this, action, di, checkBox.isChecked) }
        // A null listener just dismisses, so cancelling reports nothing to any listener.
        builder.setNegativeButton(android.R.string.cancel, null)

        return builder.create()
    }

    override fun onPause() {
        val checked = checkBox.isChecked
        if (checked) {
            arguments?.putBoolean(ARG_CHECKBOX_STATE_RESULT, checked)
        }

        super.onPause()
    }

    /**
     * Find and notify the handler.
     */
    private fun onConfirm(
        dialog: CheckboxDialog,
        action: Int,
        @Suppress("UNUSED_PARAMETER")
        di: DialogInterface,
        isChecked: Boolean
    ) {
        if (dialog.activity is ResultListener) {
            (dialog.activity as ResultListener).onResult(action, isChecked, dialog.extraBundle)
            return
        }

        val f = dialog.targetFragment
        if (f is ResultListener) {
            f.onResult(action, isChecked, dialog.extraBundle)
            return
        }

        if (f != null) {
            // A target fragment without ResultListener gets the result via onActivityResult.
            val resultIntent = Intent()
            resultIntent.putExtra(ARG_CHECKBOX_STATE_RESULT, isChecked)
            if (extraBundle != null) {
                resultIntent.putExtra(ARG_EXTRA_BUNDLE, extraBundle)
            }
            f.onActivityResult(targetRequestCode, Activity.RESULT_OK, resultIntent)
        }
    }

    interface ResultListener {
        fun onResult(action: Int, checked: Boolean, extras: Bundle?)
    }
}
