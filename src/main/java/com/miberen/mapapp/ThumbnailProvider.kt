package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import app.geo.AppLog
import app.geo.BitmapCache
import app.geo.GeoMath
import app.geo.PhotoUtils
import app.layers.RouteStore
import app.layers.TrackRepository
import app.track.GeoPoint
import app.track.GeoPoint2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * Provides thumbnails for geo paths, maps, routes and tracks.
 *
 * @param ctx The context used to create/manage the cache.
 * @param callback The callback called when the thumbnail has been created (async).
 */
class ThumbnailProvider(ctx: Context, private val callback: ((Boolean, Int) -> Unit)?) {

    private val bitmapCache = BitmapCache(ctx)
    /**
     * Holds the keys whose render job is in flight. Writes are wrapped in
     * synchronized(pendingKeys).
     */
    private val pendingKeys = HashSet<String>()
    /**
     * Coroutines start on the main thread. Rendering switches to Dispatchers.IO, and the cache
     * update and callback run back on Main.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Tries to decode a cached thumb file. If the thumb does not exist - or if size or decoding fails -
     * the result is `null`
     */
    private fun decodeThumbFile(thumbsFile: File, outWidth: Int): Bitmap? {
        // A missing file gives null without logging.
        if (thumbsFile.exists()) {
            var result: Bitmap? = null
            try {
                val thumb = BitmapFactory.decodeFile(thumbsFile.absolutePath)
                if (thumb != null && thumb.width == outWidth) {
                    result = thumb
                }
            } catch (e: Exception) {
                AppLog.logError(e)
            }

            // A rejected or undecodable file is deleted so the next request renders a fresh one.
            if (result == null) {
                // either the thumb-size changed or there were other problems... -> delete the thumb file.
                thumbsFile.delete()
            } else {
                return result
            }
        }
        return null
    }

