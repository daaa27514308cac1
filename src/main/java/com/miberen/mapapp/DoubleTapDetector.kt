/*
 * Turns a stream of touch events into two-finger rotation callbacks on the listener. onTouchEvent
 * uses the rotating flag to pick a handler. handleStart arms a gesture when a second pointer goes
 * down, unless the EdgeTouchDetector flags the touch. handleRotation then reports the midpoint and
 * angle on each move. A copy of the event at the gesture's start is the baseline that recordState
 * compares against, and reset recycles the copies and clears both flags when a pointer lifts or
 * the gesture is cancelled.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import com.miberen.mapapp.MapGestureDetector.MapGestureListener

/**
 * Detects two finger rotation gestures and reports them to the listener.
 */
class DoubleTapDetector(context: Context, private val listener: MapGestureListener) {

    /**
     * Vector from pointer 0 to pointer 1 in the baseline event (start) and in the latest event
     * (end), filled by recordState.
     */
    private var startDx = 0f
    private var startDy = 0f
    private var endDx = 0f
    private var endDy = 0f

    /**
     * False routes events to handleStart, true routes them to handleRotation.
     */
    private var rotating = false
    /**
     * Copies made with MotionEvent.obtain; each one is recycled before it is replaced or dropped,
     * by recordState or reset.
     */
    private var startEvent: MotionEvent? = null
    private var lastEvent: MotionEvent? = null
    private var currentPressure = 0f
    private var startPressure = 0f

    /**
     * Set when the second pointer went down at an edge; while it is set, moves are rechecked until
     * the touch no longer counts as an edge touch.
     */
    private var rejected = false

    private val touchTracker = EdgeTouchDetector(context)
    private val midpoint = PointF()

    /**
     * Sets [result] to the midpoint of the two given points.
     *
     * @param x1 first x
     * @param y1 first y
     * @param x2 second x
     * @param y2 second y
     * @param result [PointF] for the result.
     */
    private fun setMidpoint(x1: Float, y1: Float, x2: Float, y2: Float, result: PointF) {
        result.x = (x1 + x2) / 2f
        result.y = (y1 + y2) / 2f
    }

    private fun computeMidpoint(event: MotionEvent, result: PointF) {
        val x1 = event.getX(0)
        val x2 = event.getX(1)
        val y1 = event.getY(0)
        val y2 = event.getY(1)
        setMidpoint(x1, y1, x2, y2, result)
    }

    /**
     * Angle between the baseline and current pointer vectors, in degrees: start (10,0) and end
     * (0,10) give atan2(10,0) - atan2(0,10) = 90.
     */
    private fun computeAngle(): Float {
        return Math.toDegrees(Math.atan2(endDy.toDouble(), endDx.toDouble()) - Math.atan2(startDy.toDouble(), startDx.toDouble())).toFloat()
    }

    private fun handleRotation(action: Int, event: MotionEvent) {
        when (action) {
            // Lifting either finger ends the gesture; the next second-pointer down starts a new
            // one.
            MotionEvent.ACTION_POINTER_UP -> {
                recordState(event)
                reset()
            }

            MotionEvent.ACTION_CANCEL -> {
                reset()
            }

            MotionEvent.ACTION_MOVE -> {
                recordState(event)
                // Pressure of the current event against the baseline: 0.6 / 1.0 = 0.6 fails the
                // 0.67 threshold, so that move is ignored.
                val pressureRatio = currentPressure / startPressure
                val pressureSteady = pressureRatio > 0.67f
                // only do rotation if the pressure hasn't changed substantially
                if (pressureSteady) {
                    computeMidpoint(event, midpoint)
                    // When the listener consumes the rotation, the baseline moves to this event
                    // and the next angle is an increment. Otherwise angles keep growing from the
                    // gesture start.
                    if (listener.onRotate(midpoint.x, midpoint.y, computeAngle())) {
                        // continue measuring from the current event
                        startEvent!!.recycle()
                        startEvent = MotionEvent.obtain(event)
                    }
                }
            }
        }
    }

    /**
     * Handles initial rotation events and rejects edge touches using [EdgeTouchDetector]
     */
    private fun handleStart(action: Int, event: MotionEvent) {
        when (action) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                reset()
                // The baseline is captured even for a rejected touch, so a gesture that later
                // leaves the edge rotates relative to this first event.
                startEvent = MotionEvent.obtain(event)
                recordState(event)
                rejected = touchTracker.isEdgeTouch(event)
                if (rejected) return
                rotating = true
            }

            MotionEvent.ACTION_MOVE -> {
                // Moves matter here only for a rejected gesture, to recheck whether it has left
                // the edge.
                if (!rejected) {
                    return
                }
                rejected = touchTracker.isEdgeTouch(event)
                if (rejected) {
                    return
                }
                rotating = true
            }
        }
    }

    private fun reset() {
        if (startEvent != null) {
            startEvent!!.recycle()
            startEvent = null
        }
        if (lastEvent != null) {
            lastEvent!!.recycle()
            lastEvent = null
        }
        rotating = false
        rejected = false
    }

    private fun recordState(event: MotionEvent) {
        if (startEvent == null) return // nothing to record

        if (lastEvent != null) {
            lastEvent!!.recycle()
            lastEvent = null
        }
        lastEvent = MotionEvent.obtain(event)

        currentPressure = event.getPressure(event.actionIndex)
        startPressure = startEvent!!.getPressure(startEvent!!.actionIndex)

        this.startDx = startEvent!!.getX(1) - startEvent!!.getX(0)
        this.startDy = startEvent!!.getY(1) - startEvent!!.getY(0)
        this.endDx = event.getX(1) - event.getX(0)
        this.endDy = event.getY(1) - event.getY(0)
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        // Masking drops the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // whichever pointer caused them.
        val action = event.action and MotionEvent.ACTION_MASK

        if (!rotating) {
            handleStart(action, event)
        } else {
            handleRotation(action, event)
        }
        // Every event is reported as consumed, whatever state the detector is in.
        return true
    }

    companion object
}
