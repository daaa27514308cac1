package com.miberen.mapapp

import android.content.Context
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Provides file cache access for tiles and runs the tile loading jobs.
 */
class FsProvider(
    private val memCache: ItemCache,
    private val sdCardRoot: File,
    private val appCacheRoot: File,
) {

    /**
     * At most three tile loads run at once; later jobs wait in the queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)

    private val activeTileKeys = HashSet<String>()

    /**
     * Decide where to persist the tile.
     * So far two possible locations: on the SD card or within the apps cache dir.
     */
    private fun cacheDirForTile(tile: TileFileInfo): File {
        return if (tile.layer.isCacheInAppDir()) appCacheRoot else sdCardRoot
    }

    fun getTileFile(tile: TileFileInfo): File? {
        val cacheDir = cacheDirForTile(tile)
        return tile.getExistingFile(cacheDir)
    }

    fun clearMemoryCache(callback: IndexedItemListener, tile: TileFileInfo) {
        // Clears the whole memory cache, not only the entry for this tile.
        memCache.clear()
        callback.onItemUpdated(2, tile)
    }

    fun storeTile(ctx: Context, tile: TileFileInfo): Boolean {
        val cacheDir = cacheDirForTile(tile)
        return tile.isUsable(ctx, cacheDir)
    }

    fun submitTileJob(tile: TileFileInfo, callback: IndexedItemListener) {
        val tileLoader = tile.layer.createTileLoader(tile)
        if (tileLoader != null) {
            // A tile whose cache key is already pending is dropped; the key stays until
            // removePendingTile is called for it.
            if (!synchronized(activeTileKeys) { activeTileKeys.add(tile.cacheKey) }) {
                return
            }
            // The loader gets this provider and the callback before it is queued, so both are set
            // when it runs.
            tileLoader.process(this, callback)
            executor.execute(tileLoader)
        }
    }

    fun putTileBitmap(tile: TileFileInfo, bmp: CachedTile) {
        memCache.put(tile.cacheKey, bmp)
    }

    fun removePendingTile(tile: TileFileInfo) {
        synchronized(activeTileKeys) {
            activeTileKeys.remove(tile.cacheKey)
        }
    }

    fun notifyCallback(callback: IndexedItemListener, index: Int, tile: TileFileInfo) {
        callback.onItemUpdated(index, tile)
    }
}
