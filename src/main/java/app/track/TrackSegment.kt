/*
 * Computes statistics for one track segment in its constructor and fills fields inherited from
 * TrackStatistics. One pass over the points sums the distance between neighbours, keeps the
 * highest point speed and, as the options allow, fills the inherited lists with distance-to-speed
 * points, distance-to-accuracy points and cumulative distances.
 */
package app.track

import android.graphics.PointF
import app.geo.GeoDistance
import kotlin.math.max

/**
 * A track segment statistics.
 *
 * @param segmentPoints Source array.
 * @param trackSegmentStartDist Distance from the predecessor segment's start.
 * @param config The options.
 */
open class TrackSegment(val segmentPoints: ArrayList<TrackPoint>?, trackSegmentStartDist: Double, config: TrackStatistics.Options) : TrackStatistics() {

    private val distanceCalculator = GeoDistance()

    init {
        speed = trackSegmentStartDist

        // With a null or empty list, or base metrics turned off, every inherited field except
        // speed keeps its default.
        if (config.calculateBaseMetrics && !segmentPoints.isNullOrEmpty()) {
            val size = segmentPoints.size
            var prev = segmentPoints.first()

            var idx = 0
            var dist = 0.0
            var tmpMaxSpeed = 0.0

            for (p in segmentPoints) {
                // The first point adds no distance, since prev starts as that same point.
                if (idx > 0) {
                    dist += distanceCalculator.distance(prev, p)
                    prev = p
                }

                tmpMaxSpeed = max(tmpMaxSpeed, p.speed.toDouble())

                // The cumulative distance is shifted by trackSegmentStartDist, so the collected
                // values come after the distance before this segment.
                val _dist = dist + trackSegmentStartDist
                val distF = _dist.toFloat()

                if (config.collectDistanceToSpeedPoints) {
                    points.add(PointF(distF, p.speed))
                }
                if (config.collectDistanceToAccuracyPoints) {
                    accuracyPoints.add(PointF(distF, p.accuracy))
                }

                if (config.cacheIndex2Distance) {
                    distances.add(_dist)
                }

                idx++
            }

            this.distance = dist
            this.accuracy = tmpMaxSpeed
            this.startTime = if (size > 0) segmentPoints.first().time else 0L
            this.endTime = if (size > 0) segmentPoints.last().time else 0L
            this.duration = this.endTime - this.startTime
            // Duration is in milliseconds, so 1200 over 600000 ms gives 2.0, and a zero duration
            // gives 0.0 instead of dividing by zero.
            this.elevation = if (this.duration > 0L) dist / (this.duration / 1000.0) else 0.0
            this.count = segmentPoints.size
        }
    }
}
