/*
 * Shows one image that can be pinched to zoom, dragged to pan and double-tapped to reset. A single
 * imageMatrix holds the current transform: updateBaseMatrix rebuilds it on every size change and
 * new image, and onDraw applies it to the canvas. Touches go to the double-tap detector first,
 * then the scale detector, then the one-finger pan code. Pan and pinch steps are first tried on
 * tempMatrix and copied to imageMatrix only if accepted. Images set by URL are fetched on a
 * background task, and a fetched bitmap is recycled on detach and fetched again on reattach.
 */
package com.miberen.mapapp.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import app.geo.AppLog
import app.geo.MatrixScale
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URL
import kotlin.math.abs
import kotlin.math.min

/**
 * Custom [ImageView] that allows to zoom and pan the image.
 */
class ScalableImageView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    /**
     * imageMatrix is the transform drawn in onDraw; tempMatrix is scratch space for trying a pan
     * or pinch step before it is committed.
     */
    private val imageMatrix = Matrix()
    private val tempMatrix = Matrix()

    private val scaleDetector = ScaleGestureDetector(context, ScaleListener())
    /**
     * With long press off, this detector acts only on double taps, so a held finger stays with the
     * pan code.
     */
    private val gestureDetector = GestureDetector(context, DoubleTapListener()).also {
        it.setIsLongpressEnabled(false)
    }

    /**
     * The fit scale from updateBaseMatrix; applyScaleMatrix reuses it, and pinch limits compare
     * against min(scale, 1).
     */
    private var scale: Float = 1f

    /**
     * viewRect is the view bounds, imageRect the untransformed image bounds, and transformedRect
     * receives imageRect mapped through a trial matrix for the bounds checks.
     */
    private val viewRect = RectF()
    private val imageRect = RectF()
    private val transformedRect = RectF()

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var centerX = 0f
    private var centerY = 0f

    private var imageWidth = 0
    private var imageHeight = 0

    private val scaleCalc = MatrixScale()

    private var lastTouchX = 0f
    private var lastTouchY = 0f

    internal var scaleListener: ScaleChangeListener? = null

    private var useDefaultDraw = false
    /**
     * A non-null bitmapRef marks that a URL image was shown, which onAttachedToWindow uses to
     * decide on a reload.
     */
    private var bitmapRef: WeakReference<Bitmap>? = null
    private var imageURL: String? = null

    /**
     * Compute minimal initial scale to fit the entire image.
     */
    private fun updateBaseMatrix() {
        val d = drawable ?: return
        // Before layout there is no size to fit into; the later onSizeChanged call repeats this.
        if (viewWidth <= 0 || viewHeight <= 0) return

        imageMatrix.reset()

        imageWidth = d.intrinsicWidth
        imageHeight = d.intrinsicHeight

        // Example: view 1000x500 and image 2000x1000 give dx = 500 - 1000 = -500 and dy = 250 -
        // 500 = -250, so the image center lands on the view center; scale = min(500/1000,
        // 1000/2000) = 0.5 around that center then gives exactly 1000x500.
        val dx = (viewWidth / 2f) - imageWidth / 2f
        val dy = (viewHeight / 2f) - imageHeight / 2f
        imageMatrix.setTranslate(dx, dy)

        // Taking the smaller ratio keeps the whole image visible, leaving empty bands on one axis
        // when the aspect ratios differ.
        scale = min(viewHeight / imageHeight, viewWidth / imageWidth)

        imageMatrix.postScale(scale, scale, centerX, centerY)
        imageRect.set(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat())

        invalidate()
    }

    private fun loadImageFromUrl(url: String) {
        // Every call starts a new download task.
        ImageLoadTask(url, this).execute()
    }

    @SuppressLint("StaticFieldLeak")
    private class ImageLoadTask(private val url: String, private val view: ScalableImageView) : AsyncTask<Void, Void, Bitmap?>() {

        /**
         * Runs off the main thread; use closes the stream, and an IOException is logged and
         * returns null, which onPostExecute then ignores.
         */
        override fun doInBackground(vararg params: Void): Bitmap? {
            try {
                val s = URL(url).openConnection().getInputStream()
                s.use {
                    return BitmapFactory.decodeStream(it)
                }
            } catch (e: IOException) {
                AppLog.logErrorTag(e)
                return null
            }
        }

        /**
         * Runs on the main thread, so the view can be updated here; setImageBitmap also refits the
         * base matrix.
         */
        override fun onPostExecute(result: Bitmap?) {
            if (result != null) {
                view.bitmapRef = WeakReference(result)
                view.setImageBitmap(result)
            }
        }
    }

    private fun recycleBitmap() {
        // A recycled bitmap cannot be drawn again, so it is taken off the view first and loaded
        // again from its URL when the view is reattached.
        bitmapRef?.also { r -> r.get()?.also { setImageDrawable(null); it.recycle() } }
    }

    /**
     * Reset the image to its initial scale, centered in the view.
     */
    private fun applyScaleMatrix() {
        // Uses the image size and scale stored by the last updateBaseMatrix, so it repeats that
        // fit without reading the drawable again.
        val dx = viewWidth / 2f - imageWidth / 2f
        val dy = viewHeight / 2f - imageHeight / 2f

        synchronized(imageMatrix) {
            imageMatrix.reset()
            imageMatrix.setTranslate(dx, dy)
            imageMatrix.postScale(scale, scale, centerX, centerY)
        }

        invalidate()

        scaleListener?.onScaleChanged(0f)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only an image released at detach is loaded again; the first attach finds none loaded.
        if (drawable == null && bitmapRef != null) imageURL?.let { loadImageFromUrl(it) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        recycleBitmap()
    }

    override fun onDraw(canvas: Canvas) {
        if (useDefaultDraw) {
            super.onDraw(canvas)
            return
        }

        val d = drawable ?: return

        canvas.save()
        // concat multiplies imageMatrix onto the canvas transform; restore undoes it so later
        // drawing is not shifted.
        canvas.concat(imageMatrix)
        d.draw(canvas)
        canvas.restore()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // The center is the pivot for the base scaling.
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        centerX = viewWidth / 2f
        centerY = viewHeight / 2f

        viewRect.set(0f, 0f, viewWidth, viewHeight)

        updateBaseMatrix()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Double taps are consumed first, and the scale detector takes events only while a pinch
        // is in progress.
        if (gestureDetector.onTouchEvent(event)) return true
        if (scaleDetector.onTouchEvent(event) && scaleDetector.isInProgress) return true

        // When one finger of a pinch lifts, the next move is measured from the remaining one.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
            // Assumes two pointers: if pointer 0 lifts, pointer 1 remains, otherwise pointer 0.
            val remaining = if (event.actionIndex == 0) 1 else 0
            lastTouchX = event.getX(remaining)
            lastTouchY = event.getY(remaining)
        }

        if (event.pointerCount == 1) {
            val x = event.x
            val y = event.y

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastTouchX = x
                    lastTouchY = y
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = x - lastTouchX
                    val dy = y - lastTouchY

                    tempMatrix.set(imageMatrix)
                    tempMatrix.postTranslate(dx, dy)
                    tempMatrix.mapRect(transformedRect, imageRect)

                    // A pan is accepted only if the image still covers the view on all four sides;
                    // for example, a move that would put the left edge at x = 10 is rejected. An
                    // image still at its fit size never passes this test on both axes. On
                    // rejection, lastTouch is kept, so the next move is measured from the older
                    // point.
                    if (
                        transformedRect.left <= 0f &&
                        transformedRect.top <= 0f &&
                        transformedRect.right >= viewRect.right &&
                        transformedRect.bottom >= viewRect.bottom
                    ) {
                        synchronized(imageMatrix) {
                            imageMatrix.postTranslate(dx, dy)
                        }

                        invalidate()

                        lastTouchX = x
                        lastTouchY = y
                    }

                    return true
                }
            }
        }

        // Other actions, such as ACTION_UP, get the default ImageView handling.
        return super.onTouchEvent(event)
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // Each new image resets the view to the fitted, centered state.
        updateBaseMatrix()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        updateBaseMatrix()
    }

    fun setImageURL(imgURL: String) {
        // Kept so that onAttachedToWindow can fetch the image again after a detach.
        imageURL = imgURL
        loadImageFromUrl(imgURL)
    }

    private inner class ScaleListener : ScaleGestureDetector.OnScaleGestureListener {
        /**
         * startScale and the last focus point are set in onScaleBegin and used by onScale and
         * onScaleEnd.
         */
        private var startScale = 1.0f
        private var lastFocusX = 0f
        private var lastFocusY = 0f

        override fun onScale(sgd: ScaleGestureDetector): Boolean {
            val x = sgd.focusX
            val y = sgd.focusY

            val dx = x - lastFocusX
            val dy = y - lastFocusY
            val scaleBy = sgd.scaleFactor

            // The image first follows the drift of the focus point between events, and is then
            // scaled around the current focus.
            tempMatrix.set(imageMatrix)
            tempMatrix.postTranslate(dx, dy)
            tempMatrix.postScale(scaleBy, scaleBy, x, y)
            tempMatrix.mapRect(transformedRect, imageRect)

            val curScale = scaleCalc.getScaleX(tempMatrix)

            // A pinch step is applied only if the resulting x scale stays at or above 1, or the fit
            // scale where that is smaller; otherwise the matrix and the last focus stay unchanged.
            if (curScale >= min(scale, 1f)) {
                synchronized(imageMatrix) {
                    imageMatrix.postTranslate(dx, dy)
                    imageMatrix.postScale(scaleBy, scaleBy, x, y)
                }

                lastFocusX = x
                lastFocusY = y

                invalidate()
            }

            return true
        }

        override fun onScaleBegin(sgd: ScaleGestureDetector): Boolean {
            startScale = scaleCalc.getScaleX(imageMatrix)
            lastFocusX = sgd.focusX
            lastFocusY = sgd.focusY
            return true
        }

        override fun onScaleEnd(sgd: ScaleGestureDetector) {
            val endScale = scaleCalc.getScaleX(imageMatrix)
            // Example: starting at x scale 1.0 and ending at 1.5 gives 0.5, which is reported to
            // the listener.
            val deltaScale = abs(endScale - startScale)

            AppLog.logMessage("deltaScale: $deltaScale")

            // Gestures ending below scale 1 (or the fit scale where that is smaller), or changing
            // the scale by less than 0.01, snap back to the base matrix and report 0.
            if (endScale < min(scale, 1f) || deltaScale < 0.01) {
                applyScaleMatrix()
                scaleListener?.onScaleChanged(0f)
            }
            else {
                scaleListener?.onScaleChanged(deltaScale)
            }
        }
    }

    private inner class DoubleTapListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Restores the fitted view; applyScaleMatrix also reports 0 to the listener.
            applyScaleMatrix()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            // disabled
        }
    }

    /**
     * Interface definition for a callback to be invoked when the scale changes.
     */
    interface ScaleChangeListener {
        /**
         * Called when the final scale for the current gesture has been determined.
         *
         * @param deltaChange Absolute delta scale change (size = abs(oldSize - newSize)).
         */
        fun onScaleChanged(deltaChange: Float)
    }
}
