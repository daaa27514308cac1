/*
 * Turns raw measurements (metres, square metres, m/s, milliseconds, bytes, bits per second, course
 * angles) into a Measure that pairs a display unit with a formatted number string. The unit system
 * comes from the mutable mainUnit and compassUnit settings or from a ResultConfig passed by the
 * caller. Methods that get no config copy DEFAULT_CONFIG into the single SHARED_CONFIG object and
 * work on that. The formatters, SHARED_CONFIG and one Date are object-level singletons that every
 * call reuses. Most methods take an optional Measure to reuse, create one when it is null and
 * return the result of withValue.
 */
package app.geo

import android.content.Context
import app.geo.Measure.MeasureUnit
import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong

object UnitFormatter {

    /**
     * Shared DecimalFormat instances used by every call; the patterns differ in whether trailing
     * fraction digits are dropped ("#") or kept ("0").
     */
    private val FORMAT_SPEED = DecimalFormat("#0")
    private val FORMAT_SPEED_DECIMAL = DecimalFormat("#0.0")
    private val FORMAT_DIST_M = DecimalFormat("###")
    private val FORMAT_DIST_M_DECIMALS = DecimalFormat("###.#")
    /**
     * Drops trailing zeros, so 1.5 prints "1.5" and 2.0 prints "2". The "00" pattern on the line
     * below always gives two fraction digits.
     */
    private val FORMAT_DIST_KM = DecimalFormat("##0.##")
    private val FORMAT_DIST_KM_DECIMALS = DecimalFormat("##0.00")
    private val FORMAT_BEARING = DecimalFormat("##0")
    private val FORMAT_MILS = DecimalFormat("###0")
    /**
     * Pads to two digits (5 becomes "05") for clock-style durations.
     */
    private val FORMAT_ETA = DecimalFormat("00")
    /**
     * Same object as FORMAT_SPEED, so hours print without padding ("1", not "01").
     */
    private val FORMAT_HOURS: NumberFormat = FORMAT_SPEED
    /**
     * DEFAULT_CONFIG follows mainUnit through its setter and never gets a unit, so callers with no
     * config get the unit chosen automatically. SHARED_CONFIG is the scratch object that is
     * overwritten on each such call.
     */
    private val DEFAULT_CONFIG: ResultConfig = ResultConfig(1)
    private val SHARED_CONFIG: ResultConfig = ResultConfig(1)

    // unit type: 1 metric, 2 imperial, 3 nautical
    var mainUnit: Int = 1
        set(value) {
            // Only 1, 2 and 3 are accepted. Before the field is stored, DEFAULT_CONFIG is updated
            // so that later calls without a config use the new system.
            if (value == 1 || value == 2 || value == 3) {
                DEFAULT_CONFIG.unitType = value
                field = value
            } else {
                throw IllegalArgumentException("Given type is not supported!")
            }
        }

    // compass unit: 10 degrees, 11 mils (NATO 6400)
    var compassUnit = 10
        set(value) {
            // Only 10 and 11 are accepted. Anything else throws and leaves the previous unit in
            // place.
            if (value == 10 || value == 11) {
                field = value
            } else {
                throw IllegalArgumentException("Given compass unit is not supported!")
            }
        }

    /**
     * Sixteen points, 22.5 degrees apart, clockwise from north. getCompassPoint indexes into this
     * array.
     */
    private val COMPASS_POINTS = arrayOf(
        "N",
        "NNE",
        "NE",
        "ENE",
        "E",
        "ESE",
        "SE",
        "SSE",
        "S",
        "SSW",
        "SW",
        "WSW",
        "W",
        "WNW",
        "NW",
        "NNW"
    )

    /**
     * Reused on every call together with dateReuse, so formatTimeMoment changes shared state.
     * Output uses the default time zone and a 24-hour clock.
     */
    private val TIME_FORMAT = SimpleDateFormat("HH:mm")
    private val dateReuse = Date()

