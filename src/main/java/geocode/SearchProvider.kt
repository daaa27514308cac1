/*
 * Common contract for search backends: an enabled check and a search that returns results or null.
 */
package geocode

import android.content.Context
import android.location.Location
import app.track.BoundingBox

interface SearchProvider {

    fun isEnabled(): Boolean

    fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, lastKnownLocation: Location? = null): List<SearchResult>?
}
