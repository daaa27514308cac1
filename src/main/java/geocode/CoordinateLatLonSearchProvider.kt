/*
 * Recognizes a search term that is itself a decimal latitude/longitude pair and turns it into one
 * coordinate search result. Any other input yields null, so the term is left to other providers.
 */
package geocode

import android.content.Context
import android.location.Location
import app.geo.AppLog
import app.track.BoundingBox
import java.util.regex.Pattern

class CoordinateLatLonSearchProvider : SearchProvider {

    private val enabled = true

    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox,
                        lastKnownLocation: Location?): List<SearchResult>? {
        val matcher = LATLON_PATTERN.matcher(searchTerm)
        // Example: "45.5, -122.3" matches, with group 1 "45.5" and group 2 "-122.3". "91 10" does
        // not match, because the pattern caps latitude at 90 and longitude at 180.
        return if (matcher.matches() && matcher.groupCount() >= 2) {
            try {
                val latStr = matcher.group(1)
                val lonStr = matcher.group(2)
                if (latStr != null && lonStr != null) {
                    val lat = latStr.toDouble()
                    val lon = lonStr.toDouble()
                    val sr = SearchResult("Coordinate Lat/Lon", "Lat, Lon: $searchTerm", lat, lon)
                    sr.category = "Coordinate"
                    listOf(sr)
                } else {
                    null
                }
            } catch (e: NumberFormatException) {
                AppLog.logError(e)
                null
            }
        } else {
            null
        }
    }

    companion object {
        private val LATLON_PATTERN =
            Pattern.compile("^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))[ ,]\\s*([-+]?(?:180(?:\\.0+)?|(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?))$")
    }
}
