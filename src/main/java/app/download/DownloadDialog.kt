/*
 * Shows the progress of one download in a dialog and closes it, or finishes the hosting activity,
 * once the download completes. Each onResume binds to the download service through a new
 * DownloadServiceConnector and registers a local broadcast receiver, and onPause undoes both. When
 * the binding arrives, onServiceBound adds the dialog as a download listener, so progress
 * callbacks drive updateProgress. Completion reaches finishFromCallback either through
 * onDownloadCompleted or through the ADOWNLOAD_COMPLETE broadcast.
 */
package app.download

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.dialog.ProgressDialogBase
import app.geo.UnitFormatter
import com.miberen.mapapp.download.ADownloadService
import java.text.DecimalFormat

/**
 * Dialog for progress display of a single download.
 *
 * The dialog will be dismissed after the download is complete. If requested by the arguments, the hosting
 * activity is finished instead.
 */
class DownloadDialog : ProgressDialogBase(), DownloadServiceConnector.ServiceListener, ADownloadService.DownloadListener {

    companion object {}

    /**
     * With a request in the arguments, this asks the bound service to cancel it and returns true.
     * Without a request it returns false and cancels nothing. If the service is not bound yet, the
     * cancel call is skipped but true is still returned.
     */
    override fun isCallbackSuppressed(): Boolean {
        return when(val r = this.request) {
            null -> false
            else -> {
                serviceBinder?.cancelDownload(r)
                true
            }
        }
    }

    private var downloader: DownloadServiceConnector? = null
    private var serviceBinder: ADownloadService.DownloadBinder? = null
    private var finishOnComplete = false
    private var completeReceiver: CompleteReceiver? = null
    private var request: DownloadRequest? = null

    /**
     * This format multiplies by 100 and shows no decimals, so a fraction of 0.256 is shown as 26%.
     */
    private val percentFormat = DecimalFormat("#%")

    override fun onSetupCustomView(args: Bundle?, builder: AlertDialog.Builder, customView: View): Boolean {
        // If there are no arguments, finishOnComplete stays false and request stays null.
        finishOnComplete = args?.getBoolean("finish_act_on_dl_finish", false) ?: false

        request = args?.getParcelable("arequest")

        progressBar.isIndeterminate = false
        progressBar.max = 100

        return true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The flag is written before calling super, so it is already in the arguments when the
        // dialog is built. With null arguments nothing is written.
        arguments?.putBoolean("bt.pos.visible", false)
        return super.onCreateDialog(savedInstanceState)
    }

    private inner class CompleteReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A failed download leaves the dialog open, and only completion closes it.
            when (intent.action) {
                "ADOWNLOAD_COMPLETE" -> finishFromCallback()
                "ADOWNLOAD_FAILED" -> {
                    /* nop */
                }
            }
        }
    }

    override fun onPause() {
        // This undoes onResume: it stops listening, drops the service binding and unregisters the
        // receiver. Each step is skipped if its object was never created.
        serviceBinder?.removeListener(this)
        downloader?.unbind()

        context?.also { ctx ->
            completeReceiver?.also { recv ->
                LocalBroadcastManager.getInstance(ctx).unregisterReceiver(recv)
            }
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Each resume creates a new connector, which starts binding at once. onServiceBound is
        // called back once the connection is made.
        downloader = DownloadServiceConnector(requireContext(), this)

        val intentFilter = IntentFilter()
        intentFilter.addAction("ADOWNLOAD_COMPLETE")
        intentFilter.addAction("ADOWNLOAD_FAILED")
        completeReceiver = CompleteReceiver()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(completeReceiver!!, intentFilter)
    }

    private fun finishFromCallback() {
        if (finishOnComplete) {
            activity?.finish()
        } else {
            // dismiss after a short delay
            progressText0.postDelayed({ dismiss() }, 1000L)
        }
    }

    private fun updateProgress(request: DownloadRequest, downloaded: Long, total: Long) {
        // Nothing is updated when the fragment has no context.
        context?.let { ctx ->
            val progress = Math.max(0.0, downloaded.toDouble() / total)
            progressBar.progress = (100.0 * progress).toInt()
            progressText0.text = percentFormat.format(progress)
            progressText1.text = "${UnitFormatter.formatBytesText(ctx, downloaded)} / ${UnitFormatter.formatBytesText(ctx, total)}"
        }
    }

    override fun onDownloadProgress(request: DownloadRequest, downloaded: Long, total: Long) {
        updateProgress(request, downloaded, total)
    }

    override fun onDownloadCompleted(request: DownloadRequest, downloaded: Long, total: Long) {
        updateProgress(request, downloaded, total)
        finishFromCallback()
    }

    override fun onServiceBound(serviceBinder: ADownloadService.DownloadBinder) {
        this.serviceBinder = serviceBinder
        serviceBinder.addListener(this)
    }
}
