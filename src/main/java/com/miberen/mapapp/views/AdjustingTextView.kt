package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.max
import kotlin.math.min

/**
 * The value text of a data field: a one-line text view that lowers its text size so that a text
 * of the typical length (or the current text, if longer) fits the view's width and height. The
 * size given in the layout or style is the largest it uses.
 */
open class AdjustingTextView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(ctx, attrs) {

    /** The number of characters the view should make room for; 0 means the current text. */
    var typicalTextLength = 0
        private set

    private val maxTextSize = textSize
    private var fittedLength = -1

    fun setTypicalTextLenght(length: Int) {
        typicalTextLength = length
        fittedLength = -1
        adjustTextSize(width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fittedLength = -1
        adjustTextSize(w, h)
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        adjustTextSize(width, height)
    }

    private fun adjustTextSize(w: Int, h: Int) {
        // maxTextSize is not yet set while the super constructor sets the first text.
        if (maxTextSize <= 0f) return
        val availableWidth = w - compoundPaddingLeft - compoundPaddingRight
        val availableHeight = h - compoundPaddingTop - compoundPaddingBottom
        if (availableWidth <= 0 || availableHeight <= 0) return

        val length = max(1, max(typicalTextLength, text?.length ?: 0))
        // Only a longer text than the one fitted for makes the size change again.
        if (length == fittedLength) return
        fittedLength = length

        val measurePaint = paint.apply { textSize = maxTextSize }
        val sampleWidth = measurePaint.measureText("0".repeat(length))
        var size = maxTextSize
        if (sampleWidth > availableWidth) {
            size = maxTextSize * availableWidth / sampleWidth
        }
        // One line of text needs about 1.2 times its size in height.
        size = min(size, availableHeight / 1.2f)
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }
}