    /**
     * Tells the distance and area formatters which unit system to use, optionally which fixed
     * unit, and whether to drop decimals. When unit is null, the formatter picks a unit and writes
     * it back into this object.
     */
    class ResultConfig private constructor(
        type: Int,
        unit: MeasureUnit?,
    ) {
        // Leaves unit null so that the formatter picks the unit from the size of the value.
        constructor(type: Int) : this(type, null)

        // Takes the system from the unit, e.g. MILE gives unitType 2.
        constructor(unit: MeasureUnit) : this(systemOf(unit), unit)

        var unitType: Int = 1 // metric
        var unit: MeasureUnit? = null
        var noDecimals = false

        // Property initializers run first, so these assignments replace the defaults of 1 and null
        // with the constructor arguments.
        init {
            this.unitType = type
            this.unit = unit
        }

        // Returns this to allow chaining, as in SHARED_CONFIG.copyFrom(DEFAULT_CONFIG), which
        // yields SHARED_CONFIG itself.
        fun copyFrom(other: ResultConfig): ResultConfig {
            this.unitType = other.unitType
            this.unit = other.unit
            this.noDecimals = other.noDecimals
            return this
        }

        override fun toString(): String {
            val b = StringBuilder()

            // A type of -1 prints only the unit. Any value other than 2, 3 or -1 is labelled
            // Metric.
            when (unitType) {
                2 -> b.append("Imperial" + " ")
                3 -> b.append("Nautical" + " ")
                -1 -> {
                    //nothing
                }

                else -> b.append("Metric" + " ")
            }

            b.append(unit)
            return b.toString()
        }
    }

    /**
     * @param unit
     * @return the unit type (1 metric, 2 imperial, 3 nautical) the given unit belongs to
     */
    fun systemOf(unit: MeasureUnit): Int {
        // Units not listed here, including metres, km and km/h, count as metric (1).
        return when (unit) {
            MeasureUnit.FOOT,
            MeasureUnit.YARD,
            MeasureUnit.MILE,
            MeasureUnit.MPH,
            MeasureUnit.AREA_SQUAREFOOT,
            MeasureUnit.AREA_ACRE,
            MeasureUnit.AREA_SQUAREMILE -> 2

            MeasureUnit.NAUTICAL_MILE,
            MeasureUnit.KNOTS,
            MeasureUnit.MILS_NAUTICAL -> 3

            else -> 1
        }
    }

    /**
     * Format the distance to something readable (m/km, feet/yard/mile or nautical miles)
     * @param distanceInMeters
     * @param resultConfig optional config (if null default will be used). Can be use to keep settings.
     * @param reuse a Measure class which will be reused
     * @return measured (changed) for full control
     */
    fun formatDistance(
            distanceInMeters: Double,
            resultConfig: ResultConfig?,
            reuse: Measure?
    ): Measure {
        // A null config means SHARED_CONFIG gets overwritten, so its contents do not survive to
        // the next call.
        val conf: ResultConfig = resultConfig ?: SHARED_CONFIG.copyFrom(DEFAULT_CONFIG)
        var measure: Measure = (reuse ?: Measure())

        // Writes the detected unit into the config. A caller-owned config keeps that unit on later
        // calls with other distances.
        if (conf.unit == null) {
            // in case no specific unit is set, try to auto detect the right unit
            conf.unit = toDistanceUnit(distanceInMeters, conf.unitType)
        }

        when (conf.unitType) {
            // The nautical branch ignores conf.unit and always reports nautical miles.
            3 -> {
                return formatToImperialDistanceNautical(
                        distanceInMeters,
                        conf.noDecimals,
                        measure
                )
            }

            // Imperial output goes through FORMAT_DIST_KM, so 800 m with the FOOT unit gives 800 /
            // 0.3048 = 2624.67 → "2624.67".
            2 -> {
                if (conf.unit == MeasureUnit.YARD) {
                    val dist = distanceInMeters / 0.914398416
                    val formatted = FORMAT_DIST_KM.format(dist)
                    measure = measure.withValue(
                        MeasureUnit.YARD,
                        formatted
                    )
                } else if (conf.unit == MeasureUnit.FOOT) {
                    val dist = distanceInMeters / 0.3048
                    val formatted = FORMAT_DIST_KM.format(dist)
                    measure = measure.withValue(
                        MeasureUnit.FOOT,
                        formatted
                    )
                } else {
                    // Any unit other than YARD or FOOT ends up here as miles. 3218.688 m /
                    // 1609.344 = 2 gives "2.00", or "2" when noDecimals is set.
                    var dist = distanceInMeters / 1609.344
                    val x = if (conf.noDecimals) FORMAT_DIST_KM else FORMAT_DIST_KM_DECIMALS
                    val formatted = x.format(dist)
                    measure = measure.withValue(
                        MeasureUnit.MILE,
                        formatted
                    )
                }

                return measure
            }

            else -> {
                // 1500 m gives 1.5 km, shown as "1.50" or, with noDecimals, as "1.5".
                if (conf.unit == MeasureUnit.KM) {
                    val dist = distanceInMeters / 1000.0
                    val x = if (conf.noDecimals) FORMAT_DIST_KM else FORMAT_DIST_KM_DECIMALS
                    val formatted = x.format(dist)
                    measure = measure.withValue(
                        MeasureUnit.KM,
                        formatted
                    )
                } else {
                    // Whole metres with no fraction digits. formatDistanceFine adds one decimal on
                    // top of this.
                    val dist = FORMAT_DIST_M.format(distanceInMeters)
                    //meter is default
                    measure = measure.withValue(
                        MeasureUnit.M,
                        dist
                    )
                }

                return measure
            }
        }
    }


