package com.miberen.mapapp

import android.os.Bundle

/**
 * Shows the details of one layer (extra "layerId") when the layer list has no details pane.
 */
class ManageLayerDetailsFragmentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, ManageLayerDetailsFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
