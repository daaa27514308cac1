/*
 * Builds an alert dialog that explains battery optimization. Its neutral button calls
 * BatteryOptimization.requestIgnoreBatteryOptimization, and OK reports to the hosting activity,
 * but only if that activity implements AlertDialogFragment.Callback.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import app.geo.BatteryOptimization

class BatteryOptimizationDialog : DialogFragment() {

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()

        val builder = AlertDialog.Builder(act)

        builder.setMessage(R.string.battery_optimization_info)

        // The label depends on isExemptionAllowed, but the click calls the same request method
        // either way, so only the wording changes.
        val btnText = if (BatteryOptimization.instance.isExemptionAllowed(act)) R.string.request_exemption else R.string.settings
        builder.setNeutralButton(btnText) { _, _ ->
            BatteryOptimization.instance.requestIgnoreBatteryOptimization(act)
            dismiss()
        }

        builder.setPositiveButton(R.string.ok) { dialog, which ->
            (act as? AlertDialogFragment.Callback)?.onPositive(23170, null)
            dismiss()
        }

        return builder.create()
    }

    companion object {
    }
}
