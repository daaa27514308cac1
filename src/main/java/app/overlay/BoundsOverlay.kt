/*
 * Draws a bitmap stretched between the screen positions of a bounding box's north-west and
 * south-east corners, optionally rotated about its centre, with optional title and subtitle text
 * near the top of the view. setBitmapAndBounds is the one path that installs a bitmap and box: it
 * first releases any held bitmap through onAttach, then caches the two corners that draw projects
 * on every frame. Drawing stops entirely once the map zoom exceeds maxZoom. saveState and
 * restoreState carry the box and bitmap through a Bundle, so the same pair is installed again
 * after recreation.
 */
package app.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint

/**
 * Overlay drawing a bitmap stretched over a geographic bounding box.
 *
 * @param bounds The bounding box the bitmap covers. Optional.
 * @param bmp Bitmap to show. Optional.
 */
class BoundsOverlay(ctx: Context, bounds: BoundingBox? = null, bmp: Bitmap? = null) : MapOverlay() {

    /**
     * The box is kept only for saveState; drawing uses the cached corner points instead.
     */
    private var bounds: BoundingBox? = null
    /**
     * Degrees, applied around the centre of the projected rectangle; 0 draws without touching the
     * canvas matrix.
     */
    private var rotation = 0f
    private var bitmap: Bitmap? = null
    private var titleText: String? = null
    private var subtitleText: String? = null
    private var titlePaint: TextPaint? = null
    private var subtitlePaint: TextPaint? = null
    /**
     * Built on first use from subtitleText and then reused, so it keeps the subtitle text present
     * at that first draw.
     */
    private var subtitleLayout: StaticLayout? = null
    private val borderPaint: Paint
    private var topLeft = GeoPoint()
    private var bottomRight = GeoPoint()
    /**
     * Scratch point reused for both corner projections, so draw allocates nothing per frame.
     */
    private val anchor = FloatPoint()
    private val destRect = RectF()
    /**
     * -1 means no zoom limit; with 15, for example, nothing is drawn at zoom 16 and above.
     */
    private var maxZoom: Int = -1
    private val horizontalMargin: Float
    private val verticalMargin: Float

    init {
        borderPaint = Paint()
        // 204 of 255, so the bitmap is drawn through this paint at about 80% opacity.
        borderPaint.alpha = 204
        borderPaint.style = Paint.Style.STROKE

        if (bounds != null && bmp != null) {
            setBitmapAndBounds(bmp, bounds)
        }
        horizontalMargin = ctx.resources.getDimension(R.dimen.bounds_text_margin_horizontal)
        verticalMargin = ctx.resources.getDimension(R.dimen.bounds_text_margin_vertical)
    }

    /**
     * Recycles and drops the held bitmap to free its pixel memory; until a new bitmap is set, draw
     * then finds none and draws nothing.
     */
    override fun onAttach() {
        val bmp = bitmap
        if (bmp != null && !bmp.isRecycled) {
            bmp.recycle()
            bitmap = null
        }
    }

    override fun draw(c: Canvas, mapView: MapView, matrix: Matrix?) {
        if (maxZoom != -1 && mapView.zoomLevel > maxZoom) return

        bitmap?.also { bmp ->
            if (!bmp.isRecycled) {

                titleText?.also { tt ->
                    val view = mapView as View
                    val dx = view.width
                    // The title baseline sits one text size below the vertical margin; the
                    // subtitle block starts one further text size down.
                    var dy = verticalMargin + titlePaint!!.textSize

                    c.drawText(tt, dx - horizontalMargin, dy, titlePaint!!)

                    subtitleText?.also { subt ->
                        if (subtitleLayout == null) {
                            subtitleLayout = StaticLayout(
                                    subt, subtitlePaint, view.width,
                                    Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, true
                            )
                        }

                        // Places the laid-out subtitle block so its right side ends
                        // horizontalMargin before the view's right edge.
                        val xPos = (view.width - subtitleLayout!!.width - horizontalMargin)
                        dy += titlePaint!!.textSize
                        c.save()
                        c.translate(xPos, dy)
                        subtitleLayout!!.draw(c)
                        c.restore()
                    }
                }

                // Screen y grows downwards, so the north-west corner gives the rectangle's
                // top-left and the south-east corner its bottom-right.
                mapView.geoToPixel(topLeft, anchor)
                destRect.left = anchor.x
                destRect.top = anchor.y

                mapView.geoToPixel(bottomRight, anchor)
                destRect.right = anchor.x
                destRect.bottom = anchor.y

                if (rotation != 0f) {
                    c.save()
                    // save and restore limit the rotation to this one bitmap, so later drawing is
                    // not rotated.
                    c.rotate(rotation, destRect.centerX(), destRect.centerY())
                    c.drawBitmap(bmp, null, destRect, borderPaint)
                    c.restore()
                } else {
                    c.drawBitmap(bmp, null, destRect, borderPaint)
                }
            }
        }

    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        super.restoreState(ctx, savedInstanceState, key)

        val bBoxKey = buildKey(key, "bbox")
        // Nothing is restored unless both the box and the bitmap were saved.
        if (savedInstanceState.containsKey(bBoxKey)) {
            val bbox = savedInstanceState.getParcelable<BoundingBox>(bBoxKey)
            val bmp = savedInstanceState.getParcelable<Bitmap>(buildKey(key, "bmp"))

            if (bbox != null && bmp != null) {
                setBitmapAndBounds(bmp, bbox)
            }
        }
    }

    override fun saveState(outState: Bundle, key: String) {
        super.saveState(outState, key)

        // Both values are written together or not at all, and a bitmap already released by
        // onAttach is not saved.
        if (bounds != null && bitmap != null && !bitmap!!.isRecycled) {
            outState.putParcelable(buildKey(key, "bbox"), BoundingBox(bounds!!))
            outState.putParcelable(buildKey(key, "bmp"), bitmap)
        }
    }

    @Synchronized
    fun setBitmapAndBounds(bmp: Bitmap, bounds: BoundingBox) {
        // Releases the previous bitmap before the new one takes its place.
        onAttach()
        this.bounds = bounds
        bitmap = bmp

        // The corners are computed once here, so draw only has to project them.
        topLeft = bounds.getNorthWest(topLeft)
        bottomRight = bounds.getSouthEast(bottomRight)
    }

    companion object
}
