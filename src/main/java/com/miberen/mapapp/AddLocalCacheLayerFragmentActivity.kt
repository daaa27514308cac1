/*
 * Hosts the fragment under a fixed tag and looks it up by that tag on each use, so a fragment
 * restored after recreation is still found. The fragment calls onLayerAdded once its preview is
 * ready, which reveals a Save action. Save is forwarded to the fragment's saveCacheLayer. The
 * folder picker result for request 1 is passed to the fragment's onFolderPicked.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

/**
 * Hosts [AddLocalCacheLayerFragment]: hands the picked folder to the fragment and offers saving the
 * layer once its preview was shown.
 */
class AddLocalCacheLayerFragmentActivity : BaseActivity() {

    /**
     * Starts false so the Save item stays hidden until onLayerAdded sets it.
     */
    private var layerReady = false

    private val fragment: AddLocalCacheLayerFragment?
        get() = supportFragmentManager.findFragmentByTag(TAG) as? AddLocalCacheLayerFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it and a second add would stack another copy. The fragment receives the
        // activity's intent extras as its arguments.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, AddLocalCacheLayerFragment().apply { arguments = intent.extras }, TAG)
                .commit()
        }
    }

    /**
     * The folder was scanned and previewed: the layer can be saved.
     */
    fun onLayerAdded() {
        layerReady = true
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the item's visibility
        // follows layerReady.
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_SAVE, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The item exists because onCreateOptionsMenu adds it; this only toggles its visibility.
        menu.findItem(MENU_SAVE)?.isVisible = layerReady
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_SAVE) {
            // If no fragment is found under TAG, the click is still consumed and does nothing.
            fragment?.saveCacheLayer()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 1 is the folder picker started by the fragment's browse button.
        val folder = data?.data
        // A cancelled pick, another request code, or a result without a URI is ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && folder != null) {
            fragment?.onFolderPicked(folder)
        }
    }

    companion object {
        private const val TAG = "add_local_cache"
        private const val MENU_SAVE = 1
    }
}
