/*
 * Holds geographic helpers that work on latitude/longitude pairs: path lengths summed segment by
 * segment, zoom selection to fit a box into a view, planar segment intersection and interpolation
 * in degrees, box clipping tests with four-bit outcodes, value wrapping and number formatting.
 * Ground distances all go through one shared GeoDistance instance in the companion. Intersection,
 * interpolation and clipping instead treat degrees as flat x/y, with longitude as x and latitude
 * as y. pointAtDistance uses both: it measures segments by ground distance, then interpolates
 * within the chosen segment in degrees. Several companion functions are plain aliases that forward
 * to another one.
 */
package app.geo

import app.track.BoundingBox
import app.track.GeoPoint
import app.track.GeoPoint2
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@Suppress("MemberVisibilityCanBePrivate")
class GeoMath {

    /**
     * Decides whether the segment touches the box using outcodes. Both zero accepts and a shared
     * bit rejects; otherwise the outside end is clipped to the box edge its outcode names, and
     * only that end's outcode is recomputed from the clip point. The clip point is always derived
     * from the original two endpoints, because lineStart and lineEnd are never replaced. If no
     * pass decides, the method returns true.
     */
    fun segmentIntersects(lineStart: GeoPoint2, lineEnd: GeoPoint2, bbox: BoundingBox): Boolean {
        var outcode0 = outcode(lineStart, bbox)
        var outcode1 = outcode(lineEnd, bbox)
        var outcodeOut: Int
        var x = 0.0
        var y = 0.0
        val top = bbox.north
        val bottom = bbox.south
        val right = bbox.east
        val left = bbox.west
        // at most three clipping passes
        var pass = 0
        do {
            if ((outcode0 or outcode1) == 0) {
                // bitwise OR is 0: both points inside rectangle, trivially accept and exit loop
                return true
            } else if ((outcode0 and outcode1) != 0) {
                // bitwise AND is not 0: both points share an outside zone (LEFT, RIGHT, TOP,
                // or BOTTOM), so both must be outside rectangle, trivially reject and exit loop
                return false
            } else {
                // failed both tests, so calculate the line segment to clip
                // from an outside point to an intersection with rectangle
                // At least one point is outside the clip rectangle; pick it.
                outcodeOut = if (outcode0 > 0) outcode0 else outcode1
                val x0 = lineStart.longitude
                val x1 = lineEnd.longitude
                val y0 = lineStart.latitude
                val y1 = lineEnd.latitude
                // Differences are taken start to end and used only as the line's direction, so the
                // formulas below work whichever end is outside.
                val yGridDiff = y1 - y0
                val xGridDiff = x1 - x0
                // Now find the intersection point;
                // use formulas y = y0 + slope * (x - x0), x = x0 + (1 / slope) * (y - y0)
                if (outcodeOut and (1 shl 3) > 0) { // topmost point is at this parallel
                    // yGridDiff cannot be zero here: the north bit is set on only one end, so the
                    // other end lies at or below top. Example: start (lat 0, lon 0), end (lat 10,
                    // lon 10) and top 5 give x = 0 + 10 * 5 / 10 = 5.
                    x = x0 + xGridDiff * (top - y0) / yGridDiff
                    y = top
                } else if (outcodeOut and (1 shl 2) > 0) { // lowest point is at this parallel
                    x = x0 + xGridDiff * (bottom - y0) / yGridDiff
                    y = bottom
                } else if (outcodeOut and (1 shl 1) > 0) { // rightmost point is at this meridian
                    // Reached only when neither the north nor the south bit is set, so xGridDiff
                    // is nonzero for the same reason as above.
                    y = y0 + yGridDiff * (right - x0) / xGridDiff
                    x = right
                } else {
                    // leftmost point is at this meridian
                    y = y0 + yGridDiff * (left - x0) / xGridDiff
                    x = left
                }
                // Only the outcode of the clipped end is updated; the endpoints stay unchanged.
                if (outcodeOut == outcode0) {
                    outcode0 = outcode(x, y, bbox)
                } else {
                    outcode1 = outcode(x, y, bbox)
                }
            }
        } while (pass++ < 2)
        return true
    }

