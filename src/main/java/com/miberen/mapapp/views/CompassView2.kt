/*
 * Draws a compass with a range-finding view of a target onto a SurfaceView, using its own render
 * thread. The sensor callback stores the azimuth, and the host supplies the own and target
 * positions through setLocation and setTarget. RenderThread loops while the surface exists. Each
 * pass locks the canvas, grows the pulse radius, draws the rotated rings and cross, then the
 * target dot or an edge arrow, then the distance text. The surface callbacks start and join that
 * thread. setSize and each frame lock on the SurfaceHolder, so size changes never land in the
 * middle of a frame.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Typeface
import android.location.Location
import android.media.SoundPool
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.animation.AccelerateDecelerateInterpolator
import app.geo.CompassSensor
import app.geo.GeoMath
import app.geo.Measure
import app.geo.UnitFormatter
import kotlin.math.roundToInt

/**
 * Compass view that draws the own position, a target and the distance to it on a surface.
 */
class CompassView2(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs),
    SurfaceHolder.Callback, CompassSensor.OrientationListener {
    companion object {
    }

    /**
     * Replaced with a fresh thread in surfaceCreated once the old one has terminated, because a
     * Thread can only be started once.
     */
    private var renderThread: RenderThread

    private var location: Location? = null
    private var bearing = 0f

    /** Don't draw a target if 'null' **/
    private var target: Location? = null

    /**
     * Reused by projectToScreen on every frame so that no PointF is allocated per frame.
     */
    private var targetPoint = PointF()

    private var soundPool: SoundPool? = null
    private var soundId: Int = 0
    /**
     * Once set, it stops the sound from replaying on later frames while the target stays on
     * screen.
     */
    private var soundPlayed = false

    /**
     * Cycles from 0 to 9 through nextPulseColor and selects the point on the easing curve.
     */
    private var animStep = 0

    /**
     * Written and read on the render thread inside the holder lock; it grows from 8 toward 64 and
     * then wraps back to 8.
     */
    private var pulseRadius = 8f
    private val interpolator = AccelerateDecelerateInterpolator()

    private val distanceFormat = Measure()

    private val whitePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL_AND_STROKE
    }

    private val accuracyPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = 2f
        color = Color.parseColor("#553333dd")
    }

    private val ringPaint = Paint().apply {
        color = Color.parseColor("#222222")
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    private val crossPaint = Paint().apply {
        color = Color.parseColor("#cc33cd")
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 1f
    }

    private val pulsePaint = Paint().apply {
        color = Color.parseColor("#55cc11cd")
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    private val textPaint = Paint().apply {
        color = Color.parseColor("#111112")
        textSize = 10f
        typeface = Typeface.SANS_SERIF
        textAlign = Paint.Align.RIGHT
    }


    private val orientationTracker: CompassSensor

    /**
     * Registering the callback here means surfaceCreated, surfaceChanged and surfaceDestroyed
     * drive the render thread's lifetime.
     */
    init {
        val sh = holder
        sh.addCallback(this)
        renderThread = RenderThread(sh)
        isFocusable = true

        orientationTracker = CompassSensor(context)
    }

    /**
     * Create the colors for the progress effect.
     */
    private fun nextPulseColor(): Int {
        // Wrapping before use keeps the interpolation input in the range 0.0 to 0.9.
        if (animStep >= 10) {
            animStep = 0
        }
        // The red channel eases from 170 up to just under 255, with blue fixed at 0x33 and alpha
        // 0. For step 0, brightness is 170, giving 0xAA0033. drawFrame ORs in the alpha.
        var brightness = (interpolator.getInterpolation(animStep / 10f) * 85).toInt()
        brightness += 170
        animStep++

        return brightness shl 16 or 0x33
    }

    /**
     * Project the location to a point in the canvas
     *
     * @param reusePoint the point to reuse
     * @return a Point or `null`
     */
    private fun projectToScreen(point: Location?, reusePoint: PointF): PointF? {
        // Returns null until both the own position and the given point are known; otherwise it
        // fills and returns the same reusePoint.
        if (location == null || point == null) return null

        // These are the view's own width and height, not the render thread's copies, and they give
        // the screen centre where the own position sits.
        val w = width / 2
        val h = height / 2

        val tlat = point.latitude
        val tlon = point.longitude

        val clat = location!!.latitude
        val clon = location!!.longitude

        // North–south offset: the distance along the own longitude, halved. A target north of the
        // own position gets a negative y, so it is drawn above the centre. For example, 100 units
        // north on a 400 px tall view gives y = 200 − 50 = 150.
        var yy = GeoMath.distance(tlat, clon, clat, clon) * 0.5
        if (tlat > clat) yy *= -1.0

        // East–west offset: the distance along the own latitude, halved and negated when the
        // target lies to the west.
        var xx = GeoMath.distance(clat, tlon, clat, clon) * 0.5
        if (tlon < clon) xx *= -1.0

        // Rounded to whole pixels. The result can lie outside the view, and drawFrame checks for
        // this.
        reusePoint.x = (xx + w).roundToInt().toFloat()
        reusePoint.y = (yy + h).roundToInt().toFloat()

        return reusePoint
    }

    override fun onAccuracy(accuracy: Int) {
    }

    /**
     * Only the bearing is stored here. The render thread reads it on its next frame.
     */
    override fun onAzimuth(azimuth: Float, accuracy: Int) {
        bearing = azimuth
        postInvalidate()
    }

    /**
     * The sensor runs only while the view is attached and is skipped in the layout editor.
     * onDetachedFromWindow undoes this.
     */
    override fun onAttachedToWindow() {
        if (!isInEditMode) orientationTracker.startListening(this)

        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        orientationTracker.stopListening(this)

        super.onDetachedFromWindow()
    }

    fun setLocation(loc: Location) {
        this.location = loc
    }

    fun setTarget(target: Location) {
        this.target = target
    }

    /**
     * Forwards the new surface size to the render thread, which draws using its own width and
     * height.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        renderThread.setSize(width, height)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // A new surface after an earlier destroy finds the old thread terminated, so a new one is
        // built before start.
        if (renderThread.state == Thread.State.TERMINATED) {
            // a finished thread can't be started again
            renderThread = RenderThread(holder)
        }
        renderThread.setRunning(true)
        renderThread.start()
    }

    /**
     * Clearing the flag ends the run loop after its current pass. join is retried on interruption
     * so the method returns only after the thread has stopped drawing to the surface.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        var retry = true
        renderThread.setRunning(false)
        while (retry) {
            try {
                renderThread.join()
                retry = false
            } catch (e: InterruptedException) {
            }
        }
    }

    private inner class RenderThread(private val surfaceHolder: SurfaceHolder) : Thread() {
        /**
         * Volatile so the UI thread's setRunning(false) is seen by the loop in run.
         */
        @Volatile
        private var running = true

        /**
         * Set through setSize under the holder lock. They stay 0 until surfaceChanged runs.
         */
        private var width = 0f
        private var height = 0f

        private val backgroundPaint = Paint().apply {
            color = Color.BLACK
            style = Paint.Style.FILL
        }

        /**
         * The actual [Canvas] rendering.
         */
        private fun drawFrame(canvas: Canvas) {
            val centerX = width / 2f
            val centerY = height / 2f
            // Rotating by 360 − azimuth counters the device heading, so the North line keeps
            // pointing north as the phone turns.
            val anglePos = 360 - bearing
            val innerSpacing = 8f

            // Draw background
            canvas.drawRect(0f, 0f, width, height, backgroundPaint)

            // Everything up to restore is drawn in the rotated frame.
            canvas.save()

            canvas.rotate(anglePos, centerX, centerY)
            canvas.drawCircle(centerX, centerY, innerSpacing, crossPaint)
            canvas.drawCircle(centerX, centerY, innerSpacing * 2, crossPaint)
            canvas.drawCircle(centerX, centerY, innerSpacing * 3, crossPaint)
            canvas.drawCircle(centerX, centerY, innerSpacing * 4, crossPaint)

            // North
            canvas.drawLine(centerX, 0f, centerX, centerY - innerSpacing, crossPaint)
            // South
            canvas.drawLine(centerX, centerY + innerSpacing, centerX, height, crossPaint)
            // West
            canvas.drawLine(0f, centerY, centerX - innerSpacing, centerY, crossPaint)
            // East
            canvas.drawLine(centerX + innerSpacing, centerY, width, centerY, crossPaint)


            // Without either position, only the rings and cross are drawn.
            if (location != null && target != null) {
                /*
                 * draw target marker
                 */
                pulsePaint.color = 0xaa33ee33.toInt()
                canvas.drawCircle(centerX, centerY, pulseRadius, pulsePaint)
                pulsePaint.color = 0xaa00bb00.toInt()
                canvas.drawCircle(centerX, centerY, pulseRadius + 4, pulsePaint)

                // The third ring appears only after the pulse has grown past 12 px, so it never
                // gets a radius below 8.
                if (pulseRadius > 12) {
                    canvas.drawCircle(centerX, centerY, pulseRadius - 4, pulsePaint)
                }

                // Accuracy circle radius: the reported accuracy if it is above 8, else 8. Accuracy
                // 20 gives a 20 px circle; accuracy 5 gives 8 px.
                canvas.drawCircle(centerX, centerY, if (location!!.hasAccuracy() && location!!.accuracy > 8f) location!!.accuracy else 8f, accuracyPaint)

                if (projectToScreen(target, targetPoint) != null) {
                    // A target projected past any edge gets an arrow instead of a dot. Adding 180
                    // to the target-to-own bearing turns it toward the target.
                    if (targetPoint.x < 0 || targetPoint.x > width || targetPoint.y < 0 || targetPoint.y > height) {
                        // point OUTSIDE the visible map area, so rotate arrow to point to the target
                        canvas.rotate(target!!.bearingTo(location) + 180, centerX, centerY)
                        // Two short strokes near the top of the rotated canvas form the arrowhead.
                        canvas.drawLine(centerX, 2f, centerX - 6, 8f, ringPaint)
                        canvas.drawLine(centerX, 2f, centerX + 6, 8f, ringPaint)
                    } else {
                        // The sound fires on the first frame the target is inside the view, and
                        // only when a SoundPool is set.
                        if (!soundPlayed && soundPool != null) {
                            soundPool!!.play(soundId, 1f, 1f, 1, 0, 1f)
                            soundPlayed = true
                        }

                        val color = nextPulseColor()
                        // The dot radius: half the accuracy with a translucent fill, or a 4 px
                        // opaque dot.
                        val dotRadius = if (location!!.hasAccuracy() && location!!.accuracy > 8f) {
                            // Accuracy 20 gives a 10 px dot with 0xaa alpha over the pulse colour.
                            // Without usable accuracy, the fallback is a 4 px opaque dot.
                            whitePaint.color = 0xaa000000.toInt().or(color)
                            (location!!.accuracy * 0.5).toFloat()
                        } else {
                            whitePaint.color = 0xff000000.toInt().or(color) // opaque
                            4f
                        }

                        canvas.drawCircle(targetPoint.x, targetPoint.y, dotRadius, whitePaint)
                    }
                    // Undoing the rotation here keeps the distance and accuracy text upright.
                    canvas.restore()

                    // The distance text is right-aligned at the bottom-right corner, innerSpacing
                    // px above the bottom edge.
                    val distance = UnitFormatter.formatDistanceSettings(location!!.distanceTo(target!!).toDouble(), true, distanceFormat)
                    val s = distance.formatWithValue(context.applicationContext)
                    textPaint.textAlign = Paint.Align.RIGHT
                    canvas.drawText(s, width - 2, height - innerSpacing, textPaint)

                    // The accuracy value is drawn left-aligned at the top-left. The align is reset
                    // each time because the same paint serves both texts.
                    if (location!!.hasAccuracy()) {
                        textPaint.textAlign = Paint.Align.LEFT
                        canvas.drawText("±" + location!!.accuracy, 2f, 14f, textPaint)
                    }
                }
            }
        }

        fun setRunning(thread_running: Boolean) {
            running = thread_running
        }

        fun setSize(w: Int, h: Int) {
            // Holds the same lock as the drawing block in run, so width and height never change
            // during a frame.
            synchronized(surfaceHolder) {
                width = w.toFloat()
                height = h.toFloat()
            }
        }

        override fun run() {
            // Each pass locks the canvas, advances the pulse and draws under the holder lock. It
            // then sleeps 40 ms and posts the canvas in finally. The pulse therefore needs about
            // 70 passes to go from 8 to 64.
            while (running) {
                var c: Canvas? = null
                try {
                    c = surfaceHolder.lockCanvas(null)
                    synchronized(surfaceHolder) {
                        if (pulseRadius < 64) {
                            pulseRadius += 0.8f
                        } else {
                            pulseRadius = 8f
                        }
                        // lockCanvas returns null while the surface is not valid; that frame is skipped.
                        if (c != null) drawFrame(c)
                    }

                    // The sleep sits inside the outer try, so each frame is posted only after the
                    // pause.
                    try {
                        Thread.sleep(40)
                    } catch (e: InterruptedException) {
                    }

                } finally {
                    if (c != null) {
                        surfaceHolder.unlockCanvasAndPost(c)
                    }
                }
            }
        }
    }
}
