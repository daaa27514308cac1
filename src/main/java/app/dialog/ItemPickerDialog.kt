/*
 * Builds an AlertDialog from Bundle arguments: an optional theme, title, negative button and info
 * text, plus a ListView of strings. A tap on a list entry goes to handleItemClick. It reports the
 * stored action as request code, the tapped position as result code and the stored Intent as data.
 * The result goes to the hosting activity if it is a ResultListener, otherwise to the target
 * fragment, and the dialog may then be dismissed.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.R

/**
 * Dialog presenting a list of selectable items (for now only strings).
 */
class ItemPickerDialog : DialogFragment() {

    /**
     * Listener for result of this dialog.
     */
    interface ResultListener {
        /**
         * Callback method when a result is delivered.
         *
         * @param requestCode   the request code when the dialog was called.
         * @param resultCode    a result code.
         * @param data          (optional) more data.
         */
        fun onDialogResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    /**
     * Request code sent with every result; stays 0 when the arguments have no KEY_ACTION.
     */
    private var action: Int = 0

    /**
     * Returned as the data of each result; null unless KEY_RETURN_DATA was supplied.
     */
    private var returnIntent: Intent? = null

    /**
     * When true (the default), the dialog is dismissed once a listener has received a click.
     */
    private var closeAfterClick = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments are required; creating this dialog without them throws here.
        val args = arguments!!

        if (args.containsKey(KEY_ACTION)) {
            action = args.getInt(KEY_ACTION)
        }

        if (args.containsKey(KEY_RETURN_DATA)) {
            returnIntent = args.getParcelable(KEY_RETURN_DATA)
        }

        if (args.containsKey(KEY_CLOSE_AFTER_CLICK)) {
            closeAfterClick = args.getBoolean(KEY_CLOSE_AFTER_CLICK)
        }

        // -1 means no theme was given, so the plain fragment context is used; any other value
        // wraps the activity in a ContextThemeWrapper.
        val customTheme = if (args.containsKey(KEY_THEME)) {
            args.getInt(KEY_THEME)
        } else {
            -1
        }

        val ctx = if (customTheme == -1) {
            context
        } else {
            ContextThemeWrapper(activity, customTheme)
        }

        val adb = AlertDialog.Builder(ctx)
        if (args.containsKey(KEY_TITLE)) {
            adb.setTitle(args.getString(KEY_TITLE))
        }

        if (args.containsKey(KEY_NEG_BUTTON_TEXT)) {
            adb.setNegativeButton(args.getString(KEY_NEG_BUTTON_TEXT), null)
        }

        // The cloned inflater makes the chosen theme apply to the content layout too.
        val contentView = layoutInflater.cloneInContext(ctx).inflate(R.layout.dlg_item_picker, null)

        if (args.containsKey(KEY_INFO_TEXT)) {
            val tvInfo = contentView.findViewById<TextView>(R.id.tv_info)
            tvInfo.text = args.getString(KEY_INFO_TEXT)
            tvInfo.visibility = View.VISIBLE
        }

        if (args.containsKey(KEY_CONTENT_STRING_ARRAY)) {
            val lv = contentView.findViewById<ListView>(R.id.listview)
            val entries = args.getStringArray(KEY_CONTENT_STRING_ARRAY)
            val adp = ArrayAdapter(ctx!!, android.R.layout.simple_list_item_1, entries!!)
            lv.adapter = adp
            // The inflated content, including any info text, is attached only here, so without a
            // string array the dialog shows just its title and button.
            adb.setView(contentView)

            val activity = activity
            // The click position becomes the result code; for example, tapping the third entry
            // reports 2.
            lv.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
                handleItemClick(activity, this@ItemPickerDialog, adapterView, view, i, l)
            }
        }

        return adb.create()
    }

    companion object {

        private const val KEY_ACTION = "action"

        private const val KEY_RETURN_DATA = "returnData"

        private const val KEY_CLOSE_AFTER_CLICK = "close_after_click"

        private const val KEY_THEME = "cst.thm"

        private const val KEY_TITLE = "title"

        private const val KEY_INFO_TEXT = "info_text"

        private const val KEY_NEG_BUTTON_TEXT = "bt.neg.txt"

        private const val KEY_CONTENT_STRING_ARRAY = "slct.arr"

        /**
         * The activity is checked first, and the target fragment only when the activity is not a
         * ResultListener. If neither listens, the click is ignored and the dialog stays open
         * regardless of closeAfterClick.
         */
        private fun handleItemClick(activity: FragmentActivity?, dlg: ItemPickerDialog, adapterView: AdapterView<*>?, view: View?, resultCode: Int, l: Long) {
            if (activity is ResultListener) {
                activity.onDialogResult(dlg.action, resultCode, dlg.returnIntent)
                if (dlg.closeAfterClick) {
                    dlg.dialog?.dismiss()
                }
            } else {
                val target = dlg.targetFragment
                if (target is ResultListener) {
                    target.onDialogResult(dlg.action, resultCode, dlg.returnIntent)
                    if (dlg.closeAfterClick) {
                        dlg.dialog?.dismiss()
                    }
                }
            }
        }
    }
}
