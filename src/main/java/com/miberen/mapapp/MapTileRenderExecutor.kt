package com.miberen.mapapp

import android.content.Context
import app.geo.AppLog
import java.io.File
import java.util.ConcurrentModificationException
import java.util.LinkedHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Manages and processes the tile-requests.
 */
internal class MapTileRenderExecutor(ctx: Context, memCache: BitmapLruCache,
                                     sdcardRoot: File, appCacheRoot: File,
                                     private val maxQueueSize: Int, numberOfThreads: Int) :
        TileCacheBase(appCacheRoot, sdcardRoot) {

    private var stopped = false
    private val pendingRequests = LinkedHashMap<String, RunnableFutureTask>()
    private val memCache: BitmapLruCache = memCache
    private val appContext: Context = ctx.applicationContext
    private var lastZoom = -1
    private var threadCount: Int = numberOfThreads
    private var executor: ThreadPoolExecutor? = createExecutor(numberOfThreads)

    /**
     * Create a new ThreadPoolExecutor.
     */
    private fun createExecutor(numberOfThreads: Int): ThreadPoolExecutor? {
        AppLog.d("createThreadPoolExecutor: numberOfThreads -> $numberOfThreads")
        // The pool keeps numberOfThreads core threads and grows to at most maxQueueSize threads.
        // Extra threads stop after 45 s idle. The queue holds maxQueueSize * 2 tasks (20 gives
        // 40); when it is full, the oldest queued task is dropped so the newest requests win, and
        // its tile is no longer pending, so it can be requested again.
        return ThreadPoolExecutor(numberOfThreads, maxQueueSize, 45, TimeUnit.SECONDS,
                LinkedBlockingQueue<Runnable>(maxQueueSize * 2),
                ThreadFactory { runnable -> Thread(runnable) },
                object : ThreadPoolExecutor.DiscardOldestPolicy() {
                    override fun rejectedExecution(r: Runnable, e: ThreadPoolExecutor) {
                        e.queue.peek()?.let { oldest -> pendingRequests.values.remove(oldest) }
                        super.rejectedExecution(r, e)
                    }
                })
    }

    /**
     * Submit a request to the thread pool.
     */
    private fun submitRequest(tile: TileFileInfo, callback: IndexedItemListener) {
        val localFile = tileFile(tile)
        if (localFile != null) {

            val dwnTask = TileDownloadTask(appContext, this, tile, localFile, callback)
            val request = RunnableFutureTask(dwnTask)
            try {
                val key = tile.cacheKey
                // The request is recorded before submit, and a rejected one is removed again so it
                // can be requested later. The cache key lets requestTile skip
                // duplicates.
                pendingRequests.put(key, request)
                executor?.execute(request)
            } catch (e: RejectedExecutionException) {
                pendingRequests.remove(tile.cacheKey)
                AppLog.e(e)
            }

        }
    }

    @Synchronized
    private fun cancelPending() {
        try {
            try {
                for (t in pendingRequests.values) {
                    // cancel(false) lets a running download finish; remove() only takes tasks that
                    // have not started out of the queue.
                    t.cancel(false)
                    executor?.remove(t)
                }
            } catch (e: ConcurrentModificationException) {
                AppLog.e(e)
            }
            // The map is cleared even if iteration failed, so stale keys cannot block later
            // requests for the same tiles.
            pendingRequests.clear()

        } catch(e: Exception) {
            AppLog.e(e)
        }
    }

    /**
     * React to the clients zoom level changes.
     *
     * {@inheritDoc}
     */
    override fun onZoomChanged(minX: Long, minY: Long, zoom: Int) {
        // The first call (-1) only records the level. A real change cancels everything queued for
        // the previous level.
        if (lastZoom !== -1 && lastZoom !== zoom) {
            cancelPending()
        }
        lastZoom = zoom
    }

    fun getThreadCount(): Int = threadCount

    override fun getPendingRequests(): Collection<RunnableFutureTask> {
        // This is a live view of the map, not a copy.
        return pendingRequests.values
    }

    override fun getPendingRequestsCount(): Int {
        return pendingRequests.size
    }

    /**
     * Remove the request for the specified tile from the queue.
     */
    fun removeRequest(tile: TileFileInfo) {
        if (!stopped) {
            synchronized(this) {
                pendingRequests.remove(tile.cacheKey)
            }
        }
    }

    /**
     * Request a single tile.
     */
    @Synchronized
    override fun requestTile(tile: TileFileInfo, callback: IndexedItemListener) {
        if (stopped) {
            return
        }
        val key = tile.cacheKey
        if (pendingRequests.containsKey(key)) {
            return
        }
        submitRequest(tile, callback)
    }

    fun notifyTileFailed(callback: IndexedItemListener, msg: Int, tile: TileFileInfo) {
        if (!stopped) {
            callback.onItemUpdated(msg, tile)
        }
    }

    fun setThreadCount(count: Int) {
        // The core size is fixed when the pool is created, so a new count needs a new pool.
        // Pending work is cancelled first.
        if (count !== threadCount) {
            // need to recreate ThreadPoolExecutor; cancelPendingRequests(true) creates it with threadCount
            this.threadCount = count
            cancelPendingRequests(true)
        }
    }

    /**
     * Cleanup.
     */
    @Synchronized
    override fun shutdown() {
        executor?.let {
            it.shutdownNow()
            it.purge()
            executor = null
        }
    }

    /**
     * Stop all pending requests - remove all from the queue and cancel the downloads.
     *
     * @param restart If **true**, a new `ThreadPoolExecutor` will be created.
     */
    @Synchronized
    override fun cancelPendingRequests(restart: Boolean) {
        AppLog.d("MapTileRenderExecutor#cancelPendingRequests: restart=$restart")
        try {
            // While set, removeRequest and notifyTileFailed ignore calls. The finally block resets
            // it even when an exception escapes.
            stopped = true
            try {
                for (t in pendingRequests.values) {
                    t.cancel(false)
                    executor?.remove(t)
                }
            } catch (e: ConcurrentModificationException) {
                AppLog.e(e)
            }

            pendingRequests.clear()
            executor?.purge()
            if (restart) {
                executor?.shutdown()
                executor = createExecutor(threadCount)
            }

        } finally {
            stopped = false
        }
    }

    companion object
}
