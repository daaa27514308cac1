package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

/**
 * Simple dialog to input a name. Will send a [InputResultListener] notification to the holding activity or
 * target fragment.
 */
class NameInputDialogFragment : DialogFragment() {

    /**
     * Notification interface.
     */
    interface InputResultListener {

        /**
         * @param action The action provided as argument or the request code of the target fragment
         * @param userInput The trimmed user input of text
         * @return 'true' in case of a successful input validation, which will indicate to dismiss the dialog, otherwise 'false'
         */
        fun onInputResult(action: Int, editText: EditText, userInput: String): Boolean
    }

    companion object {}

    private lateinit var editText: EditText
    private var action: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Style must be set before onCreateDialog builds the dialog.
        setStyle(STYLE_NO_TITLE, R.style.dialog_theme)
    }

    /**
     * When using the dialog and the listener is in a target fragment and the requestCode was
     * 'null' then the needed action for the listener to identify can be set the argument bundle.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment was created without arguments.
        val args = arguments!!

        // An explicit "action" argument takes precedence over the target request code.
        action = if (args.containsKey("action")) args.getInt("action") else targetRequestCode

        val builder = AlertDialog.Builder(activity)
        val inflater = layoutInflater
        // No parent is passed because the AlertDialog attaches the view itself.
        val content = inflater.inflate(R.layout.dlg_name_input, null)
        builder.setView(content)

        editText = content.findViewById(R.id.et_name)

        if (args.containsKey("name.hint")) {
            editText.hint = args.getString("name.hint")
        }

        // Restored text wins over the suggestion argument so a recreated dialog keeps the user's
        // input.
        if (savedInstanceState != null && savedInstanceState.containsKey("name.sug")) {
            editText.setText(savedInstanceState.getString("name.sug"))
        } else if (args.containsKey("name.sug")) {
            editText.setText(args.getString("name.sug"))
        }

        // Selecting all lets typing replace the suggested name at once.
        editText.selectAll()

        builder.setPositiveButton(android.R.string.ok, null)
        builder.setNegativeButton(android.R.string.cancel) { _, _ ->
            hideKeyboard()
            dismiss()
        }

        val dialog = builder.create()
        // The positive button is wired after showing so a failed validation keeps the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submitInput() }
        }
        return dialog
    }

    private fun hideKeyboard() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    private fun submitInput() {
        hideKeyboard()
        val userInput = editText.text.toString().trim()
        // An activity listener is asked first and receives the action; a target fragment is only
        // used otherwise.
        val listenerActivity = activity

        if (listenerActivity is InputResultListener) {
            if (listenerActivity.onInputResult(action, editText, userInput)) {
                dismiss()
            }
        } else {
            val listenerTarget = targetFragment
            if (listenerTarget is InputResultListener) {
                // The target fragment always gets its request code, not the "action" argument.
                val targetRequestCode = targetRequestCode
                if (listenerTarget.onInputResult(targetRequestCode, editText, userInput)) {
                    dismiss()
                }
            } else {
                // With no listener the input is dropped and the dialog just closes.
                dismiss()
            }
        }
    }
}
