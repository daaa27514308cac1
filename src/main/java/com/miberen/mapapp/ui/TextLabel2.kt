/*
 * Draws a text label, possibly several lines long, inside a callout provided by AbstractCallout.
 * Whenever the text or text size changes, layoutText measures the widest line and builds a
 * StaticLayout no wider than maxLineWidth. It then sizes the callout bounds and arrow from that
 * layout, and drawContent only draws the stored layout. Setting the text to null keeps the old
 * layout but makes hasContent return false.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.miberen.mapapp.ui.TextOverlay.HorizontalAlign
import com.miberen.mapapp.ui.TextOverlay.VerticalAlign
import com.miberen.mapapp.R
import kotlin.math.max
import kotlin.math.min

/**
 * To show text labels.
 */
class TextLabel2(
    ctx: Context,
    text: String?,
    textSize: Float,
    textColor: Int,
    bgColor: Int,
    private val alignment: Layout.Alignment = Layout.Alignment.ALIGN_CENTER,
    hAlign: HorizontalAlign = HorizontalAlign.CENTER,
    vAlign: VerticalAlign = VerticalAlign.TOP,
    textPadding: Float = ctx.resources.getDimension(R.dimen.label_text_spacing),
    private var maxLineWidth: Int = 0
) : AbstractCallout(ctx, bgColor, hAlign, vAlign, textPadding) {

    private val textPaint: TextPaint = TextPaint()

    private val textLineSpacing = ctx.resources.getDimension(R.dimen.label_text_spacing)

    private val horizontalPadding = ctx.resources.getDimension(R.dimen.label_text_padding)

    private val textBounds = Rect()

    private var layout: StaticLayout? = null

    private var text: String? = null

    init {
        textPaint.color = textColor
        textPaint.textSize = textSize
        textPaint.isAntiAlias = true

        // A maxLineWidth of 0 means it is derived from the screen: 71% of the shorter side minus
        // padding on both sides. For example, a 1080x1920 screen with 8px padding gives 766 - 16 =
        // 750.
        if (this.maxLineWidth == 0) {
            val displayMetrics = Resources.getSystem().displayMetrics
            val minScreenSize = min(displayMetrics.widthPixels, displayMetrics.heightPixels)
            this.maxLineWidth = ((minScreenSize * 0.71).toInt() - textPadding.toInt() * 2)
        }

        if (text != null) {
            layoutText(text)
        }
        this.text = text
    }

    private fun measureMaxWidth(t: String): Int {
        var maxWidth = 0
        // trailing empty lines are not measured
        val lines = Regex("\n").split(t, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (line in lines) {
            textPaint.getTextBounds(line, 0, line.length, textBounds)
            maxWidth = max(maxWidth, textBounds.width())
        }
        return maxWidth
    }

    override fun getText(): String? {
        return text
    }

    fun setText(text: String?) {
        if (text != null) {
            layoutText(text)
        }
        this.text = text
    }

    /**
     * The new size shows only after layoutText rebuilds the layout, and that happens here only if
     * text is set.
     */
    fun setTextSize(ts: Float) {
        textPaint.textSize = ts
        getText()?.let { t ->
            layoutText(t)
        }
    }

    override fun hasContent(): Boolean {
        val t = getText()
        return layout != null && t != null && !t.isBlank()
    }

    override fun drawContent(c: Canvas) {
        layout?.draw(c)
    }

    override fun layoutText(t: String) {
        // The wanted width is the widest line plus horizontalPadding, capped at maxLineWidth, so
        // longer lines wrap at the cap.
        val reqWidth = measureMaxWidth(t) + horizontalPadding.toInt()
        val w = min(maxLineWidth, reqWidth)

        // From API 23 the builder is used. Older versions use the constructor with the same
        // alignment, extra spacing textLineSpacing, multiplier 1 and no font padding.
        val l: StaticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val b = StaticLayout.Builder.obtain(t, 0, t.length, textPaint, w)
            b.setAlignment(alignment)
            b.setLineSpacing(textLineSpacing, 1f) // line spacing multiplier
            b.setIncludePad(false)
            b.build()
        } else {
            StaticLayout(
                t, 0, t.length,
                textPaint,
                w,
                alignment,
                1f,  // line spacing multiplier
                textLineSpacing,
                false
            )
        }
        // The bounds start at the layout size and grow by textPadding on each side. For example, a
        // 100x40 layout with padding 8 gives 116x56, and the arrow is then 58 wide and 28 high.
        bounds.set(0f, 0f, l.width.toFloat(), l.height.toFloat())
        bounds.inset(-textPadding, -textPadding)

        arrowWidth = bounds.width() / 2f
        arrowHeight = bounds.height() / 2f

        layout = l
    }
}
