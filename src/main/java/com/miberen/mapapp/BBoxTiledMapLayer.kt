package com.miberen.mapapp

import app.track.BoundingBox

/**
 * A layer covering a known area, so the map can be zoomed to it.
 */
interface BBoxTiledMapLayer {
    fun getBoundingBox(): BoundingBox
}
