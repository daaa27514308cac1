package com.miberen.mapapp.ui

import android.graphics.Canvas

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
    val text: String?

    /**
     * Draw the text onto the given position on canvas.
     */
    fun draw(canvas: Canvas, x: Float = 0f, y: Float = 0f, angle: Float = 0f)
}
