/*
 * Draws a progress disc: a full background circle, a wedge in the progress colour that sweeps
 * clockwise from the bottom in proportion to currentProgress, and a black inner disc that leaves
 * only a ring, with the value printed in the centre. onSizeChanged computes the geometry and text
 * size, and onDraw reuses them.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R
import java.text.NumberFormat
import kotlin.math.max
import kotlin.math.min

/**
 * Displays a circular progress view.
 *
 */
class CircularProgressView(context: Context, attrs: AttributeSet?) : View(context, attrs), ClonableView {

    private var width: Int = 0
    private var height: Int = 0
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var outerRadius: Float = 0f
    private var ringRadius: Float = 0f
    private var path: Path? = null

    private val dotColor: Int
    private val progressColor: Int
    var colorRemain = Color.parseColor("#ff111111") // Colour of non-active area

    private val arcPaint: Paint = Paint().apply { isAntiAlias = true; style = Paint.Style.FILL }
    private val textPaint: Paint = Paint().apply { isAntiAlias = true; color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }

    /**
     * Android arc angles run clockwise from three o'clock, so 90 starts the wedge at the bottom.
     */
    private val startAngle = 90f
    private val sweepAngle = 360f
    private var maxProgress = 100f
    private val arcBounds = RectF()
    var currentProgress: Double = Double.NaN
        set(value) {
            // Clamped to 0..100; NaN passes through the clamp unchanged and is shown as "--".
            field = min(100.0, max(0.0, value))
        }

    private val numberFormat = NumberFormat.getNumberInstance().apply {
        minimumFractionDigits = 1
        maximumFractionDigits = 1
    }

    private fun toSweepAngle(pgr: Double): Float {
        // Example: progress 25 with maxProgress 100 gives 0.25 * 360 = 90 degrees.
        val percent = pgr / maxProgress
        return ((percent * sweepAngle)).toFloat()
    }

    init {
        dotColor = ContextCompat.getColor(context, android.R.color.black)
        progressColor = ContextCompat.getColor(context, R.color.progress)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        width = w
        height = h
        centerX = w / 2f
        centerY = h / 2f
        // Using the smaller half-dimension keeps the disc inside the view: a 200x100 view gives
        // centre (100, 50), outer radius 50, ring radius 25 and a text size of about 14.8.
        outerRadius = min(centerX, centerY)
        ringRadius = outerRadius / 2
        arcBounds.set(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius)
        path = Path().apply {
            addCircle(centerX, centerY, ringRadius, Path.Direction.CW)
        }
        textPaint.textSize = ringRadius / 1.69f
    }

    private val textBounds = Rect()

    override fun copyFrom(other: View) {

    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)

        arcPaint.color = colorRemain
        c.drawArc(arcBounds, startAngle, sweepAngle, true, arcPaint)

        val sweep = toSweepAngle(currentProgress)
        arcPaint.color = progressColor
        c.drawArc(arcBounds, startAngle, sweep, true, arcPaint)

        arcPaint.color = dotColor
        c.drawCircle(centerX, centerY, ringRadius, arcPaint)

        val text = if (currentProgress.isNaN()) {
            "--"
        } else {
            // The value is shown with exactly one fraction digit in the default locale, so 25
            // becomes 25.0 or 25,0.
            numberFormat.format(currentProgress)
        }
        textPaint.getTextBounds(text, 0, text.length, textBounds)

        // The text bounds are measured from the baseline, so subtracting their exact vertical
        // centre moves the baseline down by half the text height and centres the text vertically
        // on the disc.
        c.drawText(text, centerX, centerY - textBounds.exactCenterY(), textPaint)
    }
}