    private fun createGeoPathThumbNailAsync(
        ctx: Context,
        geoPath: List<GeoPoint2>,
        view: ImageView,
        listViewPosition: Int,
        key: String,
        shape: MapSnapshotRenderer.ShapeType,
        outSize: Int,
        style: MapSnapshotRenderer.RouteRenderConfig
    ) {
        // A view that has not been laid out yet reports 0, so outSize is used instead. Width and
        // height are read here, before leaving the main thread.
        val width = if (view.width > 0) view.width else outSize
        val height = if (view.height > 0) view.height else outSize

        synchronized(pendingKeys) { pendingKeys.add(key) }
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                val thumbsFile = PhotoUtils.getThumbFile(ctx, "thumb_path_", key)

                // A stored thumb counts only if its width equals the current target width. If the
                // view width changed, the file is deleted and the thumb is rendered again.
                val thumb = decodeThumbFile(thumbsFile, width)
                if (thumb != null) return@withContext thumb

                try {
                    val mapSnap = MapSnapshotRenderer(ctx, width, height, shape)
                    val bitmap = mapSnap.renderRoute(geoPath, style)

                    // PNG is lossless, so the quality value 100 has no effect. The file is written at
                    // `width`, which matches the width check on the next decode.
                    FileOutputStream(thumbsFile).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

                    bitmap
                } catch (e: Exception) {
                    AppLog.logError(e)
                    null
                }
            }
            // The bitmap goes into the memory cache before the callback runs, so a caller that
            // asks again from the callback gets it from the cache. The key is cleared from
            // pendingKeys after that.
            cacheBitmap(bitmap, key, listViewPosition)
        }
    }

    private fun createMapPartThumbNailAsync(
        ctx: Context,
        layer: TiledMapLayer,
        center: GeoPoint,
        zoom: Int,
        view: ImageView,
        listViewPosition: Int,
        key: String,
        shape: MapSnapshotRenderer.ShapeType,
        outSize: Int
    ) {
        // The key is marked pending before launching, so a repeated call made before the coroutine
        // starts does not queue a duplicate job.
        synchronized(pendingKeys) { pendingKeys.add(key) }
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                val width = if (view.width > 0) view.width else outSize
                val height = if (view.height > 0) view.height else outSize

                renderAndCache(ctx, "thumb_map_", key, width) {
                    val mapSnap = MapSnapshotRenderer(ctx, width, height, shape)
                    // Map thumbs are keyed by layer, zoom and centre, so a stored file stays valid.
                    mapSnap.renderCentered(layer, center, zoom).also { rendered ->
                        FileOutputStream(PhotoUtils.getThumbFile(ctx, "thumb_map_", key)).use { rendered.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                }
            }
            cacheBitmap(bitmap, key, listViewPosition)
        }
    }

    private fun createRouteThumbnailAsync(
        ctx: Context,
        routeId: Long,
        view: ImageView,
        listViewPosition: Int,
        key: String,
        shape: MapSnapshotRenderer.ShapeType,
        outSize: Int,
        style: MapSnapshotRenderer.RouteRenderConfig
    ) {
        synchronized(pendingKeys) { pendingKeys.add(key) }
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                val store = RouteStore.getInstance(ctx)
                store.getRouteInfo(routeId)?.let { route ->
                    val points = if (route.isEnabled) store.getContour(routeId) else store.getRoutePoints(routeId)
                    if (points != null) {
                        renderAndCache(ctx, "thumb_route_", key, outSize) {
                            // Route and track thumbs are always square at outSize, whatever the
                            // view's size.
                            val mapSnap = MapSnapshotRenderer(ctx, outSize, outSize, shape)
                            mapSnap.renderRoute(points, style)
                        }
                    } else null
                }
            }

            cacheBitmap(bitmap, key, listViewPosition)
        }
    }

    private fun createTrackThumbnailAsync(
        ctx: Context,
        trackId: Long,
        view: ImageView,
        listViewPosition: Int,
        key: String,
        shape: MapSnapshotRenderer.ShapeType,
        outSize: Int,
        style: MapSnapshotRenderer.RouteRenderConfig
    ) {
        synchronized(pendingKeys) { pendingKeys.add(key) }
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                renderAndCache(ctx, "thumb_track_", key, outSize) {
                    val dbHelper = TrackRepository.getInstance(ctx)
                    val points = dbHelper.getTrackPoints(trackId)
                    points?.let {
                        val mapSnap = MapSnapshotRenderer(ctx, outSize, outSize, shape)
                        mapSnap.renderRoute(it, style)
                    }
                }
            }
            cacheBitmap(bitmap, key, listViewPosition)
        }
    }

    /**
     * The key uses only the first point and the point count. Two paths that share a start point
     * and a length map to the same key and the same thumb file. An empty path always gets "path".
     */
    private fun geoPathKey(geoPath: List<GeoPoint2>): String {
        return if (geoPath.isEmpty()) {
            "path"
        } else {
            val first = geoPath.first()
            "path_${GeoMath.formatCoords(first.longitude)}_${GeoMath.formatCoords(first.latitude)}_${geoPath.size}"
        }
    }

    private fun mapPartKey(tcInfo: TiledMapLayer, center: GeoPoint, zoom: Int): String {
        // Layer id, zoom and center all go into the key, so moving the center or changing the zoom
        // gives a new thumb.
        return "${tcInfo.id}_${zoom}_${GeoMath.formatCoords(center.longitude)}_${GeoMath.formatCoords(center.latitude)}"
    }

    private fun routeKey(routeId: Long): String {
        // The "r" and "t" prefixes keep route 42 ("r42") and track 42 ("t42") apart in the shared
        // cache and in the thumb file names.
        return "r$routeId"
    }

    private fun trackKey(trackId: Long): String {
        return "t$trackId"
    }

    /**
     * Runs on the main dispatcher. The order is put, then notify, then clear pending, so a
     * repeated request from the callback finds the cached bitmap. A null bitmap (failed render)
     * is neither cached nor notified, but its key is still cleared from pending.
     */
    private fun cacheBitmap(bitmap: Bitmap?, key: String, listViewPosition: Int) {
        if (bitmap != null) {
            bitmapCache.put(key, bitmap)
            callback?.invoke(true, listViewPosition)
        }
        synchronized(pendingKeys) { pendingKeys.remove(key) }
    }

    // Returns the stored thumb if it has the expected width, otherwise the result of render()
    private fun renderAndCache(
        ctx: Context,
        prefix: String,
        key: String,
        width: Int,
        render: () -> Bitmap?
    ): Bitmap? {
        return try {
            val mapThumbFile = PhotoUtils.getThumbFile(ctx, prefix, key)
            var bitmap: Bitmap? = null
            if (mapThumbFile.exists()) {
                try {
                    // decodeFile may return null. The `it?.width` check turns null into a rejected
                    // bitmap, so an unreadable file is deleted just like one with the wrong width.
                    bitmap = BitmapFactory.decodeFile(mapThumbFile.absolutePath).takeIf { it?.width == width }
                } catch (e: Exception) {
                    AppLog.logError(e)
                }
                if (bitmap == null) {
                    mapThumbFile.delete()
                }
            }
            // render() runs only when no usable stored thumb exists. An exception thrown inside
            // render() is caught below and gives null.
            bitmap ?: render()
        } catch (e: Exception) {
            AppLog.logError(e)
            null
        }
    }

    /**
     * Creates or loads a thumb-nail for a geo path.
     * If the thumb needs to get created, this happens async and a callback will be called
     * after the thumb was created.
     *
     * @param ctx The context to get the resoures from
     * @param geoPath The geo path to draw
     * @param imageView The imageView that triggered the request
     * @param listViewPosition If the request is triggered from a ListView - the position of the item
     * @param geoPathConfig Appearance of the geo path drawn.
     * @param iconShape The overlay icon shape
     * @param outSize The aim size of the thumb
     */
    fun geoPathThumbnail(
        ctx: Context,
        geoPath: List<GeoPoint2>,
        imageView: ImageView,
        listViewPosition: Int,
        geoPathConfig: MapSnapshotRenderer.RouteRenderConfig,
        iconShape: MapSnapshotRenderer.ShapeType = MapSnapshotRenderer.ShapeType.Square,
        outSize: Int = ctx.resources.getDimensionPixelSize(R.dimen.thumbSize),
    ): Bitmap? {
        val key = geoPathKey(geoPath)
        val cachedThumb = bitmapCache.getBitmap(key)
        if (cachedThumb != null) return cachedThumb
        
        // If a job for this key is already running, no second render starts. The caller gets null
        // and waits for the callback.
        if (!pendingKeys.contains(key)) {
            createGeoPathThumbNailAsync(
                ctx,
                geoPath,
                imageView,
                listViewPosition,
                key,
                iconShape,
                outSize,
                geoPathConfig
            )
        }

        // Null means the thumb is not ready yet. The callback later reports `true` with
        // listViewPosition, so the item can be refreshed.
        return null
    }

    /**
     * Creates or loads a thumb-nail for a map part.
     * If the thumb needs to get created, this happens async and a callback will be called
     * after the thumb was created.
     *
     * @param ctx The context to get the resources from
     * @param tcInfo The details of the used map.
     * @param center The map center
     * @param zoom The map zoom level
     * @param imageView The imageView that triggered the request
     * @param listViewPosition If the request is triggered from a ListView - the position of the item
     * @param type The shape of the thumb
     * @param outSize The aim size of the thumb
     */
    fun mapPartThumbnail(
        ctx: Context,
        tcInfo: TiledMapLayer,
        center: GeoPoint,
        zoom: Int,
        imageView: ImageView,
        listViewPosition: Int,
        type: MapSnapshotRenderer.ShapeType,
        outSize: Int
    ): Bitmap? {
        val key = mapPartKey(tcInfo, center, zoom)
        val cachedThumb = bitmapCache.getBitmap(key)
        if (cachedThumb != null) return cachedThumb

        if (!pendingKeys.contains(key)) {
            createMapPartThumbNailAsync(
                ctx,
                tcInfo,
                center,
                zoom,
                imageView,
                listViewPosition,
                key,
                type,
                outSize
            )
        }

        return null
    }

    /**
     * Creates or loads a thumb-nail for a route.
     * If the thumb needs to get created, this happens async and a callback will be called
     * after the thumb was created.
     *
     * @param ctx The context to get the resources from
     * @param routeId The route ID
     * @param imageView The imageView that triggered the request
     * @param listViewPosition If the request is triggered from a ListView - the position of the item
     * @param iconShape The overlay icon shape
     * @param outSize The aim size of the thumb
     */
    fun routeThumbnail(
        ctx: Context,
        routeId: Long,
        imageView: ImageView,
        listViewPosition: Int = -1,
        iconShape: MapSnapshotRenderer.ShapeType = MapSnapshotRenderer.ShapeType.Square,
        outSize: Int = ctx.resources.getDimensionPixelSize(R.dimen.thumbSize),
    ): Bitmap? {
        val key = routeKey(routeId)
        val cachedThumb = bitmapCache.getBitmap(key)
        if (cachedThumb != null) return cachedThumb

        if (!pendingKeys.contains(key)) {
            createRouteThumbnailAsync(
                ctx,
                routeId,
                imageView,
                listViewPosition,
                key,
                iconShape,
                outSize,
                MapSnapshotRenderer.HighlightRouteConfig(ctx)
            )
        }
        return null
    }

    /**
     * Creates or loads a thumb-nail for a track.
     * If the thumb needs to get created, this happens async and a callback will be called
     * after the thumb was created.
     *
     * @param ctx The context to get the resources from
     * @param trackId The track ID
     * @param imageView The imageView that triggered the request
     * @param listViewPosition If the request is triggered from a ListView - the position of the item
     * @param iconShape The overlay icon shape
     * @param outSize The aim size of the thumb
     */
    fun trackThumbnail(
        ctx: Context,
        trackId: Long,
        imageView: ImageView,
        listViewPosition: Int = -1,
        iconShape: MapSnapshotRenderer.ShapeType = MapSnapshotRenderer.ShapeType.Square,
        outSize: Int = ctx.resources.getDimensionPixelSize(R.dimen.thumbSize),
    ): Bitmap? {
        val key = trackKey(trackId)
        val cachedThumb = bitmapCache.getBitmap(key)
        if (cachedThumb != null) return cachedThumb

        if (!pendingKeys.contains(key)) {
            createTrackThumbnailAsync(
                ctx,
                trackId,
                imageView,
                listViewPosition,
                key,
                iconShape,
                outSize,
                MapSnapshotRenderer.DefaultRouteConfig(ctx)
            )
        }

        return null
    }
}
