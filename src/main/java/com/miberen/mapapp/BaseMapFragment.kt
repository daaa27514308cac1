/*
 * Generic base for map fragments: it reads the map view id from its arguments in onCreate and
 * keeps per-fragment layer group state. It can also remove a fragment tagged "layerToggle" after a
 * short delay. Subclasses must implement onMapUpdate and may override onMapReady.
 */
package com.miberen.mapapp

import android.os.Bundle
import app.geo.DeviceUtils

/**
 * Base map fragment to provide common functionality.
 */
abstract class BaseMapFragment<T> : androidx.fragment.app.Fragment() {

    protected lateinit var mapActivity: TileMapActivity
    protected var mapViewId: Int = 0
        private set

    protected var payload: T? = null

    val layerState = ExpandableLayerFragment.GroupIndex()

    companion object {
        // The removal happens only if the fragment still has a live activity and the toggle
        // fragment is both added and visible; the commit allows state loss because the call can
        // arrive after the activity saved its state.
        private fun removeLayerToggle(owner: BaseMapFragment<*>) {
            owner.activity?.let { activity ->
                if (DeviceUtils.isActivityAlive(activity)) {
                    val fragmentManager = activity.supportFragmentManager
                    val toggleFrag = fragmentManager.findFragmentByTag("layerToggle")
                    if (toggleFrag != null && toggleFrag.isAdded && toggleFrag.isVisible) {
                        fragmentManager.beginTransaction().remove(toggleFrag)
                            .commitAllowingStateLoss()
                    }
                }
            }
        }
    }

    fun postRemoveLayerToggle() {
        // The removal runs 300 ms later on the root view's thread; mapActivity must be set before
        // this is called, otherwise the lateinit access throws.
        mapActivity.rootView.postDelayed({ removeLayerToggle(this) }, 300)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        arguments?.let {
            // A missing "mapview_id" argument leaves the id at 0.
            mapViewId = it.getInt("mapview_id", 0)
        }
    }

    open fun onMapReady() {}

    abstract fun onMapUpdate()

}
