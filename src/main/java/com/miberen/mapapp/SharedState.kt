/*
 * Holds mutable values shared process-wide in one singleton, with no synchronization around reads
 * or writes.
 */
package com.miberen.mapapp

import app.track.Route

object SharedState {
    val instance get() = this
    var mapSource: Route? = null

    var count: Int = 0

    var downloadIds: ArrayList<Long>? = null

    var pendingIds: ArrayList<Long>? = null

    var lastTileId: Long = -1

    var selectedId: Long = -1
}
