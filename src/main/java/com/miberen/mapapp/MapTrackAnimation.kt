/*
 * Plays back a recorded track by having a main-looper Handler repost an empty message every
 * animUpdate milliseconds. Each tick moves forward by distance through trackCursor or by time
 * through the PathInterpolator that initASyncModeTime builds. It fills the shared pointOnPath,
 * formats distance and time, hands them to the AnimationListener and keeps the seek bar in step.
 * togglePlayPause starts or pauses the loop. A user drag on the seek bar sets stopped, so the
 * running loop ends on its next tick and the position follows the bar instead.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import app.geo.DateFormatter
import app.geo.Measure
import app.geo.PathInterpolator
import app.geo.PathPosition
import app.geo.TrackInterpolator
import app.geo.UnitFormatter
import app.track.TrackPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.ceil

class MapTrackAnimation(
    private val context: Context,
    private val mode: AnimationMode,
    private val root: View,
    private val btPlayWalk: ImageButton,
    private val seekbarWalk: SeekBar,
    private val callback: AnimationListener,
    private val animUpdate: Int = 20
) {

    /**
     * Multiplier on each tick's step in both modes; a value of 2 doubles the distance or the time
     * advanced per tick.
     */
    var speed: Int = 1
    private var playing = false
    /**
     * Set by a pause or a user seek; a running loop checks it and ends on its next tick.
     */
    private var stopped = false
    private var track: PathInterpolator? = null
    private var trackCursor: TrackInterpolator? = null
    /**
     * Distance-mode position, in the same units as the cursor's totalLength and the seek bar
     * progress.
     */
    private var distanceProgress = 0.0
    /**
     * Absolute track time in milliseconds for time mode; the seek bar shows it as whole seconds
     * after startTime.
     */
    private var timeProgress = 0L

    private val timeFormatter = DateFormatter(context)
    var formattedTime = ""
    private var distString: String = ""

    /**
     * The handler is created on first use, bound to the main looper, so every tick runs on the UI
     * thread that owns the views.
     */
    private val handlerLazy = lazy { AnimationHandler() }
    private val handler: Handler
        get() = handlerLazy.value

    /**
     * One result object is reused by every tick and seek and then handed to the listener, so its
     * contents change on the next update.
     */
    private val pointOnPath = PathPosition()

    private val distanceFormatter = Measure()

    /**
     * Distance per tick at speed 1: the default animUpdate of 20 gives 50 ticks per second, so 40
     * / 50 = 0.8 per tick, or 40 units per second.
     */
    private val speedFactor = 40 / (1000.0 / animUpdate)

    enum class AnimationMode {
        Distance,
        Time
    }

    interface AnimationListener {
        /**
         * Called when the state of the animation gets changed; start or end of an animation.
         */
        fun onTrackStateChanged(startedOrStopped: Boolean, pointOnPathResult: PathPosition)

        /**
         * Called for each update of the position.
         *
         * @param pointOnPathResult result object with the current position on the track.
         * @param dist The formatted distance the user moved along the track.
         * @param time The formatted time in which the user moved along the track.
         */
        fun update(pointOnPathResult: PathPosition, dist: String, time: String? = null)
    }

    /**
     * Any message runs one step for the current mode, and that step reposts itself to keep the
     * loop going.
     */
    private inner class AnimationHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (mode) {
                AnimationMode.Distance -> advanceByDistance()
                AnimationMode.Time -> advanceByTime()
            }
        }

        private fun advanceByDistance() {
            trackCursor?.let { cursor ->
                cursor.getPointAt(distanceProgress, pointOnPath)
                seekbarWalk.progress = distanceProgress.toInt()
                distString = formatPoint(pointOnPath)
                callback.update(pointOnPath, distString)

                // The loop continues while not stopped and not past totalLength, so the last step
                // can overshoot the end by up to one step before stopping.
                if (!stopped && !(distanceProgress > cursor.totalLength)) {
                    distanceProgress += speed * speedFactor
                    handler.sendEmptyMessageDelayed(0, animUpdate.toLong())
                    return
                }
                stopAnimation()
            }
        }

        /**
         * The step is (1000 / animUpdate) * speed ms using integer division; with animUpdate 20
         * and speed 1 that is 50 ms of track time every 20 ms, so playback runs 2.5 times faster
         * than real time.
         */
        private fun advanceByTime() {
            track?.let { track ->
                val increment = (1000 / animUpdate) * speed

                track.positionAt(timeProgress, pointOnPath)
                formattedTime = formatTime(pointOnPath.time)
                distString = formatPoint(pointOnPath)
                updateSeekBar(timeProgress)
                callback.update(pointOnPath, distString, formattedTime)

                timeProgress += increment

                if (!stopped) {
                    // Once past endTime, the time is clamped to endTime so the bar lands on its
                    // final second before the loop stops.
                    if (timeProgress <= this@MapTrackAnimation.track!!.endTime) {
                        handler.sendEmptyMessageDelayed(0, animUpdate.toLong())
                        return
                    }
                    timeProgress = this@MapTrackAnimation.track!!.endTime
                    updateSeekBar(timeProgress)
                }
                stopAnimation()
            }
        }

        /**
         * Drops any pending tick, clears playing and lets the screen turn off again.
         */
        private fun stopAnimation() {
            removeMessages(0)
            playing = false
            updatePlayButton()
            root.keepScreenOn = false
        }
    }

    /**
     * Builds the distance, then the formatted speed in parentheses, and adds an elevation line
     * only when the current point has elevation.
     */
    val infoText: String
        get() {
            val target = StringBuilder(distString)
                .append(" (").append(UnitFormatter.formatSpeed(pointOnPath.speed.toDouble(), distanceFormatter).formatWithValue(context)).append(")")
            if (pointOnPath.hasElevation) {
                target.append("\n").append(context.getString(R.string.elevation)).append(": ").append(UnitFormatter.formatAltitude(pointOnPath.elevation, distanceFormatter).formatWithValue(context))
            }
            return target.toString()
        }

    private fun formatPoint(pointOnPathResult: PathPosition): String {
        return formatDistance(pointOnPathResult.pathDistance)
    }

    private fun formatTime(time: Long): String {
        return timeFormatter.formatTime(time)
    }

    private fun updateSeekBar(time: Long) {
        track?.let {
            // Time-mode progress is whole seconds since startTime; for example, 65,400 ms after
            // the start gives 65.
            seekbarWalk.progress = ((time - it.startTime) / 1000.0).toInt()
        }
    }

    private fun updatePlayButton() {
        // Selected means idle: it is true when not playing or after a pause or seek has set
        // stopped.
        btPlayWalk.isSelected = playing.not() || stopped
    }

    init {
        seekbarWalk.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Only user drags act here, so the progress updates written by the ticks never stop
            // playback.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Stops a running loop on its next tick, and the next toggle resumes from the
                    // dragged position.
                    stopped = true
                    updatePlayButton()
                    when (mode) {
                        AnimationMode.Time -> seekByTime(progress)
                        AnimationMode.Distance -> seekByDistance(progress)
                    }
                }
            }

            private fun seekByDistance(progress: Int) {
                if (trackCursor != null) {
                    distanceProgress = progress.toDouble()
                    trackCursor!!.getPointAt(distanceProgress, pointOnPath)
                    distString = formatDistance(distanceProgress)
                    callback.update(pointOnPath, distString)
                }
            }

            // Maps the bar's seconds back to absolute time, so progress 65 becomes startTime plus
            // 65,000 ms.
            private fun seekByTime(progress: Int) {
                track?.let { track ->
                    val time = track.startTime + progress * 1000
                    track.positionAt(time, pointOnPath)
                    formattedTime = formatTime(time)
                    distString = formatPoint(pointOnPath)
                    callback.update(pointOnPath, distString, formattedTime)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun formatDistance(distance: Double): String {
        return UnitFormatter.formatDistanceInUnit(distance, distanceFormatter).formatWithValue(context)
    }

    /**
     * Returns false without doing anything for fewer than two points. Otherwise it returns true at
     * once while the interpolator is built on a background dispatcher and then applied on the main
     * thread. Until that finishes, track is null, so a time-mode tick does nothing and posts no
     * next tick.
     */
    fun initASyncModeTime(trackPoints: ArrayList<TrackPoint>): Boolean {
        return if (trackPoints.size < 2) {
            false
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                val pathInterpolator = withContext(Dispatchers.Default) {
                    PathInterpolator(trackPoints)
                }
                track = pathInterpolator
                // The bar's max is the duration rounded up to whole seconds; for example, 90,500
                // ms gives 91.
                seekbarWalk.max = ceil(pathInterpolator.duration / 1000.0).toInt()
                pathInterpolator.positionAt(0L, pointOnPath)
                distString = formatPoint(pointOnPath)
                formattedTime = formatTime(pointOnPath.time)
                callback.onTrackStateChanged(true, pointOnPath)
            }
            true
        }
    }

    fun togglePlayPause() {
        playing = playing.not()
        // A pending seek (stopped) resumes playback even when the flip has just made playing
        // false.
        if (playing || stopped) {
            root.keepScreenOn = true
            when (mode) {
                AnimationMode.Time -> {
                    track?.let { track ->
                        timeProgress = (track.startTime + seekbarWalk.progress * 1000)
                        // Starting within two seconds of the end rewinds to startTime, so play
                        // restarts instead of ending at once.
                        if (abs(track.endTime - timeProgress) < 2000) {
                            timeProgress = track.startTime
                        }
                    }
                }
                AnimationMode.Distance -> Unit
            }
            stopped = false
            // Starts the loop with an immediate tick; later ticks are delayed by animUpdate.
            handler.sendEmptyMessage(0)
        } else {
            stopped = true
            handler.removeMessages(0)
            root.keepScreenOn = false
        }
        updatePlayButton()
    }
}
