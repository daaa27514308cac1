package app.geo

import org.json.JSONException
import org.json.JSONObject

/**
 * Get long value from [JSONObject], or [defVal] if the key is missing.
 */
@Throws(JSONException::class)
fun JSONObject.getLongOrDefault(key: String, defVal: Long): Long {
    return if (has(key)) {
        // A present value that cannot be read as a long throws instead of returning defVal.
        this.getLong(key)
    } else defVal
}

/**
 * Get string value from [JSONObject], or null if the key is missing or the value can't be read.
 */
fun JSONObject.optStringOrNull(key: String): String? {
    return try {
        when(has(key)) {
            true -> getString(key)
            else -> null
        }
    } catch (e: JSONException) {
        // Callers cannot tell a missing key from an unreadable value.
        AppLog.logError(e)
        null
    }
}
