/*
 * Holds an ordered list of children that are placed one after another along the group's
 * orientation. Each addChild lays out the whole subtree again in order, so every child gets
 * offsets from its already placed predecessor. Drawing translates the canvas to the group's left
 * and top, which makes the children's coordinates relative to the group. Groups default to
 * MATCH_PARENT in both directions, and their weight divides their size among children with spec 0.
 */
package app.pdf.layout

import android.graphics.Canvas
import android.graphics.Paint
import android.view.ViewGroup
import kotlin.math.max

open class LayoutGroup : LayoutElement() {

    enum class Orientation {
        Vertical, Horizontal
    }

    var weight: Double = 1.0
    var orientation: Orientation = Orientation.Vertical
    private val children = ArrayList<LayoutElement>()
    private val borderPaint = Paint().apply { isAntiAlias = true; style = Paint.Style.STROKE; strokeWidth = 3f; }
    private var drawBorder = false

    init {
        widthSpec = ViewGroup.LayoutParams.MATCH_PARENT
        heightSpec = ViewGroup.LayoutParams.MATCH_PARENT
    }

    /**
     * Returns the group, not the child, so calls can be chained.
     */
    fun addChild(child: LayoutElement): LayoutElement {
        children.add(child)
        child.parent = this
        linkChildren(this)
        return this
    }

    private fun linkChildren(group: LayoutGroup) {
        val childCount = group.children.size
        var pos = 0

        for (child in group.children) {
            // A child's offset comes from its previous sibling, so siblings must be placed in list
            // order. Nested groups are recursed into after they get their own bounds, which also
            // repositions children that were added before the group was attached.
            child.layout(LayoutInfo(group, (if (pos > 0) group.children[pos - 1] else null), (pos == 0), (pos == (childCount - 1))))
            if (child is LayoutGroup)
                linkChildren(child)
            pos++
        }
    }

    override fun draw(canvas: Canvas) {
        canvas.save()
        canvas.translate(left.toFloat(), top.toFloat())

        for (child in children) {
            // Saving and restoring around each child keeps one child's canvas changes from
            // reaching its siblings. The border is drawn after the children, in the group's local
            // coordinates.
            canvas.save()
            child.draw(canvas)
            canvas.restore()
        }

        if (drawBorder)
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), borderPaint)
        canvas.restore()
    }

    override fun toString(): String {
        val sb = StringBuilder()

        for (i in 0 until depth) {
            sb.append(" ")
        }

        sb.append(this::class.java.name)
                .append(" (left: $left, right: $right, top: $top, bottom: $bottom, width: $width, height: $height)")

        for (child in children) {
            sb.append("\n").append(child.toString())
        }

        return sb.toString()
    }

    override fun layoutVertical(layoutInfo: LayoutInfo, offset: Int) {
        val parent = parent ?: return

        when (heightSpec) {
            ViewGroup.LayoutParams.WRAP_CONTENT -> {
                when (orientation) {
                    Orientation.Horizontal -> {
                        // Uses the tallest child's height as it stands now, which comes from the
                        // children's preceding layout pass.
                        var maxHeight = 0

                        for (child in children) {
                            maxHeight = max(maxHeight, child.height)
                        }

                        top = parent.padding + marginTop + offset
                        bottom = top + maxHeight
                    }

                    else -> {
                    }
                }
            }

            else -> super.layoutVertical(layoutInfo, offset)
        }
    }

}
