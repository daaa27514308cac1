/*
 * Draws a round speed dial in code, as a plain View. It has a colour-gradient pie wedge whose
 * sweep is speed / maxSpeed of a full turn, plus tick lines, an inner disc and the rounded speed
 * with an optional unit label in the centre. Colours come from XML attributes before the paints
 * are built. onSizeChanged derives the radius, tick count, text sizes and gradient, so it must run
 * before a meaningful onDraw. setSpeed stores the value, raises maxSpeed when exceeded and
 * requests a redraw. copyFrom carries speed, scale and label over from another instance.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import com.miberen.mapapp.R
import java.text.DecimalFormat
import kotlin.math.ceil
import kotlin.math.min

/**
 * Custom component to show speed, drawn completely in code.
 *
 * @param context Android app context.
 * @param attrs Android view's [AttributeSet]
 * @param typeface optional [Typeface]
 */
class SpeedometerView(context: Context, attrs: AttributeSet? = null, typeface: Typeface? = null) : View(context, attrs), ClonableView {

    /**
     * Half the shorter side, set in onSizeChanged; it is 0 before the first layout.
     */
    private var radius = 0f

    private var speed = 0.0
    private var unitLabel: String? = null
    /**
     * True only when the unit text would be at least 9 px.
     */
    private var showUnitLabel: Boolean = false

    private var centerX = 0f
    private var centerY = 0f

    /** Color of the speedometer border. */
    private var dialColor = Color.BLACK

    /** Rim color of the outer arc. */
    private var rimColor = Color.parseColor("#ff333333")

    /** Inner ring spacing */
    private var ringInset = 8f

    /** Number of 'ticks' on the dial */
    private var tickCount = 36

    /** The maximum speed until the auto scale starts to re-calculate */
    private var maxSpeed = 20.0

    /** If 'true' the [maxSpeed] will be auto-scaled */
    private val autoScale = true

    /** The text color of the text fields. */
    private var textColor = Color.WHITE

    private val tickPoint = PointF()
    private val arcRect = RectF()

    /**
     * Formats with no fraction digits and DecimalFormat's default half-even rounding, so 12.6
     * shows as 13 and 12.5 as 12.
     */
    private val speedFormat = DecimalFormat("##")

    private val dialPaint: Paint

    private val arcPaint: Paint

    private val valuePaint: Paint

    private val unitPaint: Paint

