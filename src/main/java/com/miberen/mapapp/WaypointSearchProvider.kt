/*
 * Searches the waypoint table for names or descriptions that start with the search term, ignoring
 * case, and turns each matching row into a `SearchResult` tagged as a waypoint. The map bounds and
 * the last location are not used. Any exception is logged, and the rows collected up to that point
 * are still returned, so the result is never null.
 */
package com.miberen.mapapp

import android.content.Context
import android.location.Location
import android.provider.BaseColumns
import app.geo.AppLog
import geocode.SearchProvider
import geocode.SearchResult
import app.layers.WaypointStore
import app.track.GeoBounds
import java.util.Locale

class WaypointSearchProvider : SearchProvider {
    override fun isEnabled(): Boolean = true

    override fun search(
        ctx: Context,
        searchTerm: String,
        @Suppress("UNUSED_PARAMETER") mapViewBounds: GeoBounds,
        @Suppress("UNUSED_PARAMETER") lastKnownLocation: Location?
    ): ArrayList<SearchResult>? {
        val wps = WaypointStore.getInstance(ctx)
        val db = wps.database
        val result = ArrayList<SearchResult>()
        // The term is trimmed and lowercased with the ROOT locale to match `lower()` in SQL. An
        // input of "  Bar " becomes the pattern "bar%", which matches "Barn". Any % or _ in the
        // term still act as LIKE wildcards.
        val st = searchTerm.trim().lowercase(Locale.ROOT)
        // "LIMIT 25" is placed at the end of the selection text, which caps the query at 25 rows.
        val selection = "lower(name) LIKE ? OR " +
                "lower(desc) LIKE ? " +
                "LIMIT 25"
        val selectionArgs = arrayOf("$st%", "$st%")
        try {
            db.query(
                "waypoints",
                arrayOf(
                    BaseColumns._ID,
                    "name",
                    "desc",
                    "lat",
                    "lon"
                ),
                selection,
                selectionArgs,
                null,
                null,
                null
            ).use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(c.getColumnIndex(BaseColumns._ID))
                    val name = c.getString(c.getColumnIndex("name"))
                    val desc = c.getString(c.getColumnIndex("desc"))
                    val lat = c.getDouble(c.getColumnIndex("lat"))
                    val lon = c.getDouble(c.getColumnIndex("lon"))

                    val sr = SearchResult(
                        ctx.getString(R.string.waypoint),
                        name, lat, lon, desc
                    )
                    sr.setSource("Waypoint")
                    // Slot 1 of the reference holds the waypoint's row ID.
                    sr.setReference(1, id)
                    result.add(sr)
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
        }
        return result
    }
}
