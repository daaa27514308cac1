package app.geo

import android.location.Location

/**
 * Base class for convertible grid coordinates with the addition of being able to convert
 * `Locations` to formatted `GridReferences`.
 */
abstract class LocationFormatter<T: GridReference?> : Validator<String?>(), CoordinateFormatter {

    /**
     * Convert a Location to a formatted String.
     *
     * @param loc the location to be formatted.
     */
    open fun formatLocation(loc: Location): String {
        // Only latitude and longitude are used; other Location fields are ignored.
        return format(loc.latitude, loc.longitude)
    }
}
