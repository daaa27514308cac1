/*
 * Moves the map centre along the shortest path on the earth from the start point to the end point.
 * The distance and initial bearing are computed once with the Vincenty formulas. Each frame then
 * moves the interpolated share of that distance along that bearing and sets the result as the map
 * centre.
 */
package com.miberen.mapapp

import app.geo.GeodesicCalculator
import app.track.GeoPoint

/**
 * Animate the map center.
 */
class MapCenterAnimation(
    duration: Long,
    startPoint: GeoPoint,
    endPoint: GeoPoint
) : ValueAnimation<GeoPoint>(duration, startPoint, endPoint) {

    private val geodesicCalc = GeodesicCalculator.VincentyCalculator()

    private val startCenter = GeoPoint()
    private val endCenter = GeoPoint()

    private val totalDistance: Double
    private var initialBearing: Double

    init {
        startCenter.set(startPoint)

        totalDistance = geodesicCalc.distanceBetween(startPoint, endPoint)
        initialBearing = geodesicCalc.inverseOf(startPoint, endPoint).initialBearing
    }

    override fun applyFrame(elapsed: Long) {
        // A frame is skipped when there is no map view.
        val mv = mapView ?: return

        if (elapsed < totalDuration) {

            // For example, halfway through with a linear interpolator gives 0.5, which places the
            // centre at half the total distance.
            val interpolatedValue = interpolator.getInterpolation(elapsed.toFloat() / duration)

            geodesicCalc.destinationFrom(startValue, totalDistance * interpolatedValue, initialBearing, endCenter)
            mv.setMapCenter(endCenter)

        }
    }

}
