package com.miberen.mapapp

/**
 * Holds value animations and dispatches ticks and the map view to them.
 */
class OverlayRegistry {

    val animations = ArrayList<ValueAnimation<*>>()

    /**
     * Forwards the frame timestamp to every animation, in list order.
     */
    fun dispatchTick(timestamp: Long) {
        animations.forEach { it.applyFrame(timestamp) }
    }

    fun dispatchMapView(mapView: ScreenTileMapSurfaceView) {
        animations.forEach { it.mapView = mapView }
    }
}
