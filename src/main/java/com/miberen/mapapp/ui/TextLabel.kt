package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import com.miberen.mapapp.R

/**
 * A ready to use text label.
 * You can provide all style options via constructor params.
 *
 * @constructor
 * @param ctx A context.
 * @param t the optional text to display in the label.
 * @param textSize the optional size of the text. Defaults to the app's default size.
 * @param textColor the color of the text.
 * @param bgColor the background color.
 * @param textPadding the pixel size around the text. Defaults to the app's default size.
 * @param hAlign horizontal alignment. Defaults to [TextOverlay.HorizontalAlign.CENTER].
 * @param vAlign vertical alignment. Defaults to [TextOverlay.VerticalAlign.CENTER].
 */
class TextLabel(
    ctx: Context,
    t: String? = null,
    textSize: Float = ctx.resources.getDimension(R.dimen.label_text_size),
    textColor: Int = Color.BLACK,
    bgColor: Int = Color.WHITE,
    hAlign: TextOverlay.HorizontalAlign = TextOverlay.HorizontalAlign.CENTER,
    vAlign: TextOverlay.VerticalAlign = TextOverlay.VerticalAlign.CENTER,
    textPadding: Float = ctx.resources.getDimension(R.dimen.label_padding),
) : AbstractCallout(ctx, bgColor, hAlign, vAlign, textPadding) {

    val paint: TextPaint
    private var text: String? = null
    private val textBounds = Rect()

    init {
        // The paint must exist before setText below, because layoutText measures with it.
        this.paint = TextPaint().also {
            it.color = textColor
            it.isAntiAlias = true
            it.textSize = textSize
            it.textAlign = Paint.Align.LEFT
        }

        t?.let {
            setText(it)
        }
    }

    override fun getText(): String? = text

    fun setText(text: String?) {
        // The comparison is case-sensitive, and an unchanged text skips relayout. Setting null
        // keeps the previous bounds.
        if (this.text != null && this.text.equals(text, false)) {
            return
        }
        text?.let { layoutText(it) }
        this.text = text
    }

    fun setTextSize(f: Float) {
        paint.textSize = f
        text?.let { layoutText(it) }
    }

    override fun drawContent(canvas: Canvas) {
        // Drawn left-aligned with the baseline at the origin, matching the bounds measured in
        // layoutText.
        getText()?.let { canvas.drawText(it, 0f, 0f, paint) }
    }

    /**
     * Bounds are the glyph rect relative to the baseline, grown by textPadding on every side.
     * Example: a 40x12 glyph rect with padding 4 gives 48x20 bounds and a 24x10 arrow.
     */
    override fun layoutText(t: String) {
        paint.getTextBounds(t, 0, t.length, textBounds)
        with(bounds) {
            set(textBounds)
            inset(-textPadding, -textPadding)
            arrowWidth = width() / 2f
            arrowHeight = height() / 2f
        }
    }

    /**
     * Null, empty and whitespace-only text all count as no content.
     */
    override fun hasContent(): Boolean = !(getText()).isNullOrBlank()
}
