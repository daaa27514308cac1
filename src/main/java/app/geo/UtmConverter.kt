package app.geo

import android.location.Location
import app.track.BoundingBox
import app.track.GeoPoint2
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import java.util.regex.Pattern

/**
 * Converter for/from UTM <--> LatLon
 *
 */
internal class UtmConverter : LocationFormatter<GridReference>() {

    /** Target projection coordinate system. */
    private lateinit var targetCrs: CoordinateReferenceSystem
    /** Source projection coordinate system. */
    private lateinit var sourceCrs: CoordinateReferenceSystem
    /** Projection for WGS84 => proj.4x notation. */
    private lateinit var fromLatLonTransform: CoordinateTransform
    /** Projection for proj.4x notation => WGS84. */
    private lateinit var toLatLonTransform: CoordinateTransform
    /** The spec (proj.4 notation) of the cached WGS84 => UTM transform. */
    private var cachedToSpec: String? = null
    /** The spec (proj.4 notation) of the cached UTM => WGS84 transform. */
    private var cachedFromSpec: String? = null
    /** Reusable object to hold a coordinate. */
    private val reuseCoord = GridReference()
    /** Reusable latlon array. */
    private val reuseLatLon = DoubleArray(2)
    /** Reusable bbox object. */
    private val reuseBBox = BoundingBox()

    /** Coordinate Transform Factory. */
    private val transformFactory: CoordinateTransformFactory = CoordinateTransformFactory()
    /** Coordinate System Factory. */
    private val crsFactory: CRSFactory = CRSFactory()
    /** WGS84 Coordinate System. */
    private val wgs84: CoordinateReferenceSystem = crsFactory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84 +units=degrees")
    /** The reusable in projection used for transforms. */
    private val reusePointIn = ProjCoordinate()
    /** The reusable out projection used for transforms. */
    private val reusePointOut = ProjCoordinate()

    /**
     * transform UTM to latlon coords.
     */
    private fun utmToLatLon(fromSpec: String, easting: Double, northing: Double, latLon: DoubleArray) {
        // Rebuilt only when the spec changes, so consecutive points in the same zone and
        // hemisphere reuse the transform.
        if (cachedFromSpec == null || cachedFromSpec != fromSpec) {
            sourceCrs = crsFactory.createFromParameters("utm2latlon", fromSpec)
            toLatLonTransform = transformFactory.createTransform(sourceCrs, wgs84)
            cachedFromSpec = fromSpec
        }

        // The reusable points and arrays are shared by every call, so one instance must not be
        // used from several threads at once.
        reusePointIn.x = easting
        reusePointIn.y = northing
        toLatLonTransform.transform(reusePointIn, reusePointOut)

        latLon[1] = reusePointOut.x
        latLon[0] = reusePointOut.y
    }

    /**
     * Create a coordinate system object for projection id.
     *
     * @param crsSpec The coordinate reference system definition. May be a name, or it may be a PROJ.4 CRS string.
     */
    private fun createCrs(crsSpec: String): CoordinateReferenceSystem {
        // A spec with neither '+' nor '=' is looked up as a name; anything else is parsed as a
        // PROJ.4 string.
        return if (crsSpec.indexOf("+") < 0 && crsSpec.indexOf("=") < 0) {
            crsFactory.createFromName(crsSpec)
        } else {
            crsFactory.createFromParameters("Anon", crsSpec)
        }
    }

    /**
     * Hemisphere ("S" or "N") of the given latitude band letter.
     */
    private fun hemisphereOf(latZone: String?): String {
        // Bands C to M lie south of the equator. latZone must not be null, and a lowercase letter
        // counts as north.
        return if ("ACDEFGHJKLM".indexOf(latZone!!) > -1) "S" else "N"
    }

