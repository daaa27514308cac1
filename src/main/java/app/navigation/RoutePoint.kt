/*
 * A route vertex that holds a position, an altitude, its distance from the route start and a link
 * back to its RouteSegment. It inherits a selection flag, which the overlay uses to pick its
 * highlight paint. Equality and hashing rest on position alone.
 */
package app.navigation

import app.track.GeoPoint2

class RoutePoint(override val latitude: Double, override val longitude: Double, override var altitude: Float) : SelectableBase(), GeoPoint2 {
    override val isValid: Boolean
        get() = true

    private var timestamp: Long = 0

    override val time: Long
        get() = timestamp

    /**
     * Reports the private offRoute flag, which starts false.
     */
    override val isFixed: Boolean
        get() = offRoute

    var distanceFromStart: Double = .0

    private var offRoute = false

    /**
     * Copies only latitude, longitude and altitude; the source's time is not taken.
     */
    constructor(gp: GeoPoint2) : this(gp.latitude, gp.longitude, gp.altitude)

    /**
     * Must be assigned before it is read, or Kotlin throws.
     */
    lateinit var segment: RouteSegment

    /**
     * Only latitude, longitude and altitude count. Time, distanceFromStart, segment and selection
     * are ignored, so points at the same position are equal in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RoutePoint) return false

        if (latitude != other.latitude) return false
        if (longitude != other.longitude) return false
        if (altitude != other.altitude) return false

        return true
    }

    /**
     * Built from the same three fields as equals, so equal points always hash alike.
     */
    override fun hashCode(): Int {
        var result = latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + altitude.hashCode()
        return result
    }

    override fun toString(): String {
        return "RoutePoint(latitude=$latitude, longitude=$longitude, altitude=$altitude)"
    }


}
