/*
 * Draws one of three samples in onDraw from type, lineColor and lineWidth, centred vertically.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A small sample of how an item is drawn on the map: a line in the item's colour and width, a
 * point, or a filled area.
 */
class MapLegendView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    enum class Type { LINE, POINT, AREA }

    var type: Type = Type.LINE
    var lineColor: Int = Color.BLUE
    var lineWidth: Float = 4f * ctx.resources.displayMetrics.density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Setting the colour also resets the alpha, so the AREA half-transparency does not carry
        // over to a later draw of another type.
        paint.color = lineColor
        val cy = height / 2f
        when (type) {
            Type.LINE -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = lineWidth
                paint.strokeCap = Paint.Cap.ROUND
                // The line is inset by the full line width so the round caps, which reach half a
                // width past each end, stay inside the view: width 100 with lineWidth 8 draws from
                // 8 to 92, and the caps span 4 to 96.
                canvas.drawLine(lineWidth, cy, width - lineWidth, cy, paint)
            }
            Type.POINT -> {
                paint.style = Paint.Style.FILL
                canvas.drawCircle(width / 2f, cy, Math.min(width, height) / 3f, paint)
            }
            Type.AREA -> {
                paint.style = Paint.Style.FILL
                paint.alpha = 128
                canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
            }
        }
    }
}
