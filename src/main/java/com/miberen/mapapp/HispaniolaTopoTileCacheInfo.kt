package com.miberen.mapapp

import app.track.GeoBounds
import com.miberen.mapapp.R

class HispaniolaTopoTileCacheInfo : AtlasTileLayer(
    R.string.ln_hispaniola,
    "AtlTopoHisp",
    ".jpg",
    15,
    "hspnl"
) {
    /**
     * Latitudes 17.46–20.16 and longitudes -75.28 to -68.18.
     */
    private val bounds = GeoBounds(20.1563279138, -68.1849222627, 17.4568660659, -75.2842561607)

    override fun isValidTile(tileX: Long, tileY: Long, zoomLvl: Int): Boolean {
        // Below zoom 9 every tile is accepted. From 9 up, a tile must intersect the bounds.
        return if (zoomLvl < 9) {
            true
        } else tileIntersects(
            bounds,
            tileX,
            tileY,
            zoomLvl
        )
    }

    override fun getCurrentBounds(): GeoBounds {
        return bounds
    }

    /**
     * The bounds are fixed, so this setter always throws.
     */
    override fun setCurrentBounds(currentBounds: GeoBounds?) {
        throw AbstractMethodError()
    }
}
