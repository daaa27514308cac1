package com.miberen.mapapp

/**
 * Holds value animations and dispatches ticks and the map view to them.
 */
class OverlayRegistry {

    val overlays = ArrayList<ValueAnimation<*>>()

    /**
     * Forwards the frame timestamp to every animation, in list order.
     */
    fun dispatchTick(timestamp: Long) {
        overlays.forEach { it.applyFrame(timestamp) }
    }

    fun dispatchMapView(mapView: ScreenTileMapSurfaceView) {
        overlays.forEach { it.mapView = mapView }
    }
}
