package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * The paints of measured paths and areas: the line, the glow drawn beneath it and the area fill.
 */
object PaintFactory {

    fun createLinePaint(ctx: Context): Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(ctx, R.color.measure_tool_line)
        strokeWidth = ctx.resources.getDimension(R.dimen.measureToolLinesWidth)
    }

    fun createOverlayPaint(ctx: Context): Paint = Paint(createLinePaint(ctx)).apply {
        // a wider, translucent copy of the line drawn beneath it
        strokeWidth *= 3f
        alpha = 0x55
        maskFilter = BlurMaskFilter(strokeWidth / 2f, BlurMaskFilter.Blur.NORMAL)
    }

    fun createFillPaint(ctx: Context): Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = ContextCompat.getColor(ctx, R.color.measure_tool_fill)
    }
}
