package com.miberen.mapapp.ui

import android.graphics.Canvas
import android.graphics.RectF

interface TextOverlay {

    /**
     * The type of shape to draw around the text.
     */
    enum class ShapeType(private val label: String) {
        None("None"),
        Rect("Rect"),
        RectWithArrow("RectWithArrow"),
        RoundedRect("RoundedRect"),
        Circle("Circle");

        /**
         * Returns the label. For ShapeType the label equals the constant name. For the alignment
         * enums it is lower case, e.g. "center" for CENTER, so valueOf(toString()) fails there.
         */
        override fun toString(): String {
            return label
        }
    }

    /**
     * The horizontal alignment of the text label.
     */
    enum class HorizontalAlign(private val label: String) {
        LEFT("left"),
        CENTER("center"),
        RIGHT("right");

        override fun toString(): String {
            return label
        }
    }

    /**
     * The vertical alignment of the text label.
     */
    enum class VerticalAlign(private val label: String) {
        TOP("top"),
        CENTER("center"),
        BOTTOM("bottom");

        override fun toString(): String {
            return label
        }
    }

    /**
     * Get the text that will be drawn.
     */
    fun getText(): String?

    /** Where the label sits relative to its anchor point. */
    var hAlign: HorizontalAlign
    var vAlign: VerticalAlign

    /** The shape drawn behind the text, its corner radius, arrow length and padding. */
    var backgroundStyle: ShapeType
    var cornerRadius: Float
    var arrowLength: Float
    var textPadding: Float

    /** The label's box in its own coordinates (laid out around the text). */
    val bounds: RectF

    /** When enabled, the box of the last draw is kept in canvas coordinates. */
    fun setTrackBounds(enabled: Boolean)

    /**
     * Draw the text onto the given position on canvas.
     */
    fun draw(canvas: Canvas, x: Float = 0f, y: Float = 0f, angle: Float = 0f)
}
