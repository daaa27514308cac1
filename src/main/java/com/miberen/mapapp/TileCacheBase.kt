package com.miberen.mapapp

import java.io.File

/**
 * General base class for tile cache classes.
 */
abstract class TileCacheBase(appCacheRoot: File, sdcardRoot: File, lifoQueueOrdering: Boolean = false) {

    private val appCacheRoot: File = appCacheRoot
    private val sdcardRoot: File = sdcardRoot

    /**
     * Get the tile's file.
     */
    fun tileFile(tile: Tile): File {
        // Tiles from layers that ask for the app cache root are stored there; tiles from every
        // other layer go under the sdcard root.
        val root = if (tile.layer.useAppCacheRoot()) appCacheRoot else sdcardRoot
        return tile.resolveFile(root)
    }

    /**
     * React to the client's zoom level changes.
     */
    open fun onZoomChanged(minX: Long, minY: Long, zoom: Int) {
    }

    /**
     * Reset the internal variables.
     */
    open fun reset() {
    }
}
