/*
 * Holds one offline-map search hit (name, download url, size and bounding box) and builds it from
 * a JSON object.
 */
package com.miberen.mapapp

import app.geo.AppLog
import org.json.JSONException
import org.json.JSONObject

/**
 * Result data for an offline map search.
 *
 */
data class MapSearchResult(val name: String,
                           val url: String,
                           val size: Long,
                           private val minLat: Double,
                           private val minLon: Double,
                           private val maxLat: Double,
                           private val maxLon: Double
) {
    /**
     * The bounds are private but still appear here, and they take part in the generated equals and
     * hashCode because they are primary constructor properties.
     */
    override fun toString(): String {
        return "MFSearchResult(name=$name, url=$url, size=$size, minLat=$minLat, minLon=$minLon, maxLat=$maxLat, maxLon=$maxLon)"
    }

    companion object {
        /**
         * All seven keys are required: a missing or mistyped one throws JSONException, which is
         * logged and turned into null, so callers get null rather than a partial object.
         */
        fun fromJson(json: JSONObject): MapSearchResult? {
            return try {
                val name = json.getString("name")
                val url = json.getString("url")
                val size = json.getLong("size")
                val minLat = json.getDouble("minLat")
                val minLon = json.getDouble("minLon")
                val maxLat = json.getDouble("maxLat")
                val maxLon = json.getDouble("maxLon")

                MapSearchResult(name, url, size, minLat, minLon, maxLat, maxLon)
            } catch (e: JSONException) {
                AppLog.logError(e)
                null
            }
        }
    }
}
