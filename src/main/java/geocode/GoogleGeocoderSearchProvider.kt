/*
 * Looks up a free-text place name through Android's Geocoder and maps each returned address to a
 * result with its first address line and coordinates. The enabled flag starts false, and nothing
 * in this class changes it.
 */
package geocode

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import app.geo.AppLog
import app.track.BoundingBox
import java.io.IOException

/**
 * Search wrapper using the on board Geocoder provided by Android; which is most likely
 * provided by Google.
 */
class GoogleGeocoderSearchProvider : SearchProvider {

    private var enabled = false

    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox,
                        lastKnownLocation: Location?): List<SearchResult>? {
        try {
            val gc = Geocoder(ctx)
            val results = mutableListOf<SearchResult>()
            // Asks for at most five matches. A null list counts as zero, so the loop is skipped
            // and an empty list is returned.
            val addressList: List<Address>? = gc.getFromLocationName(searchTerm, 5)
            val addressCount = addressList?.size ?: 0
            for (i in 0 until addressCount) {
                val address = addressList!![i]
                results.add(
                    SearchResult("Google Geocoder", address.getAddressLine(0),
                        address.latitude, address.longitude
                    )
                )
            }
            return results
        } catch (e: IOException) {
            AppLog.logError(e)
        }

        // Reached only when the lookup throws IOException, so a failure (null) differs from no
        // matches (an empty list).
        return null
    }
}
