/*
 * Draws a title centred in the view, with two parallel horizontal rules on each side that stop
 * short of the text. Paints and spacing come from dimension resources, and XML attributes read
 * once in init can override them. Setting headerText schedules a redraw. onMeasure and onDraw both
 * measure the current text into the shared textBounds rectangle before they use it. With an exact
 * width and an at-most height, the view shrinks to one text line plus its vertical padding.
 */
package com.miberen.mapapp.view

import com.miberen.mapapp.R
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlin.math.roundToInt

/**
 * A styleable custom header with a centered title and two lines to the left and right of it.
 *
 */
class BottomSheetHeaderView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    /**
     * Centre alignment makes the x given to drawText the horizontal middle of the text, not its
     * left edge.
     */
    private val textPaint = Paint().apply {
        isAntiAlias = true
        textSize = resources.getDimension(R.dimen.headerTextSize)
        textAlign = Paint.Align.CENTER
        color = Color.WHITE
        typeface = Typeface.DEFAULT_BOLD
    }
    private val linePaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = resources.getDimension(R.dimen.lineStrokeWidth)
        style = Paint.Style.STROKE
        color = Color.WHITE
    }
    /**
     * Shared by onMeasure and onDraw; it holds valid values only right after getTextBounds fills
     * it.
     */
    private val textBounds = Rect()

    /**
     * lineGap is the horizontal space between the text edge and the inner end of each rule;
     * lineOffsetY is the vertical distance between the two rules on one side.
     */
    private val lineGap = resources.getDimension(R.dimen.lineGap)
    private val lineOffsetY = resources.getDimension(R.dimen.lineOffset)

    /**
     * Null is drawn and measured as empty text, so the inner ends of the rules then sit only twice
     * lineGap apart.
     */
    var headerText: String? = null
        set(value) {
            field = value
            // Only a redraw is posted; requestLayout is not called, so the measured height is not
            // recomputed.
            postInvalidate()
        }

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.BottomSheetHeaderView)

            if (a.hasValue(R.styleable.BottomSheetHeaderView_headerText)) {
                headerText = a.getString(R.styleable.BottomSheetHeaderView_headerText)
            }
            if (a.hasValue(R.styleable.BottomSheetHeaderView_headerTextColor)) {
                textPaint.color = a.getColor(R.styleable.BottomSheetHeaderView_headerTextColor, Color.WHITE)
            }
            if (a.hasValue(R.styleable.BottomSheetHeaderView_headerTextSize)) {
                textPaint.textSize = a.getDimension(R.styleable.BottomSheetHeaderView_headerTextSize, textPaint.textSize)
            }
            if (a.hasValue(R.styleable.BottomSheetHeaderView_lineColor)) {
                linePaint.color = a.getColor(R.styleable.BottomSheetHeaderView_lineColor, Color.WHITE)
            }
            // The TypedArray goes back to the framework pool and must not be read afterwards.
            a.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // left, top, right and bottom bound the content box inside the padding, and middleH and
        // middleV are its centre. With width 400 and padding 20 on both sides, left is 20, right
        // is 380 and middleH is 200.
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val right = (width - paddingRight).toFloat()
        val middleH = left + ((right - left) / 2f)
        val middleV = top + ((bottom - top) / 2f)

        val txt = headerText ?: ""
        textPaint.getTextBounds(txt, 0, txt.length, textBounds)

        // The baseline uses the full view height rather than the padded box, and adding descent
        // moves it down so the glyphs sit near the vertical middle.
        canvas.drawText(txt, middleH, height / 2f + textPaint.descent(), textPaint)

        // On each side, the upper rule lies lineOffsetY above middleV and the lower one lies on
        // it. The left rules end half the text width plus lineGap left of centre: with middleH
        // 200, text width 100 and lineGap 8, they end at x 142.
        canvas.drawLine(left, middleV - lineOffsetY, middleH - (textBounds.width() / 2f) - lineGap, middleV - lineOffsetY, linePaint)
        canvas.drawLine(left, middleV, middleH - (textBounds.width() / 2f) - lineGap, middleV, linePaint)

        // The right rules mirror the left ones, starting the same distance right of centre and
        // running to the right padding edge.
        canvas.drawLine(middleH + (textBounds.width() / 2f) + lineGap, middleV - lineOffsetY, right, middleV - lineOffsetY, linePaint)
        canvas.drawLine(middleH + (textBounds.width() / 2f) + lineGap, middleV, right, middleV, linePaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wSpecMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val hSpecMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val wSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val hSize = View.MeasureSpec.getSize(heightMeasureSpec)

        val txt = headerText ?: ""
        textPaint.getTextBounds(txt, 0, txt.length, textBounds)

        // Only an exact width with an at-most height, such as match_parent width with wrap_content
        // height, gets a custom size; every other case uses View's default measurement.
        if (wSpecMode == View.MeasureSpec.EXACTLY && hSpecMode == View.MeasureSpec.AT_MOST) {
            // The larger of glyph height and text size gives short glyphs a full line. With
            // textSize 48, glyph height 35 and padding 10 at top and bottom, the result is 68.
            val hLine = kotlin.math.max(textBounds.height().toDouble(), textPaint.textSize.toDouble())
            val h = (hLine + paddingTop + paddingBottom).roundToInt()
            // If this height is not below the allowed maximum, the code falls through to the
            // default measurement.
            if (h < hSize) {
                setMeasuredDimension(wSize, h)
                return
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
