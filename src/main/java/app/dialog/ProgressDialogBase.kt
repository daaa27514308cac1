/*
 * Builds a progress dialog from a custom layout holding a message, a progress bar and two progress
 * text views. Subclasses override onSetupCustomView to drive the bar and texts; if it reports no
 * setup, the bar spins indeterminately.
 */
package app.dialog

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.miberen.mapapp.R

open class ProgressDialogBase : AlertDialogFragment() {

    private lateinit var messageView: TextView
    protected lateinit var progressBar: ProgressBar
    protected lateinit var progressText0: TextView
    protected lateinit var progressText1: TextView

    override fun configureBuilder(args: Bundle?, builder: AlertDialog.Builder) {
        val inflater = layoutInflater
        val customView = inflater.inflate(R.layout.progress_dialog, null)
        progressBar = customView.findViewById(R.id.progress_bar)
        messageView = customView.findViewById(R.id.progress_text)
        progressText0 = customView.findViewById(R.id.progress_text_pgr0)
        progressText1 = customView.findViewById(R.id.progress_text_pgr1)

        if (args != null && args.containsKey("msg")) {
            // The builder's own message is cleared so the text shows only once, inside the custom
            // view.
            builder.setMessage(null)
            messageView.text = args.getString("msg")
        }

        // The base returns false, so a plain instance always shows an indeterminate bar.
        if (!onSetupCustomView(args, builder, customView)) {
            progressBar.isIndeterminate = true
        }

        builder.setView(customView)
    }

    /**
     * Returns true if the custom view was set up; otherwise the [progressBar] is made indeterminate.
     */
    protected open fun onSetupCustomView(args: Bundle?, builder: AlertDialog.Builder, customView: View): Boolean {
        return false
    }
}