    /**
     * Calculate UTM zone longitude.
     */
    private fun zoneLongitude(utmLongZone: Int, utmLatZone: String): Double {
        // Western edge of the zone, 6 degrees per zone from -180, e.g. zone 33 gives 12.0. Zone 32
        // becomes 3.0 in band V and 9.0 in band X; in band X zones 33 to 37 have edges at 9, 21 and 33.
        var d = (utmLongZone - 1) * 6 - 180.0
        if ("V" == utmLatZone) {
            if (utmLongZone == 32) {
                d -= 3.0
            }
        } else if ("X" == utmLatZone) {
            if (utmLongZone == 32 || utmLongZone == 34 || utmLongZone == 36) {
                d += 3.0
            } else if (utmLongZone == 33 || utmLongZone == 35 || utmLongZone == 37) {
                d -= 3.0
            }
        }
        return d
    }

    /**
     * Build UTM projection specs for the given zone and latitude.
     *
     * @param lat The latitude value.
     */
    private fun utmSpecForLat(utmLongZone: Int, lat: Double): String {
        // The hemisphere follows the sign of the latitude, not the band letter, so 0.0 counts as
        // north.
        return buildUtmSpec(utmLongZone, lat < 0)
    }

    /**
     * Calculate and set the BBOX of a complete zone.
     *
     * @param bbox The reusable BBOX object. Might be NULL when created within this method.
     */
    private fun fillZoneBBox(zone: Int, band: String, bbox: BoundingBox?) {
        val box = if (bbox == null) BoundingBox() else bbox

        fillBandBounds(band, reuseLatLon)
        val leftLonVal = zoneLongitude(zone, band)
        val rightLonVal = zoneLongitude(zone + 1, band)
        // Arguments are upper latitude, right longitude, lower latitude, left longitude; the right
        // edge is the western edge of the next zone.
        box.set(reuseLatLon[1], rightLonVal, reuseLatLon[0], leftLonVal)
    }

    fun checkRange(latitude: Double, longitude: Double) {
        // UTM is defined from 80°S to 84°N; bounds are inclusive, and nothing is written before
        // this check.
        if (latitude < -80 || latitude > 84 || longitude < -180 || longitude > 180)
            throw IllegalArgumentException("Valid range: latitude [-80,84], longitude [-180,180].")
    }

    override fun format(lat: Double, lon: Double): String {
        toUtm(lat, lon, reuseCoord)
        return reuseCoord.toString()
    }

    /**
     * Convert latlon coordinates to UTM coordinate format.
     *
     * @param lat The geographical latitude.
     * @param lon The geographical longitude.
     * @param reuseCoord The reusable object to put the result into.
     */
    fun toUtm(lat: Double, lon: Double, reuseCoord: GridReference) {
        convert(
            lat = lat,
            lon = lon,
            coord = reuseCoord,
            reuseZone = false,
        )
    }

    /**
     * Convert latlon coordinates to UTM coordinate format. The main conversion entry point.
     *
     * @param lat The geographical latitude.
     * @param lon The geographical longitude.
     * @param coord An optional reusable object.
     * @param reuseZone If true, keep the zone from the given [coord] (to e.g. keep zones in a shape).
     */
    fun convert(lat: Double, lon: Double, coord: GridReference?, reuseZone: Boolean) {
        val target = coord ?: GridReference()

        checkRange(lat, lon)

        // With reuseZone, the zone and letter already in coord are kept even if the point lies
        // outside them, so a shape stays in one zone; the letter must then be set, or the !! below
        // throws.
        val longZone = if (reuseZone) target.longZone else zoneNumber(lon, lat)
        val latZone = if (reuseZone) target.latZone else bandLetter(lat)

        transform(
            toSpec = utmSpecForLat(longZone, lat),
            lon = lon,
            lat = lat,
            reuse = reuseLatLon,
        )
        // Here reuseLatLon holds the projected x at index 0 and y at index 1.
        target.set(longZone, latZone!!, reuseLatLon[0], reuseLatLon[1])
    }

    /**
     * Convert a [Location] to a UTM coordinate.
     *
     * @param coordReuse The reusable coordinate to put the result into.
     */
    fun convertLocation(loc: Location, coordReuse: GridReference) {
        toUtm(loc.latitude, loc.longitude, coordReuse)
    }

