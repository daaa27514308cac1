/*
 * Provides shared drawing state for track overlays on a MapOverlay: reusable bounds and point
 * buffers, colors read from resources, and three line paints. The secondary paint is copied from
 * the solid one, and the dashed paint from the secondary one. setLineColor and setStrokeWidth keep
 * all three in step. Subclasses map a category number to a paint with getPaintForCat and draw one
 * segment at a time through drawSegment or drawPointSegment.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import androidx.core.content.ContextCompat
import app.overlay.MapOverlay
import app.track.BoundingBox
import app.track.FloatPoint

/**
 * Draws a Track on the defined map.
 *
 */
abstract class TrackOverlayBase protected constructor(ctx: Context) : MapOverlay() {

    private val appContext = ctx.applicationContext

    val visibleBounds = BoundingBox()
    val startPoint = FloatPoint()
    val endPoint = FloatPoint()

    private val path = Path()

    /**
     * Setting this keeps the arrow dimensions at 5 and 2.5 times the width; the initial values are
     * computed directly because an initializer does not run the setter, and they rely on baseWidth
     * being declared first.
     */
    open var baseWidth = ctx.resources.getDimension(R.dimen.baseWidth)
        set(value) {
            field = value
            arrowLength = 5f * value
            arrowWidth = 2.5f * value
        }

    var arrowLength = 5f * baseWidth
    var arrowWidth = 2.5f * baseWidth

    val handleSize = ctx.resources.getDimension(R.dimen.handleSize)

    val colorSecondary = ContextCompat.getColor(ctx, R.color.secondary)
    val colorMarker = ContextCompat.getColor(ctx, R.color.marker)
    val tertiaryColor = ContextCompat.getColor(ctx, R.color.tertiary)
    val colorEnd = ContextCompat.getColor(ctx, R.color.end)
    val colorSelected = ContextCompat.getColor(ctx, R.color.selected)
    val lineColor = ContextCompat.getColor(ctx, R.color.line)
    val secondaryColor = ContextCompat.getColor(ctx, R.color.lineSecondary)
    val colorStart = ContextCompat.getColor(ctx, R.color.start)

    private val linePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = lineColor
        strokeWidth = ctx.resources.getDimension(R.dimen.lineWidth)
        isAntiAlias = true
    }

    /**
     * Copying linePaint gives the secondary paint the same style, stroke width and antialiasing.
     */
    private val secondaryPaint = Paint(linePaint).apply {
        color = secondaryColor
    }

    private val dashedPaint = Paint(secondaryPaint).apply {
        val dim = ctx.resources.getDimension(R.dimen.lineWidth)
        // Dash and gap both equal the line width, e.g. a 4px line draws 4px on and 4px off;
        // setStrokeWidth keeps this ratio.
        pathEffect = DashPathEffect(floatArrayOf(dim, dim), 0f)
    }

    open fun setLineColor(color: Int) {
        linePaint.color = color

        secondaryPaint.color = color
        // Alpha is set after the color because setting the color also replaces the alpha; 204 of
        // 255 is 80 percent opacity.
        secondaryPaint.alpha = 204

        dashedPaint.color = color
        dashedPaint.alpha = 204
    }

    open fun setStrokeWidth(width: Float) {
        linePaint.strokeWidth = width

        secondaryPaint.strokeWidth = width

        dashedPaint.strokeWidth = width
        // A new DashPathEffect is created because its intervals cannot be changed after
        // construction.
        dashedPaint.pathEffect = DashPathEffect(floatArrayOf(width, width), 0f)
    }

    protected fun getPaintForCat(paintCat: Int): Paint {
        // 0 selects the solid paint, 1 the secondary paint, and any other value, including
        // negatives, the dashed paint.
        return when (paintCat) {
            0 -> linePaint
            1 -> secondaryPaint
            else -> dashedPaint
        }
    }

    fun drawSegment(c: Canvas, sx0: Float, sy0: Float, sx1: Float, sy1: Float, paintCat: Int) {
        val paint = getPaintForCat(paintCat)
        // categories from 3 on are drawn as a path
        if (paintCat < 3) {
            c.drawLine(sx0, sy0, sx1, sy1, paint)
        } else {
            // The single Path is reused, so it is reset before each segment.
            path.reset()
            path.moveTo(sx0, sy0)
            path.lineTo(sx1, sy1)
            c.drawPath(path, paint)
        }
    }

    fun drawPointSegment(c: Canvas, from: FloatPoint, to: FloatPoint, paintCat: Int) {
        drawSegment(c, from.x, from.y, to.x, to.y, paintCat)
    }

}
