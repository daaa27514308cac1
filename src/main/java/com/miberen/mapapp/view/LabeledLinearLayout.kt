/*
 * Arranges children vertically inside a rounded frame whose top edge is broken by a text label.
 * Initialisation prepares the border and text paints, forces vertical orientation, enables drawing
 * and reads the label attribute. The label and paintText setters remeasure the text.
 * onDrawForeground rebuilds the border path from the current size and padding, then writes the
 * label into the gap.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * Linear layout with a label at the top left, laying on the frame-line
 */
class LabeledLinearLayout constructor(ctx: Context, attrs: AttributeSet? = null) :
    LinearLayout(ctx, attrs) {

    private val borderPaint: Paint
    private var textPaint: TextPaint
    private val borderPath: Path
    private val gapStart: Float
    private val gapEnd: Float

    private var halfTextHeight = 0f
    private var textWidth: Float = 0f


    /**
     * @return The currently used text paint.
     */
    var paintText: TextPaint
        get() = textPaint
        set(newTextPaint) {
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

    init {
        borderPaint = Paint().apply {
            strokeWidth =
                (if (isInEditMode) 3f else resources.getDimension(R.dimen.lineWidth))
            color = ContextCompat.getColor(ctx, R.color.borderColor)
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

        borderPath = Path()

        gapStart = resources.getDimension(R.dimen.labelGap)
        gapEnd = resources.getDimension(R.dimen.labelGap)

        orientation = VERTICAL

        // View groups skip their own draw pass by default; without this onDrawForeground would not
        // run and no frame would appear.
        setWillNotDraw(false)

        if (isInEditMode) {
            label = "Label"
        }

        attrs?.let {
            val a = context.obtainStyledAttributes(it, R.styleable.LabeledLinearLayout)
            val labelStr = a.getString(R.styleable.LabeledLinearLayout_label)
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

        // Frame lines sit halfway into the padding, so children laid out inside the padding stay
        // clear of the border.
        val x1 = paddingLeft / 2f
        val y1 = paddingTop / 2f
        val y2 = height - paddingBottom / 2f
        val x2 = width - paddingRight / 2f

        // Unlike the divider, a whitespace-only label still counts here and leaves a gap in the
        // top edge.
        val hasLabel = label.length > 0

        val gsx = if (hasLabel) x1 + gapStart + gapEnd else x1
        // Without a label gex equals x1, so the last top segment runs back over the starting stub
        // and the top edge is unbroken.
        val gex = if (hasLabel) gsx + textWidth + gapStart else x1

        // The path is reused and reset each frame. It runs from the stub left of the gap down,
        // across, up and back to the gap's right end. It is left open so the label area stays
        // blank, and the corner effect rounds the corners.
        borderPath.apply {
            reset()

            moveTo(x1 + gapEnd, y1)
            lineTo(x1, y1)
            lineTo(x1, y2)
            lineTo(x2, y2)
            lineTo(x2, y1)
            lineTo(gex, y1)
        }

        c.drawPath(borderPath, borderPaint)

        if (hasLabel) {
            // Using y1 plus half the text height as baseline centres the text vertically on the
            // top line.
            c.drawText(label, gsx, y1 + halfTextHeight, textPaint)
        }
    }
}
