/*
 * Draws a single line of text as a leaf of the layout tree. layout() measures the text with the
 * current paint before the shared placement runs, and the wrap-content sizes in both directions
 * come from those bounds. draw() picks the x anchor and Paint.Align from horizontalAlign and
 * derives the baseline from the measured bounds and verticalAlign.
 */
package app.pdf.layout

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.view.ViewGroup
import app.pdf.layout.LayoutElement.HorizontalAlign
import app.pdf.layout.LayoutElement.VerticalAlign

class TextElement(private val text: String) : LayoutElement() {

    private val paint = Paint().apply { isAntiAlias = true; textAlign = Paint.Align.LEFT }

    private val bounds = Rect()

    init {
        heightSpec = ViewGroup.LayoutParams.WRAP_CONTENT
        verticalAlign = VerticalAlign.Center
        widthSpec = ViewGroup.LayoutParams.WRAP_CONTENT
        heightSpec = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    var textSize: Float
        get() = paint.textSize
        set(ts) {
            paint.textSize = ts
        }

    var typeface: Typeface?
        get() = paint.typeface
        set(tf) {
            paint.typeface = tf
        }

    override fun draw(canvas: Canvas) {
        canvas.save()

        val x = when (horizontalAlign) {
            HorizontalAlign.Left -> {
                paint.textAlign = Paint.Align.LEFT
                (left.toFloat() + padding.toFloat())
            }
            HorizontalAlign.Center -> {
                paint.textAlign = Paint.Align.CENTER
                (left + (width / 2f))
            }
            HorizontalAlign.Right -> {
                paint.textAlign = Paint.Align.RIGHT
                (right - padding.toFloat())
            }
        }

        // bounds.top is negative (the ascent above the baseline). For bounds.top = -12, Top puts
        // the baseline at top + padding + 12, so glyph tops start at the padding. Bottom lifts the
        // baseline by the descent.
        val y = when (verticalAlign) {
            VerticalAlign.Center -> top + padding + bounds.height() / 2f
            VerticalAlign.Bottom -> bottom.toFloat() - padding - bounds.bottom
            else -> top.toFloat() + padding - bounds.top
        }

        canvas.drawText(text, x, y, paint)
        canvas.restore()
    }

    override fun layout(layoutInfo: LayoutInfo?) {
        // The measurement uses the current textSize and typeface, so those must be set before the
        // element is added, since adding is what triggers layout.
        paint.getTextBounds(text, 0, text.length, bounds)

        super.layout(layoutInfo)
    }


    override fun layoutHorizontal(layoutInfo: LayoutInfo, offset: Int) {
        val parent = parent ?: return

        when (widthSpec) {
            ViewGroup.LayoutParams.WRAP_CONTENT -> {
                left = parent.padding + marginStart
                // Example: text 100 wide, with parent padding 3 and margins and padding of 3,
                // gives left 6 and right 112.
                right = left + bounds.width() + marginEnd + padding
            }

            else -> super.layoutHorizontal(layoutInfo, offset)
        }
    }

    override fun layoutVertical(layoutInfo: LayoutInfo, offset: Int) {
        val parent = parent ?: return
        when (heightSpec) {
            ViewGroup.LayoutParams.WRAP_CONTENT -> {
                top = offset + ((if (layoutInfo.isFirstChild) (parent.padding + marginTop) else marginTop))
                // Example: text 16 high with margins 3, as the first child of a parent with
                // padding 3, gives top = offset + 6 and bottom = top + 25.
                val calculatedGroupHeight: Int = bounds.height().let { it + marginTop + marginBottom + + if (layoutInfo.isFirstChild || layoutInfo.isLastChild) parent.padding else 0 }
                bottom = (top + calculatedGroupHeight)
            }
            else -> super.layoutVertical(layoutInfo, offset)
        }
    }
}
