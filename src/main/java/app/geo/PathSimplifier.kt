package app.geo

import app.track.GeoPoint
import app.track.GeoPoint2
import app.track.TrackPoint

/**
 * PathSimplifier simplifies a path of points. This implementation is
 * based on Douglas/Peucker.
 *
 * @param T
 * the type of the points
 */
class PathSimplifier<T>(dProvider: PointOps<T>, placeHolderElement: T) {

    private val ops = dProvider
    private val placeholder = placeHolderElement

    /**
     * Interface PointOps can be provided to Simplifier to handle T values.
     *
     * @param T
     * the type of the points
     */
    interface PointOps<T> {

        /**
         * Computes the square of the distance between the two given points.
         *
         * @param o1
         * the first point
         * @param o2
         * the second point
         * @return the distance
         */
        fun squaredDistance(o1: T, o2: T): Double

        /**
         * Computes the dot product of the two vectors represented by the two
         * points.
         *
         * @param o1
         * the first point
         * @param o2
         * the second point
         * @return the dot product
         */
        fun dot(o1: T, o2: T): Double

        /**
         * Subtracts the one point from the other and returns the result.
         *
         * @param o1
         * the first point (input)
         * @param o2
         * the second point (input)
         * @return the new point
         */
        fun subtract(o1: T, o2: T): T

        /**
         * Scales the given vector.
         *
         * @param v
         * the vector
         * @param t
         * the scale
         * @return a new point representing the scaled vector
         */
        fun scale(v: T, t: Double): T

        /**
         * VectorOps provides the computations to use with @{link GeoPoint}.
         */
        class VectorOps : PointOps<GeoPoint> {
            private val geometry = GeoDistance()

            override fun squaredDistance(o1: GeoPoint, o2: GeoPoint): Double {
                val distance = geometry.distance(o1, o2)
                return distance * distance
            }

            override fun dot(o1: GeoPoint, o2: GeoPoint): Double {
                return o1.dot(o2)
            }

            override fun subtract(o1: GeoPoint, o2: GeoPoint): GeoPoint {
                return o1.minus(o2)
            }

            override fun scale(v: GeoPoint, t: Double): GeoPoint {
                return v.scale(t)
            }
        }

        /**
         * PlanarOps provides the computations to use with GeoPoint2.
         */
        class PlanarOps : PointOps<GeoPoint2> {
            private val geometry = GeoDistance()

            override fun squaredDistance(o1: GeoPoint2, o2: GeoPoint2): Double {
                val distance = geometry.distance(o1, o2)
                return distance * distance
            }

            override fun dot(o1: GeoPoint2, o2: GeoPoint2): Double {
                // Latitude and longitude are treated as plain x and y components.
                return o1.latitude * o2.latitude + o1.longitude * o2.longitude
            }

            /**
             * The override must return a subtype of GeoPoint2, so GeoPoint satisfies that type
             * here.
             */
            override fun subtract(o1: GeoPoint2, o2: GeoPoint2): GeoPoint {
                return GeoPoint(o1.latitude - o2.latitude,
                        o1.longitude - o2.longitude)
            }

            override fun scale(v: GeoPoint2, t: Double): GeoPoint {
                return GeoPoint(v.latitude * t, v.longitude * t)
            }

        }
        
        class TimedPointOps : PointOps<TrackPoint> {
            private val geometry = GeoDistance()
            
            override fun squaredDistance(o1: TrackPoint, o2: TrackPoint): Double {
                val distance = geometry.distance(o1, o2)
                return distance * distance
            }

            override fun dot(o1: TrackPoint, o2: TrackPoint): Double {
                return o1.dot(o2)
            }

            override fun subtract(o1: TrackPoint, o2: TrackPoint): TrackPoint {
                return o1.subtract(o2)
            }

            override fun scale(v: TrackPoint, t: Double): TrackPoint {
                return v.scale(t)
            }
        }
    }

