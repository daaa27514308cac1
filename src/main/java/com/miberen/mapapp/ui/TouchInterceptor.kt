package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.AdapterView
import android.widget.ListView
import kotlin.math.abs

/**
 * A list whose rows can be dragged to another position. A drag starts on a touch in the row's
 * grip zone (its first quarter, where the route point list shows the position number); the row
 * follows the finger and, when released, the [DropListener] gets the old and the new position.
 * A row dragged sideways by more than half the list's width is handed to the [RemoveListener]
 * instead.
 */
class TouchInterceptor @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : ListView(ctx, attrs) {

    fun interface DropListener {
        fun drop(from: Int, to: Int)
    }

    fun interface RemoveListener {
        fun remove(which: Int)
    }

    private var dropListener: DropListener? = null
    private var removeListener: RemoveListener? = null

    private var dragBitmap: Bitmap? = null
    private var dragFrom = AdapterView.INVALID_POSITION
    private var touchOffsetY = 0f
    private var startX = 0f
    private var dragX = 0f
    private var dragY = 0f
    private val dragPaint = Paint().apply { alpha = 180 }

    fun setDropListener(l: DropListener?) {
        dropListener = l
    }

    fun setRemoveListener(l: RemoveListener?) {
        removeListener = l
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && (dropListener != null || removeListener != null)) {
            val pos = pointToPosition(ev.x.toInt(), ev.y.toInt())
            if (pos != AdapterView.INVALID_POSITION && ev.x < width / 4f) {
                val row = getChildAt(pos - firstVisiblePosition)
                if (row != null && row.width > 0 && row.height > 0) {
                    val bmp = Bitmap.createBitmap(row.width, row.height, Bitmap.Config.ARGB_8888)
                    row.draw(Canvas(bmp))
                    dragBitmap = bmp
                    dragFrom = pos
                    touchOffsetY = ev.y - row.top
                    startX = ev.x
                    dragX = 0f
                    dragY = row.top.toFloat()
                    invalidate()
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (dragBitmap == null) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                dragX = ev.x - startX
                dragY = ev.y - touchOffsetY
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                val from = dragFrom
                val sideways = abs(ev.x - startX) > width / 2f
                endDrag()
                if (sideways) {
                    removeListener?.remove(from)
                } else {
                    var to = pointToPosition(width / 2, ev.y.toInt())
                    if (to == AdapterView.INVALID_POSITION) {
                        // Above the first row or below the last one.
                        to = if (ev.y < 0 || (childCount > 0 && ev.y < getChildAt(0).top)) 0 else count - 1
                    }
                    dropListener?.drop(from, to)
                }
            }
            MotionEvent.ACTION_CANCEL -> endDrag()
        }
        return true
    }

    private fun endDrag() {
        dragBitmap?.recycle()
        dragBitmap = null
        dragFrom = AdapterView.INVALID_POSITION
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        dragBitmap?.let { canvas.drawBitmap(it, dragX, dragY, dragPaint) }
    }
}
