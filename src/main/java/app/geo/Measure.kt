/*
 * Pairs a preformatted value string with a measurement unit and turns the unit into localized
 * text. The format and formatWithValue methods delegate to the companion's abbreviation, which
 * maps each unit and style to a string resource or a fixed symbol. The CUSTOM unit instead uses
 * free text stored on the instance. The companion also supplies unit lists for a numeric unit type
 * and a combined long and short display name. Instances are mutable through withValue, and
 * equality looks at unit and custom text, counting the value only when custom text is present.
 */
package app.geo

import android.content.Context
import com.miberen.mapapp.R

/**
 * Dimension, measure, value tuple.
 *
 */
class Measure(type: MeasureUnit? = null, value: String? = null) {
    /**
     * Nullable; when null, format yields an empty string.
     */
    private var unit: MeasureUnit? = type
    private var value: String? = value
    /**
     * Read only when unit is CUSTOM; it is assigned solely by the secondary constructor.
     */
    private var customUnit: String? = null

    @Suppress("MemberVisibilityCanBePrivate")
    constructor(type: MeasureUnit?, customUnit: String?,
                value: String?) : this(type, value) {
        this.customUnit = customUnit
    }

    /**
     * Returns the abbreviation or the running text for the measurement unit.
     *
     * @param ctx
     * a context object to retrieve resources.
     * @param format
     * the style to apply.
     * @return a String describing the [MeasureUnit].
     */
    fun format(ctx: Context, format: Format = Format.NORMAL): String {
        // A null unit gives an empty string, and CUSTOM returns the stored custom text or an empty
        // string when there is none. Every other unit goes through abbreviation, so KM with NORMAL
        // gives the unit_abbr_km resource.
        return if (unit == null) ""
        else if (unit === MeasureUnit.CUSTOM) if (customUnit != null) customUnit!! else "" else abbreviation(ctx, unit!!, format)
    }

    /**
     * @return the formatted value, or null.
     */
    fun getValue(): String? {
        return value
    }

    /**
     * The formatWithValue method returns a joined String of the value
     * and [.format] divided by a blank.
     */
    fun formatWithValue(ctx: Context, format: Format = Format.NORMAL): String {
        // Joins value and unit text with one space, so value 12.5 with unit KM gives 12.5 followed
        // by the km abbreviation.
        return value + " " + this.format(ctx, format)
    }

    /**
     * @param unit a [MeasureUnit] to set.
     * @param value a formatted value for the measurement
     * @return a Measure representing the unit and value.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun withValue(unit: MeasureUnit, value: String): Measure {
        // Changes this instance in place and returns it for chaining. customUnit is kept, so
        // earlier custom text still applies if the new unit is CUSTOM.
        this.unit = unit
        this.value = value
        return this
    }

    override fun toString(): String {
        // Renders only the value, without a unit; a null value becomes an empty string.
        return if (value != null) value!! else ""
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Measure) {
            return false
        }
        val o = other
        // Custom text present on only one side makes the measures unequal.
        if (o.customUnit == null && customUnit != null) {
            return false
        }
        if (o.customUnit != null && customUnit == null) {
            return false
        }
        // Without custom text on either side, only unit identity counts, so 5 km and 7 km are
        // equal. With custom text, the unit, value and text must all match.
        return if (o.customUnit == null && customUnit == null) {
            o.unit === unit
        } else o.unit === unit && o.value == value && o
                    .customUnit == customUnit
    }

    override fun hashCode(): Int {
        // Leaves the value out, so equal measures with different values land in the same bucket. A
        // null unit with null custom text hashes to 0.
        return 31 * (unit?.hashCode() ?: 0) + (customUnit?.hashCode() ?: 0)
    }

    /**
     * @return the measurement unit, or null.
     */
    fun getUnit(): MeasureUnit? {
        return unit
    }