    /**
     * Picks the unit from mainUnit and the size of the distance, and keeps decimals.
     */
    fun formatDistanceInUnit(distanceInMeters: Double, measure: Measure?): Measure {
        return formatDistanceSettings(distanceInMeters, false, measure)
    }

    /**
     * Overwrites all three SHARED_CONFIG fields, so this call does not depend on what earlier
     * calls left there.
     */
    fun formatDistanceSettings(
            distanceInMeters: Double,
            decimalReduced: Boolean,
            reuse: Measure?
    ): Measure {
        SHARED_CONFIG.unit = toDistanceUnit(distanceInMeters, mainUnit)
        SHARED_CONFIG.unitType = mainUnit
        SHARED_CONFIG.noDecimals = decimalReduced

        return formatDistance(
            distanceInMeters,
            SHARED_CONFIG,
            reuse
        )
    }

    /**
     * @param distanceInMeters
     * @return unit fitting the distance in the given unit type
     */
    private fun toDistanceUnit(
            distanceInMeters: Double,
            unitType: Int
    ): MeasureUnit {
        // Imperial switches at one mile: 800 m is 0.497 miles, so it gets FOOT; 2000 m gets MILE.
        // YARD is never chosen here.
        when (unitType) {
            2 -> {
                val dist = distanceInMeters / 1609.344 // miles
                return if (dist < 1) {
                    MeasureUnit.FOOT
                } else {
                    MeasureUnit.MILE
                }
            }

            3 -> {
                return MeasureUnit.NAUTICAL_MILE
            }

            else -> {
                // Metric switches at 1000 m: 999 m stays in metres, 1000 m becomes km.
                return if (distanceInMeters < 1000) {
                    MeasureUnit.M
                } else {
                    MeasureUnit.KM
                }
            }


        }
    }

    /**
     * @param areaInSquareMeters
     * @return unit fitting the area in the given unit type
     */
    private fun toAreaUnit(
            areaInSquareMeters: Double,
            unitType: Int
    ): MeasureUnit {
        // Imperial areas below one acre (4046.8564224 m²) get square feet. Areas above 2589988 m²
        // get square miles. Everything in between gets acres.
        if (unitType == 2) {
            return if (areaInSquareMeters < 4046.8564224) {
                MeasureUnit.AREA_SQUAREFOOT
            } else {
                if (areaInSquareMeters > 2589988.0) {
                    MeasureUnit.AREA_SQUAREMILE
                } else {
                    MeasureUnit.AREA_ACRE
                }
            }
        }
        // Every type other than 2, nautical included, uses square metres below 1,000,000 m² and
        // square kilometres from there on.
        return if (areaInSquareMeters < 1000000) {
            MeasureUnit.AREA_QM
        } else {
            MeasureUnit.AREA_QKM

        }

    }

