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
    fun tileFile(tile: TileFileInfo): File? {
        // Tiles from layers that ask for the app cache root are stored there; tiles from every
        // other layer go under the sdcard root.
        val root = if (tile.layer.isCacheInAppDir()) appCacheRoot else sdcardRoot
        return tile.resolveFile(root)
    }

    abstract fun getPendingRequests(): Collection<RunnableFutureTask>

    abstract fun getPendingRequestsCount(): Int

    abstract fun requestTile(tile: TileFileInfo, callback: IndexedItemListener)

    abstract fun shutdown()

    /**
     * Cancel the queued requests; with [recreate] the thread pool is created anew.
     */
    abstract fun cancelPendingRequests(recreate: Boolean)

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
