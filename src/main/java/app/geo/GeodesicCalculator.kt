/*
 * Computes distances and destination points between latitude/longitude pairs given in degrees,
 * with three interchangeable subclasses of one abstract base: one backed by
 * android.location.Location, one on a sphere, and one using Vincenty's iterative formulas on an
 * ellipsoid. The GeoPoint2 overloads unpack latitude and longitude and forward to the abstract
 * raw-coordinate methods that each subclass implements. Destination results are written into a
 * caller-supplied GeoPoint, which is also returned, so one instance can be reused across calls.
 * The Vincenty subclass also exposes its inverse solution with both the initial and final
 * bearings.
 */
package app.geo

import android.location.Location
import app.track.GeoPoint
import app.track.GeoPoint2
import java.lang.Math.toDegrees
import java.lang.Math.toRadians
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Distance and destination calculations between two points
 */
abstract class GeodesicCalculator {
	class Ellipsoid(
		/**
		 * Get the semi-major axis [m]
		 */
		val semiMajorAxis: Double,
		/**
		 * Get the semi-minor axis [m]
		 */
		val semiMinorAxis: Double,
		/**
		 * Get the flattening
		 */
		val flattening: Double,
		/**
		 * The inverse flattening
		 */
		private val inverseFlattening: Double
	) {
		/**
		 * WGS84 is built once, when the companion is initialised, and wgs84 hands out that same
		 * instance on every access.
		 */
		companion object EllipsoidFactory {
			// default data
			private val WGS84 = fromInverseFlattening(6378137.0, 298.257223563)

			/**
			 * Derives the remaining values from a and the inverse flattening as f = 1/invF and b =
			 * (1 − f)·a. For example, a = 6378137 and invF = 298.257223563 give f ≈ 0.0033528 and
			 * b ≈ 6356752.3 m.
			 */
			fun fromInverseFlattening(a: Double, invF: Double): Ellipsoid {
				val f = 1.0 / invF
				return Ellipsoid(
					a, (1.0 - f) * a, f, invF
				)
			}

			/**
			 * @return the default WGS84 ellipsoid
			 */
			val wgs84: Ellipsoid
				get() = WGS84
		}
	}

	/**
	 * Implementations take coordinates in degrees and return metres.
	 */
	abstract fun distanceMeters(startLat: Double, startLon: Double, endLat: Double, endLon: Double): Double

	fun distanceBetween(start: GeoPoint2, end: GeoPoint2): Double {
		return distanceMeters(start.latitude, start.longitude, end.latitude, end.longitude)
	}

	// actual implementation must be overriden
	abstract fun destinationOf(startLat: Double, startLon: Double, distance: Double, bearing: Double, reuse: GeoPoint): GeoPoint

	/**
	 * Calculates the end-point from a given source GeoPoint at a given range (metres) and bearing (degrees).
	 *
	 * @param start     start point.
	 * @param distance  range (in metres).
	 * @param bearing   bearing (in degrees from north).
	 * @return destination point (as geodetic coordinate).
	 */
	fun destinationFrom(start: GeoPoint2, distance: Double, bearing: Double, reuse: GeoPoint): GeoPoint {
		return destinationOf(start.latitude, start.longitude, distance, bearing, reuse)
	}

	/** distance through android.location.Location  */
	class LocationCalculator : GeodesicCalculator() {
		/**
		 * Both Location objects are reused by every distanceMeters call, which overwrites their
		 * coordinates instead of allocating new objects.
		 */
		private val startLocation = Location("")
		private val endLocation = Location("")

		override fun distanceMeters(startLat: Double, startLon: Double, endLat: Double, endLon: Double): Double {
			startLocation.setLatitude(startLat)
			startLocation.setLongitude(startLon)
			endLocation.setLatitude(endLat)
			endLocation.setLongitude(endLon)
			// distanceTo returns a Float, which is widened here to fit the Double return type of
			// the base class.
			return startLocation.distanceTo(endLocation).toDouble()
		}

