/*
 * Asks the user whether to run a system check. Open starts SystemCheckActivity, and Skip reports
 * the skip to the host activity. The host receives that report only if it implements
 * AlertDialogFragment.Callback.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.geo.AppLog
import com.miberen.mapapp.R
import com.miberen.mapapp.SystemCheckActivity

class SystemCheckDialogFragment : DialogFragment() {

    companion object {
        private const val RESULT_DIALOG_FRAGMENT_CORRECT = 5675345
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()

        val builder = AlertDialog.Builder(activity)
        builder.setMessage(R.string.system_check_msg)
        builder.setPositiveButton(R.string.open) { _: DialogInterface?, _: Int ->
            try {
                val intent = Intent(builder.context, SystemCheckActivity::class.java)
                startActivity(intent)

                // If starting the activity throws, this dismiss is skipped and the error is only
                // logged.
                dismiss()
            } catch (e: Exception) {
                AppLog.logError(e)
            }
        }

        builder.setNeutralButton(R.string.skip) { _: DialogInterface?, _: Int ->
            if (activity is AlertDialogFragment.Callback)
                activity.onPositive(RESULT_DIALOG_FRAGMENT_CORRECT, null)

            dismiss()
        }

        return builder.create()
    }
}
