/*
 * Describes a tile layer whose bounds and in-bounds test both use one fixed box, DEFAULT_BOUNDS,
 * which is also exposed through getDefaultBounds.
 */
package com.miberen.mapapp

import com.miberen.mapapp.R

import app.track.BoundingBox

/**
 * Central America topo tile-cache infos.
 */
class CentralAmericaTopoTileCacheInfo : AtlasTileLayer(R.string.ln_ca_topo_maps, "AtlTopoCntrl", ".jpg", 15, "cntrla") {
    override var bounds: BoundingBox = DEFAULT_BOUNDS

    override fun isTileInBounds(tileX: Long, tileY: Long, zoomLevel: Int): Boolean {
        // Below zoom 8 every tile counts as in bounds; from zoom 8 up, only tiles that intersect
        // DEFAULT_BOUNDS do.
        return if (zoomLevel < 8) true else intersectsBounds(DEFAULT_BOUNDS, tileX, tileY, zoomLevel)
    }

    companion object {
        private val DEFAULT_BOUNDS = BoundingBox(19.0, -76.0, 6.0, -93.0)

        fun getDefaultBounds(): BoundingBox {
            return DEFAULT_BOUNDS
        }
    }
}
