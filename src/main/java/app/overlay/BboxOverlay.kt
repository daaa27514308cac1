/*
 * Draws a geographic bounding box over the map in one of two modes chosen with setMode. CONTOUR
 * projects the box's four corners to pixels, joins them with lines and centers the optional label.
 * MASK projects the northwest and southeast corners and paints the fill color over everything
 * outside that pixel rectangle. draw dispatches on mode each frame, so changes from setBbox,
 * setLabel, setFillColor and setMode show on the next draw. Nothing is drawn while no box is set,
 * and projection results go into reused scratch fields rather than new objects.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

import androidx.core.content.ContextCompat

import app.geo.MapGeometry
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ui.TextLabel2
import com.miberen.mapapp.R

import java.util.Comparator
import kotlin.math.abs
import kotlin.math.max

/**
 * Draws a bounding box and labels it.
 *
 * @param ctx the [Context]
 * @param bbox the bounding box to draw
 * @param bboxLabel label drawn in the center of the bounding box
 * @param outlineColor color of the bounding box outline
 */
class BboxOverlay(
    ctx: Context,
    private var bbox: BoundingBox? = null,
    bboxLabel: String? = null,
    outlineColor: Int = Color.parseColor("#cc0000cc")
) : MapOverlay() {

    /**
     * Contains the mode of drawing.
     */
    enum class DrawMode {

        /**
         * Only contour bbox.
         */
        CONTOUR,

        /**
         * Draw a white mask around the bbox area
         */
        MASK

    }

    /**
     * Stroke paint for the contour edges; the width comes from a dimension resource and the color
     * from the constructor.
     */
    private val outlinePaint = Paint().apply {
        strokeWidth = ctx.resources.getDimension(R.dimen.bbox_stroke_width)
        this.style = Paint.Style.STROKE
        this.color = outlineColor
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
    }

    /* paint for the label*/
    private val labelPaint = Paint().apply {
        textSize = ctx.resources.getDimension(R.dimen.bbox_label_text_size)
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
    }

    /* paint for '#drawMask' */
    private val fillPaint = Paint().apply {
        // Only drawMask uses this paint, and setFillColor replaces the white default.
        this.style = Paint.Style.FILL
        this.color = Color.WHITE
    }

    /**
     * Every projection in drawContour and drawMask writes into this one point, so each result is
     * copied into locals or bounds before the next projection.
     */
    private val scratchPoint = FloatPoint()
    private val bounds = RectF()
    private val scratchGeoA = GeoPoint()
    private val scratchGeoB = GeoPoint()
    private val scratchGeoC = GeoPoint()
    private val scratchGeoD = GeoPoint()
    private val pointBuffer2 = FloatArray(2)

    private var mode = DrawMode.CONTOUR

    private val helper = MapGeometry()
    private val matrix = Matrix()
    private val mapBuffer = FloatArray(2)

    private val path = Path()

    private val screenA = FloatPoint()
    private val screenB = FloatPoint()
    private val screenC = FloatPoint()
    private val screenD = FloatPoint()

    private val distanceComparator = DistanceComparator()

    private val labelView: TextLabel2

    init {
        // The label view holds the text that drawContour shows; it starts with bboxLabel, which
        // may be null, and setLabel replaces it.
        labelView = TextLabel2(ctx, bboxLabel, ctx.resources.getDimension(R.dimen.text_label_size), Color.BLACK, ContextCompat.getColor(ctx, R.color.label_background))
    }

    private fun drawContour(canvas: Canvas, mapView: MapView) {
        val bbox = this.bbox ?: return

        val top = bbox.north
        val bottom = bbox.south
        val left = bbox.west
        val right = bbox.east

        // Corners are projected in the order 0 northwest, 1 northeast, 2 southwest, 3 southeast.
        mapView.latLonToPixel(top, left, scratchPoint, true)
        val x0 = scratchPoint.x
        val y0 = scratchPoint.y

        mapView.latLonToPixel(top, right, scratchPoint, true)
        val x1 = scratchPoint.x
        val y1 = scratchPoint.y

        mapView.latLonToPixel(bottom, left, scratchPoint, true)
        val x2 = scratchPoint.x
        val y2 = scratchPoint.y

        mapView.latLonToPixel(bottom, right, scratchPoint, true)
        val x3 = scratchPoint.x
        val y3 = scratchPoint.y

        // Four separate segments join the projected corners in the order NW, NE, SE, SW and back,
        // so the outline follows the corners even when they do not form an axis-aligned rectangle.
        canvas.drawLine(x0, y0, x1, y1, outlinePaint)
        canvas.drawLine(x1, y1, x3, y3, outlinePaint)
        canvas.drawLine(x3, y3, x2, y2, outlinePaint)
        canvas.drawLine(x2, y2, x0, y0, outlinePaint)

        val labelTxt: String? = labelView.getText()
        if (!labelTxt.isNullOrBlank()) {
            // The label sits at the midpoint of the northwest and southeast pixels; for corners
            // (100, 50) and (300, 250) it is drawn at (200, 150).
            bounds.set(x0, y0, x3, y3)
            labelView.draw(canvas, bounds.centerX(), bounds.centerY())
        }
    }

    private fun drawMask(canvas: Canvas, mapView: MapView) {
        val bbox = this.bbox ?: return
        val nw = bbox.getNorthWest(scratchGeoA)
        val se = bbox.getSouthEast(scratchGeoB)
        mapView.geoToPixel(nw, scratchPoint)
        bounds.left = scratchPoint.x
        bounds.top = scratchPoint.y
        mapView.geoToPixel(se, scratchPoint)
        bounds.right = scratchPoint.x
        bounds.bottom = scratchPoint.y

        // The cast needs mapView to be an Android View, whose width and height bound the area to
        // mask.
        val view = mapView as View
        val maxX = view.width
        val maxY = view.height
        val top = bounds.top
        val bottom = bounds.bottom
        val left = bounds.left
        val right = bounds.right

        // Mapping the origin through the canvas matrix gives its translation, and negating that
        // yields the canvas coordinate of the view's top-left when the matrix only translates; for
        // example, a shift of (20, -10) gives mapLeft -20 and mapTop 10.
        mapBuffer[1] = 0f
        mapBuffer[0] = mapBuffer[1]
        canvas.getMatrix(matrix)
        matrix.mapPoints(mapBuffer)
        val mapLeft = -mapBuffer[0]
        val mapTop = -mapBuffer[1]

        // The four bands cover full-width strips above and below the box and side strips between
        // its top and bottom, leaving only the box interior unpainted.
        canvas.drawRect(mapLeft, mapTop, maxX - mapBuffer[0], top, fillPaint) // top rect
        canvas.drawRect(mapLeft, bottom, maxX - mapBuffer[0], maxY - mapBuffer[1], fillPaint) // bottom rect
        canvas.drawRect(mapLeft, top, left, bottom, fillPaint) // left rect
        canvas.drawRect(right, top, maxX - mapBuffer[0], bottom, fillPaint) // right rect
    }

    override fun getTitle(ctx: Context): String {
        return ctx.getString(R.string.bbox)
    }

    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        when (mode) {
            DrawMode.CONTOUR -> drawContour(canvas, mapView)
            DrawMode.MASK -> drawMask(canvas, mapView)
            else -> {}
        }
    }

    fun setBbox(bbox: BoundingBox) {
        synchronized(bbox) {
            this.bbox = bbox
        }
    }

    fun setLabel(label: String?) {
        labelView.setText(label)
    }

    fun setFillColor(color: Int) {
        this.fillPaint.color = color
    }

    fun setMode(mode: DrawMode) {
        this.mode = mode
    }

    /**
     * Compare [FloatPoint]s by their distance to a certain pivot.
     */
    private class DistanceComparator() : Comparator<FloatPoint> {
        private var referenceX = 0f
        private var referenceY = 0f

        /**
         * Compares squared distances to the reference point, which keeps the order without taking
         * square roots.
         */
        override fun compare(lhs: FloatPoint, rhs: FloatPoint): Int {
            val dx0 = abs(lhs.x - referenceX)
            val dy0 = abs(lhs.y - referenceY)
            val distance0 = dx0 * dx0 + dy0 * dy0

            val dx1 = abs(rhs.x - referenceX)
            val dy1 = abs(rhs.y - referenceY)
            val distance1 = dx1 * dx1 + dy1 * dy1

            // The sign puts the farther point after the nearer one; for lhs (3, 4), rhs (1, 0) and
            // the reference at its initial (0, 0), distances 25 and 1 give 25.
            return if (distance0 > distance1) {
                max(distance0, distance1).toInt()
            } else {
                max(distance0, distance1).toInt() * -1
            }
        }

    }

}
