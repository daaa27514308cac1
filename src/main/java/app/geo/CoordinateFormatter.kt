package app.geo

/**
 * Interface for a formatter for coordinates.
 *
 */
interface CoordinateFormatter {

    /**
     * Returns a formatted string representation of the given coordinates.
     *
     * @param lat Latitude in degrees.
     * @param lon Longitude in degrees.
     * @return The formatted string.
     */
    fun format(lat: Double, lon: Double): String
}
