package app.geo

import java.text.DecimalFormat
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.pow

/**
 * MGRS coordinate converter inclusive parser for MGRS string representations.
 */
class MgrsConverter : LocationFormatter<MgrsCoordinate>() {
    /**
     * Pads each number to five digits, e.g. 42.0 becomes "00042", so both halves of a rebuilt MGRS
     * string always have equal length.
     */
    private val numberFormat = DecimalFormat("00000")

    private var ellipsoid = "WE"

    /**
     * The five fields below are overwritten by setZoneParams and lookupBand on every formatMgrs
     * call and read back in the same call, so one instance must serve one conversion at a time.
     */
    private var falseNorthing = 0.0
    private var colBase: Long = 0
    private var colMax: Long = 0
    private var bandMinNorthing = 0.0
    private var bandOffset = 0.0

    /**
     * Reused by every format call instead of allocating a new array.
     */
    private val eastNorthBuffer = DoubleArray(2)
    private val utm = UtmConverter()

    /**
     * The holder for the mgrs string parameters.
     */
    private class ParsedMgrs(
        val zone: Int,
        val latitudeBand: Int,
        val squareLetter1: Int,
        val squareLetter2: Int,
        val easting: Double,
        val northing: Double,
        val precision: Int
    ) {
        override fun toString(): String {
            return "MGRS: ${zone} ${"ABCDEFGHIJKLMNOPQRSTUVWXYZ"[latitudeBand]} ${"ABCDEFGHIJKLMNOPQRSTUVWXYZ"[squareLetter1]}${"ABCDEFGHIJKLMNOPQRSTUVWXYZ"[squareLetter2]} $easting $northing ($precision)"
        }
    }

    private val mgrsBuilder = MgrsCoordinate()

    init {
        // 1/f is about 298.26, inside the 250..350 range setEllipsoid accepts, so ellipsoid stays
        // "WE".
        setEllipsoid(6378137.0, 0.0033528128981864433, ellipsoid)
    }

    companion object PatternHolder {
        private val zoneBandTable =
            arrayOf(
                doubleArrayOf(2.0, 1100000.0, -72.0, -80.5, 0.0),
                doubleArrayOf(3.0, 2000000.0, -64.0, -72.0, 2000000.0),
                doubleArrayOf(4.0, 2800000.0, -56.0, -64.0, 2000000.0),
                doubleArrayOf(5.0, 3700000.0, -48.0, -56.0, 2000000.0),
                doubleArrayOf(6.0, 4600000.0, -40.0, -48.0, 4000000.0),
                doubleArrayOf(7.0, 5500000.0, -32.0, -40.0, 4000000.0),
                doubleArrayOf(9.0, 6400000.0, -24.0, -32.0, 6000000.0),
                doubleArrayOf(10.0, 7300000.0, -16.0, -24.0, 6000000.0),
                doubleArrayOf(11.0, 8200000.0, -8.0, -16.0, 8000000.0),
                doubleArrayOf(12.0, 9100000.0, 0.0, -8.0, 8000000.0),
                doubleArrayOf(13.0, 0.0, 8.0, 0.0, 0.0),
                doubleArrayOf(15.0, 800000.0, 16.0, 8.0, 0.0),
                doubleArrayOf(16.0, 1700000.0, 24.0, 16.0, 0.0),
                doubleArrayOf(17.0, 2600000.0, 32.0, 24.0, 2000000.0),
                doubleArrayOf(18.0, 3500000.0, 40.0, 32.0, 2000000.0),
                doubleArrayOf(19.0, 4400000.0, 48.0, 40.0, 4000000.0),
                doubleArrayOf(20.0, 5300000.0, 56.0, 48.0, 4000000.0),
                doubleArrayOf(21.0, 6200000.0, 64.0, 56.0, 6000000.0),
                doubleArrayOf(22.0, 7000000.0, 72.0, 64.0, 6000000.0),
                doubleArrayOf(23.0, 7900000.0, 84.5, 72.0, 6000000.0)
            )

        /**
         * Compiled on first use. groupCount() counts the pattern's groups, always six here, so it
         * is group(6) returning null that signals no separate northing.
         */
        private val mgrsPattern: Lazy<Pattern> = lazy {
            Pattern.compile(
                "([0-9]{1,2}) *([A-X]{1}) *([A-Z]{1}) *([A-Z]{1}) *([0-9]{1,10})(?: *([0-9]{1,10}))?",
                Pattern.CASE_INSENSITIVE
            )
        }

        private val loadPattern: Pattern
            get() = mgrsPattern.value
    }

