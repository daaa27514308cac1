package app.geo

import app.track.TrackPoint

/**
 * Interpolator for paths of track points, taking the time duration of the
 * path into account.
 */
class PathInterpolator
/**
 * Constructor.
 *
 * @param path
 * the track points of the path; at least two points are required.
 */
(private val path: List<TrackPoint>) : PathInterpolator2<Any?>() {

    /**
     * @return the length of the path.
     */
    val length: Double

    // Helper to compute the Path length
    private val helper = GeoDistance()

    /**
     * @return the startTime as defined by the first Point with time from trk.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    val startTime: Long

    /**
     * @return the endTime as defined by the last Point with time from trk.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    val endTime: Long

    /**
     * @return the complete duration in milli seconds.
     */
    val duration: Long

    // Times come from the first and last points, so the points are expected in ascending time
    // order.
    init {
        if (path.size < 2) {
            throw IllegalArgumentException(
                "path must not be null and have more than one point")
        }
        length = helper.pathLength(path)
        startTime = path[0].time
        endTime = path[path.size - 1].time
        duration = endTime - startTime
    }

    // Computes the position on the path at the given time.
    private fun computeAt(points: List<TrackPoint>, timeOnPath: Long,
                          reusePop: PathPosition?): PathPosition {
        var pos = reusePop
        if (pos == null) {
            pos = PathPosition()
        }
        // Times at or before the start clamp to the first point, with a path distance of 0.
        if (timeOnPath <= startTime) {
            if (!points.isEmpty()) {
                setStartPoint(pos, points[0], 0.0)
                pos.pathDistance = 0.0
                pos.hasLength = true
            }
            return pos
        }
        val size = points.size
        // Times at or after the end clamp to the last point, with the full path length.
        if (timeOnPath >= endTime) {
            setStartPoint(pos, points[size - 1], 0.0)
            pos.pathDistance = length
            pos.hasLength = true
            return pos
        }

        var delta: Double
        var d: Double
        var prev: TrackPoint
        var next: TrackPoint
        var t: Long
        var t1: Long
        var dist = 0.0
        t = startTime
        t1 = t
        var i = 1
        // This loop stops at the first segment whose end time reaches timeOnPath. Segment
        // durations add up to endTime - startTime, so it always breaks with i < size. dist sums
        // only the segments fully passed.
        while (i < size) {
            prev = points[i - 1]
            next = points[i]
            delta = segmentDuration(prev, next).toDouble()
            t += delta.toLong()
            if (t >= timeOnPath) {
                break
            }
            dist += helper.distance(prev, next)
            t1 += delta.toLong()
            i++
        }
        // t - (t - t1) is t1, the segment start, so delta is the time elapsed into the segment.
        // Because t1 < timeOnPath <= t, the divisor is positive and d lies in (0, 1]. For a
        // segment from 1000 to 3000 ms, time 1500 gives d = 0.25.
        delta = (timeOnPath - (t - (t - t1))).toDouble()
        prev = points[i - 1]
        next = points[i]
        d = delta / (t - t1).toDouble()
        interpolateSegment(x1 = prev.latitude, y1 = prev.longitude, x2 = next.latitude, y2 = next.longitude, factor = d, pos = pos)
        pos.pathDistance = dist + helper.distance(prev, pos.position)
        pos.hasLength = true

        // interpolate time
        t = next.time - prev.time
        resetReuse(pos, prev.time + (t * d).toLong())

        // interpolate altitude
        if (interpolateAltitude) {
            pos.altitude = prev.altitude + (next.altitude - prev.altitude) * d
            pos.hasAltitude = true
        } else {
            pos.hasAltitude = false
        }

        // interpolate speed
        if (interpolateSpeed && prev.hasAccuracy) {
            pos.speed = (prev.speed + (next.speed - prev.speed) * d).toFloat()
            pos.hasSpeed = true
        } else {
            pos.hasSpeed = false
        }
        val l = listener
        if (l != null) {
            // With a listener set, it supplies the elevation for the interpolated position.
            pos.elevation = l.getInterpolatedValue(pos.position, prev, next, d, dist)
            pos.hasElevation = true
        } else {
            pos.hasElevation = false
        }

        return pos
    }

    private fun interpolateSegment(x1: Double, y1: Double, x2: Double,
                                   y2: Double, factor: Double, pos: PathPosition) {
        // The interpolation is planar, with latitude as x and longitude as y; the result is start
        // + factor * (end - start).
        val distance = Math.sqrt(Math.pow(x1 - x2, 2.0) + Math.pow(y1 - y2, 2.0))
        val addp_alpha = Math.atan2(y2 - y1, x2 - x1)
        val addp_r = distance * factor
        // the bearing is converted from radians to degrees
        pos.updatePosition(x1 + Math.cos(addp_alpha) * addp_r, y1 + Math.sin(addp_alpha) * addp_r, addp_alpha * 57.29577951308232)
    }

    private fun segmentDuration(pre: TrackPoint, cur: TrackPoint): Long {
        val start = pre.time
        val end = cur.time
        return end - start
    }

    private fun setStartPoint(pos: PathPosition, point: TrackPoint, bearing: Double) {
        pos.position.set(point)
        pos.bearing = bearing
        resetReuse(pos, point.time)
        pos.hasAltitude = false
        pos.hasSpeed = false
        pos.hasElevation = false
        // For invalid points, a reused position keeps its previous elevation.
        if (point.isValid) {
            pos.elevation = point.altitude.toDouble()
        }
    }

    override fun getPointOnPath(value: Any?, reuse: PathPosition?): PathPosition {
        // value must be a Number giving the time; any fractional part is truncated, and null or
        // non-numbers throw.
        return positionAt((value as Number).toLong(), reuse)
    }

    /**
     * The only important method that can be used to interpolate
     * `GeoPoint` and meta information where meta information is computed
     * out of the path.
     *
     * @param time
     * the time to compute the position on path for.
     * @param reuse
     * an optional PathPosition instance to store the result within.
     * @return the resulting position data.
     */
    fun positionAt(time: Long, reuse: PathPosition?): PathPosition {
        return computeAt(path, time, reuse)
    }
}
