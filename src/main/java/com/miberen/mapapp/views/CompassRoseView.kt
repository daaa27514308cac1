/*
 * Draws a compass rose: a filled disc with an embossed rim, cardinal arrows and letters, scale
 * ticks labelled in tens of degrees, a two-layer star, a pin toward a destination and a distance
 * label. The scale and star rotate by bearing, which setOrientation normally stores as the negated
 * azimuth, so the pin's rotation of course plus bearing works out as course minus heading.
 * onSizeChanged derives every size, path and visibility switch from the smaller side and must run
 * before onDraw reads the lateinit paths. The setters only store state.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.EmbossMaskFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import app.track.Orientation

import app.geo.Measure

import com.miberen.mapapp.R

import com.miberen.mapapp.ui.PathShapes

class CompassRoseView(
    context: Context,
    attrs: AttributeSet?,
    registerSensorListener: Boolean = true
) : BaseCompassView(
    context,
    attrs,
    registerSensorListener
), ClonableView {

    /**
     * directions is also read by BearingRingView for its cardinal letters. Index 0 is north and
     * gets the north color.
     */
    companion object {
        val directions = arrayOf("N", "E", "S", "W")

        /**
         * These are increments applied cumulatively: the turns reach 30, 60, 120, 150, 210, 240,
         * 300 and 330 degrees, and each entry of labels is that angle divided by ten.
         */
        private val tickAngles = floatArrayOf(
            30f, 30f, 60f, 30f, 60f, 30f, 60f, 30f
        )

        private val labels = arrayOf("3", "6", "12", "15", "21", "24", "30", "33")

        /**
         * The cumulative turns land on the twelve odd multiples of 15. When the major loop has
         * already turned 330 degrees, the sequence starts at 345 but covers the same set.
         */
        private val minorTickAngles = floatArrayOf(
            15f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f, 30f
        )
    }

    private var ringRadius = 0f
    /**
     * Holds minSize/25 by integer division. It is the rim width and also places tickTop at the
     * rim's inner edge.
     */
    private var strokeWidthPx: Int = 0
    private var labelOffset: Int = 0

    private var bearing: Float = 0f
    private var hasCourse: Boolean = false
    private var courseToDestination: Float = 0f

    private var smoothOrientation: Boolean = false

    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private var centerX: Float = 0f
    private var centerY: Float = 0f

    private lateinit var tickArrowPath: Path
    private lateinit var pathStarEven: Path
    private lateinit var pathStarOdd: Path
    private lateinit var targetArrowPath: Path

    /**
     * Stays null until setDistanceLabel is called, and onDraw skips the distance text while it is
     * null.
     */
    private var distanceLabel: Measure? = null
    private val labelPaint = Paint()
    private val tickPaint = Paint()
    private val markerPaint = Paint()
    private val targetPaint = Paint()

    private val textStrokePaint = TextPaint()
    private val secondaryTextPaint = Paint()
    private val primaryTextPaint = Paint()

    private val ringPaint = Paint()
    private val starFillPaint = Paint()
    private val starStrokePaint = Paint()

    private var showMajorTicks: Boolean = true
    private var showTickLabels: Boolean = true
    private var showMinorTicks: Boolean = true
    private var showInnerMarks: Boolean = true

    /**
     * At least 1, or minSize/160 on larger views. It sizes the center dot and the gap below the
     * direction letters.
     */
    private var scale: Float = 1f

    private val distanceRenderer = DistanceLabel(context)

    init {
        // Only the distance renderer reads XML attributes. The paints below use fixed colors and
        // sizes.
        attrs?.also { distanceRenderer.applyAttributes(it) }

        val res = resources
        val typeFaceMono = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)

        secondaryTextPaint.apply {
            color = Color.parseColor("#ffbbbbbb")
            isAntiAlias = true
            textSize = 12f
        }

        primaryTextPaint.apply {
            color = secondaryTextPaint.color
            isAntiAlias = true
            textSize = 16f
        }

        labelPaint.apply {
            isAntiAlias = true
            color = Color.parseColor("#ff333333")
            textSize = 20f
            strokeWidth = 1.5f
            textAlign = Paint.Align.CENTER
            typeface = typeFaceMono
        }

        tickPaint.apply {
            isAntiAlias = true
            color = labelPaint.color
            textSize = 12f
            textAlign = Paint.Align.CENTER
            typeface = typeFaceMono
            strokeWidth = res.getDimension(R.dimen.strokeWidth)
        }

        textStrokePaint.apply {
            isAntiAlias = true
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            style = Paint.Style.STROKE
            textAlign = Paint.Align.CENTER
        }

        markerPaint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }

        targetPaint.apply {
            color = ContextCompat.getColor(context, R.color.targetColor)
            isAntiAlias = true
            style = Paint.Style.FILL
            if (isInEditMode.not())
                setShadowLayer(2f, 1f, 1f, Color.parseColor("#88888888"))
        }

        ringPaint.apply {
            isAntiAlias = true
            strokeWidth = res.getDimension(R.dimen.textSpacing)
            style = Paint.Style.STROKE
            color = Color.parseColor("#ff666666")

            if (isInEditMode.not())
                maskFilter = EmbossMaskFilter(floatArrayOf(1f, 1f, 1f), 0.4f, 10f, 8.2f)
        }

        starFillPaint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.parseColor("#ffdece62")
        }

        starStrokePaint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            strokeWidth = 0.3f
            color = Color.parseColor("#ff666666")
        }
    }

    /**
     * Copies the sensor flag, bearing and course state, but not distanceLabel.
     */
    override fun copyFrom(other: View) {
        if (other is CompassRoseView) {
            registerSensorListener = other.registerSensorListener
            bearing = other.bearing
            hasCourse = other.hasCourse
            courseToDestination = other.courseToDestination
        }
    }

    /**
     * With the negated azimuth as bearing, course 90 and azimuth 30 give 90 - 30 + 180 = 240
     * degrees.
     */
    private fun drawTargetArrow(canvas: Canvas, cx: Float, cy: Float) {
        canvas.save()
        canvas.translate(cx, cy)
        canvas.rotate(courseToDestination + bearing + 180f)
        canvas.drawPath(targetArrowPath, targetPaint)
        canvas.restore()
    }

    /**
     * The even diamond is drawn at bearing and the smaller odd one 45 degrees further on, both in
     * gray. The canvas is restored before the center dot, which needs no rotation.
     */
    private fun drawStarMarker(canvas: Canvas, cx: Float, cy: Float) {
        canvas.save()
        canvas.translate(cx, cy)
        canvas.rotate(bearing, 0f, 0f)
        canvas.drawPath(pathStarEven, starStrokePaint)
        canvas.rotate(45f, 0f, 0f)
        canvas.drawPath(pathStarOdd, starStrokePaint)
        canvas.restore()
        canvas.drawCircle(cx, cy, 5 * scale, starFillPaint)
    }

    /**
     * The disc fill is drawn first and the embossed rim last, so the rim covers the disc edge.
     */
    private fun drawCompassRing(canvas: Canvas, cx: Float, cy: Float) {
        canvas.drawCircle(cx, cy, ringRadius, starFillPaint)
        canvas.save()
        canvas.rotate(bearing, cx, cy)
        // For example, minSize 500 gives strokeWidthPx 20 and ringRadius 240, which puts tickTop
        // 230 above the center, at the rim's inner edge.
        val tickTop = cy - ringRadius + strokeWidthPx / 2f
        // With minSize 500, a labelOffset of 50 and a scale of 3.125 put the letter baselines
        // 81.25 pixels below tickTop.
        val directionLabelY = tickTop + labelOffset + scale * 10f

        val count = directions.size
        // Only the translate is undone on each step. The four 90-degree turns add up to a full
        // circle, which leaves the bearing rotation for the scale ticks.
        for (position in 0 until count) {
            canvas.save()
            canvas.translate(cx, tickTop)

            markerPaint.color = if (position == 0) mainMarkerNorthColor else mainMarkerColor
            canvas.drawPath(tickArrowPath, markerPaint)
            canvas.restore()
            canvas.drawText(directions[position], cx, directionLabelY, labelPaint)
            canvas.rotate(90f, cx, cy)
        }

        val textSize = tickPaint.textSize
        if (showMajorTicks) {
            val majorTickEnd = tickTop + 10f
            val majorLabelY = tickTop + 12f + textSize

            val length = tickAngles.size
            for (i in 0 until length) {
                canvas.rotate(tickAngles[i], cx, cy)
                canvas.drawLine(cx, tickTop, cx, majorTickEnd, tickPaint)
                if (showTickLabels) canvas.drawText(labels[i], cx, majorLabelY, tickPaint)
            }
        }

        if (showMinorTicks) {
            val minorTickEnd = tickTop + 4
            val length = minorTickAngles.size
            for (i in 0 until length) {
                canvas.rotate(minorTickAngles[i], cx, cy)
                canvas.drawLine(cx, tickTop, cx, minorTickEnd, tickPaint)
            }
        }
        canvas.restore()

        canvas.drawCircle(cx, cy, ringRadius, ringPaint)
    }

    override fun onDraw(canvas: Canvas) {
        drawCompassRing(canvas, centerX, centerY)
        drawStarMarker(canvas, centerX, centerY)

        if (hasCourse && hasActiveTarget) drawTargetArrow(canvas, centerX, centerY)
        if (showInnerMarks) drawLabel(canvas)

        if (hasActiveTarget && distanceLabel != null)
            distanceRenderer.draw(canvas, distanceLabel!!, viewWidth, viewHeight)
    }

    /**
     * Takes the size from each spec whatever its mode, so the view fills the space it is offered.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w: Int = MeasureSpec.getSize(widthMeasureSpec)
        val h: Int = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
        centerX = w / 2f
        centerY = h / 2f

        // The visibility cutoffs on minSize are 100 for major ticks and the base label, 150 for
        // minor ticks and 200 for tick labels.
        val minSize = w.coerceAtMost(h)
        val r = minSize.toFloat()
        val mainRadius = r / 2f

        strokeWidthPx = minSize / 25
        ringPaint.strokeWidth = strokeWidthPx.toFloat()
        ringRadius = mainRadius - strokeWidthPx / 2f
        // Below API 26 the disc gets a mirrored gradient from the top-right corner of the bounding
        // square to the center. On newer versions it keeps the solid color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            starFillPaint.shader = LinearGradient(
                centerX + mainRadius, centerY - mainRadius, centerX, centerY,
                Color.parseColor("#ffc4aA78"), Color.parseColor("#ffF4DAA8"), Shader.TileMode.MIRROR
            )
        }

        showMajorTicks = minSize > 100
        showTickLabels = minSize > 200
        showMinorTicks = minSize > 150
        labelOffset = minSize / 10
        labelPaint.textSize = labelOffset.toFloat()

        tickPaint.textSize = r / 23f
        scale = Math.max(1f, r / 160f)
        // The diamond radius is minSize/5 but at least 1, for example 100 for a 500-pixel side,
        // and the odd diamond is 70% of it.
        val maxRadius = Math.max(1.0, minSize / 5.0).toFloat()
        pathStarEven = PathShapes.createDiamond(maxRadius)
        pathStarOdd = PathShapes.createDiamond(maxRadius * 0.7f)

        tickArrowPath = PathShapes.createTriangle(Math.max(1.0, minSize / 15.0).toFloat())
        targetArrowPath = PathShapes.createPin(Math.max(1f, r / 3f))

        showInnerMarks = minSize > 100
    }

    /**
     * hasCourse is private and never cleared here; the pin is drawn only while a target is active. Neither
     * this setter nor setDistanceLabel invalidates.
     */
    override fun setCourseToDestination(course: Float) {
        hasCourse = true
        courseToDestination = course
    }

    override fun setDistanceLabel(d: Measure) {
        distanceLabel = d
    }

    override fun setOrientation(orientation: Orientation) {
        // Without smoothing, the azimuth is stored negated, which is the sign the drawing
        // rotations use.
        bearing = if (smoothOrientation) alpha * bearing + (1f - alpha) * orientation.azimuth else -orientation.azimuth
    }
}
