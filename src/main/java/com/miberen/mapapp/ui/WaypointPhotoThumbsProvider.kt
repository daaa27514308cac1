/*
 * Supplies waypoint photo thumbnails to image views. bindThumb looks up a waypoint's first stored
 * photo and, if a cached bitmap exists, sets it at once. Otherwise a coroutine builds the
 * thumbnail on the IO dispatcher, caches it under the waypoint id and passes it to the listener on
 * the main thread. pendingIds holds ids whose build is still running, and bindThumb returns false
 * for those ids without starting anything.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.miberen.mapapp.ResourceDimens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.track.Waypoint
import app.layers.WaypointStore
import app.geo.AppLog
import app.geo.BitmapCache
import app.geo.PhotoUtils
import java.io.File

/**
 * Helper to keep the thumbnail bitmaps available.
 */
class WaypointPhotoThumbsProvider(ctx: Context, val thumbProviderListener: ThumbReadyListener?) {

    private val appContext: Context

    private val thumbCache = BitmapCache(ctx)
    private val pendingIds = HashSet<Long>()

    private val photoDb = WaypointStore.factory.getInstance(ctx)
    /**
     * Coroutines start on the main thread, so the cache update and the listener call after
     * withContext run there too.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    init {
        this.appContext = ctx.applicationContext
    }

    private fun createThumbNailAsync(id: Long, file: File) {
        scope.launch {
            // The id stays pending while the thumbnail is built and is removed once the IO step
            // returns, even when it returned null.
            synchronized(pendingIds) {
                pendingIds.add(id)
            }

            val tn = withContext(Dispatchers.IO) {
                PhotoUtils.getOrCreateThumbnail(appContext, file, "thumb_wp_", ResourceDimens.dimensionFor(appContext))
            }

            if (tn != null) {
                thumbCache.put(id.toString(), tn)
                thumbProviderListener?.onThumbReady(id, tn)
            }

            synchronized(pendingIds) {
                pendingIds.remove(id)
            }
        }
    }

    fun clearThumbs() {
        thumbCache.evictAll()
    }

    /**
     * Try to put a thumbnail into the Waypoint icon.
     * Returns true only if a cached thumbnail was applied right away.
     */
    fun bindThumb(wayPoint: Waypoint, imgView: ImageView): Boolean {
        // While a build for this id is running, the call returns false and leaves the view
        // unchanged.
        if (pendingIds.contains(wayPoint.id)) return false

        val photos = photoDb.findPhotos(wayPoint.id)
        var waypointUsesPhoto = false
        if (photos.isNotEmpty()) {
            // Only the first photo is used, and only if its file still exists.
            val photo = photos.first()
            val f = File(photo.fPath)
            AppLog.logMessage("${wayPoint.description} : containsPhoto $f")
            if (f.exists()) {
                val cached = thumbCache.get("${wayPoint.id}")
                // On a cache miss the view is tagged with the waypoint id and false is returned.
                // The bitmap arrives later through onThumbReady.
                if (cached == null) {
                    imgView.tag = wayPoint.id
                    createThumbNailAsync(wayPoint.id, f)
                } else {
                    imgView.setImageBitmap(cached)
                    waypointUsesPhoto = true
                }
            }
        }
        return waypointUsesPhoto
    }

    interface ThumbReadyListener {

        fun onThumbReady(id: Long, bmp: Bitmap)
    }
}
