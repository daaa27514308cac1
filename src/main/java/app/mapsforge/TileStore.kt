/*
 * Provides an in-memory tile cache that the mapsforge renderer fills while rendering. It never
 * evicts single entries, only clears everything, and it ignores observers.
 */
package app.mapsforge

import org.mapsforge.core.graphics.TileBitmap
import org.mapsforge.map.layer.cache.TileCache
import org.mapsforge.map.layer.queue.Job
import org.mapsforge.map.model.common.Observer

/**
 * The renderer's tile cache: rendered tiles are written to files, so it keeps tiles only while a
 * job runs.
 */
class TileStore(private val capacity: Int) : TileCache {

    /**
     * Keyed by render job.
     */
    private val tiles = HashMap<Job, TileBitmap>()

    override fun containsKey(key: Job): Boolean {
        return tiles.containsKey(key)
    }

    override fun get(key: Job): TileBitmap? = tiles[key]

    override fun getImmediately(key: Job): TileBitmap? = tiles[key]

    override fun put(key: Job, bitmap: TileBitmap) {
        // When full, every entry is dropped before storing: with capacity 12, the 13th put leaves
        // a single tile.
        if (tiles.size >= capacity) purge()
        tiles[key] = bitmap
    }

    override fun getCapacity(): Int = capacity

    override fun getCapacityFirstLevel(): Int = capacity

    override fun purge() {
        tiles.clear()
    }

    override fun destroy() {
        purge()
    }

    override fun setWorkingSet(workingSet: MutableSet<Job>?) {
        // Keeps only jobs in the set; a null set empties the cache.
        tiles.keys.retainAll(workingSet ?: emptySet())
    }

    override fun addObserver(observer: Observer?) {}

    override fun removeObserver(observer: Observer?) {}
}
