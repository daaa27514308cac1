/*
 * Treats the whole search term as an MGRS reference, converts it with MgrsConverter and returns it
 * as one coordinate result.
 */
package geocode

import android.content.Context
import android.location.Location
import app.geo.AppLog
import app.geo.MgrsConverter
import app.track.BoundingBox

class MgrsSearchProvider : SearchProvider {

    private val enabled = true

    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun search(ctx: Context, searchTerm: String, mapiewBounds: BoundingBox,
                        lastknownLocation: Location?): List<SearchResult>? {

        try {
            val mgrs = MgrsConverter()
            val latLon = DoubleArray(2)
            mgrs.parse(searchTerm, latLon)

            val sr = SearchResult("MGRS", searchTerm, latLon[0], latLon[1])
            sr.category = "Coordinate"
            return listOf(sr)
        } catch (e: Exception) {
            AppLog.logError(e)
            return null
        }
    }
}
