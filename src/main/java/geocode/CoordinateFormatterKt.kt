package geocode

import app.track.GeoPoint2

/**
 * Format the lat, lon pair of the given GeoPoint2.
 *
 * @return Textual representation of the coordinate
 */
fun CoordinateFormatter.formatLocation(gp: GeoPoint2): String? {
    // Passes latitude first, matching the argument order of format.
    return format(gp.latitude, gp.longitude)
}
