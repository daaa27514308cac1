package com.miberen.mapapp

import android.app.Activity
import app.layers.LayerManager

/**
 * The host of the layer dialogs: the map screen's [MapViewHost] with the layer manager, the
 * overlay toggle and the layer choice added.
 */
interface MapLayerToggleDialogCallback : MapViewHost {

    /** The overlays shown on the map. */
    fun getLayerManager(): OverlayManager?

    /** The id of the base layer shown, -1 before one is. */
    fun getBaseLayerId(): Long

    /** Shows the overlay, or hides it when it is shown; true when it is shown afterwards. */
    fun toggleOverlay(layerInfo: LayerManager.LayerInfo, mapViewId: Int): Boolean

    fun onLayerSelected(layerInfo: LayerManager.LayerInfo, mapViewId: Int): Boolean

    fun mapViewProvider(): MapView?

    /** Reaches the overlays of the activity that hosts a map. */
    object MapViewProvider {
        fun getOverlayManager(activity: Activity?): OverlayManager? =
            (activity as? MapViewHost)?.getOverlayManager()
    }
}
