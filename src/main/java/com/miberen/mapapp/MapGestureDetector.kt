package com.miberen.mapapp

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.ViewConfiguration
import app.geo.MapGeometry
import com.miberen.mapapp.R
import java.lang.ref.WeakReference

/**
 * The MapGestureDetector estimates touch interactions with a map view and calls a callback for the detected
 * interactions.<br>
 * It basically does two things:<br>
 * 1. dispatch gestures based on touch/movement events to a callback<br>
 * 2. make sure a long press is only triggered if the touch down was started inside the inset bounds of the map
 * view and the finger did not move further than the touch slop.
 */
class MapGestureDetector(ctx: Context, private val listener: MapGestureListener,
    mapViewWidth: Int, mapViewHeight: Int) {
    /**
     * The callback/listener for the detected gestures.
     */
    interface MapGestureListener {
        /**
         * Called when in case of a multi-touch scale operation - as soon as the second finger is touching the screen.
         *
         * @return 'true' if the event was consumed; 'false' otherwise.
         */
        fun onGestureStart(): Boolean

        /**
         * Called while a multi-touch gesture is active.
         *
         * @param scaleFocusX The focus on the x/horizontal axis in screen pixels
         * @param scaleFocusY The focus on the y/vertical axis in screen pixels
         * @param scaleFactor The current scale factor.
         * @param transX The translation on the horizontal/x axis in screen pixels.
         * @param transY The translation on the vertical/y axis in screen pixels
         *
         * @return 'true' if the event was consumed; 'false' otherwise.
         */
        fun onScale(scaleFocusX: Float, scaleFocusY: Float, scaleFactor: Float, transX: Float, transY: Float): Boolean

        /**
         * One finger is touching the view but did not move.
         *
         * @return 'true' if the event was consumed; 'false' otherwise.
         */
        fun onDown(): Boolean

        /**
         * The touch movements have stopped.
         */
        fun onTouchEnd()

        /**
         * Called when only one finger is touching the screen but moving (panning).
         *
         * @param transX The translation on the horizontal/x axis in screen pixels
         * @param transY The translation on the vertical/y axis in screen pixels
         *
         * @return 'true' if the event was consumed; 'false' otherwise.
         */
        fun onPan(transX: Float, transY: Float): Boolean

        /**
         * Called when one finger is moving to rotate the view.
         *
         * @param rotFocusX The focus fro rotation on the horizontal/x axis in screen pixels.
         * @param rotFocusY The focus fro rotation on the vertical/y axis in screen pixels.
         * @param rotDeg    The rotation in degrees.
         *
         * @return 'true' if the event was consumed; 'false' otherwise.
         */
        fun onRotate(rotFocusX: Float, rotFocusY: Float, rotDeg: Float): Boolean

        /**
         * Called when all touches are ended; no finger on the screen.
         *
         * @param x the last x position in screen pixels the touch event ended.
         */
        fun onGestureEnd(x: Float, y: Float)

        /**
         * Called in case of a multi-touch gesture - as soon as one finger was removed and there are no more than 2 fingers
         * on the screen.
         *
         * @param x x-focus in screen-pixels
         * @param y y-focus in screen-pixels
         */
        fun onPinchEnd(x: Float, y: Float)

        /**
         * If the user longer presses one finger staying at nearly the same spot on the screen this gesture is triggered.
         *
         * @param x The position of the long press on the horizontal/x axis in screen pixels
         * @param y The position of the long press on the vertical/y axis in screen pixels.
         */
        fun onLongPress(x: Float, y: Float)
    }

    /**
     * Cached once per instance from the platform touch slop; long press is cancelled only when the
     * finger moves further than this.
     */
    private val touchSlop: Int = ViewConfiguration.get(ctx).scaledTouchSlop
    /**
     * Squared so the move check can compare dx²+dy² directly without a square root. For example, a
     * slop of 8 gives 64, and a move of (6, 6) gives 72, which cancels.
     */
    private val touchSlopSquared: Int = touchSlop * touchSlop
    /**
     * Used twice: to inset the long-press bounds and as the minimum finger span a pinch step must
     * reach.
     */
    private val edgeSlop: Int = ctx.resources.getDimensionPixelSize(R.dimen.edge_slop)
    var isEnabled = true
        private set

    /**
     * Computed once from the constructor size and never updated. With width 1000 and an edge slop
     * of 20, a long press can only start at x from 20 to 980.
     */
    private val bounds = RectF(0f, 0f, mapViewWidth.toFloat(), mapViewHeight.toFloat()).apply { inset(edgeSlop.toFloat(), edgeSlop.toFloat()) }
    private val pointerTracker = EdgeTouchDetector(ctx)

    private val geometry = MapGeometry()
    private var spanCurrent = 0f
    private var spanPrevious = 0f
    private var focusX = 0f
    private var focusY = 0f
    private var prevFocusX = 0f
    private var prevFocusY = 0f
    private val focusPoint = PointF()
    private val doubleTapDetector: DoubleTapDetector = DoubleTapDetector(ctx, listener)

    /**
     * Disabling also drops an already scheduled long press, so it cannot fire after the call.
     */
    fun setIsEnabled(flag: Boolean) {
        isEnabled = flag
        if (!isEnabled) {
            longPressHandler.removeMessages(MSG_LONG_PRESS)
        }
    }

    private var twoFingerActive = false

    private var downX = 0f
    private var downY = 0f
    private var deltaX = 0f
    private var deltaY = 0f
    /**
     * Set when a second finger lands. The next single-finger move then only re-anchors the pan
     * origin, and onTouchEvent reports the pinch focus as the end position while it is still set.
     */
    private var pinchPending = false
    /**
     * Makes the first onScale after a pinch starts report zero translation, because the focus was
     * only just seeded.
     */
    private var skipNextDelta = false

    private val longPressHandler: LongPressHandler = LongPressHandler(this)

    /**
     * Writes into pt so that no point is allocated per event. For example, (100, 200) and (300,
     * 400) give (200, 300).
     */
    private fun computeMidpoint(x1: Float, y1: Float, x2: Float, y2: Float, pt: PointF) {
        pt.x = (x1 + x2) / 2f
        pt.y = (y1 + y2) / 2f
    }

    private fun handleTouch(ev: MotionEvent): Boolean {

        val action = ev.actionMasked
        val pc = ev.pointerCount
        val x1 = ev.x
        val y1 = ev.y

        when (action) {
            MotionEvent.ACTION_UP -> {
                if (isEnabled)
                    longPressHandler.removeMessages(MSG_LONG_PRESS)

                listener.onTouchEnd()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                if (isEnabled)
                    longPressHandler.removeMessages(MSG_LONG_PRESS)

                twoFingerActive = false
                return true
            }
            // The pan origin is reset on every down, but a long press is only armed inside the
            // inset bounds and while enabled.
            MotionEvent.ACTION_DOWN -> {
                downX = x1
                downY = y1

                if (isEnabled && bounds.contains(x1, y1)) {
                    longPressHandler.removeMessages(MSG_LONG_PRESS)
                    // Stored in companion fields, so every detector instance shares them; the
                    // handler reads them when the long press fires.
                    lastDownX = x1
                    lastDownY = y1
                    // Absolute uptime, because downTime uses the same clock as the Handler. With a
                    // tap timeout of 100 ms and a long-press timeout of 500 ms, it fires 600 ms
                    // after the down event.
                    longPressHandler.sendEmptyMessageAtTime(MSG_LONG_PRESS, ev.downTime + tapTimeout + longPressTimeout)
                }
                listener.onDown()
                return true
            }
            // During ACTION_POINTER_UP the count still includes the lifting finger, so 2 means
            // exactly one finger remains.
            MotionEvent.ACTION_POINTER_UP -> {
                if (twoFingerActive && ev.pointerCount == 2) {
                    twoFingerActive = false
                    listener.onPinchEnd(focusX, focusY)
                }
                return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Any second finger cancels a pending long press, whether or not the detector is
                // enabled.
                longPressHandler.removeMessages(MSG_LONG_PRESS)

                // A pinch starts only with exactly two pointers and no edge touch. Seeding the
                // previous focus and span here makes the first scale factor relative to the
                // initial finger spread.
                return if (!pointerTracker.isEdgeTouch(ev) && pc == 2) {
                    pinchPending = true
                    twoFingerActive = true
                    val x2 = ev.getX(0)
                    val x3 = ev.getX(1)
                    val y2 = ev.getY(0)
                    val y3 = ev.getY(1)

                    computeMidpoint(x2, y2, x3, y3, focusPoint)
                    prevFocusX = focusPoint.x
                    prevFocusY = focusPoint.y
                    spanPrevious = geometry.distanceF(x2, y2, x3, y3).toFloat()
                    skipNextDelta = true

                    listener.onGestureStart()
                    true
                } else
                    false
            }

            MotionEvent.ACTION_MOVE -> {
                return if (!twoFingerActive) {
                    // The first single-finger move after a pinch only re-anchors the origin and
                    // emits no pan, so the remaining finger does not jump from the stale down
                    // position.
                    if (pinchPending) {
                        downX = x1
                        downY = y1
                        pinchPending = false
                    } else {
                        if (isEnabled) {
                            // Measured from the long-press anchor, not from the moving pan origin,
                            // with each axis truncated toward zero (5.9 becomes 5).
                            val dx = (ev.x - lastDownX).toInt()
                            val dy = (ev.y - lastDownY).toInt()
                            val d = dx * dx + dy * dy
                            if (d > touchSlopSquared) {
                                longPressHandler.removeMessages(MSG_LONG_PRESS)
                            }
                        }

                        // The delta is incremental: the origin advances only when a non-zero pan
                        // is emitted.
                        deltaX = x1 - downX
                        deltaY = y1 - downY
                        if (deltaX != 0f || deltaY != 0f) {
                            listener.onPan(deltaX, deltaY)
                            downX = x1
                            downY = y1
                        }
                    }
                    true
                } else {
                    if (pc < 2) {
                        return false
                    }

                    if (pointerTracker.isEdgeTouch(ev)) {
                        return false
                    }

                    val x2 = ev.getX(0)
                    val x3 = ev.getX(1)
                    val y2 = ev.getY(0)
                    val y3 = ev.getY(1)

                    computeMidpoint(x2, y2, x3, y3, focusPoint)
                    val x = focusPoint.x
                    val y = focusPoint.y
                    val span = geometry.distanceF(x2, y2, x3, y3).toFloat()

                    // Steps with the fingers closer than the edge slop are dropped entirely, so
                    // the next accepted step is compared with the last accepted one.
                    if (span >= edgeSlop) {
                        focusX = x
                        focusY = y

                        spanCurrent = span
                        // A zero previous span yields 1 instead of a division by zero. A span
                        // going from 200 to 250 gives 1.25.
                        val scaleFactor = if (spanPrevious > 0f) spanCurrent / spanPrevious else 1f

                        var transX = focusX - prevFocusX
                        var transY = focusY - prevFocusY
                        if (skipNextDelta) {
                            skipNextDelta = false
                            transX = 0f
                            transY = 0f
                        }

                        listener.onScale(x, y, scaleFactor, transX, transY)

                        // The factor is per step, not cumulative, so the baseline moves on after
                        // every reported scale.
                        spanPrevious = spanCurrent
                        prevFocusX = focusX
                        prevFocusY = focusY
                    }
                    true
                }
            }
            else -> return false
        }
    }

    /**
     * The rotation detector sees every event first, whatever handleTouch returns. Up and cancel
     * always end with onGestureEnd and return true; on up, onTouchEnd has already been called.
     */
    fun onTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.actionMasked

        doubleTapDetector.onTouchEvent(ev)

        val result = handleTouch(ev)

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            val x = if (pinchPending) focusX else ev.x
            val y = if (pinchPending) focusY else ev.y

            listener.onGestureEnd(x, y)
            pinchPending = false
            return true
        }
        return result
    }

    companion object {
        /**
         * Read once when the class loads and reused for every long-press schedule.
         */
        private val tapTimeout = ViewConfiguration.getTapTimeout()
        private val longPressTimeout = ViewConfiguration.getLongPressTimeout()

        private const val MSG_LONG_PRESS = 123

        private var lastDownX: Float = 0f
        private var lastDownY: Float = 0f
    }

    /**
     * Created during construction, so it runs on the constructing thread's Looper. The weak
     * reference lets a pending message drop silently once the detector is collected.
     */
    private class LongPressHandler(gd: MapGestureDetector) : Handler() {

        private val ref: WeakReference<MapGestureDetector> = WeakReference(gd)

        override fun handleMessage(msg: Message) {
            ref.get()?.let { gd ->
                if (msg.what == MSG_LONG_PRESS) {
                    // Reports the original down position, not the current one; any move beyond the
                    // slop would already have removed the message.
                    gd.listener.onLongPress(lastDownX, lastDownY)
                }
            }
        }
    }
}