    /**
     * ArrayList(size) only reserves capacity, and set() on an empty list throws, so every slot is
     * filled with the placeholder first; this is what lets simplify() assign temp[k] by index.
     * Slots beyond the last used index keep the placeholder and are never read.
     */
    private fun createList(size: Int): ArrayList<T> {
        val list = ArrayList<T>(size)
        for (i in 0 until size) {
            list.add(placeholder)
        }
        return list
    }

    /**
     * Recursive Douglas/Peucker step over points[start..end], whose two ends are already kept. It
     * finds the interior point farthest from the start/end segment. If that point's squared
     * distance exceeds tol², it is marked in keep and both halves are processed. With end <= start
     * + 1 there is no interior point.
     */
    private fun simplifyRange(tol: Float, points: List<T>, start: Int, end: Int,
                              keep: IntArray) {
        if (end <= start + 1) {
            return
        }
        val d = ops.subtract(points[end], points[start]) // start->end line

        // l2 is the squared segment length; v / l2 is the fraction along the segment where point i
        // projects.
        val l2 = ops.dot(d, d)
        var dist = 0.0
        var index = start
        for (i in start + 1 until end) {
            // Compute the squared distance between point[i] and the start/end segment
            val diff = ops.subtract(points[i], points[start])
            val v = ops.dot(diff, d)
            val dist2: Double
            if (v <= 0.0f) { // point before start
                dist2 = ops.squaredDistance(points[i], points[start])
            } else if (l2 <= v) { // point after end
                dist2 = ops.squaredDistance(points[i], points[end])
            } else {
                // start - d * (-(v / l2)) equals start + d * (v / l2). For example, v / l2 = 0.25
                // gives the point a quarter of the way from start to end.
                val projection = ops.subtract(points[start], ops.scale(d, -(v / l2)))
                dist2 = ops.squaredDistance(points[i], projection)
            }
            // Only a strictly larger distance replaces the current maximum, so ties keep the
            // earliest index.
            if (!(dist2 <= dist)) {
                dist = dist2
                index = i
            }
        }
        // Squared values are compared, so no square root is needed.
        if (dist > tol * tol) { // squared
            keep[index] = 1
            simplifyRange(tol, points, start, index, keep)
            simplifyRange(tol, points, index, end, keep)
        }
    }

    /**
     * Simplifies the given path.
     *
     * @param tol
     * the minimum distance between two points
     * @param gPoints
     * a list of points
     * @return a new simplified list with a subset of points
     */
    fun simplify(tol: Float, gPoints: List<T>?): ArrayList<T> {
        if (gPoints == null) {
            return ArrayList()
        }
        if (gPoints.size < 2) {
            // A list with fewer than two points is returned as the same instance when it is an
            // ArrayList, and as a copy otherwise.
            return gPoints as? ArrayList<T> ?: ArrayList(gPoints)
        }
        val numPoints = gPoints.size
        val tol2 = tol * tol
        val temp = createList(numPoints)
        val keep = IntArray(numPoints)
        val list = ArrayList<T>()
        for (i in 0 until numPoints) {
            keep[i] = 0
        }

        // First throw out bogus points

        temp[0] = gPoints[0]
        // A point closer than tol to the last kept point is dropped. With tol 5 and points at 0, 3
        // and 7 along a line, 3 is dropped (9 < 25) and 7 is kept (49 >= 25).
        var last = 0
        var k = 1
        for (i in 1 until numPoints) {
            if (ops.squaredDistance(gPoints[i], gPoints[last]) < tol2) {
                continue
            }
            temp[k++] = gPoints[i]
            last = i
        }
        // The final point is always kept, even when it lies within tol of the last kept point, so
        // the path end is preserved.
        if (last < numPoints - 1) {
            temp[k++] = gPoints[numPoints - 1]
        }
        // After this, k is the index of the last filled entry in temp.
        k--
        keep[k] = 1 // mustkeep
        keep[0] = 1
        simplifyRange(tol, temp, 0, k, keep)
        for (i in 0 until k + 1) {
            if (keep[i] == 1) {
                list.add(temp[i])
            }
        }
        return list

    }
}
