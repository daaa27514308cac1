package com.miberen.mapapp

import android.content.Context

/**
 * Access to the map tiles of a map view: from the memory cache, or loaded from disk, rendered or
 * downloaded in the background.
 */
interface TileProviderBase {

    /** The tile if it is in the memory cache; otherwise loading starts and null is returned. */
    fun getTile(ctx: Context, tile: TileFileInfo): CachedTile?

    fun setPaused(paused: Boolean = true)

    /** The view moved to the region around the given tile. */
    fun invalidateRegion(minX: Long, minY: Long, zoomLevel: Int)

    fun clearMemory()

    fun start()

    fun getPendingTiles(): Collection<RunnableFutureTask>?

    fun getPendingRequestsCount(): Int

    fun isOffline(): Boolean

    fun setOffline(offline: Boolean)

    fun reset()
}