    /**
     * Convert a [GeoPoint2] to a UTM coordinate.
     *
     * @param coordReuse The reusable coordinate to put the result into.
     */
    fun convertGeoPoint(gp: GeoPoint2, coordReuse: GridReference) {
        toUtm(gp.latitude, gp.longitude, coordReuse)
    }

    fun convertGeoPointWith(gp: GeoPoint2, coordReuse: GridReference, reuseZone: Boolean) {
        convert(
            lat = gp.latitude,
            lon = gp.longitude,
            coord = coordReuse,
            reuseZone = reuseZone,
        )
    }

    /**
     * Set latitude band bounds.
     *
     * @param utmLatZoneGiven Letter used to identify band (C --> X, except I & O)
     * @param ds The latitude band bounds. If NULL, a new array of size 2 gets created.
     */
    fun fillBandBounds(utmLatZoneGiven: String, ds: DoubleArray?) {
        // The match is case-insensitive: "u" finds U at index 16 and yields 48 to 56.
        val outArr = if (ds == null || ds.size != 2) DoubleArray(2) else ds
        val utmLatZone = utmLatZoneGiven.uppercase()
        var bandPos = -1
        for ((i, letter) in bandLetters.withIndex()) {
            if (letter == utmLatZone) {
                bandPos = i
                break
            }
        }
        if (bandPos == -1) {
            throw IllegalArgumentException("Illegal utmZone $utmLatZone")
        }
        // latitude band letters range C.. X but not I and O
        outArr[0] = LATITUDE_BANDS[bandPos]
        // i + 1 stays in range because LATITUDE_BANDS holds one bound more than there are letters.
        outArr[1] = LATITUDE_BANDS[bandPos + 1]
    }

    /**
     * Calculate latitude band letter.
     */
    fun bandLetter(lat: Double): String {
        // Bands are 8 degrees wide from -80, except X, which spans 72 to 84.
        return when {
            lat < -72 -> "C"
            lat < -64 -> "D"
            lat < -56 -> "E"
            lat < -48 -> "F"
            lat < -40 -> "G"
            lat < -32 -> "H"
            lat < -24 -> "J"
            lat < -16 -> "K"
            lat < -8 -> "L"
            lat < 0 -> "M"
            lat < 8 -> "N"
            lat < 16 -> "P"
            lat < 24 -> "Q"
            lat < 32 -> "R"
            lat < 40 -> "S"
            lat < 48 -> "T"
            lat < 56 -> "U"
            lat < 64 -> "V"
            lat < 72 -> "W"
            else -> "X"
        }
    }

    /**
     * Determine UTM zone number.
     */
    fun zoneNumber(lon: Double, lat: Double): Int {
        val letter = bandLetter(lat)
        // Irregular zones: in band V, longitudes above 3 up to 12 belong to zone 32; in band X
        // only zones 31, 33, 35 and 37 are used.
        if ("V" == letter) {
            if (lon > 3 && lon <= 12) return 32
        } else if ("X" == letter) {
            if (lon > 0 && lon <= 9) return 31
            if (lon > 9 && lon <= 21) return 33
            if (lon > 21 && lon <= 33) return 35
            if (lon > 31 && lon <= 42) return 37
        }
        // Example: lon -3 gives 177/6+1 = 30.5, so zone 30; lon 10 gives 10/6+31 = 32.67, so zone
        // 32.
        var lonVal = if (lon < 0) (lon + 180) / 6 + 1 else (lon / 6 + 31)
        // Only lon 180 exceeds 60: it gives 61 and wraps to zone 1.
        if (lonVal.toInt() > 60) lonVal -= 60.0
        return lonVal.toInt()
    }

    /**
     * Build the proj.4 spec of a WGS84 UTM zone.
     */
    fun buildUtmSpec(utmLongZone: Int, south: Boolean): String {
        val b = StringBuilder()
        // Example for zone 33 south: "+proj=utm +zone=33 +south +ellps=WGS84 +datum=WGS84 +units=m
        // +no_defs".
        b.append("+proj=utm +zone=").append(utmLongZone.toString())
        b.append(" ")
        if (south) b.append("+south ")
        b.append("+ellps=WGS84 +datum=WGS84 +units=m +no_defs")
        return b.toString()
    }

