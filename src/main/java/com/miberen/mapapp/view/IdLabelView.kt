/*
 * Draws a single text on a filled circle centred in the view and hands the actual drawing to a
 * TextLabel. Colours, sizes and the initial text come from resources, and XML attributes can
 * override them. Each non-null text builds a new label, and onSizeChanged stores the centre point
 * that onDraw uses.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.TextOverlay
import com.miberen.mapapp.R

/**
 * A custom view that draws a text inside a circle.
 *
 */
class IdLabelView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var label: TextLabel? = null

    /**
     * These values are read only when a label is built, so they must be set before the text; init
     * reads the text attribute last for this reason.
     */
    private var fillColor = ContextCompat.getColor(ctx, R.color.labelFill)
    private var textColor = Color.WHITE
    private var textSize = resources.getDimension(R.dimen.textSize)
    private var strokeWidth = resources.getDimension(R.dimen.padding)

    /**
     * Setting null keeps the previous label on screen, because only non-null values rebuild it.
     */
    var text: String? = null
        set(value) {
            field = value
            if (value != null) {
                createLabel(value)
                postInvalidate() // trigger call to onDraw()
            }
        }

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.IdLabelView)

            if (a.hasValue(R.styleable.IdLabelView_fillColor)) {
                fillColor = a.getColor(R.styleable.IdLabelView_fillColor, fillColor)
            }
            if (a.hasValue(R.styleable.IdLabelView_textColor)) {
                textColor = a.getColor(R.styleable.IdLabelView_textColor, textColor)
            }
            if (a.hasValue(R.styleable.IdLabelView_strokeWidth)) {
                strokeWidth = a.getDimension(R.styleable.IdLabelView_strokeWidth, strokeWidth)
            }
            if (a.hasValue(R.styleable.IdLabelView_textSize)) {
                textSize = a.getDimension(R.styleable.IdLabelView_textSize, textSize)
            }
            if (a.hasValue(R.styleable.IdLabelView_text)) {
                text = a.getString(R.styleable.IdLabelView_text)
            }
            a.recycle()
        }
        // This builds a label from the current text; when the text attribute was present, the
        // setter has already built one.
        text?.also { createLabel(it) }
    }

    private fun createLabel(text: String) {
        label = TextLabel(context, text, textSize, textColor, fillColor, TextOverlay.HorizontalAlign.CENTER,
                TextOverlay.VerticalAlign.CENTER, strokeWidth).apply {
            backgroundStyle = TextOverlay.ShapeType.Circle
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until a label exists, and the centre stays at 0,0 until the first size
        // change.
        label?.draw(canvas, centerX, centerY)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // An 80 by 60 px view centres the label at 40,30.
        centerX = w / 2f
        centerY = h / 2f
    }
}
