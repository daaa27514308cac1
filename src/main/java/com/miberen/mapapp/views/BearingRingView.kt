/*
 * Draws a compass dial that turns against the current bearing: a ring, four inner needles, a
 * degree or grad scale with cardinal ticks, an optional pin toward a destination and the bearing
 * as text in the middle. setOrientation and setCourseToDestination only store values, and onDraw
 * reads them on the next pass. onSizeChanged derives the radius, paths, label size and the
 * hideLabels/showInnerMarks switches from the smaller side, and it must run before the first
 * onDraw, which reads the lateinit paths. Several draw helpers recolor shared Paint objects, so
 * each one sets the color it needs before drawing.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import app.track.Orientation

import app.geo.CompassSensor
import app.geo.Measure
import app.geo.UnitFormatter

import com.miberen.mapapp.R

import com.miberen.mapapp.ui.PathShapes

import java.text.DecimalFormat

import kotlin.math.max
import kotlin.math.min

class BearingRingView(context: Context, attrs: AttributeSet?) :
    BaseCompassView(context, attrs, true), ClonableView {

    /**
     * Both paths are built in onSizeChanged, and reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pathInnerDeco: Path
    private lateinit var targetArrowPath: Path

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f
    /**
     * Stored as given by setOrientation; the scale and inner needles rotate by its negative, and
     * the pin uses it in a difference.
     */
    private var bearing = 0f
    private var courseToDestination = 0f
    private var hasCourse = false
    /**
     * Recomputed in onSizeChanged. It hides the inner needles, the degree labels and the formatted
     * bearing line, and it shifts the cardinal letters.
     */
    private var hideLabels = false
    /**
     * The true set in init is replaced in onSizeChanged by a size test.
     */
    private var showInnerMarks = false

    private var tickRadius: Float = 0f
    private var tickLength: Float = 0f

    /**
     * Declared above the init block, so it already has a value when the shadow layer of
     * targetFillPaint reads it, because initialisers and init blocks run in source order.
     */
    private val strokeWidthPx = resources.getDimension(R.dimen.strokeWidth)
    private val textSpacing = resources.getDimension(R.dimen.textSpacing)

    private val numberFormat = DecimalFormat("####")
    private val measure = Measure()

    private val tickPaint: Paint
    private val courseStrokePaint: Paint
    private val ringPaint: Paint
    private val labelPaint: Paint
    private val degreePaint: Paint
    private val markerFillPaint: Paint
    private val primaryTextPaint: Paint
    private val secondaryTextPaint: Paint
    private val distanceTextPaint: Paint
    private val targetFillPaint: Paint
    private val targetStrokePaint: Paint

    init {
        tickRadius = resources.getDimension(R.dimen.tickRadius)
        tickLength = resources.getDimension(R.dimen.tickLength)
        showInnerMarks = true

        // Reads CLabel_color, which falls back to white, and recycles the TypedArray right after
        // the single read; a null attrs also gives white.
        val labelColor = if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.CLabel)
            val color = array.getColor(R.styleable.CLabel_color, Color.WHITE)
            array.recycle()
            color
        } else
        Color.WHITE

        tickPaint = Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = Color.WHITE
            strokeWidth = resources.getDimension(R.dimen.tickStrokeWidth)
        }

        courseStrokePaint = Paint(tickPaint).apply {
            strokeWidth = resources.getDimension(R.dimen.strokeWidth)
            color = labelColor
        }

        ringPaint = Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = Color.parseColor("#ffcccccc")
            strokeWidth = resources.getDimension(R.dimen.strokeWidth)
        }

        labelPaint = Paint().apply {
            isAntiAlias = true
            color = labelColor
            textSize = resources.getDimension(R.dimen.maxTextSize)
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }

        degreePaint = Paint().apply {
            isAntiAlias = true
            color = labelColor
            textSize = resources.getDimension(R.dimen.minTextSize)
            textAlign = Paint.Align.CENTER
        }

        markerFillPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.WHITE
        }

        primaryTextPaint = Paint().apply {
            isAntiAlias = true
            color = labelColor
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            textSize = resources.getDimension(R.dimen.primaryTextSize)
        }

        secondaryTextPaint = Paint().apply {
            isAntiAlias = true
            color = labelColor
            textAlign = Paint.Align.CENTER
            textSize = resources.getDimension(R.dimen.secondaryTextSize)
        }

        distanceTextPaint = Paint(primaryTextPaint).apply {
            textSize = resources.getDimension(R.dimen.distanceTextSize)
        }

        targetFillPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.targetFillColor)
            alpha = 204
            isAntiAlias = true
            style = Paint.Style.FILL
            if (isInEditMode.not())
                setShadowLayer(
                    strokeWidthPx * 2,
                    strokeWidthPx,
                    strokeWidthPx,
                    Color.parseColor("#88888888")
                )
        }

        targetStrokePaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.targetStrokeColor)
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(R.dimen.strokeWidth)
        }
    }

    /**
     * Builds a dart pointing toward negative y. For example, outerRadius 12 gives the tip (0,-24),
     * the wings (±12,0) and the notch (0,-6).
     */
    private fun createNeedlePath(outerRadius: Float): Path {
        val path = Path()
        path.moveTo(0f, -outerRadius * 0.5f)
        path.lineTo(outerRadius, 0f)
        path.lineTo(0f, -2f * outerRadius)
        path.lineTo(-outerRadius, 0f)
        path.close()

        return path
    }

    /**
     * Rotates by course minus bearing plus 180 about the center. For example, course 90 and
     * bearing 30 give 240 degrees. The stroke is drawn after the fill so the outline stays on top.
     */
    private fun drawTargetArrow(canvas: Canvas) {
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(courseToDestination - bearing + 180f)
        canvas.drawPath(targetArrowPath, targetFillPaint)
        canvas.drawPath(targetArrowPath, targetStrokePaint)
        canvas.restore()
    }

    /**
     * After the shared -bearing turn, each of the four needles gets its own 90-degree turn and is
     * moved out by half the radius. The inner save/restore drops that per-needle turn and offset,
     * and only the first needle takes the north color.
     */
    private fun drawInnerDeco(canvas: Canvas) {
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(-bearing, 0f, 0f)
        for (i in 0..3) {
            canvas.save()
            markerFillPaint.color = if (i == 0) mainMarkerNorthColor else mainMarkerColor
            canvas.rotate(90f * i, 0f, 0f)
            canvas.translate(0f, -radius / 2f)
            canvas.drawPath(pathInnerDeco, markerFillPaint)
            canvas.restore()
        }
        canvas.restore()
    }

    /**
     * Stacks the lines downward from the center: the numeric bearing, then the formatted form half
     * a text size lower unless hideLabels is set, then the compass point. The last step adds the
     * secondary size even when the middle line was skipped.
     */
    private fun drawCenterText(canvas: Canvas) {
        var y = centerY + primaryTextPaint.descent()
        val m = UnitFormatter.formatBearing(bearing, measure)
        canvas.drawText(m.getValue().toString(), centerX, y, primaryTextPaint)

        if (!hideLabels) {
            y += primaryTextPaint.textSize / 2
            canvas.drawText(m.format(context), centerX, y, secondaryTextPaint)
        }

        y += secondaryTextPaint.textSize + distanceTextPaint.descent() + textSpacing
        canvas.drawText(UnitFormatter.getCompassPoint(bearing), centerX, y, distanceTextPaint)
    }

    /**
     * Runs on an already rotated canvas. Each step draws a tick from the view's top edge down to
     * tickRadius, puts a letter below it and turns 90 degrees about the center. tickPaint and
     * labelPaint keep the last color set here.
     */
    private fun drawCardinalLabels(canvas: Canvas) {
        canvas.save()
        for (i in 0..3) {
            val color = if (i == 0) mainMarkerNorthColor else mainMarkerColor
            tickPaint.color = color
            labelPaint.color = color
            canvas.drawLine(centerX, 0f, centerX, tickRadius, tickPaint)
            var y = tickRadius + labelPaint.textSize

            if (hideLabels) {
                y += 1 * strokeWidthPx - labelPaint.descent()
            }
            canvas.drawText(CompassRoseView.directions[i], centerX, y, labelPaint)
            canvas.rotate(90f, centerX, centerY)
        }
        canvas.restore()
    }

    /**
     * tickAngles holds increments. The cumulative turns are 30, 60, 120, 150, 210, 240, 300 and
     * 330, which match tickLabels and skip the cardinal positions. The inner restore drops those
     * turns, and the outer one drops the -bearing rotation.
     */
    private fun drawDegreeRing(canvas: Canvas) {
        canvas.save()
        canvas.rotate(-bearing, centerX, centerY)

        drawCardinalLabels(canvas)

        canvas.save()
        val length = tickAngles.size
        for (i in 0 until length) {
            canvas.rotate(tickAngles[i], centerX, centerY)
            canvas.drawLine(centerX, tickRadius - tickLength, centerX, tickRadius, courseStrokePaint)

            if (!hideLabels) {
                canvas.drawText(
                    tickLabels[i],
                    centerX,
                    tickRadius + labelPaint.textSize,
                    degreePaint
                )
            }
        }
        canvas.restore()
        canvas.restore()
    }

    /**
     * Goes through four groups of four 400-steps. grad adds up the steps, so the labels read 400,
     * 800 and 1200, then 2000 and so on up to 6000. Each fourth value, 1600, 3200, 4800 and 6400,
     * gets no tick here. The turns build up until the single restore.
     */
    private fun drawGradRing(canvas: Canvas) {
        canvas.save()
        canvas.rotate(-bearing, centerX, centerY)

        drawCardinalLabels(canvas)
        var grad = 0
        for (x in 0..3) {
            for (i in 0..2) {
                grad += 400
                canvas.rotate(CompassSensor.milsToDegrees(400), centerX, centerY)
                canvas.drawLine(centerX, tickRadius - tickLength, centerX, tickRadius, courseStrokePaint)

                if (!hideLabels) {
                    canvas.drawText(
                        numberFormat.format(grad),
                        centerX,
                        tickRadius + labelPaint.textSize,
                        degreePaint
                    )
                }
            }
            // the fourth step of each quadrant is the unlabelled cardinal tick
            grad += 400
            canvas.rotate(CompassSensor.milsToDegrees(400), centerX, centerY)
        }
        canvas.restore()
    }

    /**
     * Copies only the sensor flag and the bearing, and leaves the course state as it is.
     */
    override fun copyFrom(other: View) {
        if (other is BearingRingView) {
            registerSensorListener = other.registerSensorListener
            this.bearing = other.bearing
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawCircle(centerX, centerY, radius, ringPaint)

        if (hideLabels.not()) drawInnerDeco(canvas)

        // compassUnit 10 selects the degree scale, and any other value selects the grad scale.
        if (UnitFormatter.compassUnit == 10) drawDegreeRing(canvas)
        else drawGradRing(canvas)

        if (hasCourse && hasActiveTarget) drawTargetArrow(canvas)
        drawCenterText(canvas)
        if (showInnerMarks) drawLabel(canvas)
    }

    /**
     * The radius keeps the ring stroke inside the view. For example, 400×600 gives 200 minus the
     * ring stroke width.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        centerX = viewWidth / 2f
        centerY = viewHeight / 2f

        val minSize = w.coerceAtMost(h)

        radius = viewWidth.coerceAtMost(viewHeight) / 2f - ringPaint.strokeWidth
        pathInnerDeco = createNeedlePath(radius / 10f)

        // Uses minSize/10, clamped between the min and max text dimensions. A 600-pixel side asks
        // for 60 before clamping.
        labelPaint.textSize = minSize.toFloat().let {
            max(
                resources.getDimension(R.dimen.minTextSize),
                min(it / 10f, resources.getDimension(R.dimen.maxTextSize))
            )
        }

        val arrowSize =
            max(1f, minSize.toFloat() / 2.7f)
        targetArrowPath = PathShapes.createPin(arrowSize)

        // Both cutoffs scale with the stroke dimension. With a 3-pixel stroke, inner marks need
        // more than 300 pixels and labels hide below 450.
        showInnerMarks = minSize > 100 * strokeWidthPx
        hideLabels = minSize < strokeWidthPx * 150
    }

    /**
     * hasCourse is never cleared in this class. The pin also needs hasActiveTarget, and no redraw
     * is requested here.
     */
    override fun setCourseToDestination(course: Float) {
        hasCourse = true
        courseToDestination = course
    }

    override fun setOrientation(orientation: Orientation) {
        bearing = orientation.azimuth
    }

    companion object {

        /**
         * These are increments consumed cumulatively by drawDegreeRing. They are indexed together
         * with tickLabels, so both arrays must have equal length.
         */
        private val tickAngles = floatArrayOf(
            30f, 30f, 60f, 30f, 60f, 30f, 60f, 30f
        )

        private val tickLabels = arrayOf(
            "30", "60", "120", "150", "210", "240", "300", "330"
        )
    }
}
