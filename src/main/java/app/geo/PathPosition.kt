package app.geo

import app.track.GeoPoint

/**
 * A mutable container to capture a resulting position
 * inside a path or track-like list of geographic points.
 *
 * Holds the interpolated position together with additional, sparse data
 * (e.g., altitude, speed, elevation).
 */
class PathPosition {

    /**
     * Position represented as a [GeoPoint] (latitude/longitude).
     */
    val position: GeoPoint = GeoPoint()

    /**
     * Bearing (azimuth) in degrees, measured clockwise from North.
     */
    var bearing: Double = 0.0

    /**
     * Indicates whether a valid timestamp is present.
     */
    var hasTime: Boolean = false

    /**
     * Timestamp associated with the position.
     */
    var time: Long = 0

    /**
     * Indicates whether a valid altitude is present.
     */
    var hasAltitude: Boolean = false

    /**
     * Altitude at this position.
     */
    var altitude: Double = 0.0

    /**
     * Indicates whether a valid elevation is present.
     */
    var hasElevation: Boolean = false

    /**
     * Interpolated elevation value at this position.
     */
    var elevation: Double = 0.0

    /**
     * Indicates whether a valid speed value is present.
     */
    var hasSpeed: Boolean = false

    /**
     * Speed at this position.
     */
    var speed: Float = 0f

    /**
     * Indicates whether a valid total path length is present.
     */
    var hasLength: Boolean = false

    /**
     * Total path length at this position.
     */
    var pathDistance: Double = 0.0

    /**
     * Update the core geographic coordinates and bearing of this point.
     *
     * @param lat Latitude in decimal degrees.
     * @param lon Longitude in decimal degrees.
     * @param bearing Bearing (azimuth) in degrees, clockwise from North.
     */
    fun updatePosition(lat: Double, lon: Double, bearing: Double) {
        // position is a val and is changed in place, so anyone holding this PathPosition sees the
        // new coordinates.
        position.set(lat, lon)
        // Only position and bearing change here. The has* flags and their values keep what an
        // earlier use left, so a reused instance needs them set separately.
        this.bearing = bearing
    }
}
