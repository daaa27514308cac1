/*
 * Draws a Measure as two pieces of text: its formatted form, right-aligned with labelPaint just
 * left of and above (x, y), and its raw value, centred with textPaint at half of x. The companion
 * maps SensorManager accuracy statuses to label strings and colours. Colours and text size come
 * from resources and are replaced by applyAttributes when the caller supplies XML attributes.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.hardware.SensorManager
import android.util.AttributeSet
import com.miberen.mapapp.StringUtils
import app.geo.Measure
import com.miberen.mapapp.R

/**
 * Utility class for drawing a distance label.
 *
 * @param ctx containing context
 */
class DistanceLabel(private val ctx: Context) {

    companion object {

        private val colorRed: Int = Color.parseColor("#aaff0000")

        private val colorOrange: Int = Color.parseColor("#aacc3300")

        private val colorAmber: Int = Color.parseColor("#aa996600")

        private val colorGreen: Int = Color.parseColor("#aa00cc00")

        /**
         * Statuses outside the four SensorManager constants map to the undefined-accuracy string.
         */
        fun getAccuracyLabel(ctx: Context, accuracy: Int): String {
            val resId = when(accuracy) {
                SensorManager.SENSOR_STATUS_UNRELIABLE -> R.string.accuracyUnreliable
                SensorManager.SENSOR_STATUS_ACCURACY_LOW -> R.string.accuracyLow
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> R.string.accuracyMedium
                SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> R.string.accuracyHigh
                else -> R.string.accuracyUndefined
            }
            return StringUtils.getStringSafe(ctx, resId)
        }

        /**
         * Unreliable and unknown statuses both fall through to red.
         */
        fun getColorForAccuracy(acc: Int): Int {
            return when(acc) {
                SensorManager.SENSOR_STATUS_ACCURACY_LOW -> colorOrange
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> colorAmber
                SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> colorGreen
                else -> colorRed
            }
        }

        /**
         * Only low and medium accuracy get their own colour. High, unreliable and unknown statuses
         * all return the caller's default; for example, SENSOR_STATUS_ACCURACY_HIGH with
         * Color.WHITE returns white.
         */
        fun getColorForAccuracyOr(acc: Int, defValueColor: Int): Int {
            return when(acc) {
                SensorManager.SENSOR_STATUS_ACCURACY_LOW -> colorOrange
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> colorAmber
                else -> defValueColor
            }
        }
    }

    /**
     * -1 as an ARGB int is opaque white. textPaint keeps labelColor's value until applyAttributes
     * assigns textColor to it.
     */
    private var textColor = -1

    private var labelColor = -1

    private var textPaintSize = ctx.resources.getDimension(R.dimen.valueTextSize)

    // applyAttributes sets the paints again.
    private val textPaint: Paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        textSize = textPaintSize
        typeface = Typeface.DEFAULT_BOLD
        color = labelColor
    }

    private val labelPaint: Paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.RIGHT
        textSize = ctx.resources.getDimension(R.dimen.labelTextSize)
        typeface = Typeface.SANS_SERIF
        color = labelColor
    }

    private val padding: Float

    init {
        // The same spacing is used to shift both pieces of text up and the formatted value left.
        padding = ctx.resources.getDimension(R.dimen.spacing)
    }


    private fun drawValue(canvas: Canvas, unitValue: Measure, x: Int, y: Int) {
        val txt = unitValue.format(ctx)
        // labelPaint is right-aligned, so the text ends padding pixels left of x.
        canvas.drawText(txt, x - padding, y - padding, labelPaint)
    }

    /**
     * Draw the value/label at pos x/y.
     *
     * @param c the canvas to draw in
     * @param unitValue value + label
     * @param x x position
     * @param y y position
     * @param paintValue not used, the label is drawn using [textPaint]
     */
    fun draw(c: Canvas, unitValue: Measure, x: Int, y: Int, paintValue: Paint = textPaint) {
        drawValue(c, unitValue, x, y)
        drawLabel(c, unitValue, x, y)

    }

    /**
     * Draw only the label
     */
    private fun drawLabel(canvas: Canvas, unitValue: Measure, x: Int, y: Int, paint: Paint = textPaint) {
        // Nothing is drawn when the measure has no raw value.
        val str = unitValue.getValue()
        if (str != null) {
            // The x position is half of the given x, not offset from it.
            val xPos = x / 2f
            val yPos = y - padding
            canvas.drawText(str, xPos, yPos, paint)
        }
    }

    /**
     * Apply xml attributes.
     */
    fun applyAttributes(attrs: AttributeSet) {
        // labelColor is read twice. A DirectionView labelColor overrides the CLabel one, and the
        // CLabel value serves as the default when it is absent.
        var a = ctx.obtainStyledAttributes(attrs, R.styleable.CLabel)
        textColor = a.getColor(R.styleable.CLabel_textColor, textColor)
        labelColor = a.getColor(R.styleable.CLabel_labelColor, labelColor)
        a.recycle()

        a = ctx.obtainStyledAttributes(attrs, R.styleable.DirectionView)
        textPaintSize = a.getFloat(R.styleable.DirectionView_textSize, textPaintSize)
        labelColor = a.getColor(R.styleable.DirectionView_labelColor, labelColor)
        a.recycle()

        // The paints were built with the start values, so they must be updated here for the
        // attributes to take effect.
        labelPaint.color = labelColor
        textPaint.color = textColor
        textPaint.textSize = textPaintSize
    }
}
