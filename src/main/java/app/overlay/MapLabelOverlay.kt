/*
 * Draws an optional text label in the top-right corner of the map view, over a rounded,
 * translucent background box. setLabel stores the string, and each draw call measures it and sizes
 * the box from the view width, the padding dimension and the text size.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R

open class MapLabelOverlay(ctx: Context) : MapOverlay() {

    private val padding = ctx.resources.getDimension(R.dimen.labelPadding)
    private val appContext = ctx.applicationContext
    private val textPaint = Paint().apply {
        color = Color.parseColor("#ff333333")
        textSize = ctx.resources.getDimension(R.dimen.labelTextSize)
        isAntiAlias = true
        textAlign = Paint.Align.RIGHT
    }

    private var label: String? = null

    private val backgroundPaint = Paint().apply {
        color = Color.parseColor("#88888888")
        strokeWidth = 2f
        style = Paint.Style.FILL_AND_STROKE
    }

    override fun draw(c: Canvas, mapView: MapView, matrix: Matrix?) {
        // The local copy keeps the null check valid for the rest of the method. A null label skips
        // drawing entirely.
        val label = label ?: return
        val view = mapView as View
        val w = view.width

        val labelWidth = textPaint.measureText(label).toInt()
        // The box reaches left from the right edge by the text width plus padding on both sides.
        // For example, width 1000, text 200 and padding 10 give left 780 and right 1000.
        val r = RectF(w - labelWidth - 2 * padding, padding, w.toFloat(), padding + textPaint.textSize)
        r.inset(0f, -1f)

        c.drawRoundRect(r, 4f, 4f, backgroundPaint)
        // With right alignment, x is where the text ends, one padding in from the edge. y is the
        // baseline, at the box's bottom.
        c.drawText(label, w - padding, padding + textPaint.textSize, textPaint)
    }

    fun setLabel(label: String?) {
        this.label = label
    }
}
