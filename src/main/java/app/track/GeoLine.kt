package app.track

import app.geo.GeoMath

/**
 * Geo line.
 *
 * @property p0 The line start point.
 * @property p1 The line end point.
 */
class GeoLine(val p0: GeoPoint, val p1: GeoPoint) {

    /**
     * Each line owns two fresh points that setCoordinates later overwrites.
     */
    constructor() : this(GeoPoint(), GeoPoint())

    /**
     * Set Lat/Lons.
     *
     * @param p0lat Start WGS84 latitude
     * @param p0lon Start WGS84 longitude
     * @param p1lat End WGS84 latitude
     * @param p1lon End WGS84 longitude
     * @return AGeoLine. So you can chain statements.
     */
    fun setCoordinates(p0lat: Double, p0lon: Double, p1lat: Double, p1lon: Double): GeoLine {
        // Writes into the existing p0/p1 objects, so points handed to the primary constructor
        // change in place for everyone holding them.
        p0.set(p0lat, p0lon)
        p1.set(p1lat, p1lon)
        length = GeoMath.distance(p0, p1)
        return this
    }

    /**
     * Copy a source object into this AGeoLine object.
     *
     * @param other The source object.
     */
    fun set(other: GeoLine): GeoLine {
        // Copies values, not references; this line keeps its own point objects.
        return setEndpoints(other.p0, other.p1)
    }

    /**
     * Set the line end points.
     *
     * @param p0 Start point of the line.
     * @param p1 End point of the line.
     * @return AGeoLine. So you can add further statements.
     */
    fun setEndpoints(p0: GeoPoint, p1: GeoPoint): GeoLine {
        return setCoordinates(p0.latitude, p0.longitude, p1.latitude, p1.longitude)
    }

    /**
     * Only the endpoints count, and order matters, so a line and its reverse are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GeoLine) return false

        if (p0 != other.p0) return false
        return if (p1 != other.p1) false else true
    }

    override fun hashCode(): Int {
        var result = p0.hashCode()
        result = 31 * result + p1.hashCode()
        return result
    }

    override fun toString(): String {
        return "AGeoLine(p0=$p0, p1=$p1)"
    }

    private var length = 0.0
}
