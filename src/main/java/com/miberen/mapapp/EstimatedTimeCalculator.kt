package com.miberen.mapapp

import kotlin.math.abs
import kotlin.math.exp

/**
 * The estimated travel time of a route, filled by [EstimatedTimeCalculator.calculate].
 */
class EstimatedTime {

    private var duration = 0L

    /**
     * @return the estimated duration in milliseconds.
     */
    fun getDuration(): Long = duration

    internal fun set(durationMillis: Long) {
        duration = durationMillis
    }
}

/**
 * Estimates the time to travel a distance at a given speed. A slope slows the travel down the
 * way Tobler's hiking function does; on flat ground (slope 0) the time is length / speed.
 */
class EstimatedTimeCalculator {

    /**
     * @param length the distance in meters.
     * @param speed the speed on flat ground in m/s.
     * @param slope the average slope as rise over run (0.1 is 10 % uphill).
     * @param reuse the result instance to fill.
     * @return [reuse], holding the estimated duration.
     */
    fun calculate(length: Float, speed: Float, slope: Float, reuse: EstimatedTime): EstimatedTime {
        if (speed <= 0f || length <= 0f) {
            reuse.set(0L)
            return reuse
        }
        // Tobler: v = 6 * exp(-3.5 * |s + 0.05|) km/h; divided by its flat value so that the
        // given speed holds for slope 0.
        val factor = exp(-3.5 * abs(slope + 0.05)) / exp(-3.5 * 0.05)
        val effectiveSpeed = speed * factor
        reuse.set((length / effectiveSpeed * 1000.0).toLong())
        return reuse
    }
}
