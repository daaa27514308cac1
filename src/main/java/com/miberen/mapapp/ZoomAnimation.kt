package com.miberen.mapapp

import app.geo.AppLog

/**
 * [ValueAnimation] to handle the change in zoom.
 *
 * @param duration Duration in milliseconds.
 * @param startZoom Start zoom level.
 * @param endZoom End zoom level.
 */
@Suppress("unused")
class ZoomAnimation(duration: Long, startZoom: Double, endZoom: Double) : ValueAnimation<Double>(duration,
        startZoom, endZoom) {

    private val zoomDelta = endZoom - startZoom

    override fun applyFrame(frame: Long) {
        mapView?.apply {
            if (frame < totalDuration) {
                // frame is elapsed time in the unit of duration, so the fraction lies in [0, 1).
                val interpolation = interpolator.getInterpolation((frame.toFloat() / duration))
                val scaledZoom = startValue + interpolation * zoomDelta
                // Splits the zoom into an integer level and a base scale in [1, 2). For example,
                // start 10, end 12, interpolation 0.25 gives 10.5, so level 10 and scale 1.5.
                val level = Math.floor(scaledZoom).toInt()
                val baseScale = (scaledZoom - level).toFloat() + 1f

                // The level is changed only when it differs, and the base scale is set on every
                // frame.
                if (level != zoomLevel) {
                    setZoomLevelIfSupported(level)
                }
                setBaseScale(baseScale)
                AppLog.i("zoom: $level, baseScale: $baseScale")
            }
        }
    }
}