		override fun destinationOf(startLat: Double, startLon: Double, distance: Double, bearing: Double, reuse: GeoPoint): GeoPoint {
			TODO("not implemented")
		}
	}

	/** support spherical earth geometry  */
	class SphericalCalculator : GeodesicCalculator() {
		private val radius = 6378140.0 // radius [m]

		/**
		 * Spherical direct formula: dividing the distance by the radius turns it into an angle,
		 * the end latitude comes from the spherical law of cosines, and the longitude offset comes
		 * from atan2. The offset is added without wrapping, so the result can fall outside
		 * −180..180.
		 */
		override fun destinationOf(startLat: Double, startLon: Double, distance: Double, bearing: Double, reuse: GeoPoint): GeoPoint {
			val lat1 = toRadians(startLat)
			val lng1 = toRadians(startLon)
			val bearingRad = toRadians(bearing)
			val angularDistance = distance / radius
			val latEnd = asin(sin(lat1) * cos(angularDistance) + (cos(lat1) * sin(angularDistance) * cos(bearingRad)))
			val lonEnd = lng1 + atan2(
				sin(bearingRad) * sin(angularDistance) * cos(lat1), cos(angularDistance) - sin(lat1) * sin(latEnd)
			)
			reuse.set(toDegrees(latEnd), toDegrees(lonEnd))
			return reuse
		}

		override fun distanceMeters(startLat: Double, startLon: Double, endLat: Double, endLon: Double): Double {
			// Math routine assume all angles are in radians
			val dLon = toRadians(abs(endLon - startLon))
			val lat1 = toRadians(startLat)
			val lat2 = toRadians(endLat)
			val dLat = toRadians(abs(endLat - startLat))
			// haversine formula
			val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
			// Worked example: for two points 1° apart on one meridian, h = sin²(0.5°) ≈ 7.6e-5 and
			// c ≈ 0.0174533 rad, which gives about 111,320 m at this radius.
			val c = 2 * atan2(sqrt(h), sqrt(1 - h))
			return c * radius
		}
	}

