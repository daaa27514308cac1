/*
 * Downloads or renders the tiles of one map layer along a track (type 0) or route (type 1) over a
 * zoom range, as a long-running task. Construction validates the type, loads the points and name,
 * builds a PathTileWalker and a pending intent to the cached maps list. run() sets the task
 * maximum to the estimated tile count, computes the path bounds and walks the tiles. Each visited
 * tile arrives in onTile, which either counts an already cached file or synchronously runs a
 * downloader or renderer. Their callbacks update the counters and the progress. onFinish records a
 * summary in BulkDownloadStore and needs run() to have set pathBounds.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.StatFs
import app.geo.HtmlText
import app.geo.DeviceUtils
import app.geo.TileWalker
import app.layers.BulkDownloadStore
import app.layers.LayerManager
import app.layers.RouteStore
import app.layers.TrackRepository
import app.lrt.LongRunningTask
import app.track.BoundingBox
import app.track.GeoPoint2
import java.io.File
import java.util.ArrayList

/**
 * A task to download a offline area on top of a track or route.
 */
class OfflineMapTask(
    activity: Activity,
    private val type: Int,
    layerId: Long,
    private val startZoom: Int,
    private val stopZoom: Int,
    private val baseScale: Float,
    private val trackOrRouteId: Long
) : LongRunningTask(activity), TileWalker.TileVisitor, TileDownloader.TileCallback {

    /**
     * This block runs before the property initializers below, so an invalid type fails before any
     * cache or layer lookup.
     */
    init {
        // type 0 is a track, type 1 a route
        require(type == 0 || type == 1) { "unsupported type!" }
    }

    private val appContext2 = activity.applicationContext
    private val cacheDir: File = AppUtils.getCacheRootDir(appContext2)
    /**
     * Filesystem block size of the cache volume, used to round byte counts up to whole blocks.
     */
    private val blockSize: Int = StatFs(cacheDir.absolutePath).blockSize
    /**
     * Throws if the layer id is unknown, aborting construction.
     */
    private val mapLayer: TiledMapLayer = LayerManager.getInstance(appContext2).getLayer(activity, layerId)!!
    private val maxZoom = mapLayer.maxZoomLevel

    /**
     * Null when the track cannot be loaded, has no segments, or the type is unknown; the next init
     * block rejects null.
     */
    private val points: ArrayList<out GeoPoint2>? = loadPoints(appContext2, type, trackOrRouteId)

    private var loaded = 0
    private var existing = 0
    private var failed = 0
    /**
     * processed is loaded + existing + failed and is reported as progress against the count from
     * countTiles.
     */
    private var processed = 0
    private var estimatedBytes = 0L
    private var transferredBytes = 0L

    private var pathBounds: BoundingBox? = null
    private val tileEstimator: PathTileWalker

    /**
     * While false, tiles already in the cache are counted as existing and not fetched again.
     */
    private var overwrite = false

    private var trackOrRouteName: String? = null

    init {
        points ?: throw IllegalStateException("no points for the given track/route!")

        when (type) {
            0 -> {
                // Throws if the id has no stored track info; the name is needed later by onFinish.
                val track = TrackRepository.getInstance(appContext2).getTrackInfo(trackOrRouteId)!!
                trackOrRouteName = track.name

            }
            1 -> {
                val route = RouteStore.getInstance(appContext2).getRouteInfo(trackOrRouteId)!!
                trackOrRouteName = route.name
            }
        }

        // The same walker both estimates the tile count and drives the walk in run().
        tileEstimator = PathTileWalker(points, mapLayer.tileSize, baseScale)
        pendingIntent = PendingIntent.getActivity(
            activity.applicationContext, 0,
            Intent(activity.applicationContext, CachedMapsListFragmentActivity::class.java),
            DeviceUtils.addImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
        )
    }

    private fun notifyProgress() {
        // Builds an HTML-formatted message from the three counters.
        val msg = appContext.getString(R.string.tiles_loaded_existing_failed, loaded, existing, failed)
        val spanned = HtmlText.fromHtml2(msg)
        taskService.reportProgress(this, processed.toLong(), spanned)
    }

    override fun onTile(x: Long, y: Long, z: Int) {
        // Tiles without a local path are skipped without touching any counter.
        val relPath = mapLayer.getTileLocalPath(x, y, z) ?: return
        val cachedTile = File(cacheDir, relPath)
        if (cachedTile.exists() && !overwrite) {
            existing++
            processed++
            val block = (cachedTile.length() / blockSize).toInt() + 1
            estimatedBytes += block * blockSize
            notifyProgress()
        } else {
            val tile = TileFileInfo(mapLayer, x, y, z)
            // Layers that provide an exporter have tiles rendered locally; the others are
            // downloaded. Both report back to this task.
            val downloader = when (val exporter = mapLayer.createExporter(appContext2)) {
                null -> TileDownloader(tile, cacheDir, this)
                else -> RenderTileTask(tile, cacheDir, exporter, this)
            }
            // run() is called directly, so each tile is handled on the task's thread before the
            // walk moves on.
            downloader.run()
        }
    }

    override fun onTileError(tile: TileFileInfo?) {
        failed++
        processed++
        notifyProgress()
    }

    /**
     * Zoom-level notifications are ignored; the counters are kept only per tile.
     */
    override fun onZoomLevel(zoom: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {
    }

    override fun onTileDownloaded(tile: TileFileInfo?, transferred: Int, responseCode: Int) {
        loaded++
        processed++
        val block = transferred / blockSize
        val estSize = (block + 1) * blockSize + responseCode * blockSize
        transferredBytes += estSize
        estimatedBytes += estSize
        notifyProgress()
    }

    /**
     * pathBounds is only assigned in run(), so this relies on run() having executed first.
     */
    override fun onFinish() {
        // Saves the totals with a kind of "route_min" or "track_min" chosen by type; pathBounds!!
        // throws if run() never executed.
        BulkDownloadStore.getInstance(appContext2).insertDownload(
            appContext2, trackOrRouteName!!, mapLayer, pathBounds!!,
            if (type == 1) "route_min" else "track_min",
            trackOrRouteId, startZoom, stopZoom, baseScale, processed.toLong(), loaded.toLong(), existing.toLong(), failed,
            estimatedBytes
        )
        // The task is reported as successful only when no error was recorded.
        taskService.finishTask(this, R.string.download_finished, error == null)
    }

    /**
     * Answers the walker's and downloader's cancellation query with the task's own flag.
     */
    override fun isCancelled(): Boolean {
        return isCancelled
    }

    override fun run() {
        // The maximum is set before the walk so that progress values have a scale.
        val count = tileEstimator.countTiles(startZoom, stopZoom)
        taskService.setTaskMax(this, count)

        // The repeated null check lets points smart-cast for BoundingBox.fromPoints.
        points ?: throw IllegalStateException("No points!!")
        pathBounds = BoundingBox.fromPoints(points)
        tileEstimator.walkZoomRange(startZoom, stopZoom, this)
    }

    /**
     * Builds "<map download> (<route or track>)" from resources in the given context.
     */
    override fun getDescription(ctx: Context): String {
        return StringBuilder().apply {
            append(ctx.getString(R.string.map_download))
            append(" (")
            when (type) {
                1 -> {
                    append(ctx.getString(R.string.route))
                }
                0 -> {
                    append(ctx.getString(R.string.track))
                }
            }
            append(")")
        }.toString()
    }

    companion object OfflineTaskCompanion {
        /**
         * Shared by construction and callers that need the same points; a track contributes only
         * its first segment's points.
         */
        fun loadPoints(
            ctx: Context,
            type: Int,
            trackOrRouteId: Long
        ): ArrayList<out GeoPoint2>? {
            return when (type) {
                0 -> {
                    val ts =
                        TrackRepository.getInstance(ctx).loadTrack(trackOrRouteId)
                            ?: return null

                    val segments = ts.segments
                    if (segments.size > 0) {
                        return segments[0].points
                    }

                    null
                }
                1 -> {
                    RouteStore.getInstance(ctx).getRoutePoints(trackOrRouteId)
                }
                else -> null
            }
        }
    }
}
