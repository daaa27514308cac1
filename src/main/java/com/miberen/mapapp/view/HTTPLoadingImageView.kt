package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.geo.AppLog
import app.geo.getErrorMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.net.URL
import com.miberen.mapapp.R

/**
 * A [android.widget.ImageView] implementation that loads an image from a given URL.
 *
 */
class HTTPLoadingImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    /**
     * The weak reference does not keep the bitmap alive. recycle() only reaches it while something
     * else still holds it.
     */
    private var cachedBitmap: WeakReference<Bitmap>? = null

    var userAgent: String? = null
    var errorListener: ErrorListener2? = null
    var recycleOnDetach = true

    var imageURL: String? = null
        set(url) {
            field = url
            // Every non-null URL starts a new, uncancelled load. Only the load of the URL set last
            // sets the image. Setting null keeps the current image.
            if (url != null) loadImageASync(url)
        }

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.HTTPLoadingImageView)
            if (a.hasValue(R.styleable.HTTPLoadingImageView_imageURL)) {
                imageURL = a.getString(R.styleable.HTTPLoadingImageView_imageURL)
            }
            a.recycle()
        }
    }

    /**
     * Load the image asynchronous using coroutines.
     */
    private fun loadImageASync(url: String) {
        // The scope runs on Main so setImageBitmap happens on the UI thread. The download itself
        // runs on IO.
        CoroutineScope(Dispatchers.Main).launch {
            var error: String? = null
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    val connection = URL(url).openConnection()
                    userAgent?.also {
                        connection.setRequestProperty("User-Agent", it)
                    }
                    connection.getInputStream().use { inputStream ->
                        BitmapFactory.decodeStream(inputStream)
                    }
                } catch (e: Exception) {
                    // The message is passed on to the listener on the main thread below.
                    error = e.getErrorMessage(context)
                    AppLog.logError(e)
                    null
                }
            }
            if (url != imageURL) return@launch

            bitmap?.let {
                cachedBitmap = WeakReference(it)
                setImageBitmap(it)
            } ?: errorListener?.onError(error ?: "Image could not be loaded: $url")
        }
    }

    private fun recycleCachedBitmap() {
        // A recycled bitmap can no longer be drawn, so it is taken off the view first and loaded
        // again on reattach. Clear recycleOnDetach if the bitmap is shown elsewhere.
        if (recycleOnDetach) cachedBitmap?.get()?.let { setImageDrawable(null); it.recycle() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only an image released at detach is loaded again; the first attach finds none loaded.
        if (drawable == null && cachedBitmap != null) imageURL?.let { loadImageASync(it) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        recycleCachedBitmap()
    }

    interface ErrorListener2 {
        fun onError(message: String)
    }
}
