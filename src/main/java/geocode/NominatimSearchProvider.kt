/*
 * Queries a Nominatim server over HTTP for the search term. Each JSON hit becomes a result with
 * its display name, coordinates and a translated category, and any error ends in a logged null.
 */
package geocode

import android.content.Context
import android.location.Location
import app.geo.AppLog
import app.geo.TextFetcher
import app.track.BoundingBox
import com.miberen.mapapp.LocalizedStrings
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Locator using the OpenStreetMap Nominatim service.
 */
class NominatimSearchProvider : SearchProvider {

    private var enabled = false
    private val client = TextFetcher()

    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox,
                        lastKnownLocation: Location?): List<SearchResult>? {
        try {
            // The term is URL-encoded so that spaces and symbols survive in the query string.
            // format=json makes the server answer with a JSON array.
            val url = "${GeocoderServers.nominatimBaseUrl}/search?q=${URLEncoder.encode(searchTerm, "utf8")}&format=json"
            // If fetch yields no text, the let block is skipped and the method falls through to
            // return null.
            client.fetch(url).result?.let {
                val jroot = JSONArray(it)
                val results = mutableListOf<SearchResult>()
                for (i in 0 until jroot.length()) {
                    val jObj: JSONObject = jroot.getJSONObject(i)

                    val name = jObj.getString("display_name")
                    val lat = jObj.getDouble("lat")
                    val lon = jObj.getDouble("lon")
                    val mainCat = jObj.getString("class")
                    val subCat = jObj.getString("type")
                    val cat = formatCategory(mainCat, subCat)
                    results.add(SearchResult("OSM Nominatim", name, lat, lon, cat))
                }
                return results
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        return null
    }

    /**
     * Builds "class, type" from the translated parts. For example, class "amenity" and type "cafe"
     * give the translation of "amenity", a comma and a space, then the translation of "cafe". A
     * null class leaves only the type.
     */
    private fun formatCategory(rawClass: String?, rawType: String): String {
        val sb = StringBuilder()
        rawClass?.let { sb.append(LocalizedStrings.translate(it)).append(", ") }
        sb.append(LocalizedStrings.translate(rawType))
        return sb.toString()
    }
}
