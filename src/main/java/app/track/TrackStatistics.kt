/*
 * Holds track totals whose setters are limited to subclasses, together with three lists of points
 * and distances. Options bundles four flags with defaults and is not read by any code in this
 * class.
 */
package app.track

import android.graphics.PointF
import java.util.ArrayList

open class TrackStatistics {
    var distance = 0.0
        protected set
    var speed = 0.0
        protected set
    var accuracy = 0.0
        protected set
    var elevation = 0.0
        protected set
    var startTime = 0L
        protected set
    var endTime = 0L
        protected set
    var duration = 0L
        protected set
    var count = 0
        protected set
    private val pointList = ArrayList<PointF>()
    private val accuracyPointList = ArrayList<PointF>()
    private val distanceList = ArrayList<Double>()

    /**
     * Returns the backing list itself, not a copy, so callers' changes reach the stored data.
     */
    open val points: ArrayList<PointF>
        get() = pointList

    open val accuracyPoints: ArrayList<PointF>
        get() = accuracyPointList

    open val distances: ArrayList<Double>
        get() = distanceList

    /**
     * Only the base-metrics flag defaults to true; the other three default to false.
     */
    class Options(
        val calculateBaseMetrics: Boolean = true,
        val collectDistanceToSpeedPoints: Boolean = false,
        val collectDistanceToAccuracyPoints: Boolean = false,
        val cacheIndex2Distance: Boolean = false
    )
}
