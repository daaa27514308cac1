/*
 * Advances navigation along a NavigableRoute for each location fix and fills one reused NavUpdate
 * that every call returns. The first fixes search for the starting point. Once a point has a
 * parting line, each fix tests whether the line at the current point was crossed; if so,
 * navigation moves to the next point, switches segments and hands the next segment's instruction
 * to InstructionManager. Until arrival, each call also computes the distance to the instruction
 * and the remaining distance, and lets InstructionManager add display and speech. Arrival is final
 * for this instance.
 */
package navigation

import android.content.Context
import android.location.Location
import androidx.annotation.VisibleForTesting
import app.geo.AppLog
import app.geo.GeodesicCalculator
import app.geo.GeoDistance
import app.geo.TrackInterpolator
import app.geo.UtmGeometry
import app.navigation.RoutePoint
import app.track.GeoPoint
import kotlin.math.pow
import kotlin.math.sqrt

class Navigator(private val navigableRoute: NavigableRoute) {
	private var routeFound = false
	private var arrived = false
	private var lastInstructionDistance: Double = 0.0
	private var state: RouteStatus = RouteStatus.NotStarted

	private val geoCalc: GeoDistance = GeoDistance()
	private val crossTrackCalc: UtmGeometry = UtmGeometry()
	private val update: NavUpdate = NavUpdate()
	private val instructionsConfig: NavInstructionsConfig = NavInstructionsConfig()
	private val instructionManager: InstructionManager = InstructionManager(instructionsConfig)
	private val pointFinder: NearestPointFinder = NearestPointFinder()
	/**
	 * Scratch point, overwritten on every snap.
	 */
	private val tmpLocation: GeoPoint = GeoPoint()
	private val pointDistance = GeodesicCalculator.LocationCalculator()

	private fun snapToRoute(lat: Double, lon: Double): GeoPoint? {
		val point = navigableRoute.currentPoint
		if (point == null) {
			return null
		}

		val prev = navigableRoute.getPreviousPoint(point)
		var location: GeoPoint
		if (prev != null) {
			// build projection
			tmpLocation.set(lat, lon)
			val pd = pointDistance.distanceBetween(tmpLocation, point).toDouble()
			val cd = crossTrackCalc.pointLineDistance(tmpLocation, point, prev).toDouble()
			// The along-track distance from the current point follows from the direct distance and
			// the cross-track distance: with 50 and 30 it is 40. The snapped point then lies 40
			// along the line from the current point toward the previous one.
			val ld = sqrt(pd.pow(2) - cd.pow(2))
			val interpolator = TrackInterpolator(listOf(point, prev))
			location = GeoPoint(interpolator.getPointAt(ld, null).position)
		} else {
			// current selected point is start
			location = GeoPoint(navigableRoute.firstPoint)
		}

		return location
	}

	@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
	fun matchRoutePoint(lat: Double, lon: Double, acc: Float): RoutePoint? {
		val firstPoint = navigableRoute.firstPoint
		val progress = navigableRoute.getProgressFor(firstPoint)
		// A fix on the same side of the first point's line as its stored side has not yet reached
		// the start, so navigation starts at the first point.
		if (progress != null && progress.side == progress.sideOf(lat, lon)) {
			return firstPoint
		}

		return pointFinder.findClosestPoint(navigableRoute, lat, lon)
	}

	fun update(ctx: Context, loc: Location): NavUpdate = updateLocation(ctx, loc)

	fun updateLocation(ctx: Context, loc: Location): NavUpdate {
		val lat = loc.latitude
		val lon = loc.longitude
		val acc = loc.accuracy

		val snappedLocation: GeoPoint? = snapToRoute(lat, lon)
		navigableRoute.destination = snappedLocation
		update.isRecalculating = false
		update.location = GeoPoint(lat, lon)
		update.snappedLocation = snappedLocation
		update.speechText = null

		if (!routeFound) {
			state  = RouteStatus.SearchingStart

			val point = matchRoutePoint(lat, lon, acc)
			// With no match, navigation starts at the first point. routeFound depends on the
			// line of the point navigation starts at.
			navigableRoute.currentPoint = point ?: navigableRoute.firstPoint

			val progress = navigableRoute.getProgressFor(point ?: navigableRoute.firstPoint)
			if (progress != null) {
				// point has found
				navigableRoute.currentProgress = progress
				update.isRecalculating = true
				update.remainingDistance = navigableRoute.totalDistance
				val first = navigableRoute.firstPoint
				// This value is replaced later in the same call, because the block after the
				// branches runs whenever currentPoint is set.
				update.distanceToInstruction = geoCalc.distance(lat, lon, first.latitude, first.longitude)
				state = RouteStatus.OnRoute
				routeFound = true
			}
		} else if (!arrived) {
			val c = navigableRoute.currentPoint
			if (c != null) {
				//check that point is on the boundary
				val progress = navigableRoute.currentProgress ?: throw IllegalStateException()
				// Nothing changes until the parting line of the current point is crossed.
				if (!progress.hasCrossed(lat, lon)) {
					// point is on way to the node
				} else {
					// point is on the node
					navigableRoute.updateCurrentPoint(c)

					val nextInfo = navigableRoute.lookupNextPoint(c)
					// arrived is never reset, so every later call only reports zero distances.
					if (nextInfo.endOfRouteReached) {
						// arrived point
						arrived = true
					} else {
						val nextPoint = nextInfo.nextPoint ?: throw IllegalStateException()
						navigableRoute.currentPoint = nextPoint
						navigableRoute.currentProgress =
							navigableRoute.getProgressFor(nextPoint) ?: throw IllegalStateException()
						update.isRecalculating = true
						val nextSegment = nextInfo.currentSegment
						// The instruction and road name change only when the next point lies in a
						// different segment. The instruction comes from the segment after that
						// one, and lastInstructionDistance becomes that segment's startDistance.
						if(nextSegment != null && nextSegment != navigableRoute.currentSegment) {
							navigableRoute.currentSegment = nextSegment
							val instructionSegment = nextInfo.nextSegment
							if (instructionSegment != null) {
								instructionManager.setInstruction(instructionSegment.instruction)
								lastInstructionDistance = instructionSegment.startDistance
							}

							// A blank or missing road name is reported as null.
							update.roadName = nextSegment.instruction?.let {
								if (!it.roadName.isNullOrBlank()) {
									it.roadName
								} else {
									null
								}
							}
						}
					}
				}
			}
		}

		if (!arrived) {
			val p = navigableRoute.currentPoint
			if (p != null) {
				val calculationPoint = snappedLocation ?: GeoPoint(lat, lon)
				val distanceToPoint = geoCalc.distance(calculationPoint, p)
				// distanceFromStart holds the cumulative distance of p. With the instruction at 1000, p at
				// 800 and the location 30 from p, this gives 230.
				val distanceToInstruction: Double = lastInstructionDistance - p.distanceFromStart + distanceToPoint
				update.distanceToInstruction = distanceToInstruction
				// With a total of 5000, the instruction at 1000 and 230 still to go, this gives
				// 4230.
				update.remainingDistance = navigableRoute.totalDistance -
						lastInstructionDistance + distanceToInstruction

				AppLog.info("distanceToInstruction: $distanceToInstruction")
				instructionManager.updateNavigation(ctx, update, distanceToInstruction)
			}
		} else {
			// arrived point
			update.distanceToInstruction = 0.0
			update.remainingDistance = 0.0
			update.isOffRoute = true
		}
		// Only SearchingStart and OnRoute are ever assigned here.
		update.state = state
		return update
	}

	companion object
}