	/**
	 * Vincenty's direct and inverse solutions on the WGS84 ellipsoid
	 * (throws if the inverse formula fails to converge).
	 */
	class VincentyCalculator : GeodesicCalculator() {
		/**
		 * Vincenty direct solution: reduces the start latitude, builds the series coefficients A
		 * and B from u², iterates sigma until a pass changes it by less than 1e-13, and then
		 * derives the end latitude, the end longitude and the final bearing. Both results are
		 * written into reuse.
		 */
		private fun computeDirect(ellipsoid: Ellipsoid, startLati: Double, startLonA: Double, bearing: Double, distance: Double, reuse: GeoPoint) {

			val semiMajorAxis = ellipsoid.semiMajorAxis
			val semiMinorAxis = ellipsoid.semiMinorAxis
			val a2 = semiMajorAxis * semiMajorAxis
			val b2 = semiMinorAxis * semiMinorAxis
			val flattening = ellipsoid.flattening
			val phi1 = toRadians(startLati)
			val alpha1 = toRadians(bearing)
			val cosAlpha1 = cos(alpha1)
			val sinAlpha1 = sin(alpha1)
			val s = distance
			// U1 is the reduced latitude; its cosine and sine are taken from its tangent without
			// computing the angle itself.
			val tanU1 = (1 - flattening) * tan(phi1)
			val cosU1 = 1 / sqrt(1 + tanU1 * tanU1)
			val sinU1 = tanU1 * cosU1

			// sigma1 is the angular distance on the auxiliary sphere from the equator crossing to
			// the start point, along the starting bearing.
			val sigma1 = atan2(tanU1, cosAlpha1)

			val sinAlpha = cosU1 * sinAlpha1
			val sin2Alpha = sinAlpha * sinAlpha
			val cos2Alpha = 1 - sin2Alpha
			val uSquared = cos2Alpha * (a2 - b2) / b2

			val bigA = 1 + uSquared / 16384 * (4096 + uSquared * (-768 + uSquared * (320 - 175 * uSquared)))

			val bigB = uSquared / 1024 * (256 + uSquared * (-128 + uSquared * (74 - 47 * uSquared)))

			// iterate until there is a negligible change in sigma
			var sinSigma: Double
			var cosSigma = 0.0
			var cos2SigmaM: Double
			// The first guess leaves out the correction and uses sigma = s/(b·A). Each later pass
			// adds a deltaSigma that is recomputed from the previous sigma.
			var sigma = s / (semiMinorAxis * bigA)
			var prevSigma: Double
			do {
				val twoSigma = 2 * sigma1 + sigma
				cos2SigmaM = cos(twoSigma)
				val temp = cos2SigmaM
				val cos2SigmaMPow2 = temp * temp
				sinSigma = sin(sigma)
				cosSigma = cos(sigma)
				val deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaMPow2) -
						bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaMPow2)))
				prevSigma = sigma
				sigma = s / (semiMinorAxis * bigA) + deltaSigma
			} while (abs(sigma - prevSigma) >= 1e-13)

			// trig values for the converged sigma
			sinSigma = sin(sigma)
			cos2SigmaM = cos(2 * sigma1 + sigma)
			cosSigma = cos(sigma)
			val tmp = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1
			val phi2 = atan2(
				sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1,
				(1 - flattening)
						* sqrt(sin2Alpha + tmp.pow(2.0))
			)
			val lambda = atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1)

			val bigC = flattening / 16 * cos2Alpha * (4 + flattening * (4 - 3 * cos2Alpha))

			// final bearing in -180..180
			val alpha2 = atan2(sinAlpha, -tmp)
			val endLatiA = toDegrees(phi2)
			// The longitude offset is added to the start longitude without normalisation, so the
			// result can leave −180..180.
			val endLonA = startLonA + toDegrees(
				lambda - (1 - bigC) * flattening * sinAlpha * (sigma + bigC * sinSigma * (cos2SigmaM + bigC * cosSigma *
						(-1 + 2 * cos2SigmaM * cos2SigmaM)))
			)

			// The final bearing is stored as a decimal string under "endBearing" in the point's
			// extras, before the coordinates are set.
			reuse.putExtra( "endBearing", toDegrees(alpha2).toString() )
			reuse.set(endLatiA, endLonA)
		}

		/**
		 * Returns the distance from A to B on the ellipsoid surface
		 *
		 * @throws Exception if formula failed to converge
		 */
		override fun distanceMeters(startLat: Double, startLon: Double, endLat: Double, endLon: Double): Double {
			// Only the distance from the inverse solution is returned; its two bearings are
			// discarded.
			return inverseVincenty(startLat, startLon, endLat, endLon).distance
		}

		override fun destinationOf(startLat: Double, startLon: Double, distance: Double, bearing: Double, reuse: GeoPoint): GeoPoint {
			computeDirect(Ellipsoid.wgs84, startLat, startLon, bearing, distance, reuse)
			return reuse
		}

		class VincentyResult( val distance: Double, val initialBearing: Double, val finalBearing: Double )

		/**
		 * Inverse solution: starts lambda at the plain longitude difference and refines it on the
		 * auxiliary sphere until it changes by at most 1e-12 or 100 passes have run. It then
		 * computes the distance with the A and B series, along with the initial and final
		 * bearings.
		 */
		fun inverseVincenty(startLati: Double, startLonA: Double, endLatiA: Double, endLonA: Double): VincentyResult {
			// assume normal WGS84 ellipsoid...
			val a = 6378137.0
			/**
			 * These constants match the WGS84 values held by Ellipsoid.wgs84, but they are written
			 * out here rather than read from it.
			 */
			val b = 6356752.314245
			val f = 0.0033528106647474805
			var phi1 = toRadians(startLati)
			var lamb1 = toRadians(startLonA)
			var phi2 = toRadians(endLatiA)
			var lamb2 = toRadians(endLonA)
			var lambda = lamb2 - lamb1
			var tanU1 = (1 - f) * tan(phi1)
			val cosU1 = 1 / sqrt((1 + tanU1 * tanU1))
			val sinU1 = tanU1 * cosU1
			var tanU2 = (1 - f) * tan(phi2)
			val cosU2 = 1 / sqrt((1 + tanU2 * tanU2))
			val sinU2 = tanU2 * cosU2
			var lambdaP: Double
			var iterLimit = 100.0
			var sinLambda: Double
			var cosLambda: Double
			var sinSigma:Double
			var cosSigma = 0.0
			var sigma = 0.0
			var sinAlpha:Double
			var cosAlpha2 = 0.0
			var cos2SigmaM = 0.0
			var bigC:Double
			var cos2SigmaMSquared = 0.0
			do {
				sinLambda = sin(lambda)
				cosLambda = cos(lambda)
				sinSigma = sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda) + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda))
				// Coincident points give sinSigma = 0, which would divide by zero in sinAlpha, so
				// zero distance and zero bearings are returned at once.
				if (sinSigma == 0.0) return VincentyResult( 0.0, 0.0, 0.0 )
				cosSigma = sinU1 * sinU2 + (cosU1 * cosU2 * cosLambda)
				sigma = atan2(sinSigma, cosSigma)
				sinAlpha = (cosU1 * cosU2 * sinLambda / sinSigma)
				cosAlpha2 = 1 - (sinAlpha * sinAlpha)
				cos2SigmaM = cosSigma - 2 * (sinU1 * sinU2 / cosAlpha2)
				if (java.lang.Double.isNaN(cos2SigmaM)) cos2SigmaM = 0.0 // equatorial line: cosAlpha2=0
				bigC = f / 16 * cosAlpha2 * (4 + f * (4 - 3 * cosAlpha2))
				// Holds 2·cos2SigmaM² − 1, a term shared by the lambda update below and by
				// bigDeltaSigma after the loop.
				cos2SigmaMSquared = 2 * cos2SigmaM * cos2SigmaM - 1
				lambdaP = (lambda)
				lambda = lamb2 - lamb1 + (
					(1 - bigC) * f * sinAlpha * (sigma + bigC * sinSigma * (cos2SigmaM + bigC * cosSigma *
							cos2SigmaMSquared))
				)
			} while ((abs(lambda - lambdaP) > 1e-12) && (--iterLimit > 0))

			/**
			 * iterLimit is decremented as part of each loop test, so reaching 0 means all the
			 * passes ran without the change in lambda dropping to 1e-12.
			 */
			if (iterLimit == 0.0) {
				throw IllegalStateException("Formula failed to converge")
			}
			val uSquared = cosAlpha2 * (a * a - b * b) / (b * b)
			val bigA = 1 + uSquared / 16384 * (4096 + uSquared * (-768 + uSquared * (320 - 175 * uSquared)))
			val bigB = uSquared / 1024 * (256 + uSquared * (-128 + uSquared * (74 - 47 * uSquared)))
			val bigDeltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * cos2SigmaMSquared -
					bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)))
			/**
			 * Geodesic length in metres: s = b·A·(sigma − deltaSigma), using the sigma from the
			 * last pass.
			 */
			val s = b * bigA * (sigma - bigDeltaSigma)

			// determine bearing from north for start and end points
			//

			var alpha1 = atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)
			var alpha2 = atan2(cosU1 * sinLambda, -sinU1 * cosU2 + cosU1 * sinU2 * cosLambda)
			/**
			 * Worked example: an atan2 result of −π/2 becomes 3π/2, which is returned as 270°.
			 */
			alpha1 = (alpha1 + 2 * Math.PI) % (2 * Math.PI) // normalize to 0...2pi
			alpha2 = (alpha2 + 2 * Math.PI) % (2 * Math.PI) // normalize to 0...2pi

			// Bearing results in degrees
			return VincentyResult( s, toDegrees(alpha1), toDegrees(alpha2) )
		}
		
		/**
		 * GeoPoint2 overload that returns the full VincentyResult, including both bearings.
		 */
		fun inverseOf( start: GeoPoint2, end: GeoPoint2 ) = inverseVincenty( start.latitude, start.longitude, end.latitude, end.longitude )
	}
}