    /**
     * Milliseconds per hour and per day. The products fit in Int (86,400,000) before the widening
     * to Long.
     */
    private const val HOUR_THOUSAND: Long = (3600 * 1000).toLong()
    private const val DAY_THOUSAND: Long = (24 * 3600 * 1000).toLong()

    /**
     * Format the duration to hh:mm, mm:ss or DD:hh depending on time period.
     * @param durationInMS
     * @return Measured instance or a new measured
     */
    fun formatDuration(durationInMS: Long, reuseMeasure: Measure?): Measure {
        var reuse = (reuseMeasure ?: Measure())

        // Splits the duration by successive remainders. Example: 90,061,000 ms is 1 day, then
        // 3,661,000 ms remain, which is 1 hour, 1 minute and 1 second.
        val days = (durationInMS / DAY_THOUSAND).toInt()
        val rest1 = durationInMS - days * DAY_THOUSAND
        val hours = (rest1 / HOUR_THOUSAND).toInt()
        val rest2 = rest1 - hours * HOUR_THOUSAND
        val minutes = (rest2 / 60000).toInt()
        val rest3 = rest2 - minutes * 60000
        val seconds = (rest3 / 1000).toInt()
        val etaSb = StringBuilder()
        val useMeasure: MeasureUnit
        // Only the two largest non-zero fields are shown. The example above becomes "01:01" with
        // DD_HH, and the minutes and seconds are dropped.
        if (days > 0) {
            etaSb.append(FORMAT_ETA.format(days.toLong())).append(":")
                .append(FORMAT_ETA.format(hours.toLong()))
            useMeasure = MeasureUnit.TIME_DURATION_DD_HH
        } else if (hours > 0) {
            etaSb.append(FORMAT_ETA.format(hours.toLong())).append(":")
                .append(FORMAT_ETA.format(minutes.toLong()))
            useMeasure = MeasureUnit.TIME_DURATION_HH_MM
        } else {
            etaSb.append(FORMAT_ETA.format(minutes.toLong())).append(":")
                .append(FORMAT_ETA.format(seconds.toLong()))
            useMeasure = MeasureUnit.TIME_DURATION_MM_SS
        }

        reuse = reuse.withValue(useMeasure, etaSb.toString())

        return reuse
    }

    /**
     * Format the distance to nautical miles
     * @param distanceInMeters
     * @return string which contains the formatted number and the concrete unit
     */
    private fun formatToImperialDistanceNautical(
            distanceInMeters: Double,
            noDecimals: Boolean,
            reuse: Measure
    ): Measure {
        // The factor is the reciprocal of 1852, so 1852 m gives 1.0 and is shown as "1.00", or as
        // "1" with noDecimals.
        val dist = distanceInMeters * 0.000539956803455723542

        if (noDecimals) {
            return reuse.withValue(
                MeasureUnit.NAUTICAL_MILE,
                FORMAT_DIST_KM.format(dist)
            )
        }
        return reuse.withValue(
            MeasureUnit.NAUTICAL_MILE, FORMAT_DIST_KM_DECIMALS.format(
                dist
            )
        )
    }

    fun formatDistanceFine(
            distanceInM: Double,
            resultConfig: ResultConfig?,
            reuse: Measure?
    ): Measure {
        // Runs formatDistance first, so the config's unit is set by the time of the check below.
        val conf: ResultConfig = resultConfig ?: SHARED_CONFIG.copyFrom(DEFAULT_CONFIG)
        var measureReuse: Measure = reuse ?: Measure()
        measureReuse = formatDistance(distanceInM, conf, measureReuse)
        // Only metric results in metres with decimals are re-rendered: 12.34 m becomes "12.3"
        // instead of the "12" from formatDistance.
        if (conf.unitType == 1) {
            if (conf.unit == MeasureUnit.M && !conf.noDecimals) {
                val msg = FORMAT_DIST_M_DECIMALS.format(distanceInM)
                measureReuse = measureReuse.withValue(
                    MeasureUnit.M,
                    msg
                )
            }
        }
        return measureReuse
    }

