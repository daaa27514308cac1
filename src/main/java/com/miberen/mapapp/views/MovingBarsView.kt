/*
 * Draws a fixed row of 24 bars from a rolling list of integers, newest value first, with heights
 * scaled against the largest value ever added. addValue rotates the list right by one and writes
 * the new value at index 0, so the oldest value drops off the end. onSizeChanged computes the
 * spacing that onDraw uses, and onDraw places the values from the right edge leftward.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.miberen.mapapp.R
import java.util.Collections
import kotlin.math.max

class MovingBarsView(ctx: Context, attr: AttributeSet?) :
    View(ctx, attr) {

    private var width = 0f
    private var height = 0f

    private var barSpacing = 0f

    private var maxValue = 0

    private val barCount = 24
    internal val values = ArrayList<Int>(barCount)

    private var barWidth = resources.getDimension(R.dimen.line_width)

    private var minBarHeight = resources.getDimension(R.dimen.line_width)

    private val barPaint: Paint

    init {
        for (i in 0 until barCount) {
            values.add(i, 0)
        }

        barPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.BLUE
        }
    }

    /**
     * Add a value to the front of the dataset.
     */
    fun addValue(value: Int) {
        // maxValue only grows; getCurrentMax instead scans the values currently held.
        maxValue = max(maxValue, value)

        // Example: adding 7 to [5, 3, 0] first rotates it to [0, 5, 3], then sets index 0 to give
        // [7, 5, 3].
        Collections.rotate(values, 1)
        values[0] = value
    }

    /**
     * Get the current max value of the dataset.
     */
    fun getCurrentMax(): Int {
        var currentMax = 0
        for (i in values) {
            currentMax = max(i, currentMax)
        }
        return currentMax
    }

    override fun onDraw(canvas: Canvas) {
        // Example: a height of 100 and a maxValue of 50 give scaleY 2, so a value of 20 reaches 40
        // pixels up.
        val scaleY = if (maxValue > 0) height / maxValue.toFloat() else height

        var cX = width - barWidth
        values.forEach { value ->
            cX -= (barSpacing + barWidth)
            // Values of zero or below get a stub of minBarHeight instead of an empty bar.
            val top = if (value > 0) (height - (value * scaleY)) else (height - minBarHeight)
            canvas.drawRect(cX, top, cX + barSpacing, height, barPaint)
        }
    }

    override fun onSizeChanged(newWidth: Int, newHeight: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight)
        this.width = newWidth.toFloat()
        this.height = newHeight.toFloat()

        // The space left after one barWidth per value is divided evenly among the bars.
        barSpacing = (width - (barWidth * values.size)) / barCount.toFloat()
    }
}
