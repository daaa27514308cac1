package app.geo

import app.track.ElevationDataSet
import app.track.GeoPoint
import app.track.GeoPoint2
import app.track.TrackPoint
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The [PathInterpolator2] implementation for [GeoPoint2] lists, in particular track points.
 */
class TrackInterpolator(path: List<GeoPoint2>) : PathInterpolator2<Any>() {

    /**
     * The points of the path.
     */
    private val points = path

    /**
     * Used to compute the total length of the path.
     */
    private val calculator = GeoDistance()

    /**
     * The total length of the originally provided path.
     */
    val totalLength: Double

    init {
        // With fewer than two points there is no segment. The walk in interpolate reads points[idx
        // - 1] with idx starting at 1.
        if (path.size < 2) throw IllegalArgumentException("path must not be null and have more than one point")

        // Computed once here. Distances passed to getPointAt are compared against this cached
        // value.
        totalLength = calculator.pathLength(path)
    }

    override fun getPointOnPath(value: Any, reuse: PathPosition?): PathPosition {
        // value must be a Number; any other type throws ClassCastException.
        return getPointAt((value as Number).toDouble(), reuse)
    }

    fun getPointAt(distance: Double, reuse: PathPosition?) =
        interpolate(points, totalLength, distance, reuse)

    private fun interpolate(
        points: List<GeoPoint2>,
        distanceOverall: Double,
        distanceOnPath: Double,
        reusePop: PathPosition?
    ): PathPosition {

        // The start and end branches set only position, bearing, time and elevation. Other fields
        // of a reused instance keep their earlier values.
        val pos = reusePop ?: PathPosition()

        var distOnPathTmp = 0.0

        // Exactly 0 returns the first point, and anything at or beyond totalLength returns the
        // last. A negative distance stops at the first segment with a negative fraction.
        when {
            (distanceOnPath == 0.0) -> {
                when {
                    points.isNotEmpty() -> {
                        setPointState(pos, points[0], 0.0)
                    }
                }
                return pos
            }
            (distanceOnPath >= distanceOverall) -> {
                val size1 = points.size - 1
                // Endpoints always get bearing 0.0.
                setPointState(pos, points[size1], 0.0)
                return pos
            }
            else -> {

                val size = points.size
                var idx = 1
                var segDist: Double = 0.0

                while (idx < size) {
                    val p1: GeoPoint2 = points[idx - 1]
                    val p2: GeoPoint2 = points[idx]

                    segDist = GeoMath.distance(p1, p2)
                    distOnPathTmp += segDist

                    // Stops at the first segment whose end reaches the target, so idx is that
                    // segment's end point.
                    if (distOnPathTmp >= distanceOnPath) break

                    idx++
                }

                // Reached only if the summed GeoMath distances fall short of distanceOnPath. The
                // last segment is then used with a fraction above 1.
                if (idx > size - 1)
                    idx = size - 1

                // Distance from the segment start to the target. Example: segments of 100 and 50
                // with a target of 120 stop at idx 2, where segDist is 50 and missing is 120 - 100
                // = 20, giving a fraction of 0.4.
                val missingSegDist = distanceOnPath - (distOnPathTmp - segDist)

                val p1 = points[idx - 1]
                val p2 = points[idx]

                // get intermediate point between the current points
                computeIntermediatePoint(
                    p1.latitude,
                    p1.longitude,
                    p2.latitude,
                    p2.longitude,
                    missingSegDist / segDist,
                    pos
                )

                // if possible, set/calculate missing stuff
                if (p1.isFixed && p2.isFixed) {
                    val diffTime = p2.time - p1.time
                    // Time is interpolated linearly with the same fraction, and only when both
                    // ends are fixed.
                    resetReuse(pos, p1.time + (diffTime * (missingSegDist / segDist)).toLong())
                } else {
                    pos.hasTime = false
                }
                when {
                    interpolateAltitude && p1 is TrackPoint -> {
                        val alt1 = p1.altitude
                        pos.altitude =
                            alt1 + ((p2 as TrackPoint).altitude - alt1) * (missingSegDist / segDist)
                        pos.hasAltitude = true
                    }
                    else -> {
                        pos.hasAltitude = false
                    }
                }
                when {
                    interpolateSpeed && p1 is TrackPoint && p1.hasAccuracy -> {
                        val speed = p1.speed
                        pos.speed =
                            (speed + ((p2 as TrackPoint).speed - speed) * (missingSegDist / segDist)).toFloat()
                        pos.hasSpeed = true
                    }
                    else -> {
                        pos.hasSpeed = false
                    }
                }
                val vi = listener
                when {
                    vi != null -> {
                        pos.elevation =
                            vi.getInterpolatedValue(
                                pos.position,
                                p1,
                                p2,
                                missingSegDist / segDist,
                                distanceOnPath
                            )
                        pos.hasElevation = true
                    }
                    else -> {
                        pos.hasElevation = false
                    }
                }
            }
        }
        return pos
    }