    fun convertSpeed(speedInMeterS: Double): Double {
        // Picks the factor from mainUnit. For example, 10 m/s gives about 22.4 mph, 19.4 kn or 36
        // km/h.
        val conversionFactor: Double = when (mainUnit) {
            2 -> {
                // to mph
                2.236936292054402
            }

            3 -> {
                // to knots
                1.9438444924406046
            }

            else -> {
                // to km/h
                3.6f.toDouble()
            }
        }

        return conversionFactor * speedInMeterS
    }

    /**
     * @param speedInMeterS
     * @return formatted speed in requested format
     */
    fun formatSpeed(speedInMeterS: Double, measureReuse: Measure?): Measure {
        // Full precision, one decimal digit, no rounding step.
        return formatSpeedFull(speedInMeterS, precisionReduced = false, truncate = false, measureReuse)
    }

    fun formatSpeedOption(
            speedInMeterS: Double,
            precisionReduced: Boolean,
            measureReuse: Measure?
    ): Measure {
        return formatSpeedFull(speedInMeterS, precisionReduced, truncate = false, measureReuse)
    }

    fun formatSpeedFull(
            speedInMeterS: Double,
            precisionReduced: Boolean,
            truncate: Boolean,
            measureReuse: Measure?
    ):Measure {
        // The unit label follows mainUnit, matching the factor chosen in convertSpeed.
        val unit = when (mainUnit) {
            2 -> MeasureUnit.MPH
            3 -> MeasureUnit.KNOTS
            else -> {
                MeasureUnit.KMH
            }
        }

        var result = convertSpeed(speedInMeterS)
        if(truncate)
        {
            // Rounds half up to one decimal before formatting: 12.35 becomes 123.5 and then 124,
            // giving 12.4.
            result = (result * 10).roundToLong() / 10.0
        }

        // precisionReduced shows whole numbers ("#0"). Otherwise one decimal is always shown
        // ("#0.0").
        val s =  if (precisionReduced) FORMAT_SPEED.format(result) else FORMAT_SPEED_DECIMAL.format(result)
        var reuse:Measure = measureReuse?: Measure()

        return reuse.withValue(unit, s)
    }


    /**
     * Format given time from timestamp to a string like 13:30
     * @param timeInMS
     * @return Measured instance or a new measured
     */
    fun formatTimeMoment(timeInMS: Long, reuse:Measure?): Measure {
        var measure:Measure = reuse?:Measure()
        // Mutates the shared Date before formatting it, so the time and the formatting happen on
        // the same object.
        dateReuse.setTime(timeInMS)
        return measure.withValue(MeasureUnit.TIME_MOMENT_HH_MM, TIME_FORMAT.format(dateReuse))
    }

    /**
     * @param criteriaInM
     * @return Measured instance or a new measured with the formatted acceleration
     */
    fun formatAcceleration(criteriaInM: Float, reuse:Measure?): Measure {
        var measure = reuse ?: Measure()
        // Always two decimals, with no unit conversion, e.g. 9.81 gives "9.81".
        return measure.withValue(MeasureUnit.ACCELERATIONS, FORMAT_DIST_KM_DECIMALS.format(criteriaInM))
    }

    /**
     * @param accInM
     * @return formatted accuracy in requested format, e.g. ±20ft or ±5m (up to user setting)
     */
    fun formatPlusMinus(accInM: Float, reuseMeasure:Measure?): Measure {
        var reuse = reuseMeasure?: Measure()
        val builder = StringBuilder("±")
        // Only imperial converts to feet: 6.1 m / 0.3048 = 20.01 gives "±20". Metric and nautical
        // both report whole metres.
        return when (mainUnit) {
            2 -> {
                val inft = accInM / 0.3048
                reuse.withValue(MeasureUnit.FOOT, builder.append(FORMAT_DIST_M.format(inft)).toString())
            }
            else -> {
                // This branch builds a new Measure rather than calling withValue on the given one.
                Measure(MeasureUnit.M, builder.append(FORMAT_DIST_M.format(accInM)).toString())
            }
        }
    }

