/*
 * Centering on the current location instead zooms to the fixed Central America default bounds,
 * within the layer's zoom range.
 */
package com.miberen.mapapp

class CentralAmericaMapsActivity : ProVersionBaseActivity() {
    override fun centerOnCurrentLocation() {
        // Does nothing when no tiled layer is set.
        mapView.tiledMapLayer?.let { tl -> zoomToBoundingBox(CentralAmericaTopoTileCacheInfo.getDefaultBounds(), tl.minZoomLevel, tl.maxZoomLevel) }
    }
}
