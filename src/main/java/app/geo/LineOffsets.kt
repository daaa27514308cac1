/*
 * Builds short geodesic lines that cross a path at its points, and extends a segment beyond its
 * end. jointOffset chooses a bearing at right angles to the path from the bearings the Vincenty
 * calculator gives toward the neighbouring points. sidePoints then places one endpoint on each
 * side along that bearing. prolongation continues a segment's direction past its end point.
 */
package app.geo

import app.track.GeoLine
import app.track.GeoPoint
import app.track.GeoPoint2

class LineOffsets {

	private val calculator = GeodesicCalculator.VincentyCalculator()

	/**
	 * Builds a line of length [len] centred on [point],
	 * running along [bearing] and its opposite direction.
	 */
	fun sidePoints(point: GeoPoint2, len: Double,
	               bearing: Double): GeoLine {
		val endPoint1 = GeoPoint()
		val endPoint2 = GeoPoint()

		// Each endpoint lies half the length away from point, so together they span len; for
		// example, len 100 puts each endpoint 50 from point.
		val halfLength = len / 2
		calculator.destinationFrom(point, halfLength, bearing, endPoint1)
		calculator.destinationFrom(point, halfLength,
				bearing + 180, endPoint2) //we want a line of len

		return GeoLine(endPoint1, endPoint2)
	}

	fun jointOffset(previous: GeoPoint2?, current: GeoPoint2,
	                next: GeoPoint2?, lineLength: Double): GeoLine? {
		val offsetBearing: Double
		// With neither neighbour there is no direction to measure, so the else branch returns
		// null.
		when {
			// At the first point only the outgoing segment exists, so its starting bearing turned
			// by 90 degrees is used.
			previous == null && next != null -> {
				val inverse1 = calculator.inverseOf(current, next)
				offsetBearing = inverse1.initialBearing + 90
			}
			previous != null && next == null -> {
				val inverse1 = calculator
						.inverseOf(previous, current)
				offsetBearing = inverse1.finalBearing + 90
			}
			previous != null && next != null -> {
				val inverse1 = calculator.inverseOf(previous, current)
				val inverse2 = calculator.inverseOf(current, next)
				val bearing1 = inverse1.finalBearing
				val bearing2 = inverse2.initialBearing
				// Averages the arriving and departing bearings; for example, 10 and 30 give 20, so
				// the offset bearing is 110.
				offsetBearing = 90 + (bearing1 + bearing2) / 2.0
			}
			else -> return null
		}

		return sidePoints(current, lineLength, offsetBearing)
	}

	fun prolongation(startPoint: GeoPoint2, endPoint: GeoPoint2, prolongation: Double): GeoPoint {
		val result = calculator.inverseOf(startPoint, endPoint)
		val prolongationEnd = GeoPoint()
		// Uses the bearing with which the segment arrives at endPoint, so the extension keeps the
		// segment's own direction.
		calculator.destinationFrom(endPoint,
				prolongation, result.finalBearing, prolongationEnd)

		return prolongationEnd
	}
}
