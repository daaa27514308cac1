/*
 * Holds a latitude/longitude rectangle as four mutable edges and answers size, containment and
 * overlap questions about it. A west edge greater than the east edge marks a box that wraps across
 * the ±180° meridian. Metre sizes copy corners into four scratch GeoPoints owned by the instance
 * and measure between them with a GeoDistance made on first use, so those calls share that state.
 * Mutators such as include, union, normalize and clipIfIntersects change this box in place. The
 * companion builds boxes from points or semicolon text and handles Parcel round trips, which write
 * and read the edges in the order north, south, west, east.
 */
package app.track

import android.os.Parcel
import android.os.Parcelable
import app.geo.GeoDistance
import app.geo.GeoMath
import java.text.DecimalFormat

/**
 * Constructor arguments run north, east, south, west. Nothing checks that north lies above south
 * or east above west; isValid reports that separately.
 */
class BoundingBox(
    latNorth: Double,
    lonEast: Double,
    latSouth: Double,
    lonWest: Double
) : Parcelable {
    /**
     * Scratch corners are overwritten by every metre-size call, so those calls create no new
     * points and never hand these objects to a caller.
     */
    private val topLeftTemp = GeoPoint()
    private val topRightTemp = GeoPoint()
    private val bottomLeftTemp = GeoPoint()
    private val bottomRightTemp = GeoPoint()


    /**
     * Created on the first metre-size call and then kept for the life of the box.
     */
    private val projection: Lazy<GeoDistance> = lazy(ProjectionFactory)

    constructor() : this(0.0, 0.0, 0.0, 0.0)

    constructor(
        bbox: BoundingBox
    ) : this(
        bbox.north,
        bbox.east,
        bbox.south,
        bbox.west
    )

    /**
     * Longitudes come from both corners: east from southEast and west from northWest.
     */
    constructor(
        northWest: GeoPoint,
        southEast: GeoPoint
    ) : this(
        northWest.latitude,
        southEast.longitude,
        southEast.latitude,
        northWest.longitude
    )

    private constructor(
        parcel: Parcel
    ) : this(
        latNorth = 0.0,
        lonEast = 0.0,
        latSouth = 0.0,
        lonWest = 0.0
    ) {
        // A secondary constructor body runs after the property initialisers, so these reads
        // replace the zero defaults rather than being replaced by them.
        north = parcel.readDouble()
        south = parcel.readDouble()
        west = parcel.readDouble()
        east = parcel.readDouble()
    }

    var north: Double = latNorth
        private set

    var east: Double = lonEast
        private set

    var south: Double = latSouth
        private set

    var west: Double = lonWest
        private set

    private val decimalFormat: Lazy<DecimalFormat> = lazy(DecimalFormatFactory)

    private fun getDecimalFormat(): DecimalFormat {
        return decimalFormat.value
    }

    private fun getProjection(): GeoDistance {
        return projection.value
    }

    fun getHeight(): Double {
        return Math.abs(north - south)
    }

    fun getWidth(): Double {
        // For a wrapped box, east is shifted by 360 before subtracting. For example, west 170 and
        // east -170 give |190 - 170| = 20 degrees instead of 340.
        val shiftEast = if (crossesAntimeridian()) {
            east + 360.0
        } else {
            east
        }
        return Math.abs(shiftEast - west)
    }

    // Longer of the northern and southern edge lengths.
    fun getWidthMeters(): Double {
        val topLeft = getNorthWest(topLeftTemp)
        val topRight = getNorthEast(topRightTemp)
        val bottomLeft = getSouthWest(bottomLeftTemp)
        val bottomRight = getSouthEast(bottomRightTemp)
        val calc = getProjection()
        // The two edges are measured separately because the same longitude span can measure
        // differently at different latitudes.
        val d1 = calc.distance(topLeft, topRight)
        val d2 = calc.distance(bottomLeft, bottomRight)
        return Math.max(d1, d2)
    }

    // Distance from the north-west to the south-east corner.
    fun getDiagonalMeters(): Double {
        val topLeft = getNorthWest(topLeftTemp)
        // topRightTemp only serves as a holder for the south-east corner here.
        val bottomRight = getSouthEast(topRightTemp)
        val calc = getProjection()
        return calc.distance(topLeft, bottomRight)
    }

    // Longer of the western and eastern edge lengths.
    fun getHeightMeters(): Double {
        val topLeft = getNorthWest(topLeftTemp)
        val topRight = getNorthEast(topRightTemp)
        val bottomLeft = getSouthWest(bottomLeftTemp)
        val bottomRight = getSouthEast(bottomRightTemp)
        val calc = getProjection()
        val d1 = calc.distance(topLeft, bottomLeft)
        val d2 = calc.distance(topRight, bottomRight)
        return Math.max(d1, d2)
    }

    fun getSouthWest(reuse: GeoPoint): GeoPoint {
        reuse.set(south, west)
        return reuse
    }

    // Clips this box to the overlap with bbox when the two intersect.
    fun clipIfIntersects(bbox: BoundingBox): Boolean {
        // The overlap test uses strict comparisons, so boxes that only share an edge are not
        // clipped, and this box is left unchanged.
        if (intersects(bbox)) {
            shrinkTo(this, bbox)
            return true
        } else {
            return false
        }
    }

    fun intersects(bbox: BoundingBox): Boolean {
        // Plain edge comparison with no wrap handling. A shared edge does not count as an
        // intersection.
        return west < bbox.east && bbox.west < east && north > bbox.south && bbox.north > south
    }

    fun isSameAs(other: BoundingBox?): Boolean {
        return other != null && north == other.north && south == other.south && east == other.east && west == other.west
    }

    fun isValid(): Boolean {
        // Requires strictly positive height and width, so a wrapped box (west > east) or a
        // single-point box is reported invalid.
        return north <= 90.0 && south >= -90.0 && east <= 180.0 && west >= -180.0 && north > south && east > west
    }

    fun crossesAntimeridian(): Boolean {
        return west > east
    }

    fun normalize(): BoundingBox {
        if (north > 90.0) {
            north = 90.0
        }
        if (south < -90.0) {
            south = -90.0
        }
        // Kotlin's % keeps the sign of the dividend. For example, east 190 gives 190 % 360 = 190 >
        // 180, so east becomes -170, and west -190 gives -190 < -180, so west becomes 170.
        if (east % 360.0 > 180.0) {
            east = east % 360.0 - 360.0
        }
        if (west % 360.0 < -180.0) {
            west = west % 360.0 + 360.0
        }
        return this
    }

    /**
     * Same argument order as the primary constructor: max latitude, max longitude, min latitude,
     * min longitude. The order is not checked.
     */
    fun set(maxLat: Double, maxLon: Double, minLat: Double, minLon: Double) {
        north = maxLat
        south = minLat
        west = minLon
        east = maxLon
    }

    fun copyFrom(bbox: BoundingBox) {
        north = bbox.north
        south = bbox.south
        west = bbox.west
        east = bbox.east
    }

    fun toCsv(): String {
        // Fields appear in constructor order north;east;south;west, using Double's default text,
        // which parse reads back in that same order.
        return "" + north + ";" + east + ";" + south + ";" + west
    }

    fun contains(lat: Double, lon: Double): Boolean {
        // Direct test first: the south edge is exclusive and the other three edges are inclusive.
        if (lat <= north && lat > south && lon >= west && lon <= east) {
            return true
        } else if (crossesAntimeridian()) {
            // For a wrapped box, east and any negative longitude are moved up by 360. For example,
            // with west 170 and east -170, lon -175 becomes 185, which lies inside 170..190.
            val shiftEast = east + 360.0
            val shiftLon = if (lon < 0.0) 360.0 + lon else lon
            if (lat <= north && lat > south && shiftLon >= west && shiftLon <= shiftEast) {
                return true
            }
        }


        // Failing both tests, the point is normalised by GeoMath and tested again against the
        // unchanged edges.
        val latNorm = GeoMath.normalizeLatitude(lat)
        val lonNorm = GeoMath.normalizeLongitude(lon)
        var contains = latNorm <= north && latNorm > south && lonNorm >= west && lonNorm <= east
        if (contains) {
            return true
        } else if (west < -180.0 && east < 0.0) {
            contains =
                latNorm <= north && latNorm > south && lonNorm >= west + 360.0 && lonNorm <= east + 360.0
            if (contains) {
                return true
            }
        }

        return contains
    }

    fun containsBox(bbox: BoundingBox): Boolean {
        // Inclusive on all four edges, with no wrap handling.
        return bbox.north <= north && bbox.south >= south && bbox.east <= east && bbox.west >= west
    }

    fun containsPoint(gPoint: GeoPoint2): Boolean {
        return contains(gPoint.latitude, gPoint.longitude)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun include(lat: Double, lon: Double): BoundingBox {
        set(
            Math.max(this.north, lat),
            Math.max(this.east, lon),
            Math.min(this.south, lat),
            Math.min(this.west, lon)
        )
        return this
    }

    override fun equals(other: Any?): Boolean {
        return if (other !is BoundingBox) {
            false
        } else {
            // Exact double comparison with no tolerance.
            this.isSameAs(other)
        }
    }

    override fun hashCode(): Int {
        // Adding 0.0 turns -0.0 into 0.0, which equals treats as the same value.
        var result = (north + 0.0).hashCode()
        result = 31 * result + (east + 0.0).hashCode()
        result = 31 * result + (south + 0.0).hashCode()
        result = 31 * result + (west + 0.0).hashCode()
        return result
    }

    fun union(other: BoundingBox?): BoundingBox {
        // A null argument leaves this box unchanged.
        if (other == null) {
            return this
        } else if (south == 0.0 && north == 0.0 && east == 0.0 && west == 0.0) {
            this.copyFrom(other)
        } else {
            south = Math.min(south, other.south)
            west = Math.min(west, other.west)
            north = Math.max(north, other.north)
            east = Math.max(east, other.east)
        }
        return this
    }


    fun getCenter(reuse: GeoPoint = GeoPoint()): GeoPoint {
        // The midpoint comes from pointAt, so a wrapped box centres on the widened width and the
        // result is folded back into -180..180.
        pointAt(0.5f, 0.5f, reuse)
        return reuse
    }


    fun pointAt(relX: Float, relY: Float, reuse: GeoPoint?): GeoPoint {
        val reusePoint = reuse ?: GeoPoint()


        // relY runs from north down to south and relX from west toward east, each as a fraction of
        // getHeight or getWidth.
        var latitude = north - getHeight() * relY
        var longitude = west + getWidth() * relX
        while (latitude > 90.0) {
            latitude -= 180.0
        }
        while (latitude < -90.0) {
            latitude += 180.0
        }
        // Results outside the range are folded back by whole turns. For example, west 170, east
        // -170 and relX 0.75 give 170 + 20 * 0.75 = 185, which becomes -175.
        while (longitude > 180.0) {
            longitude -= 360.0
        }
        while (longitude < -180.0) {
            longitude += 360.0
        }
        reusePoint.set(latitude, longitude)
        return reusePoint
    }

    override fun toString(): String {
        // The ###.### pattern prints at most three decimal places.
        return "N:" + getDecimalFormat().format(north) + " - S:" + getDecimalFormat().format(south) + "; W:" + getDecimalFormat().format(
            west
        ) + "- E:" + getDecimalFormat().format(east)
    }

    /**
     * Without an argument, a new point is created for each call.
     */
    fun getNorthEast(reuse: GeoPoint = GeoPoint()): GeoPoint {
        reuse.set(north, east)
        return reuse
    }


    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The edge order here must match the parcel constructor's reads: north, south, west, east.
        dest.writeDouble(north)
        dest.writeDouble(south)
        dest.writeDouble(west)
        dest.writeDouble(east)
    }

    fun getNorthWest(reuse: GeoPoint): GeoPoint {
        reuse.set(north, west)
        return reuse
    }

    fun getSouthEast(reuse: GeoPoint): GeoPoint {
        return reuse.set(south, east)
    }


    companion object FACTORY {
        /**
         * Latitude is limited to ±85. world() returns this same shared object, while getDefault
         * hands out a copy that callers may change.
         */
        private val WORLD = BoundingBox(85.0, 180.0, -85.0, -180.0)

        @JvmField
        val CREATOR: Parcelable.Creator<BoundingBox> = object : Parcelable.Creator<BoundingBox> {
            override fun createFromParcel(parcel: Parcel): BoundingBox {
                return BoundingBox(parcel)
            }

            override fun newArray(size: Int): Array<BoundingBox?> {
                return arrayOfNulls(size)
            }
        }


        // Shrinks target to its overlap with other.
        private fun shrinkTo(target: BoundingBox, other: BoundingBox) {

            // Each edge only moves inward, and an edge already inside other stays as it is.
            if (target.west < other.west) {
                target.west = other.west
            }

            if (target.north > other.north) {
                target.north = other.north
            }

            if (target.east > other.east) {
                target.east = other.east
            }

            if (target.south < other.south) {
                target.south = other.south
            }
        }

        fun fromPoints(points: List<GeoPoint2>): BoundingBox {
            // Integer extremes serve as seeds that the first point replaces. An empty list returns
            // these seeds as the edges.
            var minLon = Int.MAX_VALUE.toDouble()
            var maxLon = Int.MIN_VALUE.toDouble()
            var minLat = Int.MAX_VALUE.toDouble()
            var maxLat = Int.MIN_VALUE.toDouble()
            var prevPoint: GeoPoint2? = null
            var crossesAntimeridian = false

            for (point in points) {
                if (!crossesAntimeridian && prevPoint != null) {
                    // Once any consecutive pair is reported as crossing, checking stops. The flag
                    // then swaps min and max longitude so that west > east marks the wrap. For
                    // example, points at 170 and -170 give west 170 and east -170.
                    crossesAntimeridian = GeoMath.crossesDateLine(prevPoint, point)
                }
                val lat = point.latitude
                val lon = point.longitude
                minLat = Math.min(minLat, lat)
                minLon = Math.min(minLon, lon)
                maxLat = Math.max(maxLat, lat)
                maxLon = Math.max(maxLon, lon)
                prevPoint = point
            }

            return BoundingBox(
                maxLat,
                if (crossesAntimeridian) minLon else maxLon,
                minLat,
                if (crossesAntimeridian) maxLon else minLon
            )
        }

        /**
         * Spreads the arguments into a list for the list overload.
         */
        fun fromPoints(vararg points: GeoPoint2): BoundingBox {
            return fromPoints(
                listOf(
                    *points
                )
            )
        }

        fun parse(bbox: String?): BoundingBox {
            if (bbox != null) {
                val parts = bbox.split(";")
                return if (parts.size < 4) {
                    throw IllegalArgumentException()
                } else {
                    val north = parts[0].toDouble()
                    val east = parts[1].toDouble()
                    val south = parts[2].toDouble()
                    val west = parts[3].toDouble()
                    BoundingBox(north, east, south, west)
                }
            } else {
                throw IllegalArgumentException()
            }
        }

        fun world(): BoundingBox {
            return WORLD
        }

        fun getWorld(): BoundingBox = world()

        /** A fresh copy of the world box, for a source that names no bounds of its own. */
        fun getDefault(): BoundingBox = BoundingBox(WORLD)

        fun create(): BoundingBox = getDefault()

        fun createDefault(): BoundingBox = getDefault()

        /**
         * The all-zero box that union treats as unset.
         */
        fun empty(): BoundingBox = BoundingBox()

        fun fromCsv(csv: String?): BoundingBox = parse(csv)

        fun fromString(bbox: String?): BoundingBox = parse(bbox)

        /**
         * A zero-size box on the point, which isValid reports as invalid.
         */
        fun boxAround(center: GeoPoint2): BoundingBox =
            BoundingBox(center.latitude, center.longitude, center.latitude, center.longitude)
    }
}
