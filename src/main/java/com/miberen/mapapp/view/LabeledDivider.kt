/*
 * Draws a horizontal rule across the vertical middle of the view, broken by a text label when one
 * is set. The constructor builds the paints and reads the label attribute. Setting the label or
 * text paint remeasures the text, onSizeChanged records the centre line, and onDrawForeground uses
 * both to place two line segments around the text.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * A divider with a label.
 */
class LabeledDivider : View {

    private val linePaint: Paint
    private var textPaint: TextPaint
    private val gapStart: Float
    private val gapEnd: Float

    /**
     * Half the measured text height, added to the centre line to get the baseline so the text sits
     * roughly centred on the rule.
     */
    private var halfTextHeight = 0f
    private var textWidth: Float = 0f

    private var viewWidth = 0f
    private var viewHeight = 0f
    /**
     * Set only in onSizeChanged, so it is 0 until the first layout and earlier draws put the rule
     * on the top edge.
     */
    private var centerY = 0f

    /**
     * @return The currently used text paint.
     */
    var paintText: TextPaint
        get() = textPaint
        set(newTextPaint) {
            // Only assigning a new paint remeasures; changing the returned paint in place leaves
            // the cached width and height stale.
            textPaint = newTextPaint
            updateTextBounds()
        }

    /**
     * Set the label to be shown. By default an empty string.
     */
    var label = ""
        set(t) {
            field = t
            updateTextBounds()
        }

    constructor(ctx: Context, attr: AttributeSet?) : super(ctx, attr) {
        linePaint = Paint().apply {
            strokeWidth =
                (if (isInEditMode) 3f else resources.getDimension(R.dimen.lineWidth))
            color = ContextCompat.getColor(ctx, R.color.dividerColor)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeMiter = strokeWidth
            pathEffect = CornerPathEffect(resources.getDimension(R.dimen.cornerRadius))
        }

        // The text paint must exist before the label is assigned below, because the label setter
        // measures with it.
        textPaint = TextPaint().apply {
            textSize =
                (if (isInEditMode) 16f else resources.getDimension(R.dimen.labelTextSize))
            color = ContextCompat.getColor(ctx, R.color.labelTextColor)
            isAntiAlias = true
        }

        gapStart = resources.getDimension(R.dimen.labelGap)
        gapEnd = resources.getDimension(R.dimen.labelGap)

        if (isInEditMode) {
            label = "Label"
        }

        attr?.let {
            val a = context.obtainStyledAttributes(it, R.styleable.LabeledDivider)
            val labelStr = a.getString(R.styleable.LabeledDivider_label)
            // Blank or missing values are ignored, keeping the editor placeholder or the empty
            // default.
            if (labelStr.isNullOrBlank().not()) {
                label = labelStr!!
            }
            a.recycle()
        }
    }

    private fun updateTextBounds() {
        val b = Rect()
        textPaint.getTextBounds(label, 0, label.length, b)
        halfTextHeight = b.height() / 2f
        textWidth = b.width().toFloat()
    }

    override fun onDrawForeground(c: Canvas) {
        super.onDrawForeground(c)

        val x1 = paddingLeft / 2f
        val x2 = width - paddingRight / 2f

        // A whitespace-only label counts as none and gives one unbroken line.
        val hasLabel = label.isBlank().not()

        if (hasLabel) {
            // Example: x1 4, both gaps 8 and textWidth 40 give a left stub from 4 to 12, text
            // starting at 20 and the right segment from 68 to x2.
            val gsx = x1 + gapStart + gapEnd
            val gex = gsx + textWidth + gapStart

            c.drawLine(x1, centerY, x1 + gapEnd, centerY, linePaint)
            c.drawLine(gex, centerY, x2, centerY, linePaint)

            c.drawText(label, gsx, centerY + halfTextHeight, textPaint)
        } else {
            c.drawLine(x1, centerY, x2, centerY, linePaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewWidth = w.toFloat()
        viewHeight = h.toFloat()

        centerY = viewHeight / 2f
    }
}
