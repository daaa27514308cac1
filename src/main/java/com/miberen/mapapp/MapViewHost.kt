package com.miberen.mapapp

import app.layers.LayerManager

/**
 * Interface for a class that hosts MapViews.
 */
interface MapViewHost {

    /**
     * Get one of the hosted map views.
     */
    fun getMapView(mapViewId: Int = -1): MapView

    /**
     * Get the overlay manager of the specified map view.
     */
    fun getOverlayManager(mapViewId: Int = -1): OverlayManager

    /**
     * Get the overlay ID of the specified map view.
     */
    fun getOverlayId(mapViewId: Int): Long

    /**
     * Get the overlay ID of the active tiled overlay.
     */
    fun getActiveTiledOverlayId(mapViewId: Int = -1): Long

    /**
     * Add a layer to the map view with the specified ID.
     */
    fun addLayer(layerInfo: LayerManager.LayerInfo, mapViewId: Int): Boolean

    /**
     * Remove a layer from the map view with the specified ID.
     */
    fun removeLayer(layerInfo: LayerManager.LayerInfo, mapViewId: Int): Boolean

    /**
     * Called when a map view is changed.
     */
    fun onMapViewChanged(mapViewId: Int)

    /**
     * Set a map view.
     */
    fun setMapView(mapViewId: Int)
}
