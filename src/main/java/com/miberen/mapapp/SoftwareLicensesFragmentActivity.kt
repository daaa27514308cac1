/*
 * Shows the bundled software_licenses.html asset in an AssetHtmlFragment that fills the activity's
 * content area.
 */
package com.miberen.mapapp

import android.os.Bundle

/**
 * For displaying the third party licenses.
 */
class SoftwareLicensesFragmentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so no second copy is added.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, AssetHtmlFragment().apply {
                    arguments = Bundle().also { b ->
                        b.putString("asset.html", "software_licenses.html")
                    }
                })
                .commit()
        }
    }

}
