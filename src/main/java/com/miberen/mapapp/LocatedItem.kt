/*
 * Holds a browse item's time, optional description and optional location.
 */
package com.miberen.mapapp

import android.location.Location
import app.track.BrowseItem

/**
 * Extra Info for a [BrowseItem].
 *
 */
class LocatedItem(id: Long, name: String, val time: Long,
                  val description: String?, folder: Boolean) :
    BrowseItem(id, name, folder) {

    var location: Location? = null
}
