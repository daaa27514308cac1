package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View

import app.track.GeoPoint
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R

import kotlin.math.min

/**
 * Overlay showing a crosshair at the MapView's center.
 *
 * @param ctx the [Context]
 * @param coordStringProvider the [CoordinateFormatter] to format the current coordinates.
 * @param strokeWidth strokeWidth of the inner crosshair lines.
 * @param strokeColor color of the inner crosshair lines.
 * @param outlineStrokeWidth strokeWidth of the outer crosshair lines.
 * @param outlineColor color of the outer crosshair lines.
 * @param showCoordinates if true the current coordinates will be painted at the top of this view
 * @param coordsYOffset y-offset to move the coordinates paint up or down.
 * @param textSize text size of the coordinates.
 * @param textAlignHorizontal horizontal text alignment of the coordinates.
 * @param centerVertical this is only used if [showCoordinates] is true - if enabled (true) the coordinates text will be vertically centered at the top of this overlay.
 */
class CrosshairOverlay(
        ctx: Context,
        private val coordStringProvider: CoordinateFormatter?,
        strokeWidth: Float,
        strokeColor: Int,
        outlineStrokeWidth: Float,
        outlineColor: Int,
        private val showCoordinates: Boolean,
        private val coordsYOffset: Int,
        textSize: Float,
        textAlignHorizontal: Paint.Align?,
        private val centerVertical: Boolean
) : MapOverlay() {

    /**
     * Mirrors the pivot and is what getCenter reports. It stays 0 until the first draw has
     * measured the view.
     */
    private var centerX = 0f
    private var centerY = 0f
    private var initialized = false

    val isInitialized: Boolean
        get() = initialized

    /**
     * A width of 0 means the view has not been measured yet. Once a non-zero size is stored it is
     * kept, so later size changes are not picked up.
     */
    private var width: Int = 0
    private var height: Int = 0
    private var pivotX = 0f
    private var pivotY = 0f

    private val strokePaint = Paint().apply {
        this.strokeWidth = strokeWidth
        this.color = strokeColor
    }

    private val outlinePaint = Paint().apply {
        this.strokeWidth = outlineStrokeWidth
        this.color = outlineColor
        this.isAntiAlias = true
        this.strokeCap = Paint.Cap.ROUND
    }

    private val textBackgroundColor = Color.parseColor("#c8454545")

    private val geoPoint = GeoPoint()

    /**
     * These are assigned only when showCoordinates is true, and textBounds only when
     * centerVertical is also true. draw touches them only under the same flags.
     */
    private lateinit var textPaint: Paint
    private lateinit var textBackgroundPaint: Paint
    private lateinit var textBounds: Rect

    private var marginPx: Int = 0
    private var gapPx: Int = 0
    private var maxLengthPx: Int = 0

    init {
        marginPx = ctx.resources.getDimensionPixelSize(R.dimen.crosshair_margin)
        gapPx = ctx.resources.getDimensionPixelSize(R.dimen.crosshair_gap)
        maxLengthPx = ctx.resources.getDimensionPixelSize(R.dimen.crosshair_max_length)

        if (showCoordinates) {
            textPaint = Paint().apply {
                typeface = Typeface.MONOSPACE
                color = Color.parseColor("#fffcfcfc")
                textAlign = textAlignHorizontal
                isAntiAlias = true
                this.textSize = textSize
            }
            if (centerVertical) {
                textBounds = Rect()
            }

            textBackgroundPaint = Paint().apply {
                color = textBackgroundColor
                style = Paint.Style.FILL
            }
        }
    }

    /**
     * Passes no formatter and showCoordinates false, so the text paints are never created and the
     * text arguments only fill the fields.
     */
    constructor(
            ctx: Context,
            strokeWidth: Float,
            strokeColor: Int,
            outlineStrokeWidth: Float,
            outlineColor: Int,
            coordsYOffset: Int = 0,
            textSize: Float = 0f,
            textAlignHorizontal: Paint.Align? = null,
            centerVertical: Boolean = false
    ) : this(ctx,
            null,
            strokeWidth,
            strokeColor,
            outlineStrokeWidth,
            outlineColor,
            false,
            coordsYOffset,
            textSize,
            textAlignHorizontal,
            centerVertical)

    /**
     * The outline is drawn first and the stroke on top, so a wider outline shows as a border
     * around the inner line.
     */
    private fun drawTick(canvas: Canvas, x0: Float, y0: Float, x1: Float, y1: Float) {
        canvas.drawLine(x0, y0, x1, y1, outlinePaint)
        canvas.drawLine(x0, y0, x1, y1, strokePaint)
    }

    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        // Repeats on every draw until the view reports a non-zero width. A 1080x1920 view gives a
        // pivot of (540, 960).
        if (width == 0) {
            val view = mapView as View
            width = view.width
            height = view.height
            pivotX = (width / 2f)
            centerX = pivotX
            pivotY = (height / 2f)
            centerY = pivotY
            initialized = true
        }

        // Coordinates appear only at or beyond the unique tile zoom level. Below it only the
        // crosshair is drawn.
        if (showCoordinates && mapView.zoomLevel >= mapView.uniqueTileZoomLevel) {
            mapView.getMapCenter(geoPoint)

            /* compose the text to display */
            val msg = coordStringProvider?.formatLatLon(geoPoint.latitude, geoPoint.longitude) ?: ""

            // Without a formatter, msg is empty and an empty label is drawn.
            if (!centerVertical) {
                /* draw the label */
                canvas.drawText(msg, pivotX, coordsYOffset.toFloat(), textPaint)
            } else {
                textPaint.getTextBounds(msg, 0, msg.length, textBounds)
                // Half the text height. A height of 21 gives 10.
                val ytb = textBounds.height() shr 1

                // The background extends one text height above and below coordsYOffset, plus 3px.
                // With offset 40 and a text height of 20, top is 17, bottom is 63, and right is
                // the text width plus 12.
                val left = 3f
                val top = (coordsYOffset - textBounds.height() - 3).toFloat()
                val right = (textBounds.width() + 12).toFloat()
                val bottom = (coordsYOffset + textBounds.height() + 3).toFloat()
                canvas.drawRect(left, top, right, bottom, textBackgroundPaint)
                canvas.drawText(msg, 6f, (coordsYOffset + ytb).toFloat(), textPaint)
            }
        }

        // Half the shorter side minus gap and margin, capped at maxLengthPx. For 1080x1920 with
        // gap 10 and margin 20 this is 510 before the cap.
        val len = min((min(width, height) shr 1) - gapPx - marginPx, maxLengthPx).toFloat()

        /* horizontal ticks*/
        drawTick(canvas, pivotX - gapPx, pivotY, pivotX - gapPx - len, pivotY)
        // Every tick starts gapPx away from the pivot, which leaves the center open except for the
        // dot.
        drawTick(canvas, pivotX + gapPx, pivotY, pivotX + gapPx + len, pivotY)

        /* vertical ticks*/
        drawTick(canvas, pivotX, pivotY - gapPx, pivotX, pivotY - gapPx - len)
        drawTick(canvas, pivotX, pivotY + gapPx, pivotX, pivotY + gapPx + len)

        /* center dot */
        canvas.drawPoint(pivotX, pivotY, outlinePaint)
        // The dot uses the same layering as the ticks: outline first, then stroke.
        canvas.drawPoint(pivotX, pivotY, strokePaint)
    }

    /**
     * Returns the centerX/Y in [.width]/[.height].
     *
     * @param reuse [Point] to write the result, if null a new [Point] instance will be
     * created.
     * @return the [Point] with the screen coordinates to the map center.
     */
    fun getCenter(reuse: Point?): Point {
        // The float center is truncated, so 540.5 becomes 540. Before the first draw the result is
        // (0, 0).
        val pt = reuse ?: Point()
        pt.set(centerX.toInt(), centerY.toInt())
        return pt
    }

}
