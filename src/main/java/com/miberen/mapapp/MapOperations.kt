package com.miberen.mapapp

/**
 * What the tile pipeline calls back on the map it loads tiles for: a loaded or failed tile
 * ([onItemUpdated]) and the map's offline state.
 */
interface MapOperations : IndexedItemListener {

    fun isOffline(): Boolean
}
