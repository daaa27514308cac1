package com.miberen.mapapp.wizard

import android.os.Bundle
import com.miberen.mapapp.BaseActivity
import wizard.MapSourcesFragment

/**
 * Hosts the tile-server wizard: the URL page and the layer page of [MapSourcesFragment].
 */
class AddTiledOnlineLayerFragmentActivity2 : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, MapSourcesFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