    /**
     * Style passed to abbreviation. LONG selects the full name where a unit has one, while SHORT
     * and NORMAL select abbreviations and differ only for MILS_NATO_6400.
     */
    enum class Format {
        NORMAL,
        SHORT,
        LONG
    }

    /**
     * The units a Measure can be given in.
     */
    enum class MeasureUnit {
        /* Distance units */
        M,
        KM,

        KMH,
        DEGREES,
        MILS_NATO_6400,
        MILS_NAUTICAL,
        ACCELERATIONS,

        FOOT,
        MILE,
        YARD,
        MPH,
        KNOTS,
        /* Nautical unit */
        NAUTICAL_MILE,
        /* Area units */
        AREA_QM,
        AREA_QKM,
        AREA_HECTAR,
        AREA_SQUAREFOOT,
        AREA_ACRE,
        AREA_SQUAREMILE,
        /* Time duration units */
        TIME_DURATION_DD_HH,
        TIME_DURATION_HH_MM_SS,
        TIME_DURATION_HH_MM,
        TIME_DURATION_MM_SS,
        /* Moment units */
        TIME_MOMENT_HH_MM_SS,
        TIME_MOMENT_HH_MM,
        /* Byte units */
        BYTES,
        KILOBYTES,
        MEGABYTES,
        GIGABYTES,
        TERABYTES,
        PETABYTES,
        /* Bit per second (rate) */
        BPS,
        KBPS,
        MBPS,
        GBPS,
        /* Custom measure is allowed using the methods with customUnit parameter */
        CUSTOM
    }

