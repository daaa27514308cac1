/*
 * Computes initial bearings with the spherical forward-azimuth formula and distances through
 * Location.distanceTo. Overloads unpack Location or GeoPoint2 arguments into latitude/longitude
 * doubles. Distances reuse two Location objects held by the instance, so concurrent calls on one
 * instance can overwrite each other's coordinates. pathLength adds up these distances along a
 * list.
 */
package app.geo

import android.location.Location

import app.track.GeoPoint2

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Calculate bearing and distance between points.
 */
class GeoDistance {
    /**
     * Scratch objects for distance(); only their latitude and longitude are ever set.
     */
    private val scratchA = Location("")
    private val scratchB = Location("")

    /**
     * Calculate a bearing between 2 points.
     * a = sin(Δlong) ⋅ cos(lat2)
     * b = cos(lat1) ⋅ sin(lat2) - sin(lat1) ⋅ cos(lat2) ⋅ cos(Δlong)
     * θ = atan2(a, b)
     *
     * @param latitude0 Latitude Pont 0
     * @param longitude0 Longitude 0
     * @param latitude1 Latitude Pont 1
     * @param longitude1 Longitude 1
     * @return The angle in degrees.
     */
    fun bearing(latitude0: Double, longitude0: Double, latitude1: Double, longitude1: Double): Double {
        // degrees to radians
        val lat0Rad = latitude0 * 0.017453292519943295
        // The factor is π/180. Example: from (0, 0) to (0, 1), a ≈ 0.01745 and b = 0, so atan2
        // gives π/2 and the result is 90 degrees (east). Results lie within -180..180.
        val lat1Rad = latitude1 * 0.017453292519943295
        val deltaLongRad = longitude1 * 0.017453292519943295 - longitude0 * 0.017453292519943295

        val a = sin(deltaLongRad) * cos(lat1Rad)
        val b = cos(lat0Rad) * sin(lat1Rad) - sin(lat0Rad) * cos(lat1Rad) * cos(deltaLongRad)
        // radians to degrees
        return atan2(a, b) * 57.29577951308232
    }

    fun bearing(loc0: Location, loc1: Location) = bearing(loc0.latitude, loc0.longitude, loc1.latitude, loc1.longitude)

    fun bearing(loc0: Location, gp1: GeoPoint2) = bearing(loc0.latitude, loc0.longitude, gp1.latitude, gp1.longitude)

    fun bearing(gp0: GeoPoint2, gp1: GeoPoint2) = bearing(gp0.latitude, gp0.longitude, gp1.latitude, gp1.longitude)

    fun distance(lat0: Double, lon0: Double, lat1: Double, lon1: Double): Double {
        scratchA.latitude = lat0
        scratchA.longitude = lon0
        scratchB.latitude = lat1
        scratchB.longitude = lon1
        // distanceTo yields meters as a Float, which is widened here to Double.
        return scratchA.distanceTo(scratchB).toDouble()
    }

    fun distance(loc0: Location, loc1: Location) = distance(loc0.latitude, loc0.longitude, loc1.latitude, loc1.longitude)

    fun distance(loc0: Location, p1: GeoPoint2) = distance(loc0.latitude, loc0.longitude, p1.latitude, p1.longitude)

    fun distance(p0: GeoPoint2, lat1: Double, lon1: Double) = distance(p0.latitude, p0.longitude, lat1, lon1)

    fun distance(gp0: GeoPoint2, loc1: Location) = distance(gp0.latitude, gp0.longitude, loc1.latitude, loc1.longitude)

    fun distance(p0: GeoPoint2, p1: GeoPoint2) = distance(p0.latitude, p0.longitude, p1.latitude, p1.longitude)

    /**
     * Adds the distance of each consecutive pair, so points a, b, c give d(a,b) + d(b,c). Fewer
     * than two points give 0.
     */
    fun pathLength(gPoints: List<GeoPoint2>): Double {
        if (gPoints.size < 2) {
            return 0.0
        }
        var pl = 0.0
        var lastPoint = gPoints[0]
        for (i in 1 until gPoints.size) {
            val gp = gPoints[i]
            pl += distance(lastPoint, gp)
            lastPoint = gp
        }

        return pl
    }


}
