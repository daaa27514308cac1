package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.geo.AppLog

/**
 * Shows a dialog with information for an In-App-Purchase.<br>
 * Click on the positive button either shows the purchase-prompt or opens the data uri.<br>
 * *msg* for an optional message. The activity may implement DialogInterface.OnDismissListener
 * to get callbacks from the dismiss-event of this dialog.<br>
 * *no* is passed on to the purchase hint.
 */
class PurchaseDialogFragment : DialogFragment() {

    companion object

    interface FinishCallback {
        fun onFinished()
    }

    /**
     * True starts the in-app purchase flow; false opens the data uri. It is only set from
     * arguments.
     */
    private var piap = false

    private fun openStoreUri(storeUri: Uri) {
        // Failures such as no app handling the uri are logged and not rethrown, so the dialog
        // still closes normally.
        try {
            val intent = Intent(Intent.ACTION_VIEW, storeUri)
            startActivity(intent)
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        var msg: String? = null
        if (args != null) {
            if (args.containsKey("piap")) {
                piap = (args.getBoolean("piap"))
            }
            if (args.containsKey("msg")) {
                msg = args.getString("msg")
            }
        }

        val b = AlertDialog.Builder(activity)
        b.setTitle(R.string.purchase_title)
        if (msg != null) {
            b.setMessage(msg)
        } else {
            b.setMessage(R.string.purchase_msg)
        }

        // This is captured while the fragment is attached; requireActivity throws otherwise.
        val act = requireActivity()
        b.setPositiveButton(R.string.ok) { dialog, which ->
            val h = MapAppSpecificsLoader.getSpecifics(activity)
            if (piap) {
                val ts = h.createTileSource(act.application)
                // The "no" argument selects the purchase hint over the prompt. A tile source that
                // is not a LicensedFeature gets neither.
                if (args != null && args.containsKey("no")) {
                    if (ts is LicensedFeature) {
                        ts.showPurchaseHint(act, args.getInt("no"))
                    }
                } else if (ts is LicensedFeature) {
                    ts.showPurchasePrompt(act)
                }
            } else {
                openStoreUri(h.getDataUri())
            }

            // This runs after either branch, even if opening the uri failed.
            if (act is FinishCallback) {
                act.onFinished()
            }
        }
        return b.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val act = activity
        // The dismiss is forwarded so the activity can react without holding a reference to this
        // dialog.
        if (act is DialogInterface.OnDismissListener) {
            act.onDismiss(dialog)
        }
    }
}
