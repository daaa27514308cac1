/*
 * Parses NMEA 0183 sentences one at a time and keeps the latest position, altitude, accuracy and
 * fix time in its fields. parseNmeaSentence identifies GGA, GST and GBS sentences by the type
 * after the talker prefix. GGA supplies time, coordinates, satellite count, accuracy and altitude,
 * while GST and GBS only add an altitude error estimate shown by toString. Values persist across
 * calls until a later sentence overwrites them, but the fix-valid flag is reset at the start of
 * every call, so it reflects only the most recent sentence.
 */
package com.miberen.mapapp

import androidx.annotation.VisibleForTesting
import app.geo.AppLog
import app.geo.Iso8601Utils
import java.text.DateFormat
import java.text.DecimalFormat

/**
 * Parses NMEA strings.
 *
 */
class GpsNmeaParser {

    private var satelliteCount: Int = 0
    var hasAltitude: Boolean = false
        private set
    var altitude: Double = 0.toDouble()
        private set
    private var altitudeUnit: String? = null
    private var altitudeDeviation: Double = 0.toDouble()
    private var hasDeviation: Boolean = false
    private var hasExpError: Boolean = false
    private var expError: Double = 0.toDouble()

    var hasAccuracy: Boolean = false
        private set
    var accuracy: Double = 0.toDouble()
        private set
    var latitude: Double = 0.toDouble()
        private set
    var longitude: Double = 0.toDouble()
        private set

    private var fixValid: Boolean = false

    private var lastFixTimeString: String? = null

    private val dateTimeFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG)

    private val decimalFormat: DecimalFormat by lazy { DecimalFormat("#0.000") }

    private val fixTimeParser = Iso8601Utils()

    val isFixValid: Boolean
        get() = fixValid

    /**
     * The time of the last received fix.
     *
     * @return UTC time in MS or `-1` if there isn't a valid time string.
     */
    val lastFixTime: Long
        get() {
            // Parses the stored GGA time string on every access; the result stays -1 when no
            // string exists or parseUtcTime yields null.
            var ret: Long = -1
            lastFixTimeString?.let {
                fixTimeParser.parseUtcTime(it)?.apply {
                    ret = this
                }
            }
            return ret
        }

    /**
     * The time of the last received fix.
     *
     * @return The time formatted with a MEDIUM date and LONG time style, or `--` if there is none.
     */
    val formattedFixTime: String
        get() {
            if (lastFixTimeString == null) {
                return "--"
            }
            return dateTimeFormat.format(lastFixTime)
        }

    private fun getSentenceType(nmeaFirstPart: String?): String? {
        var ret: String? = null
        // Drops the "$" and the two-character talker id, so "$GPGGA" gives "GGA"; text of three
        // characters or fewer gives null.
        if (nmeaFirstPart != null && nmeaFirstPart.startsWith("$") && nmeaFirstPart.length > 3) {
            ret = nmeaFirstPart.substring(3)
        }
        return ret
    }

    private fun setAltitude(str: String?) {
        if (str != null && str.length > 0) {
            hasAltitude = true
            altitude = java.lang.Double.parseDouble(str)
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun parseCoordinate(coordString: String): Double? {
        val idx = coordString.indexOf('.')
        if (idx != -1) {
            // Splits degrees and minutes two digits before the point: "4807.038" gives 48 +
            // 7.038/60 ≈ 48.1173, and "01131.000" gives 11 + 31/60 ≈ 11.5167. Text without a point
            // returns null, and the split expects at least two digits before it.
            val left = coordString.substring(0, idx - 2)
            val right = coordString.substring(idx - 2)

            return java.lang.Double.parseDouble(left) + java.lang.Double.parseDouble(right) / 60
        }
        return null
    }

    /**
     * Analyzes and parses a single NMEA string.
     *
     * @return `true` if a GGA, GST or GBS sentence was parsed.
     */
    fun parseNmeaSentence(nmeaString: String?): Boolean {
        // Reset first, so an unparsable or non-GGA sentence reports no valid fix.
        fixValid = false

        if (nmeaString == null || nmeaString.length == 0) {
            return fixValid
        }

        // Trailing empty fields are dropped, so a sentence ending in empty fields may fall below
        // the field counts checked next.
        val fields = nmeaString.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (fields.size > 1) {
            val type = getSentenceType(fields[0])

            // GGA fields: 1 UTC time, 2 and 3 latitude with N/S, 4 and 5 longitude with E/W, 7
            // satellite count, 8 HDOP, 9 and 10 altitude with its unit.
            if ("GGA" == type && fields.size >= 10) {
                try {
                    lastFixTimeString = fields[1]
                    val lat = fields[2]
                    val lon = fields[4]
                    if (!lat.isBlank() && !lon.isBlank()) {
                        val latParsed = parseCoordinate(lat)
                        val lonParsed = parseCoordinate(lon)
                        if (latParsed != null && lonParsed != null) {
                            latitude = latParsed
                            if ("S" == fields[3]) {
                                latitude = -latitude
                            }
                            longitude = lonParsed
                            if ("W" == fields[5]) {
                                longitude = -longitude
                            }
                            fixValid = true
                        }
                    }
                    // On a NumberFormatException, fields assigned before it keep their new values,
                    // including fixValid and the coordinates, and the call returns false.
                    satelliteCount = if (fields[7].isNotEmpty()) Integer.parseInt(fields[7]) else 0
                    if (!fields[8].isBlank() && satelliteCount > 3) {
                        // Scales HDOP by 3 and by 9 over the satellite count, and only with more
                        // than three satellites: HDOP 0.9 with 8 satellites gives 0.9 × 3 × 1.125
                        // = 3.0375.
                        accuracy = java.lang.Double.parseDouble(fields[8]) * 3 * (9.0 / satelliteCount)
                        hasAccuracy = true
                    }
                    setAltitude(fields[9])
                    // Field 10 may be absent after trailing empty fields are dropped, which leaves
                    // the unit null.
                    altitudeUnit = fields.getOrNull(10)
                    return true
                } catch (nfe: NumberFormatException) {
                    AppLog.logError(nfe)
                }

            } else if ("GST" == type && fields.size >= 9) {
                try {
                    // GST field 8 is the altitude standard deviation; the GBS branch below reads
                    // field 4, the expected altitude error.
                    altitudeDeviation = java.lang.Double.parseDouble(fields[8])
                    hasDeviation = true
                    return true
                } catch (nfe: NumberFormatException) {
                    AppLog.logError(nfe)
                }

            } else if ("GBS" == type && fields.size >= 5) {
                try {
                    expError = java.lang.Double.parseDouble(fields[4])
                    hasExpError = true
                    return true
                } catch (nfe: NumberFormatException) {
                    AppLog.logError(nfe)
                }

            }
        }
        return false
    }

    override fun toString(): String {
        val sb = StringBuilder()

        if (lastFixTimeString != null) {
            sb.append(formattedFixTime)
            sb.append("\n")
        }

        sb.append("Sat count: ")
        sb.append(satelliteCount)
        sb.append("\n")

        if (hasAltitude) {
            sb.append("Altitude: ")
            sb.append(altitude.toString())
            sb.append(" ($altitudeUnit)")
            // The GST deviation is shown in preference to the GBS error when both have been
            // received.
            if (hasDeviation) {
                sb.append("±")
                sb.append(altitudeDeviation.toString())
                sb.append(" (deviation)")
            } else if (hasExpError) {
                sb.append("±")
                sb.append(expError.toString())
                sb.append(" (exp. error)")
            }
        }

        return if (sb.length > 0) sb.toString() else "--"
    }
}
