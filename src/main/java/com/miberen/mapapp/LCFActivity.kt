/*
 * Shows a connectivity status screen with a retry button and a button that opens an external data
 * link. onCreate builds the side menu and wires both buttons. It checks the current network once
 * and, when offline, shows the no-connectivity message while keeping retry available. It also
 * registers a connectivity broadcast receiver, which onDestroy unregisters. The finishOnRetry
 * flag, set by showStatus, decides whether the retry button only disables itself or closes the
 * screen.
 */
package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import app.geo.AppLog

class LCFActivity : AppCompatActivity() {
    private lateinit var status: TextView
    private lateinit var retry: Button
    /**
     * Becomes true only when showStatus runs with retryLater false; from then on the retry button
     * reads Close and finishes the activity instead of disabling itself.
     */
    private var finishOnRetry = false
    private var receiver: StatusReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_lcf)

        val ctx = this
        status = findViewById(R.id.tv_status)
        val textView = findViewById<TextView>(R.id.cause)
        textView.movementMethod = ScrollingMovementMethod.getInstance()
        val specifics = ActivityHelper.getSpecifics(ctx)
        specifics.createSideMenu(ctx)

        retry = findViewById<Button>(R.id.bt_retry).apply {
            setOnClickListener { this@LCFActivity.onRetryClick(ctx, it) }
        }
        findViewById<Button>(R.id.open_link).apply {
            setOnClickListener { this@LCFActivity.onOpenLinkClick(ctx, it) }
        }

        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        // A null active network counts as offline, so a device with no network at all also gets
        // the no-connectivity status.
        val isConnected = netInfo?.isConnected ?: false
        if (!isConnected) {
            showStatusResource(R.string.lcf_msg_no_connectivity, true)
        }
        receiver = StatusReceiver()
        registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onDestroy() {
        // The null check is needed because the field is nullable; onCreate always assigns it, so
        // the registration made there is released here before the superclass tears down.
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
        super.onDestroy()
    }

    private fun onRetryClick(ctx: Context, v: View) {
        if (!finishOnRetry) {
            retry.isEnabled = false
        } else {
            finish()
        }
    }

    private fun onOpenLinkClick(ctx: Context, v: View) {
        try {
            // Any failure, such as no installed app handling the ACTION_VIEW intent, is logged and
            // its localized message shown as a short toast, so the screen stays open.
            val dataUri = ActivityHelper.getSpecifics(ctx).getDataUri()
            val intent = Intent(Intent.ACTION_VIEW, dataUri)
            startActivity(intent)
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
            Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showStatusResource(@StringRes resId: Int, retryLater: Boolean) {
        showStatus(getString(resId), retryLater)
    }

    private fun showStatus(text: String, retryLater: Boolean) {
        status.visibility = View.VISIBLE
        // With retryLater true the button keeps its label and retry behaviour; in both cases it is
        // re-enabled, undoing the disable done by an earlier click.
        if (!retryLater) {
            retry.setText(R.string.close)
            finishOnRetry = true
        }
        status.text = text
        retry.isEnabled = true
    }

    private inner class StatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("UNUSED_VARIABLE")
            val noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
        }
    }
}
