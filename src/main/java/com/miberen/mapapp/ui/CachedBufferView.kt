package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/**
 * An abstract view that provides a cache buffer (bitmap) to return results as fast
 * as possible in a 'onDraw()' method.
 *
 */
abstract class CachedBufferView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * If true, the content is drawn into a cached bitmap which is then drawn
     * onto the canvas of this view.
     * Default is true.
     */
    private val useBuffer = true

    /**
     * Off-screen buffer sized to the view. It is created by onSizeChanged once the size is
     * non-zero, dropped on detach, and recreated by onDraw when it is missing while the view has
     * a non-zero size.
     */
    private var bitmap: Bitmap? = null

    /**
     * The cached canvas if 'useBuffer' is set.
     */
    private var canvas: Canvas? = null

    /**
     * Tracks whether the content changed and has to be redrawn into the buffer.
     */
    protected var sthChanged = true

    private val defaultBgColor = Color.WHITE

    protected open val bgColor: Int
        get() = defaultBgColor

    /**
     * Clean up by recycling any cached bitmap.
     */
    override fun onDetachedFromWindow() {
        recycleBitmap()
        super.onDetachedFromWindow()
    }

    private fun recycleBitmap() {
        bitmap?.recycle()
        bitmap = null
        canvas = null
        sthChanged = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Bitmap.createBitmap rejects zero dimensions, so a zero size keeps the current buffer.
        if (w == 0 || h == 0 || !useBuffer)
            return

        // The old buffer is recycled before the new one is allocated, so two full-size bitmaps are
        // never held at once.
        recycleBitmap()

        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
            it.eraseColor(bgColor)
            canvas = Canvas(it)
        }
    }

    protected abstract fun drawContent(canvas: Canvas)

    override fun onDraw(c: Canvas) {
        // draw to canvas which was initialized by the bitmap
        if (useBuffer) {
            if (canvas == null && width > 0 && height > 0) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                    canvas = Canvas(it)
                }
                sthChanged = true
            }
            canvas?.run {
                // The buffer is repainted only while sthChanged is set. Otherwise the cached
                // bitmap is copied as is, so subclasses set sthChanged after changing what
                // drawContent draws.
                if (sthChanged) {
                    this.drawColor(bgColor) // Erase the previous content.
                    drawContent(this)
                    sthChanged = false
                }
            }
            bitmap?.let {
                c.drawBitmap(it, 0f, 0f, null)
            }
        } else {
            drawContent(c)
        }
    }
}
