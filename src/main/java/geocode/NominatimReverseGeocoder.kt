package geocode

import android.content.Context
import app.geo.AppLog
import app.geo.GeoMath
import app.geo.TextFetcher
import com.miberen.mapapp.R
import org.json.JSONException
import org.json.JSONObject

class NominatimReverseGeocoder(ctx: Context) : CoordinateFormatter {

    private val client = TextFetcher()

    /**
     * Identifying address sent as the email parameter of every request built by buildUrl.
     */
    private val email = "${ctx.getString(R.string.app_name)}@geoapp.example"

    private fun buildUrl(lat: Double, lon: Double, withAddressDetails: Boolean): String {
        return StringBuilder("${GeocoderServers.nominatimBaseUrl}/reverse").apply {
            append("?format=json")
            append("&lat=${GeoMath.formatCoords(lat)}")
            append("&lon=${GeoMath.formatCoords(lon)}")
            // With details, zoom 18 is requested together with the address breakdown; format()
            // always takes this branch.
            if (withAddressDetails) {
                append("&zoom=18&addressdetails=1")
            } else {
                append("&addressdetails=0")
            }
            append("&email=$email")
        }.toString()
    }

    override fun format(lat: Double, lon: Double): String? {
        return try {
            val url = buildUrlWithDetails(lat, lon)
            // A null fetch result gives null without parsing. A missing "display_name" throws
            // JSONException, which is caught below.
            client.fetch(url, connectionTimeOut = 1000, readTimeOut = 2500).result?.let {
                val json = JSONObject(it)

                // The "display_name" key holds the formatted address.
                json.getString("display_name")

            }
        } catch (e: Exception) {
            // Any failure in building, fetching or parsing is logged and turned into null, so
            // callers never see an exception.
            AppLog.e(e)
            null
        }
    }

    /**
     * Build the query URL including address details.
     */
    fun buildUrlWithDetails(lat: Double, lon: Double): String = buildUrl(lat, lon, true)

    fun getDistrict(json: JSONObject): String? {
        // Throws JSONException when "address" is absent; it is not caught here.
        val address = json.getJSONObject("address")
        return AddressFormatter.joinAddressParts(address, "suburb", "city_district", "county")
    }

    fun getRoad(json: JSONObject): String? {
        return json.getJSONObject("address").run {
            if (has("road")) getString("road") else null
        }
    }

    companion object AddressFormatter {

        /**
         * Extract address parts from the given OSM json.
         *
         * @param adr The 'address' part of the nominatim json result.
         * @param jsKeys The JSON keys to extract address parts from.
         * @return String containing the joined address values, separated by comma or empty if nothing has been found.
         */
        fun joinAddressParts(adr: JSONObject, vararg jsKeys: String): String {
            var lastValue: String? = null
            val sb = StringBuilder()
            jsKeys.forEach { key ->
                try {
                    if (adr.has(key)) {
                        // Skip a value that equals the one added before.
                        val value = adr.getString(key)
                        // Only the value added just before is compared, so non-adjacent repeats
                        // are kept. Example: suburb "A", city_district "A", county "B" gives "A,
                        // B".
                        if (lastValue == null || lastValue != value) {
                            if (sb.isNotEmpty()) {
                                sb.append(", ")
                            }
                            sb.append(value)
                            lastValue = value
                        }
                    }
                } catch (e: JSONException) {
                    // A key that fails is logged and skipped; later keys are still joined.
                    AppLog.e(e)
                }
            }
            return sb.toString()
        }

        /**
         * Get up to four address parts excluding the first address part.
         * It is assumed that the parts are separated by comma.
         */
        fun shortenAddress(adr: String?, maxLen: Int): String? {
            adr ?: return null

            val sb = StringBuilder()
            var idxOld = 0
            // Without any comma the result is null, not the whole input.
            var idx = adr.indexOf(',', startIndex = idxOld)
            if (idx == -1) {
                return null
            }

            var i = 0
            // At most four parts after the first are taken. Example: "1 Main St, Town, Region,
            // Country" gives "Town, Region, Country".
            while (i < 4) {
                idxOld = idx + 1
                idx = adr.indexOf(',', startIndex = idxOld)
                if (idx != -1) {
                    val part = adr.substring(idxOld, idx).trim()
                    // This limit applies only to comma-terminated parts and does not count the ",
                    // " separator; the trailing part is appended without a check.
                    if ((sb.length + part.length) > maxLen) {
                        return sb.toString()
                    }
                    if (sb.isNotEmpty()) {
                        sb.append(", ")
                    }
                    sb.append(part)
                } else {
                    if (adr.length > idxOld) {
                        if (sb.isNotEmpty()) {
                            sb.append(", ")
                        }
                        sb.append(adr.substring(idxOld).trim())
                    }
                    break
                }
                i++
            }
            return sb.toString()
        }

        /**
         * Get the first address part.
         *
         * It is assumed that each part is separated by comma.
         *
         * @param adr The full address.
         */
        fun getFirstPart(adr: String?): String? {
            adr ?: return null

            val idx = adr.indexOf(',')
            // Without a comma the whole address is returned.
            return if (idx != -1) adr.substring(0, idx) else adr
        }
    }
}