    /*
     * The shorter names other callers use for the formats here.
     */
    fun altitude(altInM: Double, reuseMeasure: Measure?): Measure = formatAltitude(altInM, reuseMeasure)

    /**
     * Same output as formatAltitude. A positive difference gets no leading plus, and a negative
     * one shows the minus from DecimalFormat.
     */
    fun formatAltitudeDiff(altInM: Double, reuseMeasure: Measure?): Measure = formatAltitude(altInM, reuseMeasure)

    /**
     * Picks the unit from mainUnit and keeps decimals, the same as formatDistanceInUnit.
     */
    fun distance(distanceInMeters: Double, measure: Measure?): Measure = formatDistanceInUnit(distanceInMeters, measure)

    fun speed(speedInMeterS: Double, measureReuse: Measure?): Measure = formatSpeed(speedInMeterS, measureReuse)

    fun formatAccuracy(accInM: Float, reuseMeasure: Measure?): Measure = formatPlusMinus(accInM, reuseMeasure)

    /**
     * Returns 10 for degrees or 11 for mils.
     */
    fun getCompassUnitId(): Int = compassUnit

    /**
     * @param altInM
     * @return formatted altitude in requested format, e.g. 20ft or 5m (up to user setting)
     */
    fun formatAltitude(altInM: Double, reuseMeasure:Measure?): Measure {
        var reuse:Measure = reuseMeasure?: Measure()
        val unit: MeasureUnit
        val value: String
        when (mainUnit) {
            // Nautical uses feet for altitude just as imperial does. Values are whole numbers in
            // both systems.
            2, 3 -> {
                // in ft
                unit = MeasureUnit.FOOT
                value = FORMAT_DIST_M.format(altInM / 0.3048)
            }
            else -> {
                unit = MeasureUnit.M
                value = FORMAT_DIST_M.format(altInM)
            }

        }
        return reuse.withValue(unit, value)
    }

    /**
     * @param course
     * @return formatted bearing in degrees or mils (up to user setting)
     */
    fun formatBearing(course: Float,
                      measureReuse: Measure?,  expCompassUnit: Int = -1 ): Measure {
        // The default of -1 means the global compassUnit is used. Any other value is used as
        // given, with 11 selecting mils and all other values degrees.
        val unit = if(expCompassUnit == -1)compassUnit else expCompassUnit
        var reuse:Measure = measureReuse?: Measure()
        var normalized = normalizeCourse(course)
        return if (unit == 11) { //Mils
            // A full circle is 6400 mils, so 90 degrees gives 90 × 6400 / 360 = 1600.
            reuse.withValue(MeasureUnit.MILS_NATO_6400, FORMAT_MILS.format(normalized * (6400 / 360.0)))
        } else {
            val builder = StringBuilder().append(FORMAT_BEARING.format(normalized))
            reuse.withValue(MeasureUnit.DEGREES, builder.toString())
        }
    }

    /**
     * Folds courses into the range 0..360: 725 gives 5, and -30 gives one turn and so 330. 360
     * stays 360, and -360 needs two turns and also gives 360.
     */
    private fun normalizeCourse(course: Float): Float {
        if (course > 360) {
            return course % 360
        } else if (course < 0) {
            val turns = (-course).toInt() / 360 + 1
            return course + turns * 360
        }
        return course
    }

    fun getCompassPoint(course: Float): String {

        // Shifting by half a sector (11.25) and taking the ceiling picks the sector: 45 gives
        // ceil(1.5) = 2, which is "NE".
        val value = MathUtils.wrapFloat(course, 360)
        val v = Math.ceil(((value - 11.25) / 22.5).toDouble()).toInt()
        // Index 0 and indices past the end both give "N". For example, 350 gives ceil(15.06) = 16,
        // which is out of range, so the result is "N".
        if (v > 0 && v < COMPASS_POINTS.size)return COMPASS_POINTS[v]
        return "N"
    }