    /**
     * Checks the given `mgrsString` for seeming to
     * be a valid mgrs string.
     *
     * @param mgrsString the mgrs string
     * @return `true` if mgrs string is potentially valid else `false`.
     */
    fun isValid(mgrsString: String?): Boolean {
        if (!super.validate(mgrsString)) return false

        val m = loadPattern.matcher(mgrsString!!)
        if (m.matches() && m.groupCount() >= 5) {
            val easting = m.group(5)
            val northing = if (m.groupCount() > 5) m.group(6) else null
            // Rejects digit runs that cannot split evenly, e.g. "123"; "1234" passes as 12 and 34.
            if (parseNumbers(easting, northing) == null) {
                setErrorCode(2)
                return false
            }
            setErrorCode(0)
            return true
        } else {
            setErrorCode(2)
            return false
        }
    }

    /**
     * Parses the given MGRS string and returns a [ParsedMgrs]
     * instance if successful.
     */
    private fun parseMgrs(coord: String): ParsedMgrs? {
        var error = false

        val letters = IntArray(3)

        // removing spaces left of the mgrs coordinates
        var pos = 0
        while (pos < coord.length && coord[pos] == ' ') {
            pos++
        }
        var posStart = pos

        // parsing longitude zone
        while (pos < coord.length && Character.isDigit(coord[pos])) {
            pos++
        }
        val longZone = if (pos - posStart <= 2) {
            if (pos - posStart > 0) {
                val zone = coord.substring(posStart, pos).toInt()
                if (zone >= 1 && zone <= 60) zone
                else {
                    error = true
                    0
                }
            } else {
                error = true
                0
            }
        } else {
            // more than two digits are an error
            error = true
            0
        }

        posStart = pos
        // parsing latitude band letter and row letters
        while (pos < coord.length && coord[pos].isLetter()) {
            pos++
        }
        // Exactly three letters are needed: band, column and row. Index 8 is 'I' and 14 is 'O',
        // which MGRS never uses.
        if (pos - posStart == 3) {
            var idx = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(coord[posStart].uppercaseChar())
            letters[0] = idx
            if (idx == 8 || idx == 14) error = true

            idx = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(coord[posStart + 1].uppercaseChar())
            letters[1] = idx
            if (idx == 8 || idx == 14) error = true

            idx = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(coord[posStart + 2].uppercaseChar())
            letters[2] = idx
            if (idx == 8 || idx == 14) error = true
        } else {
            error = true
        }

        posStart = pos
        // parsing easting & northing
        while (pos < coord.length && Character.isDigit(coord[pos])) {
            pos++
        }
        val len = pos - posStart
        var easting: Long
        var northing: Long
        var precission = 0
        // An even count of at most 10 digits gives precision 0..5, e.g. "12345678" gives precision
        // 4, easting 1234 and northing 5678.
        if (len <= 10 && len % 2 == 0) {
            precission = len / 2

            if (precission > 0) {
                // At most five digits, so toInt cannot overflow.
                easting = coord.substring(posStart, posStart + precission).toInt().toLong()
                northing = coord.substring(posStart + precission, posStart + precission + precission).toInt().toLong()

                // Scales to metres, e.g. precision 4 gives mult 10, so 1234 becomes 12340.
                val mult = 10.0.pow((5 - precission).toDouble()).toLong()

                easting *= mult
                northing *= mult
            } else {
                // No digits means the south-west corner of the 100 km square.
                easting = 0
                northing = 0
            }
        } else {
            error = true
            easting = 0
            northing = 0
            precission = 0
        }

        return if (!error) {
            ParsedMgrs(
                longZone, letters[0], letters[1], letters[2], easting.toDouble(), northing.toDouble(),
                precission
            )
        } else null
    }

