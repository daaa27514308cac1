package com.miberen.mapapp

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.Toast
import app.geo.AppLog
import app.geo.DialogHelper

/**
 * Base activity that shows a banner when enabled and reacts when the pro version gets bought.
 */
abstract class ProVersionBaseActivity : TileMapActivity() {

    /**
     * Shows the banner if enabled and, as long as the pro version is not bought yet,
     * watches for the pro version being bought.
     */
    override fun setupMainLayout(main: RelativeLayout) {
        if (viewModel.isBannerEnabled()) {
            initBanner()
        }

        // The observer is only registered while the purchase is still pending. If it is already
        // bought at layout time, no purchase handling runs.
        if (!viewModel.isProVersionBought()) {
            viewModel.getProVersionLiveData().observe(this) {
                // Both the live value and the stored purchase state must report the purchase.
                if (it && viewModel.isProVersionBought()) {
                    handleProVersionBought()
                    // Resets the value after handling, so one true value triggers the purchase
                    // handling only once. Otherwise a later re-delivery of the same value would
                    // repeat the refresh and the toast.
                    viewModel.getProVersionLiveData().value = false
                }
            }
        }
    }

    private fun handleProVersionBought() {
        AppLog.logMessage("handleProVersionBought")

        runOnUiThread { refreshNavigationAfterPurchase(this) }
        // The toast comes 1000 ms after the navigation refresh, and any open dialog is dismissed
        // first.
        rootView.postDelayed({ showProPurchaseConfirmation(this) }, 1000)
    }

    override fun onDialogResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // results for request code 4568747 are ignored
        if (requestCode != 4568747) {
            super.onDialogResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return super.onOptionsItemSelected(item)
    }

    companion object {

        private fun showProPurchaseConfirmation(activity: ProVersionBaseActivity) {
            activity.let {
                DialogHelper.dismissDialog(it)
                val toast = Toast.makeText(it, R.string.msg_pro_version_bought, Toast.LENGTH_LONG)
                toast.show()
            }
        }

        private fun refreshNavigationAfterPurchase(activity: ProVersionBaseActivity) {
            activity.getNavigationDrawer()?.removeOptionalItem()
            activity.getOverlayController()?.destroyBanner(activity)
        }

    }
}
