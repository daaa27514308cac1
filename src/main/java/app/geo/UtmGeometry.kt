package app.geo

import app.track.DoublePoint
import app.track.GeoPoint2

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Calc area and length of geometries using UTM.
 *
 * UTM coordinates are used to get the distance between points in meters.
 */
class UtmGeometry {

    /**
     * equals and hashCode compare both zone parts, so equal zones share one counting key in
     * toProjected.
     */
    private class UtmZone(val longZone: Int, val latZone: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UtmZone) return false

            if (longZone != other.longZone) return false
            if (latZone != other.latZone) return false

            return true
        }

        override fun hashCode(): Int {
            var result = longZone
            result = 31 * result + latZone.hashCode()
            return result
        }

        override fun toString(): String {
            return "UTMZone(longZone=$longZone, latZone=$latZone)"
        }
    }

    /**
     * The perimeter uses this geodesic distance directly on the geographic points, not the UTM
     * projection.
     */
    private val converter = GeodesicCalculator.VincentyCalculator()

    /**
     * Calculate the area of a polygon, projected to UTM.
     *
     * @param points The points making up the polygon.
     * @return The area in square meter.
     */
    fun area(points: ArrayList<out GeoPoint2>): Double {
        if (points.isEmpty()) {
            return 0.0
        }
        // With fewer than 3 points there is no enclosed surface, so the area is 0.
        return if (points.size < 3) {
            0.0
        } else polygonArea(toProjected(points))
    }

    /**
     * Helper function to calculate the length of a "line" (closed on itself) in meters.
     *
     * @param points A list of points making up the line/polygon.
     * @return The length in meters
     */
    fun perimeter(points: ArrayList<out GeoPoint2>): Double {
        val size = points.size
        var perimeter = 0.0
        // An empty list throws here, because first() has no element.
        var lastPoint = points.first()
        for (i in 1 until size) {
            val gp = points[i]
            perimeter += converter.distanceBetween(lastPoint, gp)
            lastPoint = gp
        }

        // add the "lid" of the polygon
        perimeter += converter.distanceBetween(points.last(), points.first())

        return perimeter
    }

    /**
     * Get the distance from the given point G to the line g1, g2 (all sharing the same UTM zone - when converting
     * to UTM, the most used UTM zone will be the reference for all conversions).
     *
     * @param point GeoPoint, the point to check distance to the line.
     * @param lineP0 GeoPoint, the 1st point defining the line.
     * @param lineP1 GeoPoint, the 2nd point defining the line.
     * @return double: The distance between the point and the line in meter.
     */
    fun pointLineDistance(point: GeoPoint2, lineP0: GeoPoint2, lineP1: GeoPoint2): Double {
        val p2d = toProjected(listOf(point, lineP0, lineP1))
        val f = p2d[0]
        val f0 = p2d[1]
        val f1 = p2d[2]
        // This treats the line as infinite through lineP0 and lineP1, not as a segment. If the two
        // points are identical, the divisor is 0.
        return abs(
            (f1.x - f0.x) *
                (f0.y - f.y) -
                (f0.x - f.x) *
                (f1.y - f0.y)
        ) / sqrt((f1.x - f0.x).pow(2.0) + (f1.y - f0.y).pow(2.0))
    }

    /**
     * Calculate the area of the projected polygon.
     *
     * @param xy A list of x=easting, y=northing pairs (exterior ring).
     * @return The area of the projected polygon in square-meter.
     */
    fun polygonArea(xy: ArrayList<DoublePoint>): Double {
        val size = xy.size
        var area = 0.0
        for (i in 0 until size) {
            // Shoelace formula
            val point = xy[i]
            // The last point wraps to the first, so the ring need not repeat its start. abs makes
            // the winding direction irrelevant. For example, (0,0),(2,0),(2,2),(0,2) sums 8,
            // giving 4.
            val nextPoint = if (i < size - 1) xy[i + 1] else xy[0]
            area += point.x * nextPoint.y - point.y * nextPoint.x
        }
        area /= 2.0
        return abs(area)
    }

    /**
     * Get a list of points projected to UTM by the zone used most by the given points.
     *
     * @param geoPoints A list of geographic points.
     * @return A list of UTM (easting/northing) projected points.
     */
    fun toProjected(geoPoints: List<GeoPoint2>): ArrayList<DoublePoint> {
        val res = ArrayList<DoublePoint>()
        val ref = GridReference()
        val utmConverter = UtmConverter()
        val zoneUsages = HashMap<UtmZone, Int>()
        var maxUsage = Int.MIN_VALUE

        // The first pass only counts how many points fall in each zone. The second pass projects.
        for (gp in geoPoints) {
            utmConverter.convertGeoPoint(gp, ref)
            val utmZone = UtmZone(ref.longZone, ref.latZone ?: "")
            val zu = zoneUsages[utmZone] ?: 0
            zoneUsages[utmZone] = zu + 1
            maxUsage = kotlin.math.max(maxUsage, zu + 1)
        }
        var mostUsedZone: UtmZone? = null
        // On a tie, whichever of the tied zones HashMap iteration reaches last wins. That order is
        // unspecified.
        for ((key, value) in zoneUsages) {
            if (value == maxUsage) {
                mostUsedZone = key
            }
        }

        AppLog.logMessage("most used zone: $mostUsedZone")


        // An empty list leaves mostUsedZone null, so this throws.
        ref.latZone = mostUsedZone!!.latZone
        ref.longZone = mostUsedZone.longZone
        for (gp in geoPoints) {
            // Every point is projected into the chosen zone, even one lying outside it, so all
            // coordinates share one grid.
            utmConverter.convertGeoPointWith(gp, ref, true)
            res.add(DoublePoint(ref.easting, ref.northing))
        }
        return res
    }

}
