/*
 * Shows a single message in a title-less dialog built from the dlg_message layout, with the text
 * and an optional font size taken from the fragment arguments.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R

class MessageDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)
        // The title feature is requested here because a window accepts feature requests only
        // before its content view is set.
        dlg.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return dlg
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.dlg_message, container, false)

        val tv = v.findViewById<TextView>(R.id.tv_msg)

        arguments?.also { args ->
            if (args.containsKey("msg")) {
                tv.text = args.getString("msg")
            }
            if (args.containsKey("txt.size")) {
                // The float goes through TextView.textSize, so it is read as scaled pixels.
                tv.textSize = args.getFloat("txt.size")
            }
        }

        return v
    }

    companion object {
    }
}
