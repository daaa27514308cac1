/*
 * Shows the MBTiles layer fragment as the whole content, passing the activity's intent extras on
 * as the fragment's arguments.
 */
package com.miberen.mapapp.wizard

import android.os.Bundle
import com.miberen.mapapp.BaseActivity
import wizard.AddMBTilesLayerFragment

/**
 * Hosts the MBTiles wizard [AddMBTilesLayerFragment]; the extra "fPath" names the file.
 */
class AddMBTilesLayerFragmentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so it is added only
        // on a fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, AddMBTilesLayerFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
