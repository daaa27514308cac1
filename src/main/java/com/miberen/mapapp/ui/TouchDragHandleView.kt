/*
 * Records the finger's y on down and compares it with the y on up, then onDraw paints a short grey
 * grip across the middle.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A grip bar that reports, when released, whether the finger was dragged upwards.
 */
class TouchDragHandleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var callback: ((up: Boolean) -> Unit)? = null
    private var downY = 0f

    private val gripPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        strokeCap = Paint.Cap.ROUND
    }

    fun setCallback(cb: (up: Boolean) -> Unit) {
        callback = cb
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.y
            MotionEvent.ACTION_UP -> {
                // Screen y grows downwards, so a smaller y means up; a release at the starting
                // point, where the two y values are equal, reports false.
                callback?.invoke(event.y < downY)
                performClick()
            }
        }
        // Claiming every event, the down included, is what lets the up event arrive here.
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        gripPaint.strokeWidth = height / 4f
        val cy = height / 2f
        // The grip spans the middle fifth of the width: a width of 200 draws from 80 to 120.
        canvas.drawLine(width * 0.4f, cy, width * 0.6f, cy, gripPaint)
    }
}
