package app.geo

import java.text.DecimalFormat

/**
 * Manage the coordinates formatting and parsing given an angle, minutes or seconds
 */
class Coordinate : Validator<String> {
    /**
     * Given an angle, minutes and seconds get the decimal format angle
     */
    var decimalDegrees: Double = 0.0
        private set

    private var sign = 1

    private val roundEnabled: Boolean
    private val precision: Int

    var degrees: Int = 0
        private set
    private var minutes: Double = 0.toDouble()
    private var seconds: Double = 0.toDouble()

    /**
     * Creates the coordinate from a decimal angle
     */
    constructor(latOrLon: Double) {
        roundEnabled = true
        precision = 1

        setDecimalDegrees(latOrLon)
    }

    /**
     * Creates the coordinate from its degrees, minutes and seconds
     *
     * @param [angleDeg] the degrees of the angle
     *
     * @param [angleMin] the minutes of the angle
     *
     * @param [angleSec] the seconds of the angle
     */
    constructor(angleDeg: Int, angleMin: Double, angleSec: Double) {
        roundEnabled = true
        precision = 1

        setDms(angleDeg, angleMin, angleSec)
    }

    /**
     * Privte method to format the string as expected
     */
    private fun appendDms(builder: StringBuilder, format: CoordinateFormat) {
        // Absolute values are printed because the hemisphere letter added by the callers carries
        // the sign.
        val degrees = Math.abs(degrees)
        builder.append(FORMAT_COORDS_DEGREES.format(degrees))
        builder.append(0x00B0.toChar())

        if (format == CoordinateFormat.DEGMINSEC || format == CoordinateFormat.DEGMINSEC_STEADY_LENGTH) {
            val wholeMinutes = Math.abs(minutes.toInt())
            builder.append(FORMAT_COORDS_ANGLE_MINS.format(wholeMinutes))
            builder.append("'")
            val secondsFormat: DecimalFormat
            // The padded seconds format keeps the string width fixed, for example 05.00 instead of
            // 5.
            if (format == CoordinateFormat.DEGMINSEC) {
                secondsFormat = FORMAT_COORDS_ANGLE_SECONDS
            } else {
                secondsFormat = FORMAT_COORDS_ANGLE_SECONDS_PADDED
            }
            builder.append(secondsFormat.format(Math.abs(seconds)))
            builder.append("\"")
        } else if (format == CoordinateFormat.DEGMIN) {
            // Minutes with the seconds folded in, taken from the decimal angle; a carry into the
            // degrees leaves no minutes.
            val d = Math.max(0.0, (Math.abs(decimalDegrees) - degrees) * 60.0)
            builder.append(FORMAT_COORDS_ANGLE_MINS_DECIMAL.format(d))
            builder.append("'")
        }
    }

    /**
     * Carries rounded seconds and minutes of 60 or more over into the next unit
     */
    private fun normalize() {
        if (!roundEnabled) {
            return
        }

        val roundedSeconds = MathUtils.instance.roundDecimals(seconds, precision)
        if (roundedSeconds >= 60) {
            seconds = MathUtils.instance.roundDecimals(roundedSeconds % 60, precision)
            val minutesIncrement = (roundedSeconds / 60).toInt()
            minutes = (minutes.toInt() + minutesIncrement).toDouble()
        }

        val roundedMinutes = MathUtils.instance.roundDecimals(minutes, precision)
        if (roundedMinutes >= 60) {
            minutes = MathUtils.instance.roundDecimals(roundedMinutes % 60, precision)
            seconds = 0.0
            val degreesIncrement = (roundedMinutes / 60).toInt()
            degrees += degreesIncrement
        }
    }

    /**
     * Manually sets the angle, minutes and seconds
     *
     * @param [angleDeg] the angle to be setted
     *
     * @param [angleMin] the minutes to be setted
     *
     * @param [angleSec] the seconds to be setted
     */
    private fun setDms(angleDeg: Int, angleMin: Double, angleSec: Double) {
        // The sign is taken from the degrees alone. Minutes and seconds are always added as
        // magnitudes.
        this.sign = if (angleDeg >= 0) 1 else -1
        this.degrees = angleDeg
        this.minutes = angleMin
        this.seconds = angleSec

        var minTemp = angleMin
        val secTemp = angleSec
        // decimal calculation
        minTemp += secTemp / 60.0
        var dec = Math.abs(angleDeg).toDouble()
        dec += minTemp / 60.0
        // Example 9, 31, 21: 9 + (31 + 21 / 60) / 60 = 9.5225.
        decimalDegrees = sign.toDouble() * dec
    }

    /**
     * Get the string, formatted correctly to handle the required positions
     *
     * @return the minutes string
     */
    fun formatMinutes(type: CoordinateFormat): String {
        return when (type) {
            // DEGMINSEC shows whole minutes only, since seconds carry the rest; the other formats
            // show up to three minute decimals.
            CoordinateFormat.DEGMINSEC -> FORMAT_COORDS_ANGLE_MINS.format(minutes.toInt())
            CoordinateFormat.DEGMIN, CoordinateFormat.DEGMINSEC_STEADY_LENGTH -> FORMAT_COORDS_ANGLE_MINS
                    .format(minutes)
            else -> FORMAT_COORDS_ANGLE_MINS.format(minutes)
        }
    }

