package app.geo

import android.location.Location
import app.track.GeoPoint

/**
 * Converts the location into a [GeoPoint] with an optional name parameter that can be used for a marker text.
 */
fun Location.toGeoPointNamed(name: String?): GeoPoint {
    val gp = GeoPoint(latitude, longitude)
    // Null or blank names are not stored as the "name" extra.
    if (name != null && !name.isBlank()) {
        gp.putExtra("name", name)
    }
    return gp
}
