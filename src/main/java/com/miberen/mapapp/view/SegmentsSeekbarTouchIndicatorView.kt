/*
 * Draws a vertical marker with a round value label for SegmentsSeekbar, or when idle an optional
 * hint centred between the clamp bounds, plus an optional label at the bottom left. The seekbar
 * drives it: showLabel stores a clamped x and a label and redraws, and hide goes back to the hint.
 * onSizeChanged builds the label object and sets the marker height and edge margins. minX and maxX
 * only narrow, so the seekbar's segment span and these margins end up as their overlap.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.TextOverlay
import com.miberen.mapapp.ui.resolveColorAttr
import com.miberen.mapapp.R
import kotlin.math.max
import kotlin.math.min

/**
 * Overlay view that shows a value label with a marker line at a given x position,
 * an optional view label and an optional hint text.
 */
class SegmentsSeekbarTouchIndicatorView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    /**
     * Used only for the label's text colour when onSizeChanged builds it.
     */
    private val appContext = ctx.applicationContext

    private var indicatorX = 0f
    private var indicatorY = 0f

    private val borderPaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = resources.getDimension(R.dimen.indicator_line_width)
        color = Color.BLACK
        style = Paint.Style.STROKE
    }

    /**
     * Null until the first onSizeChanged; before that, showLabel sets no text and onDraw draws no
     * label.
     */
    internal var textBlock: TextLabel? = null

    private var showIndicator = false
    private var lastLabel = ""
    var viewLabelPaddingLeft: Float = resources.getDimension(R.dimen.view_label_padding_left)
    private val labelPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, R.color.view_label_text)
        textSize = resources.getDimension(R.dimen.view_label_text_size)
        textAlign = Paint.Align.LEFT
    }
    private val hintPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, R.color.text_dim)
        typeface = Typeface.DEFAULT_BOLD
        textSize = resources.getDimension(R.dimen.label_text_size)
        textAlign = Paint.Align.CENTER
    }
    var viewLabel: String? = null
    var hintText: String? = null

    /**
     * Only moves right: a value below the current one is ignored. Example: height 60 gives a
     * margin of 20, width 400 gives maxX 380, and seekbar centres 70..430 leave 70..380 in either
     * order.
     */
    internal var minX = 0f
        set(value) {
            field = max(field, value)
        }
    /**
     * Only moves left; starting at Float.MAX_VALUE lets the first value set it.
     */
    internal var maxX = Float.MAX_VALUE
        set(value) {
            field = min(field, value)
        }
    /**
     * Read only when onSizeChanged builds textBlock, so a colour set later reaches the label at
     * the next size change.
     */
    internal var colorControl = ctx.resolveColorAttr(android.R.attr.colorAccent)

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.SegmentsSeekbarTouchIndicatorView)
            if (a.hasValue(R.styleable.SegmentsSeekbarTouchIndicatorView_hintText)) {
                hintText = a.getString(R.styleable.SegmentsSeekbarTouchIndicatorView_hintText)
            }
            if (a.hasValue(R.styleable.SegmentsSeekbarTouchIndicatorView_viewLabel)) {
                viewLabel = a.getString(R.styleable.SegmentsSeekbarTouchIndicatorView_viewLabel)
            }
            if (a.hasValue(R.styleable.SegmentsSeekbarTouchIndicatorView_viewLabelPaddingLeft)) {
                viewLabelPaddingLeft = a.getDimension(
                    R.styleable.SegmentsSeekbarTouchIndicatorView_viewLabelPaddingLeft,
                    viewLabelPaddingLeft
                )
            }
            a.recycle()
        }
    }

    fun hide() {
        showIndicator = false
        invalidate()
    }

    /**
     * x is clamped into minX..maxX, and the text reaches textBlock only once it exists.
     */
    fun showLabel(indicatorX: Float, label: String) {
        this.indicatorX = min(max(minX, indicatorX), maxX)
        if (lastLabel != label) textBlock?.setText(label)
        showIndicator = true
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)

        viewLabel?.let { label ->
            if (!label.isBlank()) {
                // The baseline is the view's bottom edge, so the text sits just above it.
                c.drawText(label, viewLabelPaddingLeft, height.toFloat(), labelPaint)
            }
        }

        if (showIndicator) {
            // The marker runs from the canvas bottom up to indicatorY; translate makes textBlock
            // draw at that point, and restore undoes it.
            c.drawLine(indicatorX, c.height.toFloat(), indicatorX, indicatorY, borderPaint)
            c.save()
            c.translate(indicatorX, indicatorY)
            textBlock?.also { it.draw(c) }
            c.restore()
        } else {
            hintText?.let { label ->
                if (!label.isBlank()) {
                    // Centred between the bounds, with its baseline at mid-height.
                    c.drawText(label, minX + (maxX - minX) / 2f, indicatorY, hintPaint)
                }
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // One third of the height sets both the label text size and the margin at each side.
        // Example: 400 by 60 gives size 20, indicatorY 30 and bounds 20..380, unless already
        // narrower.
        val size = h.toFloat() / 3f

        textBlock = TextLabel(
            context,
            textSize = size,
            textColor = ContextCompat.getColor(appContext, R.color.label_contrast),
            bgColor = colorControl
        ).apply {
            textPadding = resources.getDimension(R.dimen.label_padding)
            backgroundStyle = TextOverlay.ShapeType.Circle
        }

        indicatorY = h / 2f
        minX = size
        maxX = w - size
    }
}
