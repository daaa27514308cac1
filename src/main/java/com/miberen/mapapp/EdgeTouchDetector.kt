package com.miberen.mapapp

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration

class EdgeTouchDetector(private val context: Context) {

    private val edgeSlop: Float = ViewConfiguration.get(context).scaledEdgeSlop.toFloat()
    private var rightLimit = 0f
    private var bottomLimit = 0f

    /**
     * Returns the 'raw' x-position for this event pointer index.
     *
     * @return the raw X coordinate of this event pointer.
     */
    fun getPointerX(event: MotionEvent, pointerIndex: Int): Float {
        // The offset between screen and view coordinates, taken from the primary pointer. It is
        // added to the given pointer's view coordinate.
        val raw = event.rawX - event.x
        // An absent pointer index yields 0.
        return if (pointerIndex < event.pointerCount) {
            event.getX(pointerIndex) + raw
        } else {
            0f
        }
    }

    /**
     * Returns the 'raw' y-position for this event pointer index.
     *
     * @return the raw Y coordinate of this event pointer.
     */
    fun getPointerY(event: MotionEvent, pointerIndex: Int): Float {
        val raw = event.rawY - event.y
        return if (pointerIndex < event.pointerCount) {
            event.getY(pointerIndex) + raw
        } else {
            0f
        }
    }

    /**
     * Test if the touch-event is pressed on the screen's edge.
     *
     * @param event MotionEvent
     * @return true if the event is in the edge, otherwise false
     */
    fun isEdgeTouch(event: MotionEvent): Boolean {
        val dm = context.resources.displayMetrics

        // Recomputed on every call from the current display metrics.
        rightLimit = dm.widthPixels.toFloat() - edgeSlop
        bottomLimit = dm.heightPixels.toFloat() - edgeSlop

        val rawX = event.rawX
        val rawY = event.rawY

        val x1inEdge: Boolean

        x1inEdge = (rawX < edgeSlop) || (rawY < edgeSlop) || (rawX > rightLimit) || (rawY > bottomLimit)

        val x2 = getPointerX(event, 1)
        val y2 = getPointerY(event, 1)

        val x2InEdge = (x2 < edgeSlop) || (y2 < edgeSlop) || (x2 > rightLimit) || (y2 > bottomLimit)

        // True when either pointer lies within edgeSlop of any screen side.
        return if (x1inEdge && x2InEdge) {
            true
        } else if (x1inEdge || x2InEdge) {
            true
        } else {
            false
        }
    }
}
