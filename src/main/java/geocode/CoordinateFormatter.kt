package geocode

/**
 * Interface to format/process coordinates.
 *
 */
interface CoordinateFormatter {

    /**
     * Formats the location from the lat and lon degrees to text.
     *
     * @param lat Latitude in degrees
     * @param lon Longitude in degrees
     * @return The textual representation of the coordinates.
     */
    fun format(lat: Double, lon: Double): String?
}
