/*
 * Searches places by free text on the Photon service and turns each returned GeoJSON feature into
 * a SearchResult. Each result has a display name, a district, city and country info line, and the
 * point's latitude and longitude. The map bounds and last known location are not used in the
 * query. isEnabled reports the available flag, which starts false.
 */
package geocode

import android.content.Context
import android.location.Location
import app.geo.AppLog
import app.geo.StringUtils
import app.geo.TextFetcher
import app.geo.optStringOrNull
import app.track.BoundingBox
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Search for places with the Photon geocoding service.
 */
class PhotonSearch : SearchProvider {

    private val client = TextFetcher()
    private var available: Boolean = false

    override fun isEnabled(): Boolean {
        return available
    }

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BoundingBox,
        lastKnownLocation: Location?
    ): List<SearchResult> {
        val results = mutableListOf<SearchResult>()

        // The term is URL-encoded as UTF-8 so that spaces and symbols cannot break the query
        // string, and limit=5 caps the number of returned features.
        val url = "${GeocoderServers.photonBaseUrl}/api/?q=${URLEncoder.encode(searchTerm, "UTF-8")}&limit=5"
        client.fetch(url).result?.let {
            // A parse error in one feature stops the loop, but the results added before it are
            // still returned.
            try {
                val features = JSONObject(it).getJSONArray("features")
                for (featureIdx in 0 until features.length()) {
                    val feature = features.getJSONObject(featureIdx)

                    val geom = feature.getJSONObject("geometry")
                    val geomCoords = geom.getJSONArray("coordinates")

                    // GeoJSON stores coordinates as longitude first, then latitude.
                    val lon = geomCoords.getString(0).toDouble()
                    val lat = geomCoords.getString(1).toDouble()

                    val props = feature.getJSONObject("properties")

                    val displayName = getDisplayName(props)
                    val info = getCity(props)

                    results.add(SearchResult("photon.komoot.io", displayName, lat, lon, info))
                }
            } catch (e: Exception) {
                AppLog.e(e)
            }
        }
        return results
    }

    private fun getDisplayName(props: JSONObject): String? {
        // If name and street are both missing, the district is used. For example, properties
        // holding only district "Mitte" give the display name "Mitte".
        return joinFields(props, "name", "street").run {
            if (isBlank()) joinFields(props, "district") else this
        }
    }

    private fun getCity(props: JSONObject): String? {
        return joinFields(props, "district", "city", "country")
    }

    /**
     * Build a comma separated string from the given fields of the given JSON object.
     */
    private fun joinFields(props: JSONObject, vararg keys: String): String {
        // Keys that optStringOrNull reports as absent are skipped, so they add no empty entries
        // between the separators. For example, name "Cafe" with no street gives "Cafe".
        val results = mutableListOf<String>()
        for (key in keys) {
            props.optStringOrNull(key)?.let {
                results.add(it)
            }
        }
        return StringUtils.join(results.toTypedArray(), ", ")
    }
}
