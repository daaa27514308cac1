/*
 * Orders GeoPoints by distance from the reference point in lat and lon, using one GeoDistance
 * created at construction; both coordinates start at 0.0, so set them before sorting.
 */
package com.miberen.mapapp

import app.geo.GeoDistance
import app.track.GeoPoint
import kotlin.math.max

class DistanceComparator : Comparator<GeoPoint> {

    var lat: Double = 0.toDouble()
        set(latitude) {
            field = latitude
        }

    var lon: Double = 0.toDouble()
        set(longitude) {
            field = longitude
        }
    private val calculator: GeoDistance

    init {
        calculator = GeoDistance()
    }

    override fun compare(lhs: GeoPoint, rhs: GeoPoint): Int {
        val dist1 = calculator.distance(lhs, lat, lon)
        val dist2 = calculator.distance(rhs, lat, lon)
        // The sign shows which point is farther, and the size is the larger distance truncated;
        // e.g. 3.2 vs 5.7 gives -5.
        val absDist = max(dist1, dist2).toInt()
        if (dist1 == dist2) return 0
        if (dist1 > dist2) return absDist
        return -absDist
    }
}
