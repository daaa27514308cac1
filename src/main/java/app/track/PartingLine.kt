package app.track

import kotlin.math.sign

/**
 * A geofence, vector or in other words a parting line.
 */
class PartingLine(val start: GeoPoint, val end: GeoPoint) {

    /**
     * Current side line.
     * 1, 0 or -1
     */
    var side = 0
        private set

    /**
     * @see [hasCrossed]
     */
    private var pending = false

    constructor(l: GeoLine) : this(l.p0, l.p1)

    fun sideOf(lat: Double, lon: Double): Int {
        val x = lat
        val y = lon
        // Sign of the cross product of the line direction and the point offset, with latitude as x
        // and longitude as y; points on the line give 0. E.g. start (0,0), end (0,1), point (1,0):
        // 1*1 - 0*0 = 1.
        return sign(((end.longitude - start.longitude) * (x - start.latitude) -
                (end.latitude - start.latitude) * (y - start.longitude))).toInt()
    }

    /**
     * Stores the side that later hasCrossed calls compare against.
     */
    fun update(lat: Double, lon: Double) {
        pending = false
        side = sideOf(lat, lon)
    }

    fun updateFrom(gp: GeoPoint2) {
        update(gp.latitude, gp.longitude)
    }

    /**
     * If the current position crossed the parting line.
     *
     * @param lat   Current latitude.
     * @param lon   Current longitude.
     * @return  true or false.
     */
    fun hasCrossed(lat: Double, lon: Double): Boolean {
        if (pending) return true
        // Reaching the line itself (side 0) from either side also counts as crossed.
        return sideOf(lat, lon) != side
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PartingLine) return false

        if (this.start != other.start) return false
        if (this.end != other.end) return false

        return true
    }

    override fun hashCode(): Int {
        return start.hashCode() * 31 + end.hashCode()
    }

    override fun toString(): String {
        return "PartingLine(p0=$start, p1=$end)"
    }
}
