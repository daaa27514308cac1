package geocode

import android.content.Context
import android.location.Location
import app.geo.AppLog
import app.geo.UtmConverter
import app.track.BoundingBox

/**
 * Reads a UTM coordinate ("32U 500000 5400000") as a search term.
 */
class UtmSearchProvider : SearchProvider {

    override fun isEnabled(): Boolean = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox,
                        lastKnownLocation: Location?): List<SearchResult>? {
        return try {
            val latLon = DoubleArray(2)
            // A term that is not UTM throws and is logged; the provider then has no result.
            UtmConverter().parseUtm(searchTerm.trim().uppercase(), latLon)
            val sr = SearchResult("UTM", searchTerm, latLon[0], latLon[1])
            sr.category = "Coordinate"
            listOf(sr)
        } catch (e: Exception) {
            AppLog.logError(e)
            null
        }
    }
}
