/*
 * Computes and keeps the box of one node in a tree of elements that are later drawn onto a Canvas.
 * layout() takes the position supplied by LayoutInfo and resolves the horizontal extent before the
 * vertical one. MATCH_PARENT and the weighted spec 0 are resolved here from the parent's width,
 * height, padding and weight. WRAP_CONTENT is left to subclasses. Each child reads its parent's
 * current bounds, so the parent must be sized before its children are laid out.
 */
package app.pdf.layout

import android.graphics.Canvas
import android.view.ViewGroup
import kotlin.math.roundToInt

/**
 *
 *  General layout rules:
 *  - widthSpec / heightSpec WRAP_CONTENT: uses whatever space it needs
 *                        MATCH_PARENT: width / height of parent
 *                        0: share of the parent's size (scale / parent weight)
 *
 */
abstract class LayoutElement {

    enum class HorizontalAlign {
        Left, Center, Right
    }

    enum class VerticalAlign {
        Top, Center, Bottom
    }

    // Layout parameters
    var parent: LayoutGroup? = null

    /**
     * left, top, right and bottom are in the parent's coordinate space, because LayoutGroup.draw
     * translates the canvas to the group's left and top before drawing its children. width and
     * height are derived from these four.
     */
    var left: Int = 0

    var top: Int = 0

    var right: Int = 0

    var bottom: Int = 0

    val height: Int
        get() = bottom - top

    val width: Int
        get() = right - left

    var widthSpec: Int = ViewGroup.LayoutParams.WRAP_CONTENT

    var heightSpec: Int = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * Only read for spec 0. With parent weight 2.0 and scale 1.0, the element gets half of the
     * parent's size before margins.
     */
    var scale: Double = 1.0

    var marginTop = 3

    var marginBottom = 3

    var marginStart = 3

    var marginEnd = 3

    var padding = 3

    var horizontalAlign: HorizontalAlign = HorizontalAlign.Left
        set(value) {
            field = value
        }

    var verticalAlign: VerticalAlign = VerticalAlign.Top
        set(value) {
            field = value
        }

    /**
     * Counts ancestors: 0 for a root such as a page, 1 for its direct children. toString indents
     * by this many spaces.
     */
    protected val depth: Int
        get() {
            var lastParent = this.parent
            var i = 0

            while (lastParent !== null) {
                i++
                lastParent = lastParent.parent
            }

            return i
        }

    abstract fun draw(canvas: Canvas)

    /**
     * A null info leaves the bounds as they are. Otherwise each axis starts from the offset taken
     * from the predecessor's right or bottom edge.
     */
    open fun layout(layoutInfo: LayoutInfo? = null) {
        if (layoutInfo == null) return

        layoutHorizontal(layoutInfo, layoutInfo.offsetX)
        layoutVertical(layoutInfo, layoutInfo.offsetY)
    }

    protected open fun layoutHorizontal(layoutInfo: LayoutInfo, offset: Int) {
        val parent = this.parent ?: return

        when (widthSpec) {
            // Fill the parent ///
            ViewGroup.LayoutParams.MATCH_PARENT -> {
                // Example: parent width 595, padding 3, margins 3 and offset 0 give left = 6 and
                // right = 6 + 595 - 0 - 6 - 6 = 589. A nonzero offset shrinks the width by the
                // same amount.
                left = (parent.padding + marginStart + offset)
                right = left + (parent.width - offset - (parent.padding * 2) - (marginStart + marginEnd))
            }

            // Honor weight ///
            0 -> {
                // Example: parent width 595, weight 1.0 and scale 0.5 give 297.5, rounded to 298,
                // minus margins 6 = 292. A first child adds padding 3, so left = 6 and right =
                // 301.
                val widthGroup: Double = (parent.width * scale / parent.weight)

                left = ((if (layoutInfo.isFirstChild) (parent.padding + marginStart) else marginStart) + offset)

                var calculatedGroupWidth = widthGroup.roundToInt() - (marginStart + marginEnd)

                if (layoutInfo.isFirstChild || layoutInfo.isLastChild) calculatedGroupWidth += parent.padding

                right = left + calculatedGroupWidth
            }

            // Subclasses should extend their behaviour ///
            ViewGroup.LayoutParams.WRAP_CONTENT -> {
            }
        }
    }

    /**
     * Calculates distance from top-position to bottom-position
     * @see layoutHorizontal
     */
    protected open fun layoutVertical(layoutInfo: LayoutInfo, offset: Int) {
        val parent = parent ?: return
        when (heightSpec) {

            // Fill the parent ///
            ViewGroup.LayoutParams.MATCH_PARENT -> {
                top = parent.padding + marginTop + offset
                bottom = top + (parent.height - offset - (parent.padding * 2) - (marginTop + marginBottom))
            }

            // Honor weight ///
            0 -> {
                val heightGroup: Double = (parent.height * scale / parent.weight)

                top = ((if (layoutInfo.isFirstChild) (parent.padding + marginTop) else marginTop) + offset)

                val calculatedGroupHeight = heightGroup - (marginTop + marginBottom) + if (layoutInfo.isFirstChild || layoutInfo.isLastChild) parent.padding else 0
                // Unlike the horizontal case, rounding happens once on the final bottom edge
                // rather than on the share, so the fractional share is kept until then.
                bottom = (top + calculatedGroupHeight).roundToInt()
            }

            // Subclasses should extend their behaviour ///
            ViewGroup.LayoutParams.WRAP_CONTENT -> {
            }
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()

        for (i in 0 until depth) {
            sb.append(" ")
        }

        sb.append(javaClass.name)
                .append(" (left: $left, right: $right, top: $top, bottom: $bottom, width: $width, height: $height)")

        return sb.toString()
    }

    companion object
}