    fun formatCourse(course: Float): String {
        return FORMAT_BEARING.format(normalizeCourse(course))
    }

    fun formatFileSize(ctx: Context, file: File): String {
        val length = file.length()
        return formatBytesText(ctx, length)
    }

    fun formatBytesText(ctx: Context,  bytes: Long): String {
        // Formats with the size chosen by formatBytes, then renders it with the Context, e.g. for
        // a localized unit label.
        return formatBytes(bytes).formatWithValue(ctx)
    }

    fun formatBytes(bytes: Long, reuse:Measure = Measure()): Measure {
        val unit = 1024
        var tmp = bytes
        var count = 0


        // Divides by 1024 up to six times and stops once the value is below 1024. Count is the
        // number of divisions: 5,242,880 bytes gives count 2.
        for (i in 0..5) {
            if (tmp < unit) {
                break
            }
            tmp = tmp / unit
            count++
        }
        if (count == 0) {
            // Values under 1024 are shown as the raw byte count with no rounding.
            return reuse.withValue(MeasureUnit.BYTES, "" + bytes)
        } else if (count == 1) {
            // Kilobytes are shown without decimals: 1536 bytes gives 1.5, which prints as "2".
            return reuse.withValue(MeasureUnit.KILOBYTES, formatNumber(bytes / 1024.0, false))
        } else {
            val unit2 = when (count) {
                2 -> {
                    MeasureUnit.MEGABYTES
                }

                3 -> {
                    MeasureUnit.GIGABYTES
                }

                4 -> {
                    MeasureUnit.TERABYTES
                }

                else -> {
                    MeasureUnit.PETABYTES
                }
            }
            // The value is recomputed from the original byte count, not from the truncated
            // quotient of the loop. 5,242,880 / 1024² gives "5.00".
            return reuse.withValue(
                unit2, formatNumber(
                    bytes / Math.pow(unit.toDouble(), count.toDouble()), true
                )
            )
        }
    }

    private fun formatNumber(size: Double, decimals: Boolean): String {
        // Rounds to two decimals first, then String.format rounds again to the requested digits.
        // Padding to width 7 is trimmed off, and the decimal separator follows the default locale.
        val rounded = (size * 100).roundToLong() / 100.0
        return if (!decimals) {
            String.format("%7.0f", rounded).trim()
        } else {
            String.format("%7.2f", rounded).trim()
        }
    }

    fun formatBitrate(speedInBitSec: Double, measure: Measure?): Measure {
        var reuse = measure ?: Measure()
        // zero or tiny rates stay in bps
        when ((log10(speedInBitSec) / 3).toInt().coerceAtLeast(0)) {
            0 -> {
                return reuse.withValue(
                    MeasureUnit.BPS, FORMAT_SPEED_DECIMAL.format(
                        speedInBitSec
                    )
                )
            }

            1 -> {
                return reuse.withValue(
                    MeasureUnit.KBPS, FORMAT_SPEED_DECIMAL.format(
                        speedInBitSec / 1000
                    )
                )
            }

            2 -> {
                return reuse.withValue(
                    MeasureUnit.MBPS, FORMAT_SPEED_DECIMAL.format(
                        speedInBitSec / (1000.0).pow(2.0)
                    )
                )
            }

            else -> {
                return reuse.withValue(
                    MeasureUnit.GBPS, FORMAT_SPEED_DECIMAL.format(
                        speedInBitSec / (1000.0).pow(3.0)
                    )
                )
            }
        }
    }

