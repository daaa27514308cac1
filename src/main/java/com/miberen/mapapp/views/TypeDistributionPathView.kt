/*
 * Draws a horizontal stacked bar in which each entry takes a share of the width proportional to
 * its distance, in list order from the left. setDataset sums the distances and can register tag
 * colors through setEntryStyles. onDraw converts running totals to pixel positions with
 * toPixelWidth. Nothing is drawn until a dataset has been set.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

class TypeDistributionPathView(ctx: Context, attributeSet: AttributeSet) : View(ctx, attributeSet) {
    private var width = 0f
    private var height = 0f
    private var totalValue = 0f

    private var entries: List<DistanceEntry>? = null
    private var entryStyles: List<EntryStyle>? = null
    /**
     * Colors keyed by tag; a later style with the same tag replaces the earlier one, and entries
     * are never removed.
     */
    private val tagColors = HashMap<String, Int>()

    private val paint: Paint

    class DistanceEntry(val tag: String, val distance: Float)
    class EntryStyle(val tag: String, @ColorInt val color: Int)

    init {
        paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            color = ContextCompat.getColor(context, R.color.type_distribution_default)
        }
    }

    private fun colorFor(entry: DistanceEntry): Int {
        return if (tagColors.containsKey(entry.tag)) {
            tagColors[entry.tag]!!
        } else {
            // A tag with no style gets a new random opaque color on each call; the color is not
            // stored, so it can change between draws.
            val intValue = Math.random() *  0xFFFFFF
            intValue.toInt() or 0xFF000000.toInt()
        }
    }

    private fun toPixelWidth(value: Float): Float {
        // Example: with totalValue 200 and a width of 400, a running total of 50 maps to 100
        // pixels.
        return value / totalValue * width
    }

    fun setDataset(dataset: List<DistanceEntry>, entryStyles: List<EntryStyle>?) {
        // Reset before summing so that each dataset replaces the previous total.
        totalValue = 0f
        for (entry in dataset) {
            totalValue += entry.distance
        }

        entries = dataset
        // A null style list keeps the tag colors already registered.
        entryStyles?.let {
            setEntryStyles(it)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val entryList = entries ?: return

        var prev = 0f
        var x = 0f

        for (entry in entryList) {
            x += entry.distance
            paint.color = colorFor(entry)
            // Each rectangle spans from the previous right edge to the current running total, so
            // the bars touch with no gap.
            canvas.drawRect(prev, 0f, toPixelWidth(x), height, paint)
            prev = toPixelWidth(x)
        }
    }

    override fun onSizeChanged(newWidth: Int, newHeight: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight)

        this.width = newWidth.toFloat()
        this.height = newHeight.toFloat()
    }

    fun setEntryStyles(entryStyles: List<EntryStyle>) {
        this.entryStyles = entryStyles
        for (style in entryStyles) {
            tagColors[style.tag] = style.color
        }
    }
}
