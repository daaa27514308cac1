package com.miberen.mapapp

import app.overlay.MapOverlay
import java.util.HashMap

/**
 * Factory function to create a [HashMap] instance of overlays keyed by [MapView.OverlayLayer].
 */
private object OverlayMapFactory : () -> HashMap<MapView.OverlayLayer, MapOverlay> {
    /**
     * Returns a new, empty mutable map on every call.
     */
    override fun invoke() = hashMapOf<MapView.OverlayLayer, MapOverlay>()
}
