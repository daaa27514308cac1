package app.geo

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache

/**
 * Simple memory-based bitmap cache with the given [maxSize].
 */
class BitmapCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {

    /**
     * Constructor sizing the cache by the display's resolution.
     */
    constructor(ctx: Context) : this(computeSize(ctx))

    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount

    /**
     * Provides the [Bitmap] for the given [url].
     *
     * @param url The cache key.
     */
    fun getBitmap(url: String): Bitmap? {
        // Returns null on a miss. A hit also marks the entry as most recently used, so it is
        // evicted last.
        return get(url)
    }

    companion object {
        /**
         * Computes the suggested max size for the bitmap cache.
         *
         * @param ctx The [Context] to get the display's resolution.
         */
        private fun computeSize(ctx: Context): Int {
            val dm = ctx.resources.displayMetrics
            // Example: a 1080 × 1920 display gives 1080 * 1920 * 4 * 3 = 24,883,200.
            return dm.widthPixels * dm.heightPixels * 4 * 3 // 4 bytes per pixel, 3 screen-sizes
        }
    }
}
