/*
 * Looks up an address for a coordinate on the Photon server. format builds the reverse URL,
 * fetches it with short connect and read timeouts, and passes the body to parseAddress, which
 * turns the first returned feature into one address line. Any fetch or parse failure is logged and
 * gives null. getNameOrStreet reads the same response shape but is separate from format.
 */
package geocode

import app.geo.AppLog
import app.geo.JsonUtils
import app.geo.TextFetcher
import org.json.JSONObject

/**
 * Query the Photon server for an address based on the given location.
 */
class PhotonReverseGeocoder : CoordinateFormatter {

    private val client = TextFetcher()

    override fun format(lat: Double, lon: Double): String? {
        return try {
            val url = buildUrl(lat, lon)
            client.fetch(url, connectionTimeOut = 1000, readTimeOut = 2500).result?.let {
                // The inner catch handles bad JSON or missing keys in the response, and the outer
                // one handles URL or fetch failures, so both paths end in null instead of
                // throwing.
                try {
                    parseAddress(JSONObject(it))
                } catch (e: Exception) {
                    AppLog.e(e)
                    null
                }
            }
        } catch (e: Exception) {
            AppLog.e(e)
            null
        }
    }

    /**
     * Build the query URL.
     */
    fun buildUrl(lat: Double, lon: Double): String {
        return "${GeocoderServers.photonBaseUrl}/reverse?lon=${lon}&lat=${lat}"
    }

    fun parseAddress(json: JSONObject): String? {
        val features = json.getJSONArray("features")
        if (features.length() > 0) {
            // Only the first feature is used, and any further matches are ignored.
            val feature = features.getJSONObject(0)
            feature.getJSONObject("properties").run {
                val road = JsonUtils.joinValues(this, arrayOf("street", "housenumber"), " ")
                val cityPlus = JsonUtils.joinValues(this, arrayOf("district", "city", "country"))
                // The road part is street and housenumber joined by a space. If both are missing,
                // the result is only the district, city and country part, with no leading comma.
                return if (road.isNotBlank()) StringBuilder(road).append(", ").append(cityPlus).toString()
                else cityPlus
            }
        }
        return null
    }

    fun getNameOrStreet(json: JSONObject): String? {
        val features = json.getJSONArray("features")
        if (features.length() > 0) {
            features.getJSONObject(0).getJSONObject("properties").run {
                // A feature's name is preferred over its street. If it has neither, the code falls
                // through to null.
                if (has("name")) {
                    return getString("name")
                } else {
                    if (has("street")) {
                        return getString("street")
                    }
                }
            }
        }
        return null
    }
}
