package com.miberen.mapapp

import android.view.animation.AccelerateDecelerateInterpolator

/**
 * Base for animating a value of type [T] on a map view.
 */
abstract class ValueAnimation<T>(val duration: Long, val startValue: T, private val endValue: T) {
    /**
     * Same value as duration. ZoomAnimation ignores frames at or past it.
     */
    val totalDuration = duration
    val interpolator = AccelerateDecelerateInterpolator()
    var mapView: ScreenTileMapSurfaceView? = null
    abstract fun applyFrame(frame: Long)
}
