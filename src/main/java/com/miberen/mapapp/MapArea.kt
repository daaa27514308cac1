package com.miberen.mapapp

import app.track.BoundingBox

/**
 * An area of the map: a box and the zoom levels it is shown at.
 */
class MapArea(val boundingBox: BoundingBox, val minZoomLevel: Int, val maxZoomLevel: Int)
