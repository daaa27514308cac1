/*
 * Downloads or renders every map tile of a bounding box over a zoom range in the background, then
 * records the result in the BulkDownloadStore. run walks the tiles with a TileWalker: a tile that
 * is already cached is counted as existing, and any other tile is submitted to a thread pool. Pool
 * workers report back through onTileDownloaded and onTileError, which update counters shared with
 * the walking thread under the task's lock. When a walk ends, onFinish waits for the pool and then
 * either resets the counters and walks again on a new executor, or stores the totals and finishes
 * the task. Cancelling and losing the network both set the cancelled flag, and the walker reads
 * that flag through its visitor.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import app.geo.DeviceUtils
import app.geo.FileUtils
import app.geo.Measure
import app.geo.NetworkChangeReceiver
import app.geo.TileWalker
import app.geo.UnitFormatter
import app.layers.BulkDownloadStore
import app.lrt.LongRunningTask
import app.track.BoundingBox
import java.io.File
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Long Running Task for downloading tiles from a BBox
 */
class CacheMapBBoxLongRunningTask(
    act: Activity,
    val layer: TiledMapLayer,
    private val bbox: BoundingBox,
    val fromZoom: Int,
    val toZoom: Int,
    private val baseScale: Float = 1f,
    blockId: Long = -1L,
) : LongRunningTask(act), TileDownloader.TileCallback, NetworkChangeReceiver.Listener {

    /**
     * ID of this download in the [BulkDownloadStore], -1 until the download has been stored.
     */
    var blockId: Long = blockId
        /**
         * Set by onFinish from insertBboxDownload while still -1, so a task that already has an id
         * updates its stored row instead of adding another.
         */
        private set

    /**
     * Told about zoom bounds and about tiles that are queued, present, downloaded or failed;
     * downloaded and failed calls come from pool threads.
     */
    var listener: TrackChangeListener? = null

    /**
     * Tile index range of one zoom level, taken from the walker's onZoomLevel call.
     */
    class ZoomTileBounds(
        val zoomLevel: Int,
        val startTileX: Long,
        val endTileX: Long,
        val startTileY: Long,
        val endTileY: Long
    )

    /**
     * Replaced on every onZoomLevel, so it holds the zoom level the walk reached most recently.
     */
    var tileBounds: ZoomTileBounds? = null

    /**
     * Root that tile paths from the layer and TileFileInfo are resolved against.
     */
    private val cacheDir: File = AppUtils.getCacheRootDir(appContext)
    private val retryLimit = 4

    private val measure = Measure()

    /**
     * Read from the cb_cachemap_restart_on_failures preference, default true.
     */
    private val restartOnFailures: Boolean

    /**
     * restarts is raised before it is compared, so 3 allows at most three walks in all, and 0
     * allows only one.
     */
    private val maxRestarts: Int

    /**
     * Block size of the file system that holds the cache, used to estimate disk usage.
     */
    private val blockSize = FileUtils.getBlockSize(cacheDir)

    /**
     * Replaced after every restart, because onFinish shuts the current pool down.
     */
    private lateinit var executor: ThreadPoolExecutor

    /**
     * When non-null, tiles are rendered by RenderTileTask through this exporter instead of
     * downloaded.
     */
    private val overlay = layer.createExporter(act)

    /**
     * Stays false here, so a tile whose file exists is counted as existing and not fetched again.
     */
    private var overwrite = false

    /**
     * Number of tiles downloaded by this task except for the ones that are already there.
     */
    var tilesDownloaded = 0L
        private set

    /**
     * Number of tiles already available in the cache and thus not downloaded
     */
    var tilesExisting = 0L
        private set

    /**
     * Number of tiles that could not be downloaded in the last run.
     */
    var tilesFailed = 0L
        private set

    /**
     * Total number of tiles to be downloaded
     */
    var totalTiles = 0L
        private set

    /**
     * Total bytes of downloaded and already cached tiles, rounded up to the block size.
     */
    var bytesDownloaded = 0L
        private set

    /**
     * If running, the average throughput in bytes/sec.
     */
    var bytesPerSecond = 0.0
        private set

    /**
     * One worker while rendering, four otherwise; the core size equals the maximum, so the pool
     * keeps a fixed size.
     */
    private var maxThreads = if (overlay != null) 1 else 4
    private var corePoolSize = maxThreads
    /**
     * Progress is reported at most once a second; starting at 0 makes the first tile report.
     */
    private var lastProgressTime = 0L
    /**
     * Name saved with the download; cancel and onDisconnected fill it with the cancel text, and
     * onFinish fills it only when it is still null.
     */
    private var resultName: String? = null

    /**
     * Registered with this task as its listener and unregistered when run ends.
     */
    private val networkReceiver: NetworkChangeReceiver

    init {
        // Tapping the task notification opens the cached maps list; the intent is one-shot and
        // marked immutable.
        pendingIntent = (
            PendingIntent.getActivity(
                appContext,
                0,
                Intent(appContext, CachedMapsListFragmentActivity::class.java),
                DeviceUtils.addImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
            )
        )

        val prefs = PreferenceManager.getDefaultSharedPreferences(act.applicationContext)
        restartOnFailures = prefs.getBoolean("cb_cachemap_restart_on_failures", true)
        maxRestarts = if (!restartOnFailures) 0 else 3

        networkReceiver = NetworkChangeReceiver(act, this)

        executor = createExecutor()
    }

    /**
     * Keep-alive is 10 seconds and the queue holds maxThreads tasks, for example four running and
     * four waiting downloads.
     */
    private fun createExecutor() = ThreadPoolExecutor(
        corePoolSize,
        maxThreads,
        10L,
        TimeUnit.SECONDS,
        BoundedBlockingQueue(maxThreads)
    )

    /**
     * @return The approximate remaining time, -1 if we do not know (yet).
     */
    fun getRemainingTime(): Long {
        // For example, 120 downloads in 60,000 ms give 500 ms per tile, so 1,000 total tiles leave
        // 880 × 500 = 440,000 ms; tiles already cached are still counted as remaining.
        if (tilesDownloaded > 0 && startTimeStamp > 0) {
            val runTime = System.currentTimeMillis() - startTimeStamp
            val timePerTile = runTime / tilesDownloaded
            return (totalTiles - tilesDownloaded) * timePerTile
        }

        // Returned until at least one tile has been downloaded and the start time is set.
        return -1
    }

    /**
     * See if the given tile is within the bounds of the given layer.
     *
     * Will return `true` for layers not managed by [BaseOobTileLayer].
     *
     * @return `true` if the tile is in bounds or layer is unknown.
     */
    private fun isTileInBounds(layer: TiledMapLayer, tx: Long, ty: Long, zoom: Int): Boolean {
        // Only BaseOobTileLayer knows its bounds, so every tile of any other layer counts as
        // inside.
        if (layer !is BaseOobTileLayer) return true

        return layer.isTileInBounds(tx, ty, zoom)
    }

    /**
     * see lrt.LongRunningTask.getDescription
     */
    override fun getDescription(ctx: Context): String {
        return ctx.getString(R.string.cache_map_task) + " " + layer.getLabel(ctx)
    }

    override fun cancel() {
        // The name is set before the flag, so onFinish keeps this text instead of writing
        // download_cancelled.
        resultName = appContext.getString(R.string.task_cancelled)
        isCancelled = true
    }

    private fun roundUpToBlockSize(fileSize: Long): Long {
        // Adds one block to the whole-block quotient, for example 5,000 bytes with 4,096-byte
        // blocks gives 8,192.
        return ((fileSize / blockSize).toInt() + 1) * blockSize
    }

    override fun onTileError(tile: TileFileInfo?) {
        // Downloads report from several threads, so the counters are updated one at a time.
        synchronized(this) { tilesFailed++ }
        // A failure without tile info is only counted.
        tile ?: return
        listener?.onTrackUpdated(tile.tileX, tile.tileY, tile.zoomLevel)
    }

    /**
     * Handled like cancel: the walker stops through isCancelled, and onFinish records the run as
     * cancelled.
     */
    override fun onDisconnected() {
        resultName = appContext.getString(R.string.task_cancelled)
        isCancelled = true
    }

    override fun onTileDownloaded(tile: TileFileInfo?, bytes: Int, retryCount: Int) {
        synchronized(this) {
            tilesDownloaded++
            bytesDownloaded += roundUpToBlockSize(bytes.toLong())
        }
        // The listener gets the file path only if the file exists after the download, and null
        // otherwise.
        tile ?: return
        listener?.onTrackNamed(
            tile.tileX,
            tile.tileY,
            tile.zoomLevel,
            tile.resolveFile(cacheDir)?.takeIf { it.exists() }?.absolutePath
        )
    }

    override fun onTypeUpgrade() {
        // no-op
    }

    override fun onTypeDowngrade() {
        // no-op
    }

    /**
     * see lrt.LongRunningTask.run
     */
    override fun run() {
        // The finally block unregisters the network receiver and clears isRunning, even when the
        // walk throws.
        try {
            isRunning = true
            // The walker uses the web mercator tile grid.
            val walker = TileWalker(TileWalker.TileOrder.RADIAL)

            // The count is given the layer's maximum zoom, and it becomes the denominator for
            // progress and for the success check.
            totalTiles = walker.countTiles(bbox, fromZoom, toZoom, layer.maxZoomLevel)

            taskService.setTaskMax(this, totalTiles)

            // Used for the progress message and throughput; getRemainingTime uses startTimeStamp
            // instead.
            val startTime = System.currentTimeMillis()
            var restarts = 0
            // walk the tiles again while a restart after failures is requested
            var restart = restartOnFailures
            // Each pass walks the whole box again, so tiles fetched in an earlier pass now count
            // as existing.
            do {
                val tileVisitor = object : TileWalker.TileVisitor {

                    override fun onTile(tx: Long, ty: Long, zoom: Int) {
                        // A tile without a local path is skipped and is added to no counter.
                        val path = layer.getTileLocalPath(tx, ty, zoom) ?: return
                        val file = File(cacheDir, path)

                        // Tiles outside the layer bounds also go to the else branch and count as
                        // existing; if such a file is missing, File.length returns 0.
                        if (isTileInBounds(
                                layer,
                                tx,
                                ty,
                                zoom
                            ) && (!file.exists() || overwrite)
                        ) {
                            val tileInfo = TileFileInfo(layer, tx, ty, zoom)
                            val dl = if (overlay != null) {
                                RenderTileTask(
                                    tileInfo,
                                    cacheDir,
                                    overlay,
                                    this@CacheMapBBoxLongRunningTask
                                )
                            } else {
                                TileDownloader(
                                    tileInfo,
                                    cacheDir,
                                    this@CacheMapBBoxLongRunningTask
                                )
                            }
                            // From here the tile's result arrives on a pool thread through
                            // onTileDownloaded or onTileError.
                            executor.submit(dl)

                            listener?.onTrackRemoved(tx, ty, zoom)
                        } else {
                            // tilesExisting is changed only by the walking thread, so it is not
                            // locked.
                            tilesExisting++
                            val fileSize = file.length()
                            // Same lock as the download callbacks, since bytesDownloaded is shared
                            // with pool threads.
                            synchronized(this@CacheMapBBoxLongRunningTask) {
                                bytesDownloaded += roundUpToBlockSize(fileSize)
                            }

                            listener?.onTrackNamed(tx, ty, zoom, file.absolutePath)
                        }

                        val current = System.currentTimeMillis()
                        if (current - lastProgressTime >= 1000) {
                            val runTime = System.currentTimeMillis() - startTime
                            // Once more than 100 tiles are downloaded and over a minute has
                            // passed, the message shows elapsed time instead of counts.
                            val message: CharSequence = if (tilesDownloaded > 100L &&
                                runTime > 60000
                            ) {
                                UnitFormatter.formatDuration(runTime, measure)
                                    .formatWithValue(appContext)
                            } else {
                                StringFormatter.toSpanned(
                                    appContext.getString(
                                        R.string.tiles_downloaded_existing_failed,
                                        tilesDownloaded,
                                        tilesExisting,
                                        tilesFailed
                                    )
                                )
                            }
                            // Cached tiles count toward progress, measured against totalTiles.
                            val tsProgress = tilesDownloaded + tilesExisting

                            // The divisor is at least one second, for example 8,192,000 bytes
                            // after 4 s gives 2,048,000 bytes/s.
                            bytesPerSecond =
                                bytesDownloaded / max(1.0, (System.currentTimeMillis() - startTime) / 1000.0)

                            taskService.reportProgress(
                                this@CacheMapBBoxLongRunningTask,
                                tsProgress,
                                message
                            )

                            lastProgressTime = current
                        }
                    }

                    override fun onZoomLevel(
                        zoom: Int,
                        minTileX: Long,
                        maxTileX: Long,
                        minTileY: Long,
                        maxTileY: Long
                    ) {
                        tileBounds =
                            ZoomTileBounds(zoom, minTileX, maxTileX, minTileY, maxTileY)
                        // The listener takes the bounds as min X, min Y, max X, max Y, which
                        // differs from the order ZoomTileBounds uses.
                        listener?.onBoundsChanged(zoom, minTileX, minTileY, maxTileX, maxTileY)
                    }

                    override fun onFinish() {
                        restarts++

                        val lrt = taskService
                        // Waits up to five minutes for submitted downloads to finish, so the
                        // decision and the counters stored below include their results.
                        executor.shutdown()
                        executor.awaitTermination(5, TimeUnit.MINUTES)

                        // Failed or skipped tiles leave downloaded plus existing below totalTiles,
                        // which marks the run as unsuccessful.
                        val hasFinishedSuccessfully = totalTiles <= tilesDownloaded + tilesExisting
                        if (!hasFinishedSuccessfully && !isCancelled && restarts < maxRestarts) {
                            // The next walk counts every tile again, so the counters start from
                            // zero.
                            tilesDownloaded = 0
                            tilesExisting = 0
                            tilesFailed = 0
                            bytesDownloaded = 0

                            val tsProgress = tilesDownloaded + tilesExisting
                            lrt.reportProgress(
                                this@CacheMapBBoxLongRunningTask,
                                tsProgress,
                                appContext.getString(R.string.restarting_download)
                            )
                            // A shut-down pool rejects new tasks, so the next walk needs a fresh
                            // one.
                            executor = createExecutor()
                            restart = true
                        } else {
                            restart = false
                            isRunning = false

                            val dataStore = BulkDownloadStore.getInstance(appContext)
                            val cf = CoordFormatFactory.instance.fromDefaultPreferences(appContext)
                            val centerFormatted = cf.formatPoint(bbox.getCenter())

                            // resultName stays null unless the task was cancelled.
                            if (resultName == null) {
                                resultName = if (isCancelled) {
                                    appContext.getString(R.string.download_cancelled)
                                } else {
                                    null
                                }
                            }

                            // The first finished run inserts a row; later runs update the row
                            // already stored.
                            if (blockId == -1L) {
                                blockId = dataStore.insertBboxDownload(
                                    appContext,
                                    centerFormatted,
                                    resultName,
                                    layer,
                                    bbox,
                                    fromZoom,
                                    toZoom,
                                    baseScale,
                                    totalTiles,
                                    tilesDownloaded,
                                    tilesExisting, tilesFailed,
                                    bytesDownloaded
                                )
                            } else {
                                dataStore.updateDownload(
                                    appContext,
                                    blockId,
                                    resultName,
                                    layer,
                                    fromZoom,
                                    toZoom,
                                    totalTiles,
                                    tilesDownloaded,
                                    tilesExisting, tilesFailed,
                                    bytesDownloaded
                                )
                            }

                            // Cancellation takes precedence over success when the finish message
                            // is chosen.
                            val resMsgId = if (isCancelled) {
                                R.string.download_cancelled
                            } else if (hasFinishedSuccessfully) {
                                R.string.download_finished
                            } else {
                                R.string.download_incomplete
                            }
                            lrt.finishTask(
                                this@CacheMapBBoxLongRunningTask,
                                resMsgId,
                                hasFinishedSuccessfully
                            )
                        }
                    }

                    // Exposes the task's cancelled flag to the walker.
                    override fun isCancelled(): Boolean = this@CacheMapBBoxLongRunningTask.isCancelled
                }
                // onFinish decides through restart whether the loop walks the box again.
                walker.forEachTile(bbox, fromZoom, toZoom, tileVisitor)
            } while (restart)
        } finally {
            networkReceiver.unregister()
            isRunning = false
        }
    }

    companion object {
        /**
         * Fully qualified name of this class.
         */
        val className: String = CacheMapBBoxLongRunningTask::class.java.name
    }
}