    companion object {

        /**
         * Shared by every distance and path-length helper below; results are in whatever units
         * GeoDistance returns.
         */
        private val calculator = GeoDistance()

        private val cacheLazy: Lazy<GeodesicCalculator.SphericalCalculator> =
            lazy { GeodesicCalculator.SphericalCalculator() }

        /**
         * US symbols keep '.' as the decimal separator under any default locale; up to nine
         * fraction digits are printed and trailing zeros are dropped.
         */
        private val coordsFormat: DecimalFormat =
            DecimalFormat("##.#########", DecimalFormatSymbols(Locale.US))

        /**
         * At most one fraction digit, also used by formatSpeed; for example, 12.34 formats as
         * "12.3" and 12.0 as "12".
         */
        private val altFormat: DecimalFormat =
            DecimalFormat("#####.#", DecimalFormatSymbols(Locale.US))

        fun formatCoords(latLon: Double): String {
            return coordsFormat.format(latLon)
        }

        fun formatAltitude(altitude: Double): String {
            return altFormat.format(altitude)
        }

        fun formatSpeed(speed: Double): String {
            return altFormat.format(speed)
        }

        /**
         * Sums consecutive distances from index from to the end. Returns 0 for null, for fewer
         * than two points, or for from at or past the end; from = size - 1 leaves the loop empty
         * and also yields 0.
         */
        fun pathLengthFrom(gPoints: ArrayList<GeoPoint>?, from: Int): Double {
            if (gPoints == null || gPoints.size < 2) {
                return 0.0
            }
            val size = gPoints.size
            if (from >= size)
                return 0.0;
            var begin = gPoints[from]
            var sum = 0.0
            for (i in from + 1 until size) {
                val point = gPoints[i]
                sum += calculator.distance(begin, point)
                begin = point
            }
            return sum
        }

        /**
         * Same walk as pathLengthFrom, starting at index 0, for GeoPoint2 lists.
         */
        fun pathLength(gPoints: List<GeoPoint2>?): Double {
            if(gPoints == null || gPoints.size < 2) {
                return 0.0
            }
            var begin = gPoints[0]
            var sum = 0.0;
            val size = gPoints.size
            for (i in 1 until size) {
                val point = gPoints[i]
                sum += calculator.distance(begin, point)
                begin = point
            }
            return sum
        }

        /**
         * Vararg form: pathLengthOf(a, b, c) is distance(a, b) + distance(b, c).
         */
        fun pathLengthOf(vararg gPoints: GeoPoint): Double {
            if (gPoints.size < 2) {
                return 0.0
            }
            var begin = gPoints[0]
            var sum = 0.0
            for (i in 1 until gPoints.size) {
                sum += calculator.distance(begin, gPoints[i])
                begin = gPoints[i]
            }
            return sum
        }

        fun distance(lat0: Double, lon0: Double, lat1: Double, lon1: Double): Double {
            return calculator.distance(lat0, lon0, lat1, lon1)
        }

        fun distance(gp0: GeoPoint2, gp1: GeoPoint2): Double {
            return distance(gp0.latitude, gp0.longitude, gp1.latitude, gp1.longitude)
        }

        // ground meters per pixel at the given latitude and zoom level
        private fun groundResolution(latitude: Double, zoomLevel: Int, baseScale: Float, tileSize: Long): Double {
            // The cosine of latitude shrinks the result toward the poles. The denominator is
            // tileSize shifted left by zoom times baseScale, e.g. 256 shl 2 = 1024, so each zoom
            // step halves the resolution.
            return Math.cos(latitude * (Math.PI / 180.0)) * (2 * Math.PI * 6378137) / ((tileSize shl zoomLevel) * baseScale)
        }

        /**
         * Tries the most detailed zoom first and returns the first one where the view width covers
         * the box width and the height covers the box height. Returns -1 if zoom 1 is still too
         * close, and zoom 0 is never tried.
         */
        /*
         * Other names callers use for the helpers of this class.
         */
        fun calculateZoom(bbox: BoundingBox, mapViewWidth: Int, mapViewHeight: Int, baseScale: Float = 1.0f, maxZoomLevel: Int = 19, tileSize: Int = 256) =
            zoomForBox(bbox, mapViewWidth, mapViewHeight, baseScale, maxZoomLevel, tileSize)

        fun zoomLevelToFit(bbox: BoundingBox, mapViewWidth: Int, mapViewHeight: Int, baseScale: Float = 1.0f, maxZoomLevel: Int = 19, tileSize: Int = 256) =
            zoomForBox(bbox, mapViewWidth, mapViewHeight, baseScale, maxZoomLevel, tileSize)

        fun scaleFor(bbox: BoundingBox, mapViewWidth: Int, mapViewHeight: Int, baseScale: Float = 1.0f, maxZoomLevel: Int = 19, tileSize: Int = 256) =
            zoomForBox(bbox, mapViewWidth, mapViewHeight, baseScale, maxZoomLevel, tileSize)

        fun calcZoomForSize(bbox: BoundingBox, mapViewWidth: Int, mapViewHeight: Int, baseScale: Float = 1.0f, maxZoomLevel: Int = 19, tileSize: Int = 256) =
            zoomForBox(bbox, mapViewWidth, mapViewHeight, baseScale, maxZoomLevel, tileSize)

        fun length(gPoints: List<GeoPoint2>?): Double = pathLength(gPoints)

        fun pointDistance(gp0: GeoPoint2, gp1: GeoPoint2): Double = distance(gp0, gp1)

        fun formatLabel(latLon: Double): String = formatCoords(latLon)

        fun wrapLongitude(lon: Double): Double = normalizeLongitude(lon)

        fun normalizeAngle(course: Float): Float = normalizeBearing(course)

        fun clamp(value: Double, min: Double, max: Double): Double = value.coerceIn(min, max)

        /**
         * Width and height come from the box in meters, and resolution is taken at its center
         * latitude. Because resolution halves per zoom step, the first zoom found going down is
         * the highest one whose view span (resolution times pixels) is strictly greater than the
         * box on both axes; an exactly equal span does not fit.
         */
        fun zoomForBox(
            bbox: BoundingBox,
            mapViewWidth: Int,
            mapViewHeight: Int,
            baseScale: Float = 1.0f,
            maxZoomLevel: Int = 19,
            tileSize: Int = 256
        ): Int {
            val bboxWidth = bbox.getWidthMeters()
            val bboxHeight = bbox.getHeightMeters()
            val center = bbox.getCenter()
            val curLat = center.latitude
            for (zoom in maxZoomLevel downTo 1) {
                val res = groundResolution(curLat, zoom, baseScale, tileSize.toLong())
                if ((res * mapViewWidth) > bboxWidth && (res * mapViewHeight) > bboxHeight) {
                    return zoom
                }
            }
            return -1;
        }

        fun intersectSegments(
            start0: GeoPoint2,
            end0: GeoPoint2,
            start1: GeoPoint2,
            end1: GeoPoint2,
            endless: Boolean,
            intersectionPointReuse: GeoPoint
        ): Boolean {
            // d is the cross product of the two direction vectors in degrees. It is zero for
            // parallel, collinear or zero-length segments, which return false and leave
            // intersectionPointReuse untouched.
            val d =
                (end1.latitude - start1.latitude) * (end0.longitude - start0.longitude) -
                        (end1.longitude - start1.longitude) * (end0.latitude - start0.latitude)
            if (d == 0.0) {
                return false
            }
            // d0 is the crossing's position along the first segment and d1 along the second, 0 at
            // the start and 1 at the end. Example: (0,0)-(2,2) against (0,2)-(2,0) gives d = 8, d0
            // = 4 / 8 = 0.5 and d1 = 0.5, so the point is (1,1).
            val d0 =
                ((end1.longitude - start1.longitude) * (start0.latitude - start1.latitude) -
                        (end1.latitude - start1.latitude) * (start0.longitude - start1.longitude)) / d
            val d1 =
                ((end0.longitude - start0.longitude) * (start0.latitude - start1.latitude) -
                        (end0.latitude - start0.latitude) * (start0.longitude - start1.longitude)) / d
            // With endless set, the lines are treated as unbounded and any nonparallel pair yields
            // a point; otherwise both parameters must lie in 0..1, ends included.
            return if (endless || d0 >= 0 && d0 <= 1 && d1 >= 0 && d1 <= 1) {
                intersectionPointReuse.set(
                        start0.latitude + d0 * (end0.latitude - start0.latitude),
                        start0.longitude + d0 * (end0.longitude - start0.longitude))
                return true
            } else {
                false
            }
        }

        fun interpolateSegment(
            lat1: Double,
            lon1: Double,
            lat2: Double,
            lon2: Double,
            fraction: Double,
            reuse: GeoPoint
        ) {
            // Planar in degrees: distance * cos(angle) equals fraction * (lat2 - lat1), and the
            // sine term equals fraction * (lon2 - lon1). So fraction 0.5 gives the midpoint, and
            // values above 1 extend past the second point. Equal points give d = 0 and atan2(0, 0)
            // = 0, so reuse becomes the first point.
            val d = sqrt(Math.pow(lat1 - lat2, 2.0) + Math.pow(lon1 - lon2, 2.0))
            val angle = atan2(lon2 - lon1, lat2 - lat1)
            val distance = fraction * d
            reuse.set(lat1 + (distance * cos(angle)), lon1 + (distance * sin(angle)))
        }

        /**
         * Writes into reuse the point targetDistance along the polyline. totalLength comes from
         * the caller and is used only for the early exit to the last point; segment lengths are
         * recomputed with distance. A target of zero returns the first point, and an empty list
         * leaves reuse unchanged in that case.
         */
        fun pointAtDistance(points: List<GeoPoint2>, totalLength: Double, targetDistance: Double, reuse: GeoPoint) {
            var curLen = 0.0
            var segmentLen = 0.0
            val size = points.size
            if (targetDistance == 0.0) {
                if (points.size > 0) {
                    reuse.set(points[0])
                }
                return
            } else if (targetDistance >= totalLength) {
                reuse.set(points[size - 1])
                return
            }
            var i = 1
            // Stops at the first segment whose end reaches the target, leaving i as that segment's
            // end index and curLen as the length through it.
            while (i < size) {
                segmentLen = distance(points[i - 1], points[i])
                curLen += segmentLen
                if (curLen >= targetDistance) {
                    break
                }
                ++i
            }
            // If the target is never reached, i ends at size; pulling it back to the last index
            // keeps points[i] in range.
            if (i > size - 1) {
                i = size - 1
            }
            // Example: segments of 100 and 50 with target 120 stop at i = 2 with curLen 150, so
            // the segment starts at 100 and the fraction is 20 / 50 = 0.4.
            val lastSegmStartLen = curLen - segmentLen
            val targetLenFromSegmentStart = targetDistance - lastSegmStartLen
            val begin = points[i - 1]
            val end = points[i]
            interpolateSegment(begin.latitude, begin.longitude, end.latitude, end.longitude,
                targetLenFromSegmentStart / segmentLen, reuse)
        }

        /**
         * Bits are 8 north, 4 south, 2 east and 1 west; a point both north and east of the box
         * gives 10. x is longitude and y is latitude, and contains is called latitude first. A
         * point inside the box by contains returns 0 without the bit checks.
         */
        fun outcode(x: Double, y: Double, bbox: BoundingBox): Int {
            if (bbox.contains(y, x)) {
                return 0
            }
            var c = 0
            if (y > bbox.north) {
                c = 1 shl 3
            } else if (y < bbox.south) {
                c = 1 shl 2
            }
            if (x > bbox.east) {
                c = c or (1 shl 1)
            } else if (x < bbox.west) {
                c = c or (1 shl 0)
            }
            return c
        }

        /**
         * Passes longitude as x and latitude as y, matching the order above.
         */
        fun outcode(p: GeoPoint2, bbox: BoundingBox): Int {
            return outcode(p.longitude, p.latitude, bbox)
        }

        /**
         * Returns true when the shorter way between the two longitudes goes across ±180. Example:
         * 170 and -170 have a direct gap of 340, but -170 + 360 - 170 = 20, so true; 10 and -10
         * give 20 against 340, so false. Pairs for which MathUtils.signsDiffer is false return
         * false at once.
         */
        fun crossesDateLine(p0: GeoPoint2, p1: GeoPoint2): Boolean {
            val lon0 = p0.longitude
            val lon1 = p1.longitude
            if (!MathUtils.signsDiffer(lon0, lon1)) {
                return false;
            }
            val lonDiffRaw = Math.abs(lon0 - lon1);
            return Math.abs(Math.min(lon0, lon1) + 360 - Math.max(lon0, lon1)) < lonDiffRaw
        }

        fun normalizeBearing(course: Float): Float {
            return MathUtils.wrapFloat(course, 360)
        }

        fun normalizeBearing(course: Int): Int {
            return MathUtils.wrapInt(course, 360)
        }

        /**
         * Values inside minValue..maxValue, bounds included, are returned as is; others move by
         * whole range widths. Example: wrapValue(190, -180, 180) gives (190 + 180) / 360 truncated
         * to 1, so 190 - 360 = -170, and -190 gives 170. For latitude this wraps rather than
         * mirrors: 100 becomes 100 - 180 = -80.
         */
        fun wrapValue(value: Double, minValue: Double, maxValue: Double): Double {
            var value = value
            return if (value < minValue) {
                val e = abs(value)
                value + ((Math.rint(e) + maxValue) / (maxValue - minValue)).toInt() * (maxValue - minValue)
            } else if (value > maxValue) {
                val e = abs(value)
                value - ((Math.rint(e) + maxValue) / (maxValue - minValue)).toInt() * (maxValue - minValue)
            } else {
                value
            }
        }

        fun normalizeLatitude(lat: Double): Double {
            return wrapValue(lat, -90.0, 90.0)
        }

        fun normalizeLongitude(lon: Double): Double {
            return wrapValue(lon, -180.0, 180.0)
        }
    }
}
