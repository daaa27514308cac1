package com.miberen.mapapp

import android.content.Context
import app.geo.AppLog
import java.io.File
import java.util.ConcurrentModificationException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import javax.net.ssl.SSLContext

/**
 * Thread pool implementation to fill tiles requested within the map display.
 */
class TileRequestQueue(ctx: Context, private val memCache: ItemCache, sdcardRoot: File, appCacheRoot: File,
                       private val maxQueueSize: Int) :

    TileCacheBase(appCacheRoot, sdcardRoot) {

    /** Holds FutureTasks - its just a reference to cancel running tasks. */
    private val pendingRequestsMap: LinkedHashMap<String, RunnableFutureTask> = LinkedHashMap()

    /**
     * While true, new requests are dropped, removePendingRequest leaves the map alone and
     * deliverResult suppresses callbacks; cancelPendingRequests resets it in its finally block.
     */
    private var cancelling: Boolean = false
    private var executor: ThreadPoolExecutor? = null

    val packageName: String = ctx.packageName

    init {
        executor = createExecutor()
        // This is a process-wide system property, so it turns off HTTP keep-alive for every
        // HttpURLConnection in the app, not just tile downloads.
        System.setProperty("http.keepAlive", "false")
    }

    private val sslContext2: SSLContext by lazy {
        SSLContext.getDefault()
    }

    private fun createExecutor(): ThreadPoolExecutor {
        // Used both at construction and when cancelPendingRequests is asked to recreate the pool.
        return ThreadPoolFactory.createThreadPool(4, maxQueueSize, 8)
    }

    override fun getPendingRequests(): Collection<RunnableFutureTask> = pendingRequestsMap.values

    override fun getPendingRequestsCount(): Int = pendingRequestsMap.size

    fun getSslContext(): SSLContext = sslContext2

    /**
     * Adds the tile's image to the memory cache, keyed by the tile's cache key.
     */
    fun cacheBitmap(tile: TileFileInfo, bmp: CachedTile) {
        memCache.put(tile.cacheKey, bmp)
    }

    fun removePendingRequest(tile: TileFileInfo) {
        if (!cancelling) {
            // Skipped during cancelling because cancelPendingRequests clears the whole map itself.
            synchronized(this) { pendingRequestsMap.remove(tile.cacheKey) }
        }
    }

    /**
     * Schedules a request to retrieve a Tile from the offline or online source.
     *
     * @param tile Method tries to retrieve bitmap for this tile
     * @param callback The callback-listener to receive the task's result.
     */
    @Synchronized
    override fun requestTile(tile: TileFileInfo, callback: IndexedItemListener) {

        /* don't accept any new requests while canceling */
        if (cancelling) return

        // request already running
        if (pendingRequestsMap.containsKey(tile.cacheKey)) {
            // At most one task per tile cache key; a repeated request is ignored until its entry
            // is removed.
            return
        }

        try {
            // A tile without a url gets no task and no callback.
            if(tile.url != null) {
                val task = RunnableFutureTask(TileDownloader2(this, tile, callback))
                executor?.submit(task)
                // The entry is added only after submit returns, so a rejected task is never
                // recorded and the same cache key can be requested again.
                pendingRequestsMap[tile.cacheKey] = task
            }
        } catch (e: RejectedExecutionException) {
            // A rejected request is only logged; the caller's callback is never invoked for it.
            AppLog.logError(e)
        }
    }

    /**
     * Schedules a request to get a custom TileTask.
     *
     * @param tile Method tries to retrieve bitmap for this tile
     * @param retrieveRunnable The TileTask defining the task, e.g. draw, fetch.
     */
    @Synchronized
    fun requestTileWithRunnable(tile: TileFileInfo, retrieveRunnable: TileTask) {
        /* don't accept any new requests while canceling */
        if (cancelling) return

        // request already running
        if (pendingRequestsMap.containsKey(tile.cacheKey)) {
            return
        }

        try {
            val task = RunnableFutureTask(retrieveRunnable)
            executor?.submit(task)
            pendingRequestsMap[tile.cacheKey] = task
        } catch (e: RejectedExecutionException) {
            AppLog.logError(e)
        }
    }

    /**
     * Forwards a finished tile to the caller's callback, unless requests are being cancelled.
     *
     * @param callback The callback provided by the caller
     * @param index Index passed on to the callback
     * @param tile The calling tile
     */
    fun deliverResult(callback: IndexedItemListener, index: Int, tile: TileFileInfo) {
        // Results that finish while requests are being cancelled are discarded.
        if(!cancelling) callback.onItemUpdated(index, tile)
    }

    @Synchronized
    override fun shutdown() {
        // Once the executor is null, cancelPendingRequests returns at once and cannot create a new
        // one.
        executor?.let {
            it.shutdownNow()
            it.purge()
            executor = null
        }
    }

    /**
     * Cancel all pending tile-downloads and those enqueued for download *and* remove
     * currently running tile-downloads reference from the request list!
     *
     * @param recreate If true, a new executor is created afterwards.
     */
    @Synchronized
    override fun cancelPendingRequests(recreate: Boolean) {
        if (executor == null) return

        try {
            // Set before iterating so workers finishing now neither remove entries from the map
            // nor deliver results.
            cancelling = true
            try {
                for (future in pendingRequestsMap.values) {
                    // cancel(false) does not interrupt tasks already running; remove only takes
                    // queued ones out of the executor's queue.
                    future.cancel(false)
                    executor?.remove(future)
                }
            } catch (e: ConcurrentModificationException) {
                // The map is cleared below even if iteration was cut short.
                AppLog.logError(e)
            }

            pendingRequestsMap.clear()
            // Drops cancelled futures that remove did not reach.
            executor?.purge()

            if (recreate) {
                executor?.shutdown()
                executor = createExecutor()
            }
        } finally {
            // Reset even if createExecutor throws, so the queue accepts requests again.
            cancelling = false
        }
    }

    companion object
}
