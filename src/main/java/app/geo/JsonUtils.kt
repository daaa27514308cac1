package app.geo

import org.json.JSONException
import org.json.JSONObject

object JsonUtils {

    /**
     * Joins the values of the given key array with the given separator.
     * Basis for e.g. joining "suburb, city_name, city_name_en" or any other
     * combination which all have the same value. This will be joined to
     * only one value.
     *
     * @param jsonObject The JSONObject to work on.
     * @param jsKeys The keys whose values are joined.
     * @param sep The separator placed between the values.
     * @return string Joined value with the given separator or an empty string if no keys match or no values could be extracted.
     */
    @JvmOverloads
    fun joinValues(jsonObject: JSONObject, jsKeys: Array<String>, sep: String = ", "): String {
        val sb = StringBuilder()
        var lastValue: String? = null

        for (key in jsKeys) {
            try {
                if (jsonObject.has(key)) {
                    val value = jsonObject.getString(key)
                    // Only consecutive equal values are skipped. Values "X","X","Y" give "X, Y",
                    // but "X","Y","X" give "X, Y, X".
                    if (lastValue != null && lastValue == value) continue

                    if (sb.isNotEmpty()) sb.append(sep)
                    sb.append(value)
                    lastValue = value
                }

            } catch (e: JSONException) {
                // A failing key is logged and skipped, and the remaining keys are still joined.
                AppLog.logErrorTag(e)
            }

        }
        return sb.toString()
    }

    /**
     * Try to find the int value by the given keys. In case you don't know the exact
     * key to be present in the JSON data you can use them as alternatives.
     */
    @Throws(JSONException::class)
    fun getIntByAnyKey(json: JSONObject, vararg altKeys: String): Int {
        val length = altKeys.size
        if (length == 0) {
            throw IllegalArgumentException("At least one key must be given!")
        }

        // The first key present wins, in the order given. A present value that is not an int
        // throws JSONException without trying later keys.
        for (i in altKeys.indices) {
            val key = altKeys[i]
            if (json.has(key)) {
                return json.getInt(key)
            }
        }
        // Reached only when none of the keys is present.
        throw JSONException("No value for " + StringUtils.join(altKeys))
    }
}
