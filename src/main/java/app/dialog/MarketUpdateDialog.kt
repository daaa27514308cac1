/*
 * Shows an update prompt whose positive button opens a store details page. That button is offered
 * only when the store package is installed on the device, and the negative button cancels the
 * dialog. The store check runs each time the dialog is built, so the buttons reflect the device at
 * that moment.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.geo.AppLog.logError
import com.miberen.mapapp.StorageHelper as AppUtils
import com.miberen.mapapp.R

class MarketUpdateDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
            .setMessage(R.string.market_dialog_message)
        if (isMarketAvailable(activity)) {
            builder.setPositiveButton(R.string.open_in_market, DialogInterface.OnClickListener { dialog, which -> openMarketPage(this@MarketUpdateDialog, dialog, which) })
        }
        builder.setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, which -> cancelDialog(dialog, which) })
        return builder.create()
    }

    /**
     * @return Is the Android market installed on the device?
     */
    private fun isMarketAvailable(ctx: Context?): Boolean {
        // The activity is asserted non-null, so this must run while the fragment is attached.
        return AppUtils.isPackageInstalled(ctx!!, "com.android.vending")
    }

    /**
     * Open the market page.
     */
    private fun openMarketPage(dialog: MarketUpdateDialog, @Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface, @Suppress("UNUSED_PARAMETER") i: Int) {
        // Any failure to start the view intent, such as no app handling the market scheme, is
        // logged and swallowed so the dialog does not crash.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.earth"))
            dialog.startActivity(intent)
        } catch (e: Exception) {
            logError(e)
        }

    }

    /**
     * Cancel the dialog.
     */
    private fun cancelDialog(dialogInterface: DialogInterface, @Suppress("UNUSED_PARAMETER") i: Int) {
        dialogInterface.cancel()
    }
}
