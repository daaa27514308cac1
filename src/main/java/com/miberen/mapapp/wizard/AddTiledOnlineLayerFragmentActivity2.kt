package com.miberen.mapapp.wizard

import android.content.Intent
import android.os.Bundle
import app.dialog.ItemPickerDialog
import com.miberen.mapapp.BaseActivity
import wizard.MapSourcesFragment
import wizard.TileServerUrlInputFragment

/**
 * Hosts the tile-server wizard: the URL page and the layer page of [MapSourcesFragment]. The
 * server list's picker (action 1) reports here; the pick goes to the URL page.
 */
class AddTiledOnlineLayerFragmentActivity2 : BaseActivity(), ItemPickerDialog.ResultListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, MapSourcesFragment().apply { arguments = intent.extras })
                .commit()
        }
    }

    override fun onDialogResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != 1) return
        val wizard = supportFragmentManager.findFragmentById(android.R.id.content) as? MapSourcesFragment
        (wizard?.getCurrentPage() as? TileServerUrlInputFragment)?.onSuggestionSelected(resultCode)
    }
}