    /**
     * Adjust certain parameters based on zone and ellipsoid.
     */
    private fun setZoneParams(zone: Long) {
        // Zones repeat in a cycle of six; a remainder of 0 stands for the sixth.
        var z = zone % 6

        if (z == 0L) z = 6

        val mCine = if (ellipsoid == "CC" ||
            ellipsoid == "CD" ||
            ellipsoid == "BR" ||
            ellipsoid == "BN"
        ) 0L else 1L

        // Column letter ranges per set: A..H (0..7), J..R (9..17), S..Z (18..25).
        when (z) {
            1L, 4L -> {
                colBase = 0L
                colMax = 7L
            }
            2L, 5L -> {
                colBase = 9L
                colMax = 17L
            }
            3L, 6L -> {
                colBase = 18L
                colMax = 25L
            }
        }

        if (mCine == 1L) {
            // formatMgrs subtracts this value from the northing as a row offset.
            falseNorthing = if (z % 2 == 0L) 500000.0 else 0.0
        } else {
            falseNorthing =
                if (z % 2 == 0L) 1500000.0 else 1000000.0
        }
    }

    /**
     * Looks up the minimum northing and the offset for the given latitude band.
     *
     * @param letterIdx the index of the latitude band character.
     * @return `0` on success or `4` if `letterIdx` is no valid latitude band.
     */
    private fun lookupBand(letterIdx: Int): Long {
        val bandIdx = when (letterIdx) {
            in 2..7 -> letterIdx - 2 // CDEFGH
            in 9..13 -> letterIdx - 3 // JKLMN
            in 15..23 -> letterIdx - 4 // PQRSTUVWX

            else -> return 4L
        }
        val arr = zoneBandTable[bandIdx]
        bandMinNorthing = arr[1]
        bandOffset = arr[4]

        return 0L
    }

    fun parseMgrsInto(coord: String, into: DoubleArray) {
        requireNotNull(coord) { "mgrs string may not be null!" }
        // Locale.ROOT keeps the letter case mapping independent of the device language.
        val mgrsUc = coord.uppercase(Locale.ROOT)
        val m = loadPattern.matcher(mgrsUc)

        if (!m.matches() || m.groupCount() < 5) {
            throw IllegalArgumentException("not a valid mgrs string: $mgrsUc")
        }

        val zone = m.group(1)
        val band = m.group(2)
        val col = m.group(3)
        val row = m.group(4)
        val east = m.group(5)
        val north = if (m.groupCount() > 5) m.group(6) else null

        // Rebuilds the coordinate with each number padded to five digits, so formatMgrs always
        // parses precision 5.
        val utmSpecStrb = StringBuilder(zone).append(band).append(col).append(row)

        val eastPair = parseNumbers(east, north) ?: throw IllegalArgumentException("not a valid mgrs string: $mgrsUc")
        // Digits per axis; fewer than five are scaled up to metres, e.g. "12" becomes 12000.
        val digits = if (north == null) east.length / 2 else east.length
        val scale = if (digits < 5) 10.0.pow(5 - digits) else 1.0
        val paddedMgrs =
            utmSpecStrb.append(numberFormat.format(eastPair[0] * scale)).append(numberFormat.format(eastPair[1] * scale)).toString()
        val utmSpec = formatMgrs(paddedMgrs) ?: throw IllegalArgumentException("not a valid mgrs string: $mgrsUc")

        utm.parseUtm(utmSpec, into)
    }

    /**
     * Returns 16 for a non-positive axis and 32 for zero flattening or 1/f outside 250..350; on
     * either error ellipsoid keeps its earlier value.
     */
    private fun setEllipsoid(major: Double, f: Double, ell: String): Long {
        if (major <= 0.0) {
            return 16L
        } else if (f == 0.0) {
            return 32L
        }

        val inverseFlattening = 1 / f

        if (inverseFlattening < 250 || inverseFlattening > 350) {
            return 32L
        }
        ellipsoid = ell
        return 0L
    }

    fun setSeparator(sep: String) {
        mgrsBuilder.separator = sep
    }

