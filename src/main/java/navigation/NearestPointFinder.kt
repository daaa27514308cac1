/*
 * Picks the route point a fix should head for. findNearestPoint scans forward from the point after
 * currentPointIndex for the geodesically closest point. findClosestPoint then accepts that point,
 * or the one after it, only when the fix is on the stored side of that point's parting line.
 */
package navigation

import app.geo.GeodesicCalculator
import app.navigation.RoutePoint

class NearestPointFinder {
	private val distanceCalculator: GeodesicCalculator.LocationCalculator =
		GeodesicCalculator.LocationCalculator()

	fun findClosestPoint(navigableRoute: NavigableRoute, lat: Double, lon: Double): RoutePoint? {
		val nearestPoint = findNearestPoint(navigableRoute, lat, lon)
		if (nearestPoint == null) {
			return null
		}

		val progress = navigableRoute.getProgressFor(nearestPoint)
		if (progress != null && progress.side == progress.sideOf(lat, lon)) {
			return nearestPoint
		}

		val i = navigableRoute.points.indexOf(nearestPoint)
		// The next point is tried only when the nearest point's index is below size - 2: with 10
		// points, a nearest point at index 8 gives null.
		return if (i != -1 && i < navigableRoute.points.size - 2) {
			val nextPoint = navigableRoute.points[i + 1]
			val nextProgress = navigableRoute.getProgressFor(nextPoint)
			if (nextProgress != null && nextProgress.side == nextProgress.sideOf(lat, lon)) {
				nextPoint
			} else {
				null
			}
		} else {
			null
		}
	}

	fun findNearestPoint(navigableRoute: NavigableRoute, lat: Double, lon: Double): RoutePoint? {
		val points = navigableRoute.points
		val size = points.size

		var nearestPoint: RoutePoint? = null
		var minDistance = Double.MAX_VALUE

		val currentIndex = navigableRoute.currentPointIndex
		// Points at or before currentPointIndex are skipped, and -1 scans from 0. Ties keep the
		// earlier point, and an empty range gives null.
		for (i in Math.max(0, currentIndex + 1) until size) {
			val point = points[i]
			val distance = distanceCalculator.distanceMeters(lat, lon, point.latitude, point.longitude)
			if (distance < minDistance) {
				minDistance = distance
				nearestPoint = point
			}
		}

		return nearestPoint
	}
}