    /**
     * Compute an intermediate point between 2 given points and a relative distance in the range of 0..1.
     */
    private fun computeIntermediatePoint(
        lat1: Double,
        lng1: Double,
        lat2: Double,
        lng2: Double,
        pctDist: Double,
        pos: PathPosition
    ) {

        // Works in plain degree space, treating latitude and longitude as planar. The result is p1
        // + fraction * (p2 - p1).
        val distance = sqrt(((lat1 - lat2).pow(2) + (lng1 - lng2).pow(2))) * pctDist

        val theta = atan2((lng2 - lng1), (lat2 - lat1))
        val lat = lat1 + (cos(theta) * distance)
        val lng = lng1 + (sin(theta) * distance)
        // theta comes from atan2(dLng, dLat), so it is measured from north toward east, in the
        // range -180..180. Example: dLat 0 and dLng 1 give 90.
        val th = 180.0 / PI * theta

        pos.updatePosition(lat, lng, th)
    }

    /**
     * @param reuse The PathPosition from last call to reuse.
     * @param seg The point to take the state from.
     * @param dist The value stored as bearing.
     */
    private fun setPointState(reuse: PathPosition, seg: GeoPoint2, dist: Double) {
        reuse.position.set(seg)
        // Callers always pass 0.0, which ends up as the bearing.
        reuse.bearing = dist
        if (seg.isFixed)
            resetReuse(reuse, seg.time)
        else
            reuse.hasTime = false
        if (seg.isValid)
            // Endpoints take elevation directly from the point's altitude, not from the listener,
            // and hasElevation is not changed.
            reuse.elevation = seg.altitude.toDouble()
    }

    interface ValueInterpolator {
        /**
         * Calculate the 'interpolated value' for the given pre- and next point and the currently
         * already interpolated geographic position.
         *
         * @param interpolGP The prev. already interpolated [GeoPoint] on the path that corresponds
         * to the distance [absDist].
         * @param pre The [GeoPoint2] before the currently interpolated [GeoPoint] (gp).
         * @param cur The [GeoPoint2] after the currently interpolated [GeoPoint] (gp).
         * @param relDist [absDist] relative to the distance between [pre] and [cur] range of 0..1.
         * @param absDist The distance on the Path (since the beginning).
         */
        fun getInterpolatedValue(
            interpolGP: GeoPoint,
            pre: GeoPoint2,
            cur: GeoPoint2,
            relDist: Double,
            absDist: Double
        ): Double
    }

    class AltitudeInterpolator : ValueInterpolator {
        override fun getInterpolatedValue(
            interpolGP: GeoPoint,
            pre: GeoPoint2,
            cur: GeoPoint2,
            relDist: Double,
            absDist: Double
        ): Double {
            // Returns 0.0 when either end has no valid altitude.
            return if (pre.isValid && cur.isValid) {
                pre.altitude + ((cur.altitude - pre.altitude) * relDist)
            } else {
                0.0
            }
        }
    }

    class ElevationInterpolator(private val elevationDataSet: ElevationDataSet) :
        ValueInterpolator {
        override fun getInterpolatedValue(
            interpolGP: GeoPoint,
            pre: GeoPoint2,
            cur: GeoPoint2,
            relDist: Double,
            absDist: Double
        ): Double {
            // Looks up by absolute distance along the path. The points and relDist are ignored.
            return elevationDataSet.getAltitudeAt(absDist)
        }
    }

}
