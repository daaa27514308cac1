package app.geo

import java.text.DecimalFormat
import kotlin.math.floor

/**
 * Plain simple holder for grid references.
 *
 *
 * You can use this simple class to fill the data and then pass it on to any consumer for further
 * processing like converting to decimal (lat/lon), formatting for display, etc.
 *
 */
open class GridReference {
    var longZone: Int = 0
    var latZone: String? = null

    var easting: Double = 0.toDouble()
    var northing: Double = 0.toDouble()

    /**
     * The separator works as string between the zone and the easting/northing value and also between
     * easting and northing value.
     */
    var separator = " "

    var roundMode = RoundMode.round

    /**
     * Pads the zone number to two digits, for example 5 becomes "05".
     */
    val format = DecimalFormat("00")

    /**
     * Unlike toString, the number is not padded: 5 with "T" gives "5T". A null latZone is appended
     * as "null".
     */
    val zone: String
        get() = StringBuilder(longZone.toString()).append(latZone).toString()

    protected fun formatCoord(eastingOrNorthing: Double): String {
        // After rounding, toInt drops any fraction. With floor, 512345.7 gives "512345".
        return roundValue(eastingOrNorthing).toInt().toString()
    }

    protected fun roundValue(eastingOrNorthing: Double): Double {
        return when (roundMode) {
            RoundMode.floor -> floor(eastingOrNorthing)
            RoundMode.round -> Math.round(eastingOrNorthing).toDouble()
        }
    }

    /**
     * Set the grid reference.
     *
     * @param longZone The longitude zone.
     * @param latZone The latitude zone.
     * @param easting The easting value.
     * @param northing The northing value.
     * @return This instance for chaining method calls.
     */
    operator fun set(longZone: Int, latZone: String, easting: Double, northing: Double): GridReference {
        this.longZone = longZone
        this.latZone = latZone
        this.easting = easting
        this.northing = northing


        return this
    }

    /**
     * Copy the values from the given grid reference.
     *
     * @param other The source to copy the values from.
     * @return This instance for method chaining.
     */
    fun copyFrom(other: GridReference): GridReference {
        // Only the four reference values are copied. separator and roundMode keep this instance's
        // settings.
        longZone = other.longZone
        latZone = other.latZone
        easting = other.easting
        northing = other.northing
        return this
    }

    /**
     *
     * @return The string representation of the grid reference.
     */
    override fun toString(): String {
        // Example: zone 32, "U", easting 512345.7, northing 5401234.2, floor mode and " "
        // separator give "32U 512345 5401234".
        return StringBuilder(format.format(longZone.toLong())).append(latZone).append(separator).append(formatCoord(easting)).append(separator).append(
            formatCoord(northing)
        ).toString()
    }

    /**
     * Round modes for dealing with the numeric values of easting/northing.
     *
     */
    enum class RoundMode {
        floor, round
    }
}
