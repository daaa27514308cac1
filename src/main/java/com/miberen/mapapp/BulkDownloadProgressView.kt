/*
 * Paints a scaled mini map of a bulk tile download. The listener callbacks paint each tile into an
 * off-screen cache bitmap, and onDraw copies that bitmap to the screen, then draws the request id
 * and outlines of pending tiles on top. onBoundsChanged must come first for a request: it sets the
 * origin, one shared scale and centering offsets, which toViewX/toViewY then use. Tile updates
 * carrying any other request id are dropped. The cache bitmap and its canvas are guarded by the
 * view's own lock, while pendingTiles uses a separate lock.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import app.track.LongPoint

import java.util.HashSet

import kotlin.math.max
import kotlin.math.min

/**
 * Progress view shown while downloading the map tiles of an area.
 *
 * A "mini map" view: each tile is drawn as a colored square depending on its download state,
 * successfully downloaded tiles are drawn scaled down from their file.
 */
class BulkDownloadProgressView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs), TrackChangeListener {

    // once finished, the whole view is filled with the "done" color instead of the cached bitmap.
    private var finished: Boolean = false

    /**
     * Off-screen image holding every tile drawn so far; it stays null until the view has a size
     * and becomes null again after detaching.
     */
    private var cacheBitmap: Bitmap? = null
    /**
     * Canvas that draws into cacheBitmap; while it is null, startBatch and drawTile draw nothing.
     */
    private var bitmapCanvas: Canvas? = null
    private val defaultColor = Color.parseColor("#ffeeeeee")
    private val downloadingColor = ContextCompat.getColor(ctx, R.color.tile_downloading)
    private val doneColor = ContextCompat.getColor(ctx, R.color.tile_downloaded)
    private val errorColor = ContextCompat.getColor(ctx, R.color.tile_error)
    private val strokeWidth = resources.getDimension(R.dimen.tile_stroke_width)
    /**
     * Reused for every colored square, for the finished fill and for copying the cache bitmap.
     */
    private val fillPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }
    /**
     * Outline drawn on colored squares only when the cells are large enough.
     */
    private val borderPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = this@BulkDownloadProgressView.strokeWidth
        color = Color.parseColor("#66ffffff")
    }
    /**
     * Outline drawn in onDraw around each tile still in pendingTiles.
     */
    private val pendingPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = Color.parseColor("#99ffffff")
        strokeWidth = resources.getDimension(R.dimen.pending_tile_stroke_width)
    }
    /**
     * Tile coordinates of the batch's top-left tile, subtracted before scaling.
     */
    private var originX: Long = 0L
    private var originY: Long = 0L
    private var viewWidth: Float = 0F
    private var viewHeight: Float = 0F
    /**
     * Pixels per tile on each axis; startBatch makes both equal, so cells are square.
     */
    private var scaleX: Float = 0F
    private var scaleY: Float = 0F
    /**
     * Margins that center the tile grid along the axis with leftover room.
     */
    private var offsetX: Float = 0F
    private var offsetY: Float = 0F
    private var centerX: Float = 0F
    private var centerY: Float = 0F

    private val textPaint: Paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = Color.parseColor("#99ffffff")
        typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Copies textPaint's settings as they are at construction, then switches to a dark stroke for
     * the outline drawn over the text.
     */
    private val textStrokePaint = Paint(textPaint).apply {
        color = Color.parseColor("#99000000")
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(R.dimen.text_stroke_width)
    }

    private val bitmapPaint: Paint = Paint().apply {
        isAntiAlias = true
    }

    /**
     * -1 means no batch has started; onDraw then skips the id text.
     */
    private var activeRequestId = -1

    /**
     * Tiles reported by onTrackRemoved and not yet by onTrackUpdated or onTrackNamed.
     */
    private val pendingTiles = HashSet<LongPoint>()

    private val tileInset = resources.getDimension(R.dimen.tile_stroke_width)

    /**
     * Reused for each pending tile in onDraw.
     */
    private val tempRect = RectF()

    // states: 1 = downloading, 2 = downloaded, 3 = error
    private fun colorForState(state: Int): Int {
        // Any other state, including 0, falls back to defaultColor.
        return when (state) {
            1 -> downloadingColor
            3 -> errorColor
            2 -> doneColor
            else -> defaultColor
        }
    }

    /**
     * Initialize a new drawing "batch".
     */
    @Synchronized
    private fun startBatch(requestId: Int, minX: Long, minY: Long, maxX: Long, maxY: Long) {
        // Bounds are inclusive, hence +1, e.g. minX 10 and maxX 13 give 4 tiles; reversed bounds
        // count as one tile.
        val sizeX = max(0L, maxX - minX) + 1L
        val sizeY = max(0L, maxY - minY) + 1L
        activeRequestId = requestId
        originX = minX
        originY = minY

        // scale the smaller side to view aspect ratio and use offsets to center the image.
        offsetX = 0F
        offsetY = 0F
        // Example: a 400x200 view with 4x4 tiles gives scaleX 100 and scaleY 50, so scaleX drops
        // to 50 and offsetX = (400 - 200) / 2 = 100. With equal scales neither branch runs.
        scaleX = (viewWidth.toDouble() / sizeX).toFloat()
        scaleY = (viewHeight.toDouble() / sizeY).toFloat()
        when {
            scaleX < scaleY -> {
                scaleY = scaleX
                offsetY = (viewHeight - scaleX * sizeY) / 2F
            }
            scaleY < scaleX -> {
                scaleX = scaleY
                offsetX = (viewWidth - scaleY * sizeX) / 2F
            }

        }

        // Measures the id text so onDraw can center it vertically with textBounds.
        val idStr = requestId.toString()
        textPaint.getTextBounds(idStr, 0, idStr.length, textBounds)

        // start new "batch" image
        bitmapCanvas?.drawARGB(204, 0, 0, 0)
    }

    /**
     * Draws one tile into the cache bitmap at the cell given by the batch's scale and offsets; it
     * does not invalidate the view.
     */
    private fun drawTile(tileX: Long, tileY: Long, requestId: Int, state: Int, path: String?) {
        // check if this update matches the current batch
        if (requestId != activeRequestId) {
            // Updates from another request are ignored.
            return
        }

        // The same lock as startBatch, createCacheBitmap and onDetachedFromWindow, so the canvas
        // is not swapped or freed during drawing.
        synchronized(this) {
            this@BulkDownloadProgressView.bitmapCanvas?.also { c ->
                val viewX = toViewX(tileX)
                val viewY = toViewY(tileY)

                when {
                    // Only a downloaded tile with a file is drawn as an image; if decoding returns
                    // null, nothing is drawn for it.
                    path != null && state == 2 -> {
                        // the tile is downloaded successfully... load the bitmap from disk and draw it here
                        val bmp = BitmapFactory.decodeFile(path)
                        if (bmp != null) {
                            // Scaling by scaleX / 256 maps 256 source pixels onto one cell, e.g. a
                            // scale of 50 gives a factor of about 0.195.
                            val divisor = 256F
                            c.save()
                            c.translate(viewX, viewY)
                            c.scale(scaleX / divisor, scaleY / divisor)
                            c.drawBitmap(bmp, 0F, 0F, bitmapPaint)
                            c.restore()
                            // The decoded bitmap is needed only for this one draw.
                            bmp.recycle()
                        }
                    }
                    else -> {
                        // just draw a simple square using the correct color
                        fillPaint.color = colorForState(state)
                        c.drawRect(viewX, viewY, viewX + scaleX, viewY + scaleY, fillPaint)

                        // if there is enough room, add a border to the colored square
                        if (min(scaleX, scaleY) > (4 * strokeWidth)) {
                            c.drawRect(viewX, viewY, viewX + scaleX, viewY + scaleY, borderPaint)
                        }
                    }
                }
            }
        }
    }

    private val textBounds = Rect()

    /**
     * Example: origin 10, scale 50 and offset 100 put tile 12 at 2 * 50 + 100 = 200.
     */
    private fun toViewX(tileX: Long): Float {
        return (tileX - originX) * scaleX + offsetX
    }

    private fun toViewY(tileY: Long): Float {
        return (tileY - originY) * scaleY + offsetY
    }

    /**
     * Paints the tile in the error color (state 3) and drops it from pending.
     */
    override fun onTrackUpdated(tileX: Long, tileY: Long, requestId: Int) {
        drawTile(tileX, tileY, requestId, 3, null)
        synchronized(pendingTiles) {
            pendingTiles.remove(LongPoint(tileX, tileY))
        }
    }

    /**
     * Must be called for a request id before that request's tile updates, or drawTile discards
     * them.
     */
    override fun onBoundsChanged(requestId: Int, minX: Long, minY: Long, maxX: Long, maxY: Long) {
        startBatch(requestId, minX, minY, maxX, maxY)
    }

    /**
     * Afterwards onDraw fills the whole view with the done color and skips the pending outlines;
     * this call does not invalidate the view.
     */
    fun markFinished() {
        finished = true
    }

    /**
     * Paints the tile as downloaded (state 2), using the file at path when one is given.
     */
    override fun onTrackNamed(tileX: Long, tileY: Long, requestId: Int, path: String?) {
        drawTile(tileX, tileY, requestId, 2, path)
        synchronized(pendingTiles) {
            pendingTiles.remove(LongPoint(tileX, tileY))
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // If the view is attached before layout, it has no size yet, so onSizeChanged creates the
        // bitmap later.
        if (cacheBitmap == null && width > 0 && height > 0) {
            createCacheBitmap(width, height)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Frees the cache bitmap's pixels. A new one is created when the view is attached again
        // or resized.
        synchronized(this) {
            cacheBitmap?.recycle()
            cacheBitmap = null
            bitmapCanvas = null
        }
    }

    override fun onDraw(c: Canvas) {
        if (finished) {
            fillPaint.color = doneColor
            c.drawRect(0F, 0F, viewWidth, viewHeight, fillPaint)
        } else {
            cacheBitmap?.also { cb -> c.drawBitmap(cb, 0F, 0F, fillPaint) }
        }

        // The id is drawn twice, first filled and then outlined in a dark stroke.
        if (activeRequestId != -1) {
            val idStr = activeRequestId.toString()
            // Subtracting the bounds' center from the baseline puts the middle of the glyphs at
            // the view center.
            val y = centerY - textBounds.centerY()
            c.drawText(idStr, centerX, y, textPaint)
            c.drawText(idStr, centerX, y, textStrokePaint)
        }

        // The emptiness check runs outside the lock only as a quick skip; iteration happens under
        // the lock.
        if (!finished && pendingTiles.isNotEmpty()) {
            synchronized(pendingTiles) {
                pendingTiles.forEach {
                    val viewX = toViewX(it.x)
                    val viewY = toViewY(it.y)
                    // Cells larger than tileInset on both axes get an outline of the whole cell.
                    if (scaleX > tileInset && scaleY > tileInset) {
                        tempRect.set(viewX, viewY, viewX + scaleX, viewY + scaleY)
                    } else {
                        val cX = viewX + scaleX / 2F
                        val cY = viewY + scaleY / 2F
                        tempRect.set(cX, cY, cX, cY)
                        tempRect.inset(tileInset, tileInset)
                    }
                    c.drawRect(tempRect, pendingPaint)
                }
            }
        }
    }

    /**
     * Replacing the cache bitmap discards any tiles already drawn; the scale and offsets stay as
     * they were until the next startBatch.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        centerX = viewWidth / 2F
        centerY = viewHeight / 2F

        // need to adjust the text-size when the width or height changes
        textPaint.textSize = min(w, h) * 0.95F

        createCacheBitmap(w, h)
    }

    /**
     * Replaces the cache bitmap and its canvas with new ones of the given size, recycling the old
     * bitmap if there is one.
     */
    private fun createCacheBitmap(w: Int, h: Int) {
        synchronized(this) {
            cacheBitmap?.also { old -> old.recycle() }
            val ncb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            cacheBitmap = ncb

            val nbc = Canvas(ncb)
            bitmapCanvas = nbc

            // Starts fully opaque black; startBatch later lays translucent black (alpha 204) over
            // it, which dims the previous batch.
            nbc.drawARGB(255, 0, 0, 0)
        }
    }

    /**
     * Paints the tile in the downloading color (state 1) and adds it to pending until another
     * callback reports it.
     */
    override fun onTrackRemoved(tileX: Long, tileY: Long, requestId: Int) {
        drawTile(tileX, tileY, requestId, 1, null)
        synchronized(pendingTiles) {
            pendingTiles.add(LongPoint(tileX, tileY))
        }
    }
}