    /**
     * Get the seconds string
     *
     * @return the seconds in string format
     */
    fun formatSeconds(): String {
        return FORMAT_COORDS_ANGLE_SECONDS.format(seconds)
    }

    /**
     * Format the latitude to the expected format
     *
     * @param type the [CoordinateFormat] style
     *
     * @return the formatted latitude
     */
    fun formatLatitude(type: CoordinateFormat): String {
        val builder = StringBuilder()
        appendDms(builder, type)
        builder.append(if (sign < 0) "S" else "N")
        return builder.toString()
    }

    /**
     * Format the longitude to the expected format
     *
     * @param type the [CoordinateFormat] style
     *
     * @return the formatted longitude
     */
    fun formatLongitude(type: CoordinateFormat): String {
        val builder = StringBuilder()
        appendDms(builder, type)
        builder.append(if (sign < 0) "W" else "E")
        return builder.toString()
    }

    /**
     * Sets the angle with a decimal numbers like "-9.5225"
     *
     * @param value the decimal angle
     */
    fun setDecimalDegrees(value: Double) {
        // Example -9.5225: sign -1, degrees 9, minutes 0.5225 * 60 = 31.35, seconds 0.35 * 60 =
        // 21.0. Only decimalDegrees is rounded to six places; minutes and seconds come from the
        // unrounded value.
        this.decimalDegrees = MathUtils.instance.roundDecimals(value, 6)
        // toInt truncates toward zero, so abs gives the whole degrees for negative values too.
        this.degrees = Math.abs(value.toInt())
        this.sign = if (value >= 0) 1 else -1

        // minutes calculation
        val decimalAngle = Math.abs(value)
        val angleMin = (decimalAngle - this.degrees) * 60.0

        // seconds
        this.minutes = angleMin
        val angleSec = (angleMin - minutes.toInt()) * 60.0

        this.seconds = angleSec

        normalize()
    }

    /**
     * Enum to define the format that will be applied to the returned string
     */
    enum class CoordinateFormat {
        DEGMINSEC, DEGMIN, DEGMINSEC_STEADY_LENGTH
    }

    companion object {

        // decimal format
        private val FORMAT_COORDS_DECIMAL = DecimalFormat("##.0000")
        // without zeros padding
        private val FORMAT_COORDS_DEGREES = DecimalFormat("###")
        private val FORMAT_COORDS_ANGLE_MINS = DecimalFormat("00.###")
        private val FORMAT_COORDS_ANGLE_MINS_DECIMAL = DecimalFormat("0.000")
        private val FORMAT_COORDS_ANGLE_SECONDS = DecimalFormat("0.#")
        private val FORMAT_COORDS_ANGLE_SECONDS_PADDED = DecimalFormat("00.00")

        /**
         * Splits the received string and tries to get the angle, minutes
         * and seconds from it
         *
         * @param angle the string to parse
         *
         * @return the parsed [Coordinate]
         */
        fun parseLenient(angle: String): Coordinate = parse(angle)

        fun parse(angle: String): Coordinate {
            val tcla = angle.trim().lowercase()
            var sign = 1
            // A w or s anywhere in the text makes the result negative.
            if (tcla.indexOf('w') > -1 || tcla.indexOf('s') > -1) {
                sign = -1
            }

            AppLog.logMessage("sign: $sign tcla: $tcla")

            // Splits on every character that is not a digit, comma, dot or sign, and drops
            // trailing empty pieces. The first three non-blank pieces become degrees, minutes and
            // seconds; later pieces are ignored.
            val dms = Regex("[^0-9,.\\-+]").split(angle, 0).run {
                if (isEmpty()) {
                    return@run emptyList<String>()
                } else {
                    return@run take(indexOfLast { it.isNotEmpty() } + 1)
                }
            }

            var sec = 0.0
            var deg = 0
            var min = 0.0

            var indexArg = 0
            val pointSepValue = ','
            val dotSepValue = '.'
            for (part in dms) {
                if (part.trim().isEmpty()) {
                    continue
                }

                when (indexArg) {
                    0 -> {
                        // Degrees must be a whole number; toInt throws NumberFormatException
                        // otherwise.
                        deg = part.toInt()
                        indexArg = 1
                    }
                    1 -> {
                        // A decimal comma is accepted by turning it into a dot.
                        val minReplaced = part.replace(pointSepValue, dotSepValue)
                        min = minReplaced.toDouble()
                        indexArg = 2
                    }
                    2 -> {
                        val secReplaced = part.replace(pointSepValue, dotSepValue)
                        sec = secReplaced.toDouble()
                        indexArg = 3
                    }
                }
            }
            // Example: "9°31'21.5\"W" gives the pieces 9, 31 and 21.5, so Coordinate(-9, 31.0,
            // 21.5). Empty input gives 0, 0, 0.
            val coordinate = Coordinate(sign * deg, min, sec)
            if (sign < 0 && deg == 0) {
                coordinate.sign = -1
                coordinate.decimalDegrees = -coordinate.decimalDegrees
            }
            return coordinate
        }

        /**
         * Function to parse a decimal format angle based on [Double]
         *
         * @param decimal string to parse
         */
        fun parseDecimal(decimal: String): Coordinate {
            // Throws NumberFormatException when the text is not a number after the comma is
            // replaced.
            val parsedDecimal = decimal.replace(
                ',', '.')
                    .toDouble()
            return Coordinate(parsedDecimal)
        }
    }
}