    companion object {

        // unit type 2 selects imperial units
        fun areaUnits(unitType: Int): List<MeasureUnit> {
            // Type 2 yields square mile, square foot and acre in that order; any other value
            // yields square meter, square kilometer and hectare.
            return if (unitType == 2) listOf(*arrayOf(MeasureUnit.AREA_SQUAREMILE,
                    MeasureUnit.AREA_SQUAREFOOT,
                    MeasureUnit.AREA_ACRE)) else listOf(MeasureUnit.AREA_QM,
                    MeasureUnit.AREA_QKM,
                    MeasureUnit.AREA_HECTAR)
        }

        fun displayName(ctx: Context, unit: MeasureUnit): String {
            val name = abbreviation(ctx, unit, Format.LONG)
            val short = abbreviation(ctx, unit, Format.SHORT)
            // Appends the short form in parentheses only when it differs, so meter and m give
            // meter (m). KMH uses one resource for both styles, so it gives its abbreviation
            // alone.
            return if (name == short) name else "$name ($short)"
        }

        // unit type 2 selects imperial units, 3 nautical units
        fun distanceUnits(unitType: Int): List<MeasureUnit> {
            // Type 2 gives mile, foot and yard, and type 3 gives only nautical mile. Any other
            // value, including 0 or a negative number, falls through to meter and kilometer.
            when (unitType) {
                2 -> return listOf(
                    MeasureUnit.MILE,
                    MeasureUnit.FOOT,
                    MeasureUnit.YARD
                )

                3 -> return listOf(MeasureUnit.NAUTICAL_MILE)
            }
            return listOf(MeasureUnit.M, MeasureUnit.KM)
        }

        fun abbreviation(ctx: Context, unit: MeasureUnit,
                                 format: Format): String {
            // Every unit except CUSTOM has a branch here, so the empty fallback is reached only
            // for CUSTOM. Units such as KMH, the byte units and the rate units ignore format and
            // use a single resource.
            return when (unit) {
                MeasureUnit.M -> ctx.getString(if (format == Format.LONG) R.string.meter else R.string.unit_abbr_m)
                MeasureUnit.KM -> ctx.getString(
                    if (format == Format.LONG) R.string.kilometer else R.string.unit_abbr_km)

                MeasureUnit.KMH -> ctx.getString(R.string.unit_abbr_kmh)
                MeasureUnit.KNOTS -> ctx.getString(R.string.knots)
                MeasureUnit.NAUTICAL_MILE -> ctx.getString(
                    if (format == Format.LONG) R.string.nautical_mile else R.string.unit_abbr_nautical_mile)

                MeasureUnit.DEGREES -> "°"
                // Only NORMAL adds the NATO/6400 qualifier; SHORT and LONG both give plain mil.
                MeasureUnit.MILS_NATO_6400 -> if (format == Format.NORMAL) "mil (NATO/6400)" else "mil"
                MeasureUnit.MILS_NAUTICAL -> "mil (naut.)"
                MeasureUnit.ACCELERATIONS -> "m/s²"
                MeasureUnit.FOOT -> ctx.getString(
                    if (format == Format.LONG) R.string.foot else R.string.unit_abbr_foot)

                MeasureUnit.YARD -> ctx.getString(if (format == Format.LONG) R.string.yards else R.string.unit_abbr_yards)
                MeasureUnit.MILE -> ctx.getString(
                    if (format == Format.LONG) R.string.miles else R.string.unit_abbr_miles)

                MeasureUnit.MPH -> ctx.getString(R.string.unit_abbr_mph)
                MeasureUnit.AREA_QM -> ctx.getString(
                    if (format == Format.LONG) R.string.square_meter else R.string.unit_abbr_squaremeter)

                MeasureUnit.AREA_QKM -> ctx.getString(if (format == Format.LONG) R.string.square_kilometer else R.string.unit_abbr_squarekilometer)
                MeasureUnit.AREA_HECTAR -> ctx.getString(if (format == Format.LONG) R.string.hectar else R.string.unit_abbr_hectar)
                MeasureUnit.AREA_SQUAREFOOT -> ctx.getString(
                    if (format == Format.LONG) R.string.square_foot else R.string.unit_abbr_squarefoot)

                MeasureUnit.AREA_ACRE -> ctx.getString(if (format == Format.LONG) R.string.acre else R.string.unit_abbr_acre)
                MeasureUnit.AREA_SQUAREMILE -> ctx.getString(
                    if (format == Format.LONG) R.string.square_mile else R.string.unit_abbr_squaremile)

                MeasureUnit.TIME_DURATION_DD_HH -> ctx.getString(R.string.unit_abbr_td_dd_hh)
                // Duration and moment units with the same fields share one resource, so they
                // render identically.
                MeasureUnit.TIME_DURATION_HH_MM, MeasureUnit.TIME_MOMENT_HH_MM -> ctx.getString(R.string.unit_abbr_td_hh_mm)
                MeasureUnit.TIME_DURATION_HH_MM_SS, MeasureUnit.TIME_MOMENT_HH_MM_SS -> ctx.getString(R.string.unit_abbr_td_hh_mm_ss)
                MeasureUnit.TIME_DURATION_MM_SS -> ctx.getString(R.string.unit_abbr_td_mm_ss)
                MeasureUnit.BYTES -> ctx.getString(R.string.bytes)
                MeasureUnit.KILOBYTES -> ctx.getString(R.string.unit_abbr_kilobytes)
                MeasureUnit.MEGABYTES -> ctx.getString(R.string.unit_abbr_megabytes)
                MeasureUnit.GIGABYTES -> ctx.getString(R.string.unit_abbr_gigabytes)
                MeasureUnit.TERABYTES -> ctx.getString(R.string.unit_abbr_terabytes)
                MeasureUnit.PETABYTES -> ctx.getString(R.string.unit_abbr_petabytes)
                MeasureUnit.BPS -> ctx.getString(R.string.unit_abbr_bits_per_second)
                MeasureUnit.KBPS -> ctx.getString(R.string.unit_abbr_kilobits_per_second)
                MeasureUnit.MBPS -> ctx.getString(R.string.unit_abbr_megabits_per_second)
                MeasureUnit.GBPS -> ctx.getString(R.string.unit_abbr_gigabits_per_second)
                else -> ""
            }
        }
    }
}
