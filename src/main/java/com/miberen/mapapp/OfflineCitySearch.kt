/*
 * Finds cities whose label starts with the typed text, ignoring case, in the "cities" table of
 * CityDatabase. It returns up to five results with latitude and longitude, each tagged with the
 * offline-search string. The database handle is taken once in the constructor. If that fails, the
 * error is logged and search returns null instead of a list. Query errors are logged, and search
 * returns the rows read before the failure. The map bounds and last known location are not used.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import app.geo.AppLog
import app.track.BoundingBox
import geocode.SearchProvider
import geocode.SearchResult
import java.util.Locale

/**
 * Offline search for cities in the local city database.
 */
class OfflineCitySearch(context: Context) : SearchProvider {

    private var database: SQLiteDatabase? = null
    private val available: Boolean

    init {
        try {
            database = CityDatabase.get(context).database
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
        }
        available = true
    }

    override fun isEnabled(): Boolean = available

    override fun search(ctx: Context, searchTerm: String, mapviewBounds: BoundingBox, lastknownLocation: Location?): java.util.ArrayList<SearchResult>? {
        if (database == null) {
            return null
        }

        val results = ArrayList<SearchResult>()
        // Example: "  Ber " becomes "ber", and the pattern "ber%" matches labels whose lowercase
        // form starts with it.
        val searchTermProcessed = searchTerm.trim().lowercase(Locale.ROOT)
        // the search term is bound as an argument, not concatenated into the SQL
        val where = "lower(label) LIKE ? LIMIT 5"
        val whereArgs = arrayOf("$searchTermProcessed%")

        try {
            val c = database?.query("cities", COLUMNS, where, whereArgs, null, null, null) ?: return results

            // use closes the cursor even when reading a row throws.
            c.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        val label = cursor.getString(cursor.getColumnIndex("label"))
                        val lat = cursor.getDouble(cursor.getColumnIndex("lat"))
                        val lon = cursor.getDouble(cursor.getColumnIndex("lon"))
                        val resultName = ctx.getString(R.string.offline_search)

                        results.add(SearchResult(resultName, label, lat, lon, ""))
                    } while (cursor.moveToNext())
                }
            }

        } catch (e: Exception) {
            AppLog.logErrorTag(e)
        }

        // No matching rows yield an empty list, not null.
        return results
    }

    companion object {
        private val COLUMNS = arrayOf("label", "lat", "lon")

        fun getColumns(): Array<String> {
            return COLUMNS
        }
    }


}
