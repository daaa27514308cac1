package com.miberen.mapapp

/**
 * Access ordered cache that recycles tiles evicted beyond [cacheSize].
 */
class LruCache2(private val cacheSize: Int) : LinkedHashMap<String, CachedTile>(cacheSize, 1.0f, true) {

    companion object {}

    @Synchronized
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedTile>): Boolean {
        // Runs after each put. Access order makes eldest the least recently used tile, which is
        // recycled once size exceeds cacheSize.
        return (size > cacheSize).also { res ->
            if (res) {
                eldest.value?.recycle()
            }
        }
    }
}
