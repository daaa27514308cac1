/*
 * Places an Android View in the layout tree and draws it onto the canvas. layout() takes the
 * view's current size, shrinks it by one uniform factor when it exceeds the parent, and stores the
 * result for wrap-content sizing. draw() moves the canvas to the aligned position and applies the
 * same factor before the view draws itself.
 */
package app.pdf.layout

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import app.pdf.layout.LayoutElement.HorizontalAlign
import app.pdf.layout.LayoutElement.VerticalAlign
import kotlin.math.min
import kotlin.math.roundToInt

class ViewItem(private val view: View) : LayoutElement() {

    enum class ScaleMode {
        None, ScaleXY
    }

    private var measuredWidth: Int = 0

    private var measuredHeight: Int = 0

    private var scaleMode = ScaleMode.ScaleXY

    private var drawScale = 1.0f

    init {
        verticalAlign = LayoutElement.VerticalAlign.Top
    }

    override fun draw(canvas: Canvas) {
        val parent = parent ?: return
        canvas.save()

        // Only Left and Top use the laid-out position. Right, Bottom and Center place the view
        // from the parent's size, and Center also adds this element's padding horizontally.
        val viewLeft: Float = when (horizontalAlign) {
            HorizontalAlign.Left -> {
                left.toFloat()
            }
            HorizontalAlign.Right -> {
                (parent.width - parent.padding - marginEnd - width).toFloat()
            }
            HorizontalAlign.Center -> {
                parent.width / 2f - width / 2f + padding
            }
        }

        val viewTop = when (verticalAlign) {
            VerticalAlign.Top -> top.toFloat()
            VerticalAlign.Bottom -> (parent.height - parent.padding - marginBottom - height).toFloat()
            VerticalAlign.Center -> {
                parent.height / 2f - height / 2f
            }
        }

        canvas.translate(viewLeft, viewTop)

        // Scaling about the translated origin shrinks the view toward its top-left corner.
        if (drawScale != 1.0f)
            canvas.scale(drawScale, drawScale, 0.0f, 0.0f)
        view.draw(canvas)
        canvas.restore()
    }

    override fun layout(layoutInfo: LayoutInfo?) {
        val parent = parent ?: return

        // view.width and view.height are the sizes from the view's last Android layout pass, so a
        // view that was never measured and laid out has 0 size here.
        if (view.width > parent.width || view.height > parent.height) {
            // Calculate scale factors for both dimensions
            val scaleX = (parent.width - 2 * parent.padding).toFloat() / (view.width - marginStart - marginEnd)
            val scaleY = parent.height.toFloat() / view.height

            // Pick smallest so the view fits in both dimensions
            val scale = min(scaleX, scaleY)
            drawScale = scale

            measuredWidth = (view.width * scale).roundToInt()
            measuredHeight = (view.height * scale).roundToInt()
        } else
        {
            measuredWidth = view.width
            measuredHeight = view.height
        }

        super.layout(layoutInfo)
    }

    override fun layoutHorizontal(layoutInfo: LayoutInfo, offset: Int) {
        val parent = parent ?: return

        when (widthSpec) {
            ViewGroup.LayoutParams.WRAP_CONTENT -> {
                left = parent.padding + marginStart
                right = left + measuredWidth + marginEnd + padding
            }

            else -> super.layoutHorizontal(layoutInfo, offset)
        }
    }

    override fun layoutVertical(layoutInfo: LayoutInfo, offset: Int) {
        val parent = parent ?: return
        when (heightSpec) {

            ViewGroup.LayoutParams.WRAP_CONTENT -> {
                top = offset + ((if (layoutInfo.isFirstChild) (parent.padding + marginTop) else marginTop))
                // Height is the measured, possibly scaled, view height plus the margins, plus the
                // parent's padding for a first or last child.
                val calculatedGroupHeight: Int = measuredHeight.let { it + marginTop + marginBottom + + if (layoutInfo.isFirstChild || layoutInfo.isLastChild) parent.padding else 0 }
                bottom = (top + calculatedGroupHeight)
            }

            else -> super.layoutVertical(layoutInfo, offset)
        }

    }


}
