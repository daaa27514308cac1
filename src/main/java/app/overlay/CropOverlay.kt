/*
 * Draws a draggable crop box over a map view and edits its four screen-pixel edges from touches.
 * The first draw sizes the box, either from a preset rectangle or inset by a quarter of the view
 * on each side, and keeps the map view for coordinate conversion. A touch down picks a drag mode
 * by testing the corners, then the side edges, then the top and bottom edges, then the interior.
 * Each move applies the finger's step under that mode, and up or cancel ends the drag.
 */
package app.overlay

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import app.track.BoundingBox
import app.track.GeoPoint
import com.miberen.mapapp.MapView

class CropOverlay(
    hitMargins: Int,
    bgDimColor: Int,
    trimColor: Int,
    trimStrokeWidth: Float,
) : MapOverlay() {

    private val dimPaint = Paint().apply {
        color = bgDimColor
        style = Paint.Style.FILL
    }

    private val trimPaint = Paint().apply {
        color = trimColor
        style = Paint.Style.STROKE
        strokeWidth = trimStrokeWidth
        isAntiAlias = true
    }

    private val hitRect = RectF()
    /**
     * Example: hitMargins 40 gives a hit radius of 20, a handle radius of 10 and a minimum gap of
     * 80 pixels between opposite edges.
     */
    private val hitRadius = hitMargins / 2f
    private val handleRadius = hitRadius / 2f
    private val minSize = hitMargins * 2f

    /**
     * Set once by initBounds; initialized is never cleared, so later changes to the view size are
     * not picked up.
     */
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var cropTop = 0f
    private var cropBottom = 0f
    private var cropLeft = 0f
    private var cropRight = 0f
    private var initialized = false
    private var mapView: MapView? = null

    /**
     * With no preset rectangle, a 400x800 view gets the box 100..300 horizontally and 200..600
     * vertically.
     */
    private fun initBounds(mapView: MapView) {
        this.mapView = mapView
        val view = mapView as View
        viewWidth = view.width.toFloat()
        viewHeight = view.height.toFloat()

        if (initialRect == null) {
            val marginX = viewWidth / 4f
            val marginY = viewHeight / 4f
            cropLeft = marginX
            cropRight = viewWidth - marginX
            cropTop = marginY
            cropBottom = viewHeight - marginY
        } else {
            cropLeft = initialRect!!.left
            cropTop = initialRect!!.top
            cropRight = initialRect!!.right
            cropBottom = initialRect!!.bottom
        }

        initialized = true
    }

    private var lastX = 0f
    private var lastY = 0f
    /**
     * Bit set chosen on touch down; zero means no drag is active.
     */
    private var dragMode = 0b0

    private fun saveTouch(x: Float, y: Float) {
        lastX = x
        lastY = y
    }

    override fun draw(c: Canvas, mapView: MapView, matrix: Matrix?) {
        // Lazy setup: until this first draw, getBoundingBox returns null and getCropRect returns
        // an all-zero rectangle.
        if (!initialized) {
            initBounds(mapView)
        }
        // Full-width bands above and below the box, then side pieces limited to the box's height,
        // so no area is dimmed twice.
        c.drawRect(0f, 0f, viewWidth, cropTop, dimPaint)
        c.drawRect(0f, cropBottom, viewWidth, viewHeight, dimPaint)
        c.drawRect(0f, cropTop, cropLeft, cropBottom, dimPaint)
        c.drawRect(cropRight, cropTop, viewWidth, cropBottom, dimPaint)

        // The style is reset every frame because the handle circles below switch the same paint to
        // FILL.
        trimPaint.style = Paint.Style.STROKE
        c.drawRect(cropLeft, cropTop, cropRight, cropBottom, trimPaint)

        /* show grabbing points */
        trimPaint.style = Paint.Style.FILL
        // The midpoint handles use x2 and y2; with left 100 and right 300, x2 is 200.
        val x1 = cropLeft
        val x2 = x1 + (cropRight - x1) * .5f
        val x3 = cropRight
        val y1 = cropTop
        val y2 = y1 + (cropBottom - y1) * .5f
        val y3 = cropBottom
        c.drawCircle(x1, y2, handleRadius, trimPaint)
        c.drawCircle(x3, y2, handleRadius, trimPaint)
        c.drawCircle(x2, y1, handleRadius, trimPaint)
        c.drawCircle(x2, y3, handleRadius, trimPaint)

        c.drawCircle(x1, y1, handleRadius, trimPaint)
        c.drawCircle(x3, y1, handleRadius, trimPaint)
        c.drawCircle(x1, y3, handleRadius, trimPaint)
        c.drawCircle(x3, y3, handleRadius, trimPaint)
    }

    /**
     * Returns null until the first draw has stored the map view.
     */
    fun getBoundingBox(): BoundingBox? {
        val mv = mapView ?: return null
        val tl = GeoPoint()
        mv.screenToMapPoint(cropLeft, cropTop, tl)
        val br = GeoPoint()
        mv.screenToMapPoint(cropRight, cropBottom, br)
        return BoundingBox(tl, br)
    }


    fun getCropRect(): RectF {
        return RectF(cropLeft, cropTop, cropRight, cropBottom)
    }


    /**
     * Returns true while the touch belongs to a crop drag; a down that misses every hit zone
     * returns false and starts nothing.
     */
    override fun onTouchEvent(e: MotionEvent, mapView: MapView): Boolean {
        val x = e.x
        val y = e.y
        var ret = false

        when (e.action) {

            MotionEvent.ACTION_DOWN -> {

                /* dragMode bits:
                       0b1     - move the whole rect
                       0b10    - left edge
                       0b100   - top edge
                       0b1000  - right edge
                       0b10000 - bottom edge
                     */

                /* upper left corner */
                hitRect.set(cropLeft, cropTop, cropLeft, cropTop)
                // Growing the zero-size rectangle by hitRadius gives a square hitMargins wide
                // around the corner: a corner at (100,100) with radius 20 gives 80..120 on both
                // axes. Corners are tested first, so they take priority over edges.
                hitRect.inset(-hitRadius, -hitRadius)
                if (hitRect.contains(x, y)) {
                    dragMode = 0b0110
                } else {
                    /* bottom left corner */
                    hitRect.set(cropLeft, cropBottom, cropLeft, cropBottom)
                    hitRect.inset(-hitRadius, -hitRadius)
                    if (hitRect.contains(x, y)) {
                        dragMode = 0b1_0010
                    } else {
                        /* bottom right corner */
                        hitRect.set(cropRight, cropBottom, cropRight, cropBottom)
                        hitRect.inset(-hitRadius, -hitRadius)
                        if (hitRect.contains(x, y)) {
                            dragMode = 0b1_1000
                        } else {
                            /* upper right corner */
                            hitRect.set(cropRight, cropTop, cropRight, cropTop)
                            hitRect.inset(-hitRadius, -hitRadius)
                            if (hitRect.contains(x, y)) {
                                dragMode = 0b1100
                            }
                        }
                    }
                }

                if (dragMode == 0b0) {
                    /* left vertical */
                    hitRect.set(cropLeft, cropTop, cropLeft, cropBottom)
                    // The band is widened by hitRadius across the edge but shrunk by hitRadius at
                    // both ends, so it stops where the corner squares begin; with top 200, bottom
                    // 600 and radius 20, y must lie in 220..580.
                    hitRect.inset(-hitRadius, +hitRadius)
                    if (hitRect.contains(x, y)) {
                        dragMode = 0b10
                    } else {
                        /* right vertical */
                        hitRect.set(cropRight, cropTop, cropRight, cropBottom)
                        hitRect.inset(-hitRadius, +hitRadius)
                        if (hitRect.contains(x, y)) {
                            dragMode = dragMode or 0b1000
                        }
                    }
                }

                if (dragMode == 0b0) {
                    /* top horizontal */
                    hitRect.set(cropLeft, cropTop, cropRight, cropTop)
                    hitRect.inset(+hitRadius, -hitRadius)
                    if (hitRect.contains(x, y)) {
                        dragMode = dragMode or 0b100
                    } else {
                        /* bottom horizontal */
                        hitRect.set(cropLeft, cropBottom, cropRight, cropBottom)
                        hitRect.inset(+hitRadius, -hitRadius)
                        if (hitRect.contains(x, y)) {
                            dragMode = dragMode or 0b10000
                        }
                    }
                }

                // An interior hit moves the whole box; it is tested last, so edges and corners
                // near the border take priority.
                if (dragMode == 0b0) {
                    hitRect.set(cropLeft, cropTop, cropRight, cropBottom)
                    if (hitRect.contains(x, y)) {
                        dragMode = 0b1
                    }
                }

                if (dragMode > 0) {
                    saveTouch(x, y)
                    ret = true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (dragMode > 0) {
                    // Deltas are taken from the previous event, not from the touch down, so each
                    // move applies only its own step.
                    val diffX = x - lastX
                    val diffY = y - lastY
                    var redraw = false

                    when (dragMode) {
                        0b1 -> {
                            // The box moves only if all four edges stay inside the view. A
                            // rejected step is dropped for good, because the touch point is still
                            // saved below.
                            if (cropBottom + diffY <= viewHeight && cropTop + diffY >= 0 && cropLeft + diffX >= 0 && cropRight + diffX <= viewWidth) {
                                cropBottom += diffY
                                cropTop += diffY
                                cropLeft += diffX
                                cropRight += diffX
                                redraw = true
                            }
                        }

                        else -> {
                            // Horizontal and vertical bits are handled separately, so a corner
                            // drag can change one axis while the other is blocked.
                            if (dragMode and 0b10 > 0) { // <
                                val newCropLeft = cropLeft + diffX
                                // Keeps the left edge inside the view and more than minSize left
                                // of the right edge; with right 300 and minSize 80, left must stay
                                // below 220.
                                if (newCropLeft >= 0 && newCropLeft < cropRight - minSize) {
                                    cropLeft = newCropLeft
                                    redraw = true
                                }
                            } else if (dragMode and 0b1000 > 0) { // >
                                val newCropRight = cropRight + diffX
                                if (newCropRight <= viewWidth && newCropRight > cropLeft + minSize) {
                                    cropRight += diffX
                                    redraw = true
                                }
                            }

                            if (dragMode and 0b100 > 0) { // ^
                                val newCropTop = cropTop + diffY
                                if (newCropTop >= 0 && newCropTop < cropBottom - minSize) {
                                    cropTop += diffY
                                    redraw = true
                                }
                            } else if (dragMode and 0b10000 > 0) { // v
                                val newCropBottom = cropBottom + diffY
                                if (newCropBottom <= viewHeight && newCropBottom > cropTop + minSize) {
                                    cropBottom += diffY
                                    redraw = true
                                }
                            }
                        }
                    }

                    saveTouch(x, y)
                    if (redraw) mapView.invalidate()
                    ret = true
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragMode > 0) {
                    dragMode = 0b0
                    ret = true
                }
            }
        }

        return ret
    }

    /**
     * top and left are absolute, while bottom and right are distances from the view's bottom and
     * right edges; in a view 800 high, bottom 100 gives cropBottom 700. The view size comes from
     * the first draw, and values set before that draw are replaced by initBounds.
     */
    fun setCropRect(top: Float, bottom: Float, left: Float, right: Float) {
        cropTop = top
        cropBottom = viewHeight - bottom
        cropLeft = left
        cropRight = viewWidth - right
    }

    /**
     * Read only by initBounds, so it affects the box only if set before the first draw.
     */
    private var initialRect: RectF? = null

    fun setInitialRect(rect: RectF?) {
        initialRect = rect
    }
}
