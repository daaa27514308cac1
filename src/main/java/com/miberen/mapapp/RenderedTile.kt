package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.SystemClock
import app.overlay.TileFilter

/**
 * One screen tile of [TileLayerRenderer]: its own bitmap, composed from the base layer's tile and
 * the tiled overlay's tile as they arrive from the [TileProvider], drawn to the map with [matrix].
 */
class RenderedTile(
    private val renderer: TileLayerRenderer,
    private val paint: Paint,
    private val provider: TileProvider,
    private val layer: TiledMapLayer,
    private val overlayLayer: TiledMapLayer?,
    private val smoothFade: Boolean,
    overlays: List<TileFilter>
) {
    private val filters = ArrayList<TileFilter>(overlays)
    private val tile = TileMath2.Tile()
    private val tileSize = layer.tileSize
    private var bitmap: Bitmap? = null
    private var tileCanvas: Canvas? = null
    private val overlayPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val fadePaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /** The tile's placement on the screen. */
    val matrix = Matrix()

    /** The tile's bitmap holds an image (its own or one scaled from a parent or children). */
    var isBitmapDrawn = false

    /** The tile is part of the current frame. */
    var isRendered = false

    private var baseLoaded = false
    private var overlayLoaded = false
    private var childIndex = -1
    private var loadedAt = 0L

    val isInUse: Boolean
        get() = isRendered

    /** The base layer's tile has been drawn into the bitmap. */
    val isLoaded: Boolean
        get() = baseLoaded

    /** The canvas drawing into the tile's bitmap. */
    val canvas: Canvas
        get() {
            tileCanvas?.let { return it }
            val bmp = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
            bitmap = bmp
            return Canvas(bmp).also { tileCanvas = it }
        }

    fun setTile(tx: Long, ty: Long, zoom: Int) {
        if (tile.tileX == tx && tile.tileY == ty && tile.zoom == zoom && bitmap != null) return
        tile.tileX = tx
        tile.tileY = ty
        tile.zoom = zoom
        baseLoaded = false
        overlayLoaded = false
        isBitmapDrawn = false
        childIndex = -1
        tileCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }

    fun getTile(): TileMath2.Tile = tile

    fun getTileX(): Long = tile.tileX

    fun getTileY(): Long = tile.tileY

    fun getBitmap(): Bitmap? = if (isBitmapDrawn) bitmap else null

    /** The quarter of the parent tile this tile fills when zooming out (0 to 3). */
    fun assignChildIndex(ix: Int) {
        childIndex = ix
    }

    fun getChildIndex(): Int = childIndex

    fun addOverlay(filter: TileFilter) {
        if (!filters.contains(filter)) filters.add(filter)
    }

    fun removeOverlay(filter: TileFilter) {
        filters.remove(filter)
    }

    private fun accepts(info: TileFileInfo): Boolean = filters.all { it.accept(info) }

    private fun inZoomRange(l: TiledMapLayer, z: Int) = z >= l.minZoom && z <= l.maxZoom

    /**
     * Fetch the tiles that are missing (which starts loading them) and draw the tile to the
     * canvas.
     */
    fun draw(ctx: Context, target: Canvas?, tilePaint: Paint?) {
        val z = tile.zoom
        if (!baseLoaded && inZoomRange(layer, z)) {
            val info = TileFileInfo(layer, tile.tileX, tile.tileY, z)
            if (accepts(info)) {
                val cached = provider.getTile(ctx, info)
                if (cached != null) {
                    val bmp = cached.bitmap
                    if (bmp != null && !bmp.isRecycled) {
                        val c = canvas
                        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        drawScaled(c, bmp, null)
                        isBitmapDrawn = true
                        overlayLoaded = false
                        loadedAt = SystemClock.uptimeMillis()
                    }
                    // an error tile counts as loaded too: it is not requested again
                    baseLoaded = true
                }
            }
        }

        val ovl = overlayLayer
        if (ovl != null && baseLoaded && !overlayLoaded && inZoomRange(ovl, z)) {
            val cached = provider.getTile(ctx, TileFileInfo(ovl, tile.tileX, tile.tileY, z))
            if (cached != null) {
                cached.bitmap?.takeIf { !it.isRecycled }?.let {
                    overlayPaint.alpha = (ovl.opacity.coerceIn(0f, 1f) * 255).toInt()
                    drawScaled(canvas, it, overlayPaint)
                    isBitmapDrawn = true
                }
                overlayLoaded = true
            }
        }

        val bmp = bitmap
        if (target != null && isBitmapDrawn && bmp != null && !bmp.isRecycled) {
            var p = tilePaint ?: paint
            if (smoothFade && loadedAt > 0) {
                val elapsed = SystemClock.uptimeMillis() - loadedAt
                if (elapsed < FADE_MILLIS) {
                    fadePaint.set(p)
                    fadePaint.alpha = (p.alpha * elapsed / FADE_MILLIS).toInt()
                    p = fadePaint
                }
            }
            target.drawBitmap(bmp, matrix, p)
        }
    }

    private fun drawScaled(c: Canvas, src: Bitmap, p: Paint?) {
        if (src.width == tileSize && src.height == tileSize) {
            c.drawBitmap(src, 0f, 0f, p)
        } else {
            val m = Matrix()
            m.setScale(tileSize.toFloat() / src.width, tileSize.toFloat() / src.height)
            c.drawBitmap(src, m, p)
        }
    }

    fun recycle() {
        bitmap?.recycle()
        bitmap = null
        tileCanvas = null
        baseLoaded = false
        overlayLoaded = false
        isBitmapDrawn = false
        isRendered = false
    }

    override fun toString(): String = "RenderedTile[$tile loaded=$baseLoaded]"

    companion object {
        private const val FADE_MILLIS = 250L
    }
}
