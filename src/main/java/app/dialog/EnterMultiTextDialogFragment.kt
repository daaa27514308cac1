/*
 * Builds a dialog with one text field per hint in the arguments, optionally prefilled and sized,
 * and hands the trimmed texts back to the caller. onCreateDialog reads the arguments into fields,
 * inflates a field per hint and collects the EditTexts in textFields in hint order.
 * onActivityCreated then selects and focuses one of them. The positive button or the keyboard's
 * Done action calls submitResult, which packs the texts with any pass-through item id or
 * Parcelable and delivers them as a fragment result, to a listener, or through the target
 * fragment's onActivityResult. onSaveInstanceState stores the current texts and the focused field
 * so a recreated dialog shows them again.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.geo.MapGeometry
import com.miberen.mapapp.R
import com.google.android.material.textfield.TextInputLayout

class EnterMultiTextDialogFragment : DialogFragment(), TextView.OnEditorActionListener {

    /**
     * Implemented by the host activity or the target fragment. values holds one trimmed string per
     * hint, in hint order. extra carries the item id and Parcelable passed in through the
     * arguments.
     */
    interface EnterMultiTextListener {
        fun onMultiTextResult(
            actionCode: Int,
            values: Array<String>,
            extra: Bundle,
        )
    }

    /**
     * Overwritten in onCreateDialog whenever arguments exist; Bundle.getInt yields 0 there if the
     * "action" key is missing.
     */
    private var action = -1
    /**
     * When non-null, the result is sent as a fragment result under this key and no listener is
     * consulted.
     */
    private var requestKey: String? = null

    /**
     * The flags separate "not supplied" from a stored value, so only extras that came in the
     * arguments are echoed back in the result bundle.
     */
    private var returnsItemId = false
    private var itemId = 0L
    private var hasParcel = false
    private var parcel: Parcelable? = null

    private val textFields = ArrayList<EditText>()
    /**
     * Taken from the "focused" argument; -1 or an out-of-range index means the first field gets
     * focus.
     */
    private var focusedIndex = -1

    private fun submitResult() {
        val host = activity ?: return

        hideKeyboard()

        // Each value is trimmed, so "  Lake " comes back as "Lake".
        val values = Array(textFields.size) { index ->
            textFields[index].text.toString().trim()
        }

        val ret = Bundle().apply {
            if (returnsItemId) this.putLong("ret.itemId", itemId)
            if (hasParcel) this.putParcelable("ret.parc", parcel)
        }

        // The fragment-result path adds the texts under "names" to the extras bundle and returns
        // early, skipping every listener lookup.
        requestKey?.also {
            ret.putStringArray("names", values)
            parentFragmentManager.setFragmentResult(it, ret)
            dismiss()
            return
        }

        // The host activity is tried first, then the target fragment. If neither implements the
        // interface, the texts and extras go as an Intent to the target fragment's
        // onActivityResult, if there is a target.
        val listener = (host as? EnterMultiTextListener) ?: (targetFragment as? EnterMultiTextListener) ?: run {
            targetFragment?.also { targetFragment ->
                Intent().apply {
                    putExtras(ret)
                    putExtra("names", values)
                    targetFragment.onActivityResult(this@EnterMultiTextDialogFragment.targetRequestCode, Activity.RESULT_OK, this)
                }
            }

            dismiss()
            return
        }
        // An activity listener receives the action argument as its code, a fragment listener
        // receives the target request code.
        val reqCode = if (listener is FragmentActivity) {
            action
        } else {
            targetRequestCode
        }

        listener.onMultiTextResult(reqCode, values, ret)
        dismiss()
    }

    /**
     * One window token is enough because every field sits in the same dialog view. With no fields
     * there is nothing to hide.
     */
    private fun hideKeyboard() {
        if (textFields.isNotEmpty()) {
            (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                textFields.first().windowToken, 0
            )
        }
    }

    private fun onPositiveClick(di: DialogInterface, i: Int) {
        submitResult()
    }

    /**
     * Cancel only closes the dialog; no result is delivered on any path.
     */
    private fun onNegativeClick(di: DialogInterface, i: Int) {
        hideKeyboard()
        dialog?.dismiss()
    }

    /**
     * An index past the end falls back to the first field: with "focused" = 5 and three fields,
     * field 0 is used. selectAll lets typing replace any prefilled text.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (textFields.isNotEmpty()) {
            val text =
                if (focusedIndex != -1 && focusedIndex < textFields.size) textFields[focusedIndex]
                else textFields.first()
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            text.selectAll()
            text.requestFocus()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = activity
        val builder = AlertDialog.Builder(ctx)

        arguments?.let { args ->
            action = args.getInt("action")
            requestKey = args.getString("reqKey")

            if (args.containsKey("ret.itemId")) {
                itemId = args.getLong("ret.itemId")
                returnsItemId = true
            }
            if (args.containsKey("ret.parc")) {
                parcel = args.getParcelable("ret.parc")
                hasParcel = true
            }
            if (args.containsKey("focused")) {
                focusedIndex = args.getInt("focused")
            }

            if (args.containsKey("title")) {
                builder.setTitle(args.getString("title"))
            }
        }

        val inflater = this.layoutInflater
        // This padding is applied on all four sides of the vertical container that holds the
        // fields.
        val margin = resources.getDimensionPixelSize(R.dimen.dlg_spacing)

        val container = LinearLayout(context).apply {
            layoutParams = WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            setPadding(margin, margin, margin, margin)

            orientation = LinearLayout.VERTICAL
        }

        arguments?.also { args ->
            if (args.containsKey(KEY_HINTS)) {
                val hints = args.getStringArray(KEY_HINTS)

                var suggestions: Array<String>? = null
                // Saved texts take precedence over the suggestion argument, so edits made before
                // recreation survive it.
                if (savedInstanceState?.containsKey(KEY_SUGGESTIONS) == true) {
                    suggestions = savedInstanceState.getStringArray(KEY_SUGGESTIONS)
                } else if (args.containsKey(KEY_SUGGESTIONS)) {
                    suggestions = args.getStringArray(KEY_SUGGESTIONS)
                }

                var linesArray: IntArray? = null
                if (args.containsKey(KEY_LINES)) {
                    linesArray = args.getIntArray(KEY_LINES)
                }

                hints?.let { arr ->
                    val lastIndex = arr.size - 1

                    // With attachToRoot true, inflate returns the container itself, so
                    // findViewById searches every field added so far. Replacing the ids of each
                    // new pair keeps the next lookup from finding an earlier field.
                    arr.withIndex().forEach { (i, hint) ->
                        val root = inflater.inflate(R.layout.multi_text_input, container, true)

                        val til = (root.findViewById<View>(R.id.text_input_layout) as TextInputLayout).apply {
                            this.id = MapGeometry.newViewId()
                        }
                        val et = root.findViewById<EditText>(R.id.edit_text).apply {
                            id = MapGeometry.newViewId()
                        }

                        til.hint = hint
                        // Hints beyond the end of the suggestions array get an empty field.
                        if (suggestions != null && i < suggestions.size) {
                            et.setText(suggestions[i])
                        }
                        // Zero or negative counts keep the layout's defaults. For example, 1 gives
                        // a single line capped at 32 characters, and 3 gives three lines capped at
                        // 96.
                        if (linesArray != null && i < linesArray.size) {
                            val lines = linesArray[i]
                            if (lines > 0) {
                                if (lines == 1) {
                                    et.isSingleLine = true
                                    et.filters = arrayOf(InputFilter.LengthFilter(32))
                                    et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                                } else {
                                    et.setLines(lines)
                                    et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                                    et.filters = arrayOf(InputFilter.LengthFilter(32 * lines))
                                }
                                et.ellipsize = TextUtils.TruncateAt.END
                            }
                        }

                        et.setOnEditorActionListener(this@EnterMultiTextDialogFragment)
                        // Every field except the last shows Next; the last shows Done, which
                        // onEditorAction turns into a submit. With three hints, fields 0 and 1 get
                        // Next and field 2 gets Done.
                        et.imeOptions = if (i < lastIndex) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE

                        textFields.add(et)
                    }
                }
            }
        }

        builder.setView(container)

        // The caller can set a label with "bt.pos.txt"; without it the system OK text is used.
        val posBtnTxt = if (arguments?.containsKey(KEY_POS_BT_TXT) == true) {
            arguments?.getString(KEY_POS_BT_TXT)
        } else {
            getString(android.R.string.ok)
        }
        builder.setPositiveButton(posBtnTxt) { di, i -> onPositiveClick(di, i) }
        builder.setNegativeButton(android.R.string.cancel) { di, i -> onNegativeClick(di, i) }

        if (textFields.size > 0) {
            // Here the focus saved by onSaveInstanceState is restored, and an invalid index is
            // ignored. onActivityCreated later focuses the field chosen by the "focused" argument.
            if (savedInstanceState != null && savedInstanceState.containsKey("focus.index")) {
                savedInstanceState.getInt("focus.index").also { focusIndex ->
                    if (focusIndex >= 0 && focusIndex < textFields.size) {
                        textFields[focusIndex].requestFocus()
                    }
                }
            } else {
                textFields[0].requestFocus()
            }
        }

        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        return builder.create()
    }

    /**
     * Only Done is consumed. Next returns false, so the framework moves focus to the following
     * field itself.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        var result = false
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitResult()
            result = true
        }

        return result
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        var focusIndex = -1

        // The texts are stored untrimmed under the suggestions key, and the loop also records
        // which field holds focus.
        val suggestions = Array(textFields.size) { index ->
            textFields[index].also { editText ->
                if (editText.hasFocus()) focusIndex = index
            }.text.toString()
        }
        outState.putStringArray(KEY_SUGGESTIONS, suggestions)
        if (focusIndex != -1) {
            outState.putInt("focus.index", focusIndex)
        }
    }

    companion object {
        private const val KEY_HINTS = "text.hints"
        private const val KEY_SUGGESTIONS = "text.sugs"
        private const val KEY_POS_BT_TXT = "bt.pos.txt"
        private const val KEY_LINES = "lines"
    }
}
