/*
 * Turns a Route into an indexed list of RoutePoints with cumulative distances, grouped into
 * RouteSegments by ranges of point indexes. Navigator walks it point by point. getProgressFor
 * supplies the parting line that marks reaching a point, and lookupNextPoint gives the following
 * point with its segment and the segment after that. currentPoint, currentProgress, currentSegment
 * and currentPointIndex hold the shared state of the walk. fromRoute adds points before segments,
 * because addSegment slices the point list.
 */
package navigation

import androidx.annotation.VisibleForTesting
import app.geo.AppLog
import app.geo.GeoDistance
import app.geo.LineOffsets
import app.navigation.RoutePoint
import app.navigation.RouteSegment
import app.track.BoundingBox
import app.track.GeoPoint2
import app.track.Marker
import app.track.PartingLine
import app.track.Route

class NavigableRoute(val routeInfo: Marker, val bbox: BoundingBox) {
	private val distanceCalc = GeoDistance()
	private val projector = LineOffsets()

	private val _routePoints = ArrayList<RoutePoint>()
	private val _segments = ArrayList<RouteSegment>()
	val points: List<RoutePoint>
		get() = _routePoints
	val segments: List<RouteSegment>
		get() = _segments
	var currentSegment: RouteSegment? = _segments.firstOrNull()
	var totalDistance: Double = 0.0
		private set

	val lastPoint: RoutePoint?
		get() {
			return _routePoints.lastOrNull()
		}

	val firstPoint: RoutePoint
		get() {
			return _routePoints.first()
		}

	var currentProgress: PartingLine? = null
	var currentPoint: RoutePoint? = null
	var currentPointIndex = -1
		private set
	var destination: GeoPoint2? = null
	/**
	 * Parting lines per point, stored only when a line could be built.
	 */
	private val progressCache = HashMap<RoutePoint, PartingLine>()

	// builds route points and accumulates the distance from the start
	fun addPoints(geoPoints: List<GeoPoint2>) {
		// Distances accumulate only within this list. For gaps of 50 and 70, the second and third
		// points get 50 and 120 and totalDistance becomes 120, while the first point's
		// distanceFromStart is left unchanged.
		var last: RoutePoint? = null
		var totalDistance = 0.0
		for (geoPoint in geoPoints) {
			val routePoint = RoutePoint(geoPoint)
			if (last != null) {
				totalDistance += distanceCalc.distance(last, routePoint)
				routePoint.distanceFromStart = totalDistance
			}
			_routePoints.add(routePoint)
			last = routePoint
		}
		this.totalDistance = totalDistance
	}

	fun addSegment(routeSegment: RouteSegment) {
		try {
			// endIndex is inclusive, so start 2 and end 5 take points 2 to 5. The sublist is a
			// view of _routePoints, and each of its points is tagged with the segment. Any failure
			// is logged and rethrown as IllegalArgumentException.
			val p = _routePoints.subList(routeSegment.startIndex, routeSegment.endIndex + 1)
			p.forEach { point ->
				point.segment = routeSegment
			}
			routeSegment.points = p
			_segments.add(routeSegment)
		}
		catch(e:Exception) {
			AppLog.error(e)
			throw IllegalArgumentException()
		}
	}

	private fun findNextSegment(routeSegment: RouteSegment?): RouteSegment? {
		if (routeSegment == null) {
			return null
		}

		// The order of the segment list defines which segment is next; the last segment or an
		// unknown one gives null.
		val index = segments.indexOf(routeSegment)
		return if (index >= 0 && index < segments.size - 1) {
			segments[index + 1]
		} else {
			null
		}
	}

	@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
	fun lookupNextPoint(currentPoint: RoutePoint): RouteLookupResult {
		val i = points.indexOf(currentPoint)
		// The last point, or a point not in the list, counts as the end of the route.
		if (i < 0 || i >= points.size - 1) {
			return RouteLookupResult(true)
		}

		val nextPoint = points[i + 1]
		val nextIndex = i + 1
		var currentSegment: RouteSegment? = null

		// The first segment whose inclusive range holds the next index wins, so with ranges 0..3
		// and 3..7, index 3 maps to the first segment.
		for (segment in segments) {
			if (nextIndex >= segment.startIndex && nextIndex <= segment.endIndex) {
				currentSegment = segment
				break
			}
		}

		return RouteLookupResult().also {
			it.nextPoint = nextPoint
			it.currentSegment = currentSegment
			it.nextSegment = findNextSegment(currentSegment)
		}
	}

	fun getProgressFor(routePoint: RoutePoint): PartingLine? {
		if(progressCache.containsKey(routePoint)) {
			return progressCache[routePoint]
		}

		val i = points.indexOf(routePoint)
		val size = points.size
		if (i in 0 until size) {
			val prevPoint = if (i > 0) points[i - 1] else null
			val nextPoint = if (i < size - 1) points[i + 1] else null
			val offset = 20.0
			// The line is offset by 20.0 around the joint between the point and its neighbours. A
			// null result is not cached, so it is computed again on the next call.
			val geoLine = projector.jointOffset(prevPoint, routePoint, nextPoint, offset)
			if (geoLine != null) {
				val partingLine = PartingLine(geoLine)
				progressCache[routePoint] = partingLine
				// The first point has no predecessor, so its side is set from the prolongation of
				// the next point through it; this needs a route of at least two points.
				if (prevPoint == null) {
					val endProlongation = projector.prolongation(nextPoint!!, routePoint, offset)
					partingLine.updateFrom(endProlongation)
				} else {
					partingLine.updateFrom(prevPoint)
				}

				return partingLine
			}
		}

		return null
	}

	fun getPreviousPoint(routePoint: RoutePoint): RoutePoint? {
		val i = points.indexOf(routePoint)
		return if (i > 0) points[i - 1] else null
	}

	fun updateCurrentPoint(point: RoutePoint) {
		val index = points.indexOf(point)
		if (index != -1) {
			// The stored index feeds NearestPointFinder, which searches only after it. A point not
			// in the list is ignored.
			point.selected = true
			currentPointIndex = index
		}
	}

	@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
	class RouteLookupResult(val endOfRouteReached: Boolean = false) {
		var currentSegment: RouteSegment? = null
		var nextSegment: RouteSegment? = null
		var nextPoint: RoutePoint? = null
	}

	companion object {
		fun create(route: Route): NavigableRoute = fromRoute(route)

		fun fromRoute(route: Route): NavigableRoute {
			val bbox = if (route.boundingBox != null) {
				route.boundingBox!!
			} else {
				// Without a stored box, the box is built from the same points used for the route
				// points.
				BoundingBox.fromPoints(route.contour ?: route.settlePoints)
			}
			val navigableRoute = NavigableRoute(route.info, bbox)

			val geoPoints = route.contour ?: route.settlePoints
			navigableRoute.addPoints(geoPoints)

			val navResult = route.instructions
			if (navResult != null) {
				for (segment in navResult) {
					navigableRoute.addSegment(RouteSegment(segment.startIndex, segment.endIndex, segment))
				}
			} else {
				// Without instructions, a single segment spans every point.
				navigableRoute.addSegment(RouteSegment(0, geoPoints.size - 1))
			}
			return navigableRoute
		}
	}
}
