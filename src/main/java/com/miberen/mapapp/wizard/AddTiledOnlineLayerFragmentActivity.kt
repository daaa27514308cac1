package com.miberen.mapapp.wizard

import android.os.Bundle
import com.miberen.mapapp.BaseActivity
import wizard.AddTiledOnlineLayerFragment

/**
 * Hosts the single-screen tile-server form [AddTiledOnlineLayerFragment]. After a passed test the
 * next step is saving the layer, which the fragment offers in the options menu.
 */
class AddTiledOnlineLayerFragmentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, AddTiledOnlineLayerFragment().apply { arguments = intent.extras })
                .commit()
        }
    }

    /**
     * The test passed: the save item becomes visible.
     */
    fun onLayerTestSuccess() {
        invalidateOptionsMenu()
    }

    /**
     * Moves on to the save step by opening the options menu with the save item.
     */
    fun showNextPage() {
        invalidateOptionsMenu()
        openOptionsMenu()
    }
}
