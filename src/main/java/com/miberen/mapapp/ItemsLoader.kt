/*
 * Loads route markers in the background from RouteStore, using an optional where clause, its
 * arguments and a sort order read from the Bundle keys "wc", "wa" and "ob". onStartLoading first
 * hands over any cached list and then forces a reload if the content changed or nothing is cached.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import androidx.loader.content.AsyncTaskLoader
import app.layers.RouteStore
import app.track.Marker

/**
 * Loads a list of items from the database.
 *
 * @property query Optional query to be applied to the query command.
 * @property whereArgs The arguments of the query.
 */
class ItemsLoader: AsyncTaskLoader<ArrayList<Marker>> {

    private val db: RouteStore

    private var query: String? = null

    private var whereArgs: Array<String>? = null

    private var sortOrder: String? = null

    private var cachedItems: ArrayList<Marker>? = null

    /**
     * Missing keys, or a null Bundle, leave the values null, and they are passed to queryRoutes as
     * null.
     */
    constructor(context: Context, args: Bundle?) : super(context) {
        db = RouteStore.getInstance(context)
        if (args != null) {
            if (args.containsKey("wc")) {
                query = args.getString("wc")
            }
            if(args.containsKey("wa")) {
                whereArgs = args.getStringArray("wa")
            }
            if(args.containsKey("ob")) {
                sortOrder = args.getString("ob")
            }
        }
    }

    override fun loadInBackground(): ArrayList<Marker> {
        return db.queryRoutes(query, whereArgs, sortOrder, null)
    }

    override fun onStartLoading() {
        val items = cachedItems
        if (items != null) {
            deliverResult(items)
        }
        // A reload runs both after a content change and whenever no cached list exists, so the
        // first start always queries.
        if (takeContentChanged() || cachedItems == null) {
            forceLoad()
        }
    }

}
