package com.miberen.mapapp

/**
 * An LRU cache for tiles that holds up to twice [minCachSize] items.
 * It works *synchronized* on the lruCache and therefore it can be
 * used across threads.
 *
 * @param minCachSize The min number of items that will be cached.
 */
class BitmapLruCache(minCachSize: Int) : ItemCache {

    /**
     * the LruCache used for the map items
     */
    private val lruCache = LruCache2(minCachSize * 2)

    /**
     * Put an item on the cache.
     *
     * @param aUrl The aUrl string as key.
     * @param bmp The bitmap to put on the cache
     */
    override fun put(aUrl: String, bmp: CachedTile) {
        // All access locks lruCache itself; capacity is twice minCachSize, e.g. 50 gives 100
        // entries.
        synchronized(lruCache) {
            lruCache.put(aUrl, bmp)
        }
    }

    /**
     * Get a cached item.
     *
     * Synchronised on the cache!
     *
     * @param tileHash the hash key of the tile.
     * @return The bitmap or null.
     */
    fun get(tileHash: String): CachedTile? {
        return synchronized(lruCache) {
            lruCache.get(tileHash)
        }
    }

    override fun clear() {
        synchronized(lruCache) {
            // Every held tile is recycled before being dropped, so tiles obtained earlier must not
            // be used afterwards.
            lruCache.values.forEach { it.recycle() }
            lruCache.clear()
            System.gc()
        }
    }

}
