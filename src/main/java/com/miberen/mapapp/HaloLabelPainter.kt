package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import app.geo.ColorUtils2
import app.geo.StringUtils

/**
 * Paints a `Label` with a halo around the label to better see it on any background (dark, bright).
 *
 * To further improve readability of symbol labels if a map is displayed with different languages in the map rendering
 * then the label can be transcripted using [StringUtils.truncate].
 *
 */
class HaloLabelPainter(ctx: Context) {

    private val fillPaint: Paint
    private val strokePaint: Paint

    /** The base stroke-width of the halo. [setTextSize] sets the stroke-width to Math.max(baseStrokeWidth, textSize / 10f) */
    private val baseStrokeWidth: Float

    /**
     * -1 means no transliteration. Any other value is handed to StringUtils.truncate.
     */
    private var scriptMode = -1

    private fun transliterate(text: String): String {
        return if (scriptMode != -1) StringUtils.truncate(text, scriptMode, true) else text
    }

    init {
        val paint = Paint()

        paint.isAntiAlias = true
        paint.textSize = ctx.resources.getDimension(R.dimen.textSize)
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.CENTER
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 0f
        paint.color = Color.BLACK
        fillPaint = paint

        baseStrokeWidth = ctx.resources.getDimension(R.dimen.strokeWidth)

        // This copies the configured fillPaint, so the halo keeps the same typeface, size,
        // alignment and anti-aliasing. It must therefore run after fillPaint is fully set up.
        strokePaint = Paint(fillPaint)
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = baseStrokeWidth
        strokePaint.color = Color.WHITE
    }

    /**
     * Draw text on the given Canvas
     *
     * @param canvas Canvas to be used for drawing the text
     * @param text Text to draw
     * @param x X-position
     * @param y Y-position
     */
    fun drawText(canvas: Canvas, text: String, x: Float, y: Float) {
        val newText = transliterate(text)
        // The halo stroke is drawn first so the fill covers the stroke's inner half. In the other
        // order the halo would paint over the glyphs and thin them.
        canvas.drawText(newText, x, y, strokePaint)
        canvas.drawText(newText, x, y, fillPaint)
    }

    /**
     * Measure the text's bounds.
     *
     * @param text
     * @return Bounds of text.
     */
    fun measureText(text: String, bounds: Rect): Rect {
        // Only the fill paint is measured, so the bounds leave out the halo stroke width.
        val newText = transliterate(text)
        fillPaint.getTextBounds(newText, 0, newText.length, bounds)
        return bounds
    }

    /** Get the text size (same text is used for filling and stroking) */
    fun getTextSize(): Float {
        return fillPaint.textSize
    }

    /**
     * Sets the script mode to tranliterate the label if need.
     * @see StringUtils.truncate
     *
     * @param mode The mode.
     */
    fun setScriptMode(mode: Int) {
        scriptMode = mode
    }

    /** Set the stroke color*/
    fun setStrokeColor(color: Int) {
        strokePaint.color = color
    }

    /** Set the stroke width */
    fun setStrokeWidth(strokeWidth: Float) {
        strokePaint.strokeWidth = strokeWidth
    }

    /** Set the text-color (automatically sets the complementary color for the stroke) */
    fun setTextColor(color: Int) {
        fillPaint.color = color
        // This replaces any earlier setStrokeColor. Call setStrokeColor afterwards for a custom
        // halo.
        setStrokeColor(ColorUtils2.complementColor(color))
    }

    /** Set the text size (sets both, fill- and stroke-paint). Also sets the stroke-width to Math.max(baseStrokeWidth, textSize / 10f) */
    fun setTextSize(textSize: Float) {
        fillPaint.textSize = textSize
        strokePaint.textSize = textSize
        // For example, with a base of 2 px, size 40 gives a width of max(2, 4) = 4 and size 12
        // gives 2. Any width from setStrokeWidth is replaced here.
        setStrokeWidth(Math.max(baseStrokeWidth, textSize / 10f))
    }

}