    /**
     * Each colour keeps its field default when the attribute is absent. This must run before the
     * paints are created in init so they pick up these colours.
     */
    private fun readAttributes(attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SpeedometerView)
        textColor = a.getColor(R.styleable.SpeedometerView_textColor, textColor)
        dialColor = a.getColor(R.styleable.SpeedometerView_dialColor, dialColor)
        rimColor = a.getColor(R.styleable.SpeedometerView_rimColor, rimColor)
        a.recycle()
    }

    /**
     * Only the speed, scale and label are copied; colours, sizes and paints are kept.
     * Non-speedometer views are ignored, and no redraw is requested here.
     */
    override fun copyFrom(other: View) {
        if (other is SpeedometerView) {
            speed = other.speed
            maxSpeed = other.maxSpeed
            unitLabel = other.unitLabel
        }
    }

    /**
     * Produces a unit vector with x = sin and y = cos. Angle 0 points straight down on screen and
     * 90 gives (1, 0), pointing right.
     */
    private fun pointAtAngle(angle: Int, outPoint: PointF) {
        // Convert the angle to radians.
        val radians = angle * (Math.PI / 180.0)
        outPoint.x = Math.sin(radians).toFloat()
        outPoint.y = Math.cos(radians).toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = centerX
        val cy = centerY
        val rad = radius

        // Draw border
        dialPaint.color = dialColor
        canvas.drawCircle(cx, cy, rad, dialPaint)

        dialPaint.color = rimColor
        canvas.drawCircle(cx, cy, rad - 2, dialPaint)
        // For example, speed 15 with maxSpeed 20 sweeps 270°, drawn clockwise from the 3 o'clock
        // position.
        val sweepAngle = (speed * 360F / maxSpeed).toFloat()

        // This is RectF.set(left, top, right, bottom), insetting the arc by 2 px to sit inside the
        // outer circle.
        arcRect[cx - rad + 2, cy - rad + 2, cx + rad - 2] = rad + cy - 2
        // useCenter = true fills a pie wedge down to the centre, and the inner disc later covers
        // its middle.
        canvas.drawArc(arcRect, 0f, sweepAngle, true, arcPaint)
        dialPaint.color = dialColor

        /* small arc ticks */
        val step = (360.0 / tickCount).toFloat()
        var angle = 0
        dialPaint.strokeWidth = 1f
        for (i in 0 until tickCount) {
            pointAtAngle(angle, tickPoint)
            canvas.drawLine(cx, cy, tickPoint.x * rad + cx, tickPoint.y * rad + cy, dialPaint)
            angle += step.toInt()
        }

        /* a big tick at 90 degrees */
        dialPaint.strokeWidth = 3f
        // Angle 90 maps to (1, 0), a thick line to the right. That is where the arc's 0° start
        // lies.
        angle = 90
        pointAtAngle(angle, tickPoint)
        canvas.drawLine(cx, cy, (tickPoint.x * rad).toInt() + cx, (tickPoint.y * rad).toInt() + cy, dialPaint)
        dialPaint.strokeWidth = 1f

        // Draw inner circle
        dialPaint.color = dialColor
        // Covers the inner ends of the ticks and the wedge, leaving a visible ring ringInset wide.
        canvas.drawCircle(cx, cy, rad - 2 - ringInset, dialPaint)

        // Draw text
        val fontHeight = valuePaint.textSize
        // Drops the baseline by a third of the text size so the centred digits sit roughly on the
        // vertical centre.
        val speedY = cy + fontHeight / 3
        canvas.drawText(speedFormat.format(speed), cx, speedY, valuePaint)
        if (showUnitLabel && unitLabel != null) {
            canvas.drawText(unitLabel!!, cx, speedY + (fontHeight / 2).toInt(), unitPaint)
        }
    }

    /**
     * Override that lets the Speedometer be as big as possible.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)

        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        // The full offered width and height are taken; only a non-exact height is reduced by 2 px.
        var height = heightSize
        if (heightMode != MeasureSpec.EXACTLY) {
            height -= 2
        }
        setMeasuredDimension(widthSize, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        centerX = w / 2F
        centerY = h / 2F

        // For example, on a 300×400 view the radius is 150 and ringInset is 50, giving 36 ticks.
        // maxPadding is then 98, the value text 78.4 and the unit text 29.4, so the label shows.
        // On a 60 px view the unit text is 5.4 and the label is hidden.
        val min = min(w, h)
        radius = min / 2F
        ringInset = radius / 3F

        tickCount = if (min > 200) 36 else 24

        val border = 2f
        val maxPadding = radius - ringInset - border

        valuePaint.textSize = maxPadding * 0.8f

        val unitTextSize = maxPadding * 0.3f
        unitPaint.textSize = unitTextSize
        showUnitLabel = unitTextSize >= 9f

        val red = Color.RED
        val yellow = Color.YELLOW
        val blue = Color.BLUE
        val green = Color.GREEN
        // The gradient runs green, yellow, blue, red around the centre starting at 3 o'clock. It
        // is rebuilt here because it depends on the centre.
        arcPaint.shader = SweepGradient(centerX, centerY, intArrayOf(green, yellow, blue, red), null)
    }

    /**
     * The value is displayed unchanged, so the caller chooses its unit.
     */
    fun setSpeed(speedMS: Double) {
        speed = speedMS

        if (autoScale && speed > maxSpeed) {
            // Rounds the scale up to the next multiple of 10: speed 23 gives 30. A speed of
            // exactly 30 also gives 30, filling the full circle. The scale never shrinks here.
            maxSpeed = ceil(speed / 10) * 10.0
        }
        postInvalidate()
    }

    /**
     * No redraw is requested; the label appears on the next draw.
     */
    fun setUnitLabel(unitLabel: String) {
        this.unitLabel = unitLabel
    }

    /*
     * initializations
     */ init {
        // Attributes are read first so the paint colours below use the custom values.
        if (attrs != null) {
            readAttributes(attrs)
        }

        dialPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
            color = dialColor
        }

        arcPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
            color = Color.parseColor("#aacc8888")
        }

        valuePaint = TextPaint().apply {
            textAlign = Paint.Align.CENTER
            color = textColor
            isAntiAlias = true
        }

        unitPaint = TextPaint().apply {
            textAlign = Paint.Align.CENTER
            color = textColor
            isAntiAlias = true
        }

        // Use custom typeface if passed in.
        if (typeface != null) {
            this.valuePaint.typeface = typeface
            this.unitPaint.typeface = typeface
        }
    }
}
