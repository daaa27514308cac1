package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * The map's compass button: a needle that points to north while the map is rotated by the
 * heading. In north-up mode the needle is drawn filled; otherwise only its north half is.
 */
class NorthUpButton(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private var heading = 0f
    private var northUpMode = false

    private val northPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val southPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val path = Path()

    init {
        isClickable = true
        contentDescription = "North up"
    }

    fun setHeading(heading: Float) {
        this.heading = heading
    }

    fun getHeading(): Float = heading

    fun setNorthUpMode(northUp: Boolean) {
        if (northUpMode != northUp) {
            northUpMode = northUp
            invalidate()
        }
    }

    fun isNorthUpMode(): Boolean = northUpMode

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val r = Math.min(cx, cy)
        if (r <= 0f) return
        canvas.drawCircle(cx, cy, r, backgroundPaint)
        canvas.save()
        // The map turned by the heading, so north lies at minus the heading.
        canvas.rotate(-heading, cx, cy)
        val w = r * 0.3f
        val l = r * 0.8f
        path.reset()
        path.moveTo(cx, cy - l)
        path.lineTo(cx + w, cy)
        path.lineTo(cx - w, cy)
        path.close()
        canvas.drawPath(path, northPaint)
        path.reset()
        path.moveTo(cx, cy + l)
        path.lineTo(cx + w, cy)
        path.lineTo(cx - w, cy)
        path.close()
        canvas.drawPath(path, if (northUpMode) southPaint else outlinePaint)
        canvas.restore()
    }
}