    fun formatElapsedTime(elapsedTime: Long, reuse: Measure?): Measure {
        val reuseTime = reuse?: Measure()

        // Fractions of a second are dropped. 3,725,000 ms is 3725 s, which is 1 hour, 2 minutes
        // and 5 seconds.
        val seconds = elapsedTime / 1000
        val hours = (seconds / 3600).toInt()
        val rest = seconds - hours * 3600
        val minutes = (rest / 60).toInt()
        val restSeconds = rest - minutes * 60
        val sb = StringBuilder()

        // The hour field is unpadded and appears only when non-zero: "1:02:05" with HH_MM_SS, or
        // "02:05" with MM_SS.
        if (hours > 0) {
            sb.append(FORMAT_HOURS.format(hours.toLong()))
            sb.append(":")
        }
        sb.append(FORMAT_ETA.format(minutes.toLong())).append(":").append(FORMAT_ETA.format(restSeconds.toLong()))
        val unit = if (hours > 0) MeasureUnit.TIME_DURATION_HH_MM_SS else MeasureUnit.TIME_DURATION_MM_SS
        // The return value of withValue is not used here. The method returns reuseTime itself.
        reuseTime.withValue(unit, sb.toString())
        return reuseTime
    }

    /**
     * @param elapsedTime elapsed time in milliseconds
     * @return formatted elapsed time
     */
    fun formatDurationText(elapsedTime: Long): String {
        val seconds = elapsedTime / 1000
        val hours = (seconds / 3600).toInt()
        val rest = seconds - hours * 3600
        val minutes = (rest / 60).toInt()
        val restSeconds = rest - minutes * 60
        val sb = StringBuilder()
        // Zero hours and zero minutes are left out, but seconds always appear: 3,605,000 ms gives
        // "1h 5s", and 0 ms gives "0s".
        if (hours > 0) {
            sb.append(hours).append("h ")
        }
        if (minutes > 0) {
            sb.append(minutes).append("m ")
        }
        sb.append(restSeconds).append("s")
        return sb.toString()
    }

    fun formatArea(areaInM: Double, resultConfig: ResultConfig?, measureReuse: Measure): Measure {
        // As in formatDistance, a null config means the shared object is overwritten and gets the
        // detected unit.
        val conf: ResultConfig = resultConfig ?: SHARED_CONFIG.copyFrom(DEFAULT_CONFIG)
        if (conf.unit == null) {
            conf.unit = toAreaUnit(areaInM, conf.unitType)
        }

        // Imperial uses FORMAT_DIST_KM throughout: 5000 m² is an acre unit, and 5000 /
        // 4046.8564224 = 1.2355 prints as "1.24".
        if (conf.unitType == 2) {
            //square feet, acre or square mile
            when (conf.unit) {
                MeasureUnit.AREA_SQUAREFOOT -> {
                    val res = (areaInM / 0.09290304)
                    return measureReuse.withValue(MeasureUnit.AREA_SQUAREFOOT, FORMAT_DIST_KM.format(res))
                }

                MeasureUnit.AREA_ACRE -> {
                    val res = (areaInM / 4046.8564224)
                    return measureReuse.withValue(MeasureUnit.AREA_ACRE, FORMAT_DIST_KM.format(res))
                }

                else -> {
                    val res = (areaInM / 2589988)
                    return measureReuse.withValue(MeasureUnit.AREA_SQUAREMILE, FORMAT_DIST_KM.format(res))
                }
            }
        } else {
            when (conf.unit) {
                // Hectares are used only when a config asks for them, because toAreaUnit never
                // picks this unit.
                MeasureUnit.AREA_HECTAR -> {
                    val res = (areaInM / 10000)
                    return measureReuse.withValue(MeasureUnit.AREA_HECTAR, FORMAT_DIST_KM.format(res))
                }

                // 2,000,000 m² gives 2 km², which prints as "2".
                MeasureUnit.AREA_QKM -> {
                    val res = (areaInM / 1000000)
                    return measureReuse.withValue(MeasureUnit.AREA_QKM, FORMAT_DIST_KM.format(res))
                }

                else -> {
                    // Every other unit, including AREA_QM and any unit from another system, falls
                    // back to square metres.
                    return measureReuse.withValue(MeasureUnit.AREA_QM, FORMAT_DIST_KM.format(areaInM))
                }
            }
        }
    }

}
