package com.miberen.mapapp.wizard

import android.os.Bundle
import app.dialog.AlertWebViewDialogFragment
import com.miberen.mapapp.BaseActivity
import wizard.WmsWizardFragment

/**
 * Hosts the WMS wizard [WmsWizardFragment]. A server picked in the suggestions dialog is handed to
 * the wizard's input page.
 */
class AddWMSLayerFragmentActivity2 : BaseActivity(), AlertWebViewDialogFragment.WebViewClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, WmsWizardFragment().apply { arguments = intent.extras }, TAG)
                .commit()
        }
    }

    override fun onUrlClicked(url: String) {
        (supportFragmentManager.findFragmentByTag(TAG) as? WmsWizardFragment)?.setWmsUrl(url)
    }

    companion object {
        private const val TAG = "wms_wizard"
    }
}