    fun bboxOfUtm(lon: Double, lat: Double, reuseBBox: BoundingBox) {
        val gridLong = zoneNumber(lon, lat)
        fillZoneBBox(gridLong, bandLetter(lat), reuseBBox)
    }

    /**
     * Parse UTM MGRS Grid Reference.
     *
     * @throws IllegalArgumentException
     */
    fun parseUtm(utms: String, latLon: DoubleArray) {
        val m = utmPattern.matcher(utms)
        // The whole string must fit, e.g. "32U 500000 5400000"; spaces between the parts are
        // optional.
        if (!m.matches() || m.groupCount() < 4) {
            throw IllegalArgumentException("Wrong format: $utms")
        }

        val longZone = m.group(1).toInt()
        val latZone = m.group(2)
        val easting = m.group(3).toDouble()
        val northing = m.group(4).toDouble()

        // Unlike convert, this takes the hemisphere from the band letter.
        utmToLatLon(
            buildUtmSpec(longZone, (hemisphereOf(latZone) == "S")),
            easting,
            northing, latLon
        )
    }

    /**
     * Convert a UTM coordinate to latitude/longitude.
     */
    fun coordToLatLon(coord: GridReference, latLon: DoubleArray) {
        val isSB = if (hemisphereOf(coord.latZone) == "S") true else false
        utmToLatLon(buildUtmSpec(coord.longZone, isSB), coord.easting, coord.northing, latLon)
    }

    /**
     * Do the projection conversion.
     *
     * @param toSpec The projection specs for the conversion target.
     * @param lon The longitude to convert.
     * @param lat The latitude to convert.
     * @param reuse Array receiving the converted x/y values.
     */
    fun transform(toSpec: String, lon: Double, lat: Double, reuse: DoubleArray) {
        // Cached apart from the reverse direction, so alternating format and parse do not rebuild
        // each other's transform.
        if (cachedToSpec == null || cachedToSpec != toSpec) {
            targetCrs = createCrs(toSpec)

            // create a transform to project coordinates
            // from (A) WGS84 latitude/longitude in decimal degrees
            // to  (B) UTM coordinates in meters in the appropriate zone
            //  for the specified central meridian.
            fromLatLonTransform = transformFactory.createTransform(wgs84, targetCrs)

            cachedToSpec = toSpec
        }

        // conversion depends on the direction of the transform,
        // determined by the direction of the source/target coordinate system
        reusePointIn.x = lon
        reusePointIn.y = lat
        fromLatLonTransform.transform(reusePointIn, reusePointOut)
        reuse[0] = reusePointOut.x
        reuse[1] = reusePointOut.y
    }

    companion object {
        /**
         * Latitude band bounds for UTM(MGRS) latitude zone letters.
         */
        val LATITUDE_BANDS = doubleArrayOf(
            -80.0, /* C */ -72.0, /* D */ -64.0, /* E */ -56.0, /* F */ -48.0, /* G */ -40.0, /* H */ -32.0, /* J */
            -24.0, /* K */ -16.0, /* L */ -8.0, /* M */ 0.0, /* N */ 8.0, /* P */ 16.0, /* Q */ 24.0, /* R */
            32.0, /* S */ 40.0, /* T */ 48.0, /* U */ 56.0, /* V */ 64.0, /* W */ 72.0, /* X */ 84.0
        )

        /**
         * The latitude band letters for UTM(MGRS) latitude zone letters.
         */
        val bandLetters = arrayOf("C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X")

        /**
         * Pattern of a UTM coordinate string.
         */
        private val utmPattern: Pattern by lazy {
            Pattern.compile("([0-9]{1,2}) *([A-X]{1}) *([0-9.,]{1,16}) *([0-9.,]{1,16})")
        }
    }
}
