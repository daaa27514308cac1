/*
 * Turns raw touch events into map gesture callbacks. On press, the start point is recorded. Each
 * move reports the distance from the last reported point as a pan. Release reports the end of the
 * touch. `handleTouch` first runs `dispatchMotion`, and on release or cancel it also reports
 * `onGestureEnd` with the final coordinates. Only the event's primary x and y are read.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.MotionEvent

/**
 * Handles touch events related to map gestures.
 */
class TouchGestureHandler(ctx: Context, private val listener: MapGestureDetector.MapGestureListener, mapViewWidth: Int, mapViewHeight: Int) {
    private val gestureHelper: EdgeTouchDetector = EdgeTouchDetector(ctx)
    private var lastX = 0f
    private var lastY = 0f
    private var deltaX = 0f
    private var deltaY = 0f

    private fun dispatchMotion(event: MotionEvent): Boolean {
        val action = event.actionMasked
        val pointerCount = event.pointerCount
        val x = event.x
        val y = event.y

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = x
                lastY = y
                listener.onDown()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                deltaX = x - lastX
                deltaY = y - lastY

                // The last point moves only when a pan is reported, and moves with no change are
                // ignored. From (10,10), a move to (13,8) reports `onPan(3,-2)`.
                if (deltaX != 0f || deltaY != 0f) {
                    listener.onPan(deltaX, deltaY)
                    lastX = x
                    lastY = y
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                listener.onTouchEnd()
                return true
            }
            MotionEvent.ACTION_CANCEL -> return true
            else -> return false
        }
    }

    fun handleTouch(event: MotionEvent): Boolean {
        val action = event.actionMasked
        val motionResult = dispatchMotion(event)
        // A cancel skips `onTouchEnd` but still calls `onGestureEnd`, and in both cases the event
        // counts as handled.
        return if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            val x = event.x
            val y = event.y
            listener.onGestureEnd(x, y)
            true
        } else {
            motionResult
        }
    }
}
