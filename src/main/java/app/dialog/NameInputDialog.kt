/*
 * Asks the user for a name in a text field and hands the trimmed text back to whoever opened the
 * dialog. onCreateDialog reads the arguments into fields (action code, request key, item ids,
 * extras) and builds the view. submitResult later uses those fields to pick one route: a fragment
 * result under the request key, else the target fragment as listener or through onActivityResult,
 * else the activity as listener. The confirm button and the keyboard's done action both submit;
 * cancel only hides the keyboard and dismisses.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.miberen.mapapp.R
import com.google.android.material.textfield.TextInputEditText

/**
 * Uses an EditText that allows for entering a name.
 */
class NameInputDialog : DialogFragment(), TextView.OnEditorActionListener {

    interface NameSelectionListener {
        /**
         * @param action the passed in action-code (from arguments)
         * @param name the entered item name by the user
         */
        fun onNameSelected(action: Int, name: String, itemIds: LongArray?, extras: Bundle?)
    }

    private lateinit var nameET: TextInputEditText
    private var requestKey: String? = null
    private var action: Int = 0

    /**
     * Set only when the arguments contain the item ids key, so a result carries "itemIds" exactly
     * when the caller passed that key, even if the array read back is null.
     */
    private var hasItemIds = false
    private var itemIds: LongArray? = null
    private var extras: Bundle? = null

    private fun submitResult() {
        hideKeyboard()

        val name = nameET.text.toString().trim()

        val key = requestKey
        if (key != null) {
            val resultData = Bundle()
            resultData.putString("name", name)

            if (hasItemIds) {
                resultData.putLongArray("itemIds", itemIds)
            }
            // Extras from the arguments are returned unchanged under "xtra".
            extras?.also { resultData.putBundle("xtra", it) }

            setFragmentResult(key, resultData)
        } else {
            targetFragment?.also { target ->
                if (target is NameSelectionListener) {
                    (target as NameSelectionListener).onNameSelected(targetRequestCode, name, itemIds, extras)
                } else {
                    val data = Intent()
                    data.putExtra("name", name)
                    if (hasItemIds) {
                        data.putExtra("itemIds", itemIds)
                    }
                    // Without the listener interface the target gets an activity result with
                    // RESULT_OK and the name in an Intent; extras are not included on this route.
                    target.onActivityResult(action, Activity.RESULT_OK, data)
                }
            } ?: activity?.also { activity ->
                if (activity is NameSelectionListener) {
                    activity.onNameSelected(action, name, itemIds, extras)
                }
            }
        }
        // Every route ends here, including when no receiver is found.
        dismiss()
    }

    private fun hideKeyboard() {
        val activity = activity
        val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(nameET.windowToken, 0)
    }

    private fun onConfirmClicked(di: DialogInterface, btId: Int) {
        submitResult()
    }

    private fun onCancelClicked(di: DialogInterface, btId: Int) {
        hideKeyboard()
        dialog?.dismiss()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val window = dialog?.window
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        // Selecting all the prefilled text lets the first keystroke replace a suggested name.
        nameET.selectAll()
        nameET.requestFocus()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        arguments?.also { args ->

            action = when {
                // An explicit "action" argument wins; otherwise the request code set with
                // setTargetFragment is used.
                args.containsKey("action") -> args.getInt("action")
                else -> targetRequestCode
            }

            requestKey = args.getString("requestKey", null)

            if (args.containsKey("itemIds")) {
                itemIds = args.getLongArray("itemIds")
                hasItemIds = true
            }

            if (args.containsKey("xtra")) {
                extras = args.getBundle("xtra")
            }

            if (args.containsKey("title")) {
                builder.setTitle(args.getString("title"))
            }

            val view = layoutInflater.inflate(R.layout.dlg_name_input, null)
            builder.setView(view)

            nameET = view.findViewById(R.id.et_name)

            if (args.containsKey("name.hint")) {
                nameET.hint = args.getString("name.hint")
            }

            when {
                // After recreation the text saved by onSaveInstanceState takes precedence over the
                // suggestion in the arguments, so edits survive rotation.
                savedInstanceState?.containsKey("name.sug") == true ->
                    nameET.setText(savedInstanceState.getString("name.sug"))

                args.containsKey("name.sug") ->
                    nameET.setText(args.getString("name.sug"))
            }

            if (args.containsKey("cnclbl")) {
                builder.setCancelable(args.getBoolean("cnclbl"))
                // Cancelability is applied both to the builder and to the fragment, since a
                // DialogFragment sets its dialog's cancelable state from isCancelable.
                isCancelable = args.getBoolean("cnclbl")
            }

            val positiveBtTxt: String? = when {
                args.containsKey("bt.pos.txt") -> args.getString("bt.pos.txt")
                else -> getString(android.R.string.ok)
            }
            builder.setPositiveButton(positiveBtTxt) { di, btId ->
                onConfirmClicked(di, btId)
            }

            val negativeBtTxt = when {
                args.containsKey("bt.neg.txt") -> args.getString("bt.neg.txt")
                else -> getString(android.R.string.cancel)
            }
            builder.setNegativeButton(negativeBtTxt) { di, btId ->
                onCancelClicked(di, btId)
            }
        }

        nameET.setOnEditorActionListener(this)

        return builder.create()
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Returning true marks the done action as handled; other actions fall through to default
        // handling.
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitResult()
            true
        } else false
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        // The trimmed text is saved under the same key as the suggestion argument, which
        // onCreateDialog checks first on recreation.
        bundle.putString("name.sug", nameET.text.toString().trim())
    }

    companion object {
    }
}
