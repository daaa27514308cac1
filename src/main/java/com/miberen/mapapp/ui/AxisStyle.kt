/*
 * Holds the paints and sizes used to draw an axis. The constructor creates default paints, then
 * applies any AxisView attributes given. It then derives spacing, tick lengths and the label area
 * from dimension resources. Callers read these values and may recolor the public paints. drawLine
 * strokes a dashed segment through one reused Path.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.text.TextPaint
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R
import kotlin.math.ceil

/*
 * Styling of an axis.
 *
 */
class AxisStyle(context: Context, attrs: AttributeSet?) {

    /**
     * define default styling.
     */
    val linePaint: Paint
    /**
     * A copy of linePaint made in init, so a later color change on linePaint has to be repeated
     * here, as init does for lineColor.
     */
    val dashedPaint: Paint
    val labelPaint: Paint
    var markerColor: Int = Color.WHITE
        private set
    val textPaint: TextPaint
    val accentPaint: Paint

    private val defaultLineColor: Int
            = ContextCompat.getColor(context, R.color.axisLine)
    private val defaultTextColor: Int = ContextCompat.getColor(context, R.color.axisText)
    private var highlightColor: Int = Color.parseColor("#ff3333cc")

    /**
     * Setting the same value does nothing. Otherwise ticks become 5 and 2 times the label text
     * size (size 12 gives 60 and 24), or baseSpacing without labels. During construction, init
     * replaces these values afterwards.
     */
    var labelsEnabled = true
        set(value) {
            if (value == field) {
                return
            }

            field = value
            majorTickLength = if (value) {
                labelPaint.textSize * 5
            } else {
                baseSpacing
            }
            minorTickLength = if (labelsEnabled) {
                labelPaint.textSize * 2
            } else {
                baseSpacing
            }
        }

    var minSpacing = 0f
        private set

    var dashSize = 0f
        private set

    var stepSize = 0f
        private set

    var majorTickLength = 0f
        private set

    var minorTickLength = 0f
        private set

    var labelAreaWidth = 0f
        private set

    var labelOffset = 0f
        private set

    var startMargin = 0f
        private set

    var endMargin = 0f
        private set

    /**
     * Shared by every drawLine call and reset before each use.
     */
    private var path: Path = Path()

    var baseSpacing = 0f
        private set

    /**
     * Draw a dashed line.
     */
    fun drawLine(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
        path.reset()
        path.moveTo(x1, y1)
        path.lineTo(x2, y2)
        canvas.drawPath(path, dashedPaint)
    }

    init {
        val res = context.resources

        linePaint = Paint().apply {
            color = defaultLineColor
            strokeWidth = res.getDimension(R.dimen.axisLineWidth)
            style = Paint.Style.STROKE
        }

        dashedPaint = Paint(linePaint)

        labelPaint = Paint().apply {
            isAntiAlias = true
            color = defaultTextColor
            textAlign = Paint.Align.RIGHT
        }

        textPaint = TextPaint().apply {
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            textSize = context.resources.getDimension(R.dimen.axisTextSize)
        }

        accentPaint = Paint().apply {
            color = Color.parseColor("#ff33cc33")
            textSize = 24f
            isAntiAlias = true
            strokeWidth = res.getDimension(R.dimen.axisLineWidth)
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeMiter = res.getDimension(R.dimen.axisStrokeMiter)
        }
    }

    /**
     * Runs after the first init block, so the paints already exist when attributes recolor them or
     * trigger the labelsEnabled setter.
     */
    init {
        if (attrs != null) {
            // Only attributes present replace the defaults; the TypedArray is recycled after
            // reading.
            val a = context.obtainStyledAttributes(attrs, R.styleable.AxisView)
            if (a.hasValue(R.styleable.AxisView_markerColor)) {
                markerColor = a.getColor(R.styleable.AxisView_markerColor, markerColor)
            }
            if (a.hasValue(R.styleable.AxisView_highlightColor)) {
                highlightColor = a.getColor(R.styleable.AxisView_highlightColor, highlightColor)
            }
            if (a.hasValue(R.styleable.AxisView_labelsEnabled)) {
                labelsEnabled = a.getBoolean(R.styleable.AxisView_labelsEnabled, labelsEnabled)
            }
            if (a.hasValue(R.styleable.AxisView_lineColor)) {
                linePaint.color = a.getColor(R.styleable.AxisView_lineColor, defaultLineColor)
                dashedPaint.color = linePaint.color
            }
            if (a.hasValue(R.styleable.AxisView_textColor)) {
                labelPaint.color = a.getColor(R.styleable.AxisView_textColor, defaultTextColor)
            }
            a.recycle()
        }

        val res = context.resources

        val dashWidth = res.getDimension(R.dimen.smallSpacing)
        // Dash and gap are both dashWidth long.
        dashedPaint.pathEffect = DashPathEffect(floatArrayOf(dashWidth, dashWidth), 0f)

        dashSize = dashWidth
        baseSpacing = res.getDimension(R.dimen.axisBaseSpacing)
        minSpacing = dashSize
        stepSize = minSpacing
        val textSize = res.getDimension(R.dimen.axisLabelTextSize)

        // Recomputed here because labelPaint only receives this text size at the end of the block.
        majorTickLength = if (labelsEnabled) {
            5 * textSize
        } else {
            baseSpacing
        }
        minorTickLength = if (labelsEnabled) {
            2 * textSize
        } else {
            baseSpacing
        }

        // Example: dashSize 4, textSize 10.5, stepSize 4 give ceil(18.5) = 19; padding 6 makes 25.
        labelAreaWidth = (ceil((dashSize + textSize + stepSize).toDouble()).toInt() + res.getDimensionPixelSize(R.dimen.axisLabelPadding)).toFloat()
        // With textSize 10.5 and stepSize 4: 11 / 2 + 4 = 9.5.
        labelOffset = ceil(textSize.toDouble()).toFloat() / 2f + stepSize
        startMargin = res.getDimension(R.dimen.axisMargin)
        endMargin = res.getDimension(R.dimen.axisMargin)

        labelPaint.textSize = textSize
    }

    companion object {}
}
