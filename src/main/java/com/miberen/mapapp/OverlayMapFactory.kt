package com.miberen.mapapp

import app.overlay.MapOverlay
import java.util.HashMap

/**
 * Factory function to create a [HashMap] instance of overlays keyed by [MapController.OverlayPosition].
 */
private object OverlayMapFactory : () -> HashMap<MapController.OverlayPosition, MapOverlay> {
    /**
     * Returns a new, empty mutable map on every call.
     */
    override fun invoke() = hashMapOf<MapController.OverlayPosition, MapOverlay>()
}
