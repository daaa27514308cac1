/*
 * Base for map tile sources, where only overlayData must be supplied. Every other member has an
 * empty default: null for the title, description, subtitle, anchor and bounds, and -1 for the
 * priority, index and item id. A subclass overrides just what it knows.
 */
package com.miberen.mapapp

import android.graphics.Point
import app.track.BoundingBox

abstract class TileSourceBase {

    open fun getTitle(): String? {
        return null
    }

    open fun getDescription(): String? {
        return null
    }

    open fun getAnchorPoint(): Point? {
        return null
    }

    open fun getPriority(): Int {
        return -1
    }

    open fun getIndex(): Int {
        return -1
    }

    open fun getItemId(): Int {
        return -1
    }

    open fun getSubtitle(): String? {
        return null
    }


    abstract val overlayData: MapFileFormat.ImportResult

    open val bounds: BoundingBox?
        get() = null
}
