package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import app.track.BrowseItem

/**
 * Draws a distance label centred at the bottom of a view.
 */
class DistanceRenderer(private val ctx: Context) {

    private val paint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, ctx.resources.displayMetrics)
        setShadowLayer(2f, 0f, 0f, Color.BLACK)
    }

    /**
     * Takes the text size and colour given to the view (android:textSize, android:textColor).
     */
    fun applyAttributes(attrs: AttributeSet) {
        val a = ctx.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.textSize, android.R.attr.textColor))
        try {
            paint.textSize = a.getDimension(0, paint.textSize)
            paint.color = a.getColor(1, paint.color)
        } finally {
            a.recycle()
        }
    }

    fun draw(canvas: Canvas, text: String, width: Int, height: Int) {
        canvas.drawText(text, width / 2f, height - paint.descent() - 2f, paint)
    }

    /**
     * Orders items by a distance stored as Double extra under the given key, nearest first.
     * Items without the extra come last.
     */
    class DistanceDoubleComparator<T : BrowseItem>(private val key: String) : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            val d1 = (o1.getExtra(key) as? Number)?.toDouble() ?: Double.MAX_VALUE
            val d2 = (o2.getExtra(key) as? Number)?.toDouble() ?: Double.MAX_VALUE
            return d1.compareTo(d2)
        }
    }
}
