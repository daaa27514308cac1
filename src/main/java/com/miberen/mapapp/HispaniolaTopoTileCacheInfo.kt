/*
 * Defines a JPEG tile layer with fixed bounds whose tiles all count as in bounds below zoom 9,
 * while from zoom 9 up only tiles intersecting the box do.
 */
package com.miberen.mapapp

import app.track.BoundingBox
import com.miberen.mapapp.R

class HispaniolaTopoTileCacheInfo : AtlasTileLayer(
    R.string.ln_hispaniola,
    "AtlTopoHisp",
    ".jpg",
    15,
    "hspnl"
) {
    override var bounds: BoundingBox = BoundingBox(20.1563279138, -68.1849222627, 17.4568660659, -75.2842561607)
        set(value) {
            throw AbstractMethodError()
        }

    override fun isTileInBounds(tileX: Long, tileY: Long, zoomLvl: Int): Boolean {
        return if (zoomLvl < 9) {
            true
        } else intersectsBounds(
            bounds,
            tileX,
            tileY,
            zoomLvl
        )
    }
}
