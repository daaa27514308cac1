package com.miberen.mapapp

/**
 * Generic interface for a cache.
 *
 */
interface ItemCache {
    /**
     * Stores a tile under the given key.
     */
    fun put(key: String, tile: CachedTile)
    fun clear()
}
