/*
 * Builds an alert dialog about power save mode, where OK notifies the hosting activity if it
 * implements AlertDialogFragment.Callback. A Settings button is added only when some activity
 * resolves the power usage summary intent. The companion check reads PowerManager's power save
 * flag and does not depend on the dialog.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import app.geo.AppLog

class PowerSaveDialog : DialogFragment() {

    /**
     * Returns false when the fragment has no context, because the package manager is then null.
     */
    private fun isPowerUsageAvailable(): Boolean {
        val pckMngr = context?.packageManager
        val intent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
        val ri = pckMngr?.resolveActivity(intent, 0)
        return ri != null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()

        val builder = AlertDialog.Builder(act)

        builder.setMessage(R.string.power_save_mode_info)

        // Resolving first keeps a dead button out of the dialog. If the launch still throws, the
        // error is logged and dismiss is skipped, so the dialog stays open.
        if (isPowerUsageAvailable()) {
            builder.setNeutralButton(R.string.settings) { _, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_POWER_USAGE_SUMMARY))
                    dismiss()
                } catch (e: Exception) {
                    AppLog.logError(e)
                }
            }
        }

        builder.setPositiveButton(R.string.ok) { dialog, which ->
            (act as? AlertDialogFragment.Callback)?.onPositive(23169, null)
            dismiss()
        }

        return builder.create()
    }

    companion object {
        fun isPowerSaveModeEnabled(ctx: Context): Boolean {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            return pm.isPowerSaveMode
        }
    }

}
