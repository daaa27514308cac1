package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.R

/**
 * A dialog fragment with a "OK"-button only and a text message and/or title combined with a checkbox. The checkbox
 * lets the user choose to not show the message anymore.
 * Here we also have a static helper to check whether the dialog should be shown at all.
 */
class CheckBoxDialogFragment : DialogFragment() {

    /**
     * The stored value is the inverse of the checkbox. A checked box stores false, which makes
     * shouldShow return false, so the dialog is not shown again.
     */
    private fun savePref(prefKey: String?, checked: Boolean) {
        val prefs = openPrefs(requireContext())
        prefs.edit().apply {
            // if the checkbox is checked it means the dialog should no longer be shown. The check-state of the CB
            // is different from what we store as a preference....
            putBoolean(prefKey, !checked)
            apply()
        }
    }

    private fun onCheckChanged(prefKey: String?, compoundButton: CompoundButton, checked: Boolean) {
        savePref(prefKey, checked)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val args = arguments
        // The preference key is mandatory. Without it, building the dialog fails with
        // IllegalArgumentException.
        if (args == null || args.containsKey(BKEY_PREF_KEY_TEXT).not()) {
            throw IllegalArgumentException("the BKEY_PREF_KEY_TEXT must be set!")
        }

        if (args.containsKey(BKEY_TITLE_TEXT)) {
            builder.setTitle(args.getString(BKEY_TITLE_TEXT))
        }

        if (args.containsKey(BKEY_MSG_TEXT)) {
            builder.setMessage(args.getString(BKEY_MSG_TEXT))
        }

        // OK only dismisses the dialog. The preference is already written whenever the checkbox
        // changes, so no click handler is needed.
        builder.setPositiveButton(android.R.string.ok, null)

        val prefKey = args.getString(BKEY_PREF_KEY_TEXT)

        val view = layoutInflater.inflate(R.layout.simple_cb_dialog, null)
        view.findViewById<CheckBox>(R.id.cb).apply {
            if (args.containsKey(BKEY_CV_TEXT)) {
                text = args.getString(BKEY_CV_TEXT)
            } else {
                setText(R.string.do_not_show)
            }
            // When no state is passed, the box starts checked. The dialog is then suppressed from
            // now on unless the user unchecks it.
            isChecked = if (args.containsKey(BKEY_CB_STATE)) args.getBoolean(BKEY_CB_STATE) else true
            // notice and apply the current state of the checkbox
            savePref(prefKey, isChecked)
            // The listener is attached after isChecked is set, so the initial assignment does not
            // trigger it. That is why the initial state is written explicitly above.
            setOnCheckedChangeListener { compoundButton, b -> onCheckChanged(prefKey, compoundButton, b) }
        }
        builder.setView(view)

        return builder.create()
    }

    companion object {
        private const val BKEY_TITLE_TEXT = "title"
        private const val BKEY_MSG_TEXT = "msg"
        private const val BKEY_CV_TEXT = "cb.text"
        private const val BKEY_PREF_KEY_TEXT = "pref_key"
        private const val BKEY_CB_STATE = "res.cb.state"

        private fun openPrefs(context: Context): SharedPreferences {
            // All checkbox dialogs share this one file. Each is told apart only by its prefKey.
            return context.getSharedPreferences("dlg_cb", Context.MODE_PRIVATE)
        }

        /**
         * From the dialog's shared preferences gets the initial show state and decide if the dialog should be shown at all...
         * the state of the preference will hold the opposite of the checkbox-state within the dialog!
         * @return true if the preference is missing or 'true', false otherwise. If false the dialog should not be shown!
         */
        fun shouldShow(activity: FragmentActivity, prefKey: String): Boolean {
            // A missing key defaults to true, so the dialog is shown the first time.
            return openPrefs(activity).getBoolean(prefKey, true)
        }
    }

}