    /**
     * Format the given location (latitude, longitude) into a mgrs string.
     *
     * @param latitude the latitude.
     * @param longitude the longitude.
     * @return the mgrs string representation of the given location
     */
    override fun format(latitude: Double, longitude: Double): String {
        utm.checkRange(latitude, longitude)

        val zoneNum = utm.zoneNumber(longitude, latitude)
        val zoneLetter = utm.bandLetter(latitude)
        val spec = utm.buildUtmSpec(zoneNum, latitude < 0.0)
        // Index 0 receives the easting and index 1 the northing.
        utm.transform(spec, longitude, latitude, eastNorthBuffer)

        val northing = eastNorthBuffer[1]
        val easting = eastNorthBuffer[0]

        mgrsBuilder.set(zoneNum, zoneLetter, easting, northing)
        return mgrsBuilder.toString()
    }

    fun parse(coordinate: String, latLon: DoubleArray) {
        parseMgrsInto(coordinate, latLon)
    }

    /**
     * Converts the given MGRS string into a UTM string of the form
     * `zone band easting northing`.
     *
     * @param mgrsString the MGRS string to convert.
     * @return the UTM string or `null` if the MGRS string is malformed.
     */
    fun formatMgrs(mgrsString: String): String? {
        val mgrs = parseMgrs(mgrsString)
        if (mgrs == null) return null

        setZoneParams(mgrs.zone.toLong())

        // The column letter must lie in the zone's set, and row letters above index 21 ('V') are
        // rejected.
        if (!(mgrs.squareLetter1 >= colBase && mgrs.squareLetter1 <= colMax && mgrs.squareLetter2 <= 21)) return null

        // 100 km per column from the start of the set, e.g. set A..H with 'C'(2) gives 300000.
        var east = (mgrs.squareLetter1 - colBase + 1) * 100000.0
        // Set J..R skips O, so letters after it sit one index lower, e.g. 'P'(15) gives 700000 -
        // 100000 = 600000.
        if (colBase == 9L && mgrs.squareLetter1 > 14) east -= 100000.0

        var north = mgrs.squareLetter2 * 100000.0
        if (mgrs.squareLetter2 > 14) north -= 100000.0
        if (mgrs.squareLetter2 > 8) north -= 100000.0
        // Row letters repeat every 2,000 km.
        if (north >= 2000000.0) north -= 2000000.0

        if (lookupBand(mgrs.latitudeBand) != 0L) return null

        north -= falseNorthing

        // Keeps the row value inside 0..2,000,000 after the set offset is removed.
        if (north < 0.0) {
            north += 2000000.0
        }

        north += bandOffset

        // Adds one more 2,000 km cycle when the result falls south of the band's minimum northing.
        if (north < bandMinNorthing) north += 2000000.0

        east += mgrs.easting
        north += mgrs.northing

        try {
            return mgrs.zone.toString() + " " + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"[mgrs.latitudeBand] + " " + east + " " + north
        } catch (e: Exception) {
        }

        return null
    }

    /**
     * Separates the given `num0` String into two numbers, the easting and the northing number as double.
     *
     * @param num0 the first number string consisting of even number of digits.
     * @param num1 as above or `null`.
     * @return a two element [DoubleArray] containing the numbers as double or `null` ...
     */
    fun parseNumbers(num0: String, num1: String?): DoubleArray? {
        val nums: DoubleArray

        // A single digit run is split in half, e.g. "12345678" gives 1234.0 and 5678.0; empty or
        // odd lengths give null.
        if (num1 == null) {
            val strNumber = num0.trim()

            val l = strNumber.length
            if (l == 0 || l % 2 != 0) return null

            val d = l shr 1

            val easting = num0.substring(0, d)
            val northing = num0.substring(d, l)

            try {
                nums = doubleArrayOf(easting.toDouble(), northing.toDouble())
            } catch (nfe: NumberFormatException) {
                AppLog.logError(nfe)
                return null
            }
        } else {
            val numStr0 = num0.trim()
            val numStr1 = num1.trim()

            var l0 = numStr0.length
            var l1 = numStr1.length
            // Separate easting and northing must have the same non-zero length.
            if (l0 == 0 || l1 == 0 || (l0 + l1) % 2 != 0 || l0 != l1) return null

            nums = doubleArrayOf(numStr0.toDouble(), numStr1.toDouble())
        }

        return nums
    }
}
