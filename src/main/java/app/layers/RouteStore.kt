/*
 * Stores routes and route folders in a SQLite database of four tables: route rows, their points,
 * an optional contour, and turn instructions, all linked by route_id. Writers such as saveRoute,
 * saveRouteData and the import path insert the route row first and use its new id for every child
 * row. They do this inside one transaction, so a failure rolls back the whole route. Readers
 * rebuild Marker metadata from the routes table and load points, contour and instructions
 * separately; exportItems combines them into Route objects for GPX, KML or KMZ files. The
 * constructor is private and is passed to the companion's DbCacheHolder, and listeners are told
 * only about updates made through updateRouteValues.
 */
package app.layers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.BaseColumns
import app.geo.AppLog
import app.geo.GeoMath
import app.geo.IntArrayCodec
import app.geo.PathSimplifier
import app.kml.ElementListener
import app.kml.GpxFormat
import app.kml.GpxRouteExporter
import app.kml.KmlExporter2
import app.kml.KmlReader
import app.kml.KmlTrackWriter
import app.kml.KmzReader
import app.kml.SingleFileExporter
import app.kml.TcxReader
import app.kml.TrackReader
import app.kml.TrackRecorder
import app.overlay.ItemSource
import app.track.BrowseItem
import app.track.GeoPoint
import app.track.GeoPoint2
import app.track.Marker
import app.track.Route
import app.track.TrackPoint
import app.track.TurnInstruction
import com.miberen.mapapp.BooleanState
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.DbCacheHolder
import com.miberen.mapapp.ItemActionListener
import com.miberen.mapapp.ItemExporter
import com.miberen.mapapp.R
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.ShareUtils.ExportFormat
import export.ExportFacade
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.SAXException
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stores routes.
 *
 * As of DB version 4, db can also be used for route folders.
 */
class RouteStore private constructor(ctx: Context) : DatabaseProvider, ItemSource, ItemExporter {

    /**
     * Writable handle opened once in init. Every query, insert and transaction in this class goes
     * through it, and opening it lets RouteDbHelper create or upgrade the schema to version 9
     * first.
     */
    override val database: SQLiteDatabase

    /**
     * Copy-on-write list: notifyListeners can iterate over a snapshot without taking the lock,
     * while add and remove still synchronize on the list itself.
     */
    private val listeners = CopyOnWriteArrayList<ItemActionListener>()

    /**
     * Holds the application context rather than the caller's, so the store does not keep a
     * short-lived context reachable; it is used for string resources in names and exports.
     */
    private val ctx = ctx.applicationContext

    init {
        // Opening the writable database here means any schema creation or upgrade has already
        // finished before the first query or insert runs.
        database = RouteDbHelper(this.ctx).writableDatabase
    }

    override val items: List<BrowseItem>
        get() {
            val items = ArrayList<BrowseItem>()
            val columns = arrayOf("_id", "name", "desc", "icon", "itemType", "global_id")
            // itemType 1 is the value createRoute writes for folders, and plain routes keep the
            // column default 0. So this returns only folders, sorted by name.
            val c =
                database.query(TABLE_ROUTES, columns, "itemType=?", arrayOf("1"), null, null, "name ASC")
            c?.use { c ->
                while (c.moveToNext()) {
                    val itemId = c.getLong(c.getColumnIndex("_id"))
                    val itemName = c.getString(c.getColumnIndex("name"))
                    // Only the id and name are read from each row. Every item is built with true
                    // as its third argument.
                    items.add(BrowseItem(itemId, itemName, true))
                }
            }
            return items
        }

    /**
     * Add an item listener.
     */
    fun addListener(l: ItemActionListener) {
        // CopyOnWriteArrayList is already thread-safe. The extra lock makes add and remove use the
        // same monitor as each other.
        synchronized(listeners) {
            listeners.add(l)
        }
    }

    /**
     * Returns the routes matching the given criteria; folders come first.
     */
    fun queryRoutes(
        whereClause: String?,
        whereArgs: Array<String>?,
        orderBy: String?,
        limit: String?,
    ): ArrayList<Marker> {
        // The list stays empty when the query throws or yields no cursor. If reading one row
        // throws, the loop stops, but rows already added are kept and returned.
        val routes = ArrayList<Marker>()
        val children = arrayOf("route_id", "lat", "lon")
        val c = try {
            // Folders sort first because they carry itemType 1 and routes carry 0. For example,
            // orderBy "name ASC" gives "itemType DESC, name ASC": folders alphabetically, then
            // routes alphabetically.
            var order = "itemType"
            order += " DESC"
            if (orderBy != null) {
                order += ", $orderBy"
            }
            database.query(
                TABLE_ROUTES,
                routeColumns,
                whereClause,
                whereArgs,
                null,
                null,
                order,
                limit
            )
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
            return routes
        } ?: return routes

        try {
            c.use { c ->
                if (c.moveToFirst()) {
                    do {
                        // Several columns land in differently named Marker fields: parentId goes
                        // to sortKey, global_id to modifiedTime, elev to index, src to count, icon
                        // to level and points to size. saveRoute and saveRouteData write elev,
                        // parentId and src back from the same fields.
                        val id = c.getLong(c.getColumnIndex("_id"))
                        val name = c.getString(c.getColumnIndex("name"))
                        val ri = Marker(id, name)
                        ri.label = c.getString(c.getColumnIndex("activity"))
                        ri.description = c.getString(c.getColumnIndex("desc"))
                        ri.level = c.getInt(c.getColumnIndex("icon"))
                        ri.distance = c.getDouble(c.getColumnIndex("distance"))
                        ri.size = c.getInt(c.getColumnIndex("points"))
                        ri.time = c.getLong(c.getColumnIndex("time"))
                        ri.isImported = c.getInt(c.getColumnIndex("imported")) > 0
                        ri.sortKey = c.getLong(c.getColumnIndex("parentId"))
                        ri.modifiedTime = c.getLong(c.getColumnIndex("global_id"))
                        ri.isFolder = c.getInt(c.getColumnIndex("itemType")) > 0
                        ri.index = c.getInt(c.getColumnIndex("elev"))
                        ri.count = c.getInt(c.getColumnIndex("src"))
                        // isHidden is not stored. Any nonzero elev value marks the route hidden.
                        ri.isHidden = ri.index > 0

                        /* Check if the route has contour points */
                        ri.isEnabled = false
                        // isEnabled records whether at least one contour row exists; moveToFirst
                        // succeeding is enough, so the rows themselves are not read.
                        // updateAltitudes later uses this flag to choose between the contour and
                        // the points table.
                        var childCursor: Cursor? = database.query(
                            TABLE_ROUTE_CONTOUR,
                            children,
                            "route_id=?",
                            arrayOf(id.toString()),
                            null,
                            null,
                            null,
                            null
                        )
                        childCursor?.let { cc ->
                            if (cc.moveToFirst() && cc.count > 0) {
                                ri.isEnabled = true
                            }
                            cc.close()
                        }
                        // Cleared so the finally block below closes only the instructions cursor,
                        // never the contour cursor that was already closed above.
                        childCursor = null
                        // If the instructions lookup throws, the error is logged and isVisible is
                        // left alone, so the route is still added to the result.
                        try {
                            childCursor = database.query(
                                TABLE_ROUTE_INSTRUCTIONS,
                                instructionColumns,
                                "route_id=?",
                                arrayOf(id.toString()),
                                null,
                                null,
                                null,
                                null
                            )
                            childCursor?.let { cc ->
                                if (cc.moveToFirst() && cc.count > 0) {
                                    // isVisible is only ever set to true here. Routes without
                                    // instructions keep whatever value Marker starts with.
                                    ri.isVisible = true
                                }
                            }
                        } catch (e: Exception) {
                            AppLog.logErrorTag(e)
                        } finally {
                            childCursor?.close()
                        }
                        routes.add(ri)
                    } while (c.moveToNext())
                }
            }
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
        }
        return routes
    }

    fun queryRoutesByIds(ids: List<Long>): List<Marker>? {
        // Returns null for an empty list instead of building an "IN ()" clause.
        if (ids.isEmpty()) return null
        val idsSize = ids.size

        val args = Array(idsSize) { "" }
        // Builds one placeholder per id and fills args in step. For example, ids [4, 7] give "_id
        // IN (?, ?)" with args ["4", "7"], which queryRoutes then orders folders first.
        val whereEntry = StringBuilder(BaseColumns._ID).apply {
            append(" IN (")
            for (j in 0 until idsSize) {
                append("?")
                if (j < idsSize - 1) append(", ")
                args[j] = ids[j].toString()
            }
            append(")")
        }.toString()

        return queryRoutes(
            whereClause = whereEntry,
            whereArgs = args,
            orderBy = null,
            limit = null
        )
    }

    fun queryRoutesByLongIds(ids: LongArray): List<Marker>? {
        // Boxes the primitive array into a List so the single IN-clause builder above can be
        // reused.
        return queryRoutesByIds(ids.toList())
    }

    private fun insertRoute(
        gPoints: ArrayList<TrackPoint>,
        name: String,
        withGeneralization: Boolean,
    ): LongArray? {
        // The distance always comes from the full input, so it stays the same whether or not the
        // stored points are simplified.
        val totalDist = GeoMath.pathLength(gPoints)
        var points: List<TrackPoint> = if (withGeneralization) {
            ArrayList()
        } else {
            gPoints
        }
        // With generalization, the untouched input becomes the contour and the simplified list
        // becomes the route points. Without it, the input is stored as the points and no contour
        // rows are written.
        val contour: ArrayList<TrackPoint>? = if (withGeneralization) {
            gPoints
        } else {
            null
        }
        if (withGeneralization) {
            // simplify is called with 25f and all input points, using timed point operations and a
            // TrackPoint(0.0, 0.0) argument. Its result replaces the empty list set above.
            val simplifier = PathSimplifier(PathSimplifier.PointOps.TimedPointOps(), TrackPoint(0.0, 0.0))
            points = simplifier.simplify(25f, gPoints)
        }

        try {
            database.beginTransaction()

            val cvRoute = ContentValues().apply {
                // Generalized imports get " (DP)" appended to the given name; the point count
                // stored next is that of the list actually written.
                put("name", if (withGeneralization) "$name (DP)" else name)
                put("points", points.size)
                put("distance", totalDist)
                put("time", System.currentTimeMillis())
                // Marks the route as imported; saveRoute and saveRouteData write 0 instead.
                put("imported", 1)
            }
            // The route row is inserted first because its generated id is the route_id of every
            // point and contour row that follows.
            val routeId = database.insert(TABLE_ROUTES, "name", cvRoute)
            // One ContentValues is reused for all point rows. route_id stays set while lat and lon
            // are overwritten on each pass.
            val cv = ContentValues().apply {
                put("route_id", routeId)
            }
            for (p in points) {
                cv.put("lat", p.latitude)
                cv.put("lon", p.longitude)
                database.insert(TABLE_ROUTE_POINTS, "route_id", cv)
            }
            if (contour != null && contour.size > 0) {
                // Cleared and route_id re-put so the contour inserts start from a fresh set of
                // values.
                cv.clear()
                cv.put("route_id", routeId)
                for (p in contour) {
                    cv.put("lat", p.latitude)
                    cv.put("lon", p.longitude)
                    database.insert(TABLE_ROUTE_CONTOUR, "route_id", cv)
                }
            }
            database.setTransactionSuccessful()
            // The id is returned only after the transaction is marked successful, so the caller
            // never gets the id of a rolled-back route.
            return longArrayOf(routeId)
        } catch (e: Exception) {
            // Any exception is logged. endTransaction then rolls back without a success mark, and
            // the method returns null.
            AppLog.logErrorTag(e)
        } finally {
            database.endTransaction()
        }
        return null
    }

    /**
     * Create a new folder entry with the given name and add it to the db
     * (which then returns the new entry's ID).
     *
     * @return The new entry's id; `-1` in case of error.
     */
    fun createRoute(ctx: Context, name: String): Long {
        // Folders live in the same routes table, told apart only by itemType 1. They get a default
        // description and no points.
        val cv = ContentValues().apply {
            put("name", name)
            put("desc", ctx.getString(R.string.defaultDescription))
            put("time", System.currentTimeMillis())
            put("itemType", 1)
        }
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, which matches
        // the documented return value.
        return database.insert(TABLE_ROUTES, "name", cv)
    }

    /**
     * Copy the given route in its own direction. Without [withContour] only the route points are
     * copied, not the calculated contour.
     *
     * @return The id of the copy or `-1`.
     */
    fun duplicateRoute(routeId: Long, withContour: Boolean): Long {
        // The copy keeps the original's metadata, including sortKey, so saveRoute places it under
        // the same parentId unless that is -1.
        val ri = getRouteInfo(routeId) ?: return -1
        ri.name = ctx.getString(R.string.copy_of, ri.name)
        val points = getRoutePoints(routeId)
        // A route without stored points cannot be copied, because saveRoute rejects an empty point
        // list.
        if (points.isNullOrEmpty()) return -1
        // When withContour is false, saveRoute gets null and measures distance over the points
        // alone. With it, getContour may still return null if the route has no contour.
        return saveRoute(ri, points, if (withContour) getContour(routeId) else null)
    }

    /**
     * Copy the given route, optionally reversing its points and contour.
     *
     * @return The id of the copy or `-1`.
     */
    fun copyRoute(routeId: Long, reverse: Boolean): Long {
        val ri = getRouteInfo(routeId) ?: return -1
        // Stays -1 when the route has no points, so nothing is written in that case.
        var result: Long = -1
        val sb = StringBuilder()
        // Reversed copies are named "<name> (<reverse>)". Plain copies use the copy_of format
        // string with the original name.
        if (reverse) {
            sb.append(ri.name)
            sb.append(" (")
            sb.append(ctx.getString(R.string.reverse))
            sb.append(")")
        } else {
            sb.append(ctx.getString(R.string.copy_of, ri.name))
        }
        ri.name = sb.toString()
        val points = getRoutePoints(routeId)
        if (points != null && points.isNotEmpty()) {
            if (reverse) {
                // Reversed in place. The list is a fresh one read from the database, so stored
                // rows are not affected.
                points.reverse()
            }
            val contour = getContour(routeId)
            // The contour is copied in both cases. When reversing, it is reversed too, so it runs
            // in the same direction as the reversed points.
            if (reverse && contour != null && contour.isNotEmpty()) {
                contour.reverse()
            }
            // saveRoute computes the distance from the contour when one exists, and from the
            // points otherwise.
            result = saveRoute(ri, points, contour)
        }
        return result
    }

    /**
     * Convenience method to parse a given `uri` into a route and store it in the db.
     *
     * If `options` is enabled, the parsed points get simplified and the original points
     * are stored as the route's contour.
     *
     * @param ctx     Any `Context`.
     * @param format  The format to use. If _null_, the type of format gets "guessed" from `uri`.
     * @param uri     The `Uri` to read from.
     * @param name    The route's name. May be _null_.
     * @param mon     Optional parse listener.
     * @param options Optional import options.
     * @return An array holding the new route's id or _null_.
     */
    @Throws(IOException::class, JSONException::class)
    fun importRoute(
        ctx: Context,
        format: ExportFormat?,
        uri: Uri,
        name: String?,
        mon: ElementListener?,
        options: BooleanState?,
    ): LongArray? {
        var format = format
        var options = options
        // A null format is guessed from the uri. If that also fails, a localized "unknown format"
        // IllegalArgumentException is thrown before anything is read.
        if (format == null) {
            format = ShareUtils.getFormatFromUri(ctx, uri)
                ?: throw IllegalArgumentException(ctx.getString(R.string.unknownFormat))
        }
        // A missing options object is replaced by a fresh BooleanState. Its enabled flag decides
        // whether insertRoute simplifies the points.
        if (options == null) {
            options = BooleanState()
        }

        // Formats without a reader here leave reader null, so the method falls through and returns
        // null without parsing.
        val reader: TrackReader? = when (format) {
            ExportFormat.GPX -> GpxFormat(true)
            ExportFormat.KML -> KmlReader()
            ExportFormat.KMZ -> KmzReader()
            ExportFormat.TCX -> TcxReader()
            else -> null
        }

        reader?.let { r ->
            try {
                val rec = TrackRecorder()
                // The reader pushes parsed elements into the TrackRecorder, and the optional
                // listener is passed along with them.
                r.parseUri(ctx, rec, uri, mon)
                val tracks = rec.tracks
                if (tracks.isNotEmpty()) {
                    // Only the first track's first segment is imported. Further tracks and
                    // segments are ignored.
                    val track = tracks[0]
                    if (track.hasSegments()) {
                        val points = track.segments.first().points
                        if (points != null && !points.isEmpty()) {
                            // A blank name falls back to the localized "route" string before
                            // insertRoute adds any suffix.
                            return insertRoute(
                                points,
                                name ?: ctx.getString(R.string.route),
                                options.enabled
                            )
                        }
                    }
                }
            } catch (e: SAXException) {
                // Parser errors are rethrown as IOException, so callers only have to handle the
                // declared exception types.
                throw IOException(e.localizedMessage)
            }
        }
        // Reached for formats without a reader, empty results, or a first track without usable
        // points.
        return null
    }

    /**
     * Remove a listener.
     *
     * @return _true_, if the listener was removed.
     * @see .addListener
     */
    fun removeListener(l: ItemActionListener): Boolean {
        synchronized(listeners) {
            // Returns whether the listener was found, under the same lock addListener uses.
            return listeners.remove(l)
        }
    }

    /**
     * This method saves a route with its points in the db.
     *
     * @param routeInfo    Information about the route.
     * @param routePoints  The route's points.
     * @param routeContour Optional contour points. `NULL` will be allowed, which is e.g.
     * used when using simplified routes.
     * @return The new route's id or `-1` on error.
     */
    fun saveRoute(
        routeInfo: Marker,
        routePoints: List<GeoPoint>,
        routeContour: List<GeoPoint2>? = null,
    ): Long {
        // Empty point lists return -1 before a transaction is opened, so no route row is created.
        if (routePoints.isEmpty()) {
            return -1
        }
        val calcTime = System.currentTimeMillis()
        // Distance is measured over the contour when given, otherwise over the points.
        val totalDist = GeoMath.pathLength(routeContour ?: routePoints)
        try {
            var routeId: Long
            database.beginTransaction()

            val cvRoute = ContentValues().apply {
                put("name", routeInfo.name)
                put("points", routePoints.size)
                put("distance", totalDist)
                put("time", calcTime)
                put("imported", 0)
                put("elev", routeInfo.index)
                // parentId is left out when sortKey is -1, so the column default of -1 applies.
                if (routeInfo.sortKey != -1L) {
                    put("parentId", routeInfo.sortKey)
                }
            }

            // Route row first, because its id becomes route_id for every child row.
            routeId = database.insert(TABLE_ROUTES, "name", cvRoute)

            val cv = ContentValues().apply {
                put("route_id", routeId)
            }
            for (p in routePoints) {
                cv.put("lat", p.latitude)
                cv.put("lon", p.longitude)
                // Labels travel as a point extra. Removing the key when it is absent stops the
                // reused ContentValues from carrying the previous point's label into this row.
                val label = p.getExtra("label")
                if (label != null) {
                    cv.put("label", label)
                } else {
                    cv.remove("label")
                }
                database.insert(TABLE_ROUTE_POINTS, "route_id", cv)
            }
            if (routeContour != null && routeContour.size > 0) {
                // Clearing drops any leftover label, which the contour table has no column for,
                // before route_id is put back for the contour rows.
                cv.clear()
                cv.put("route_id", routeId)
                for (p in routeContour) {
                    cv.put("lat", p.latitude)
                    cv.put("lon", p.longitude)
                    // Unlike route points, contour rows keep their altitude.
                    cv.put("alt", p.altitude)
                    database.insert(TABLE_ROUTE_CONTOUR, "route_id", cv)
                }
            }

            database.setTransactionSuccessful()
            return routeId
        } catch (e: Exception) {
            // Errors are logged, and the transaction rolls back in finally, leaving no partial
            // route. The method then returns -1.
            AppLog.logErrorTag(e)
        } finally {
            database.endTransaction()
        }
        return -1
    }

    /**
     * Stores a Route together with its settle points, contour and instructions in one transaction.
     * It returns the new id, or -1 if anything throws.
     */
    fun saveRouteData(route: Route): Long {
        val info = route.info
        val calcTime = System.currentTimeMillis()
        // As in saveRoute, the contour takes precedence over the settle points when measuring
        // total distance.
        val totalDist =
            GeoMath.pathLength(route.contour ?: route.settlePoints)

        var routeId: Long = -1

        try {
            database.beginTransaction()

            val routeCV = ContentValues().apply {
                put("name", info.name)
                put("points", route.settlePoints.size)
                put("distance", totalDist)
                // rtime holds the info's time. time holds the moment of saving.
                put("rtime", info.time)
                put("time", calcTime)
                put("imported", 0)
                // Route fields go into differently named columns: name into vehicle, distance into
                // ascend and duration into descend. Readers of these columns have to use the same
                // mapping.
                put("vehicle", route.name)
                put("ascend", route.distance)
                put("descend", route.duration)
                put("elev", info.index)
                put("src", info.count)
                // Unlike saveRoute, parentId is always written here, even when sortKey is -1.
                put("parentId", info.sortKey)
                val desc = info.description
                // Null or blank descriptions are skipped, leaving the column unset.
                if (desc != null && !desc.isBlank()) {
                    put("desc", info.description)
                }
            }

            routeId = database.insert(TABLE_ROUTES, "name", routeCV)

            // Each child table is filled only when its has-check passes, so a Route without a
            // contour or instructions gets just its route row and points.
            if (route.hasSettlePoints()) {
                val settleCV = ContentValues().apply {
                    put("route_id", routeId)
                }
                for (p in route.settlePoints) {
                    settleCV.put("lat", p.latitude)
                    settleCV.put("lon", p.longitude)
                    database.insert(TABLE_ROUTE_POINTS, "route_id", settleCV)
                }
            }

            if (route.hasContour()) {
                val contourCV = ContentValues().apply {
                    put("route_id", routeId)
                }
                // Contour rows carry altitude; settle point rows above do not.
                route.contour!!.forEach { p ->
                    contourCV.put("lat", p.latitude)
                    contourCV.put("lon", p.longitude)
                    contourCV.put("alt", p.altitude)
                    database.insert(TABLE_ROUTE_CONTOUR, "route_id", contourCV)
                }
            }

            if (route.hasInstructions()) {
                val instCV = ContentValues().apply {
                    put("route_id", routeId)
                }
                // Instructions store their distance2 value in the distance column.
                // queryInstructions reads that column back into distance.
                route.instructions!!.forEach { inst ->
                    instCV.put("txt", inst.text)
                    instCV.put("rtime", inst.duration)
                    instCV.put("distance", inst.distance2)
                    // Start and end indices are packed into one text column by IntArrayCodec.join.
                    // queryInstructions splits them back into startIndex and endIndex.
                    val interval = intArrayOf(inst.startIndex, inst.endIndex)
                    instCV.put("interval", IntArrayCodec.join(interval))
                    // The maneuver is stored by enum ordinal. queryInstructions maps it back by
                    // position in TurnType.values(), so reordering that enum changes what stored
                    // rows mean.
                    instCV.put("sign", inst.maneuver.ordinal)
                    database.insert(TABLE_ROUTE_INSTRUCTIONS, "route_id", instCV)
                }
            }

            database.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
            // Resetting to -1 matters because routeId may already hold the inserted row's id,
            // which the rollback discards.
            routeId = -1
        } finally {
            database.endTransaction()
        }

        return routeId
    }

    /**
     * Export the given route IDs as a `JSONObject`.
     */
    @Throws(JSONException::class)
    fun exportItemsJson(vararg itemIDs: Long): JSONObject {
        // Delegates to ExportFacade with the application context, this database, the number 9 and
        // the ids as given.
        return ExportFacade().exportRoute(
            ctx,
            database,
            9,
            itemIDs
        )
    }

    /**
     * Update the given route's altitude values. The height data source is also updated.
     *
     * @param routeInfo         The route's metadata.
     * @param pointsWithAlts    The points with the altitude values.
     * @param altDataSource     The altitude data source.
     * @return _true_ on success.
     */
    fun updateAltitudes(
        routeInfo: Marker?,
        pointsWithAlts: ArrayList<GeoPoint>?,
        altDataSource: Int,
    ): Boolean {
        // Both arguments are required. Null input throws before any transaction starts.
        if (routeInfo == null || pointsWithAlts == null) {
            throw IllegalArgumentException("None of the given arguments must be null.")
        }

        val pntAltCount = pointsWithAlts.size
        // pntCount is taken from countContour when the route has a contour, otherwise from the
        // point count recorded on the Marker.
        val pntCount = if (routeInfo.isEnabled) {
            countContour(routeInfo.id)
        } else {
            routeInfo.size.toLong()
        }

        // The target table follows isEnabled, which queryRoutes sets when contour rows exist. Only
        // that table is rewritten.
        val tbl = if (routeInfo.isEnabled) {
            TABLE_ROUTE_CONTOUR
        } else {
            TABLE_ROUTE_POINTS
        }

        // There is no catch block: an exception leaves the transaction unmarked, so finally rolls
        // back both the delete and the inserts, and the exception reaches the caller.
        try {
            database.beginTransaction()

            /* Remove any previously existing route points/contour. */
            database.delete(tbl, "route_id=?", arrayOf(routeInfo.id.toString()))

            /* Insert the altitude values. */
            ContentValues().let { cv ->
                cv.put("route_id", routeInfo.id)
                // The given list fully replaces the old rows, lat and lon included. No label
                // column is written here, so rewritten route points carry no labels.
                for (p in pointsWithAlts) {
                    cv.put("lat", p.latitude)
                    cv.put("lon", p.longitude)
                    cv.put("alt", p.altitude)
                    database.insert(tbl, "route_id", cv)
                }
            }

            /* Update the route's global data. */
            ContentValues().let { cv -> cv.put("elev", altDataSource)
                // The data source value is stored in the elev column, which queryRoutes reads into
                // index and uses for isHidden.
                database.update(TABLE_ROUTES, cv, "_id=?", arrayOf(routeInfo.id.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        // Only the successful path gets here, since failures propagate as exceptions.
        return true
    }

    /**
     * Update some basic route data (name, distance, time) and the route points.
     *
     * @param routeInfo   The object holding the route's properties.
     * @param routePoints The points to store in the db.
     * @return The modified route's id or `-1` on error.
     */
    fun updateRoute(routeInfo: Marker, routePoints: List<GeoPoint>): Long {
        // Updates name, point count, distance and time, then replaces all route points. Contour
        // and instruction rows are left as they are.
        try {
            val idArg = arrayOf(routeInfo.id.toString())
            database.beginTransaction()
            val calcTime = System.currentTimeMillis()
            // Distance here is measured over the new points only, even if the route has a contour.
            val totalDist = GeoMath.pathLength(routePoints)

            ContentValues().let { cvRoute ->
                cvRoute.put("name", routeInfo.name)
                cvRoute.put("points", routePoints.size)
                cvRoute.put("distance", totalDist)
                cvRoute.put("time", calcTime)
                database.update(TABLE_ROUTES, cvRoute, "_id=?", idArg)
                // Old points are deleted inside the same transaction before the new ones are
                // inserted, so a failure restores the previous points.
                database.delete(TABLE_ROUTE_POINTS, "route_id=?", idArg)
            }
            ContentValues().let { cv ->
                cv.put("route_id", routeInfo.id)
                for (p in routePoints) {
                    cv.put("lat", p.latitude)
                    cv.put("lon", p.longitude)
                    // As in saveRoute, a missing label is removed from the reused values so it
                    // does not carry over from the previous point.
                    val label = p.getExtra("label")
                    if (label != null) {
                        cv.put("label", label)
                    } else {
                        cv.remove("label")
                    }
                    database.insert(TABLE_ROUTE_POINTS, "route_id", cv)
                }
            }
            database.setTransactionSuccessful()
            return routeInfo.id
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
        } finally {
            database.endTransaction()
        }
        return -1
    }

    /**
     * Update the route parents.
     */
    fun updateParents(items: List<Marker>) {
        // All parent changes commit together. An exception rolls them back and propagates.
        database.beginTransaction()
        try {
            val cv = ContentValues()
            // One ContentValues is reused. Only parentId changes between items, so it holds each
            // item's sortKey in turn.
            items.forEach { item ->
                cv.put("parentId", item.sortKey)
                database.update(TABLE_ROUTES, cv, "_id=?", arrayOf(item.id.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Writes arbitrary columns to one route row. Listeners are notified only when at least one row
     * changed, so an unknown id returns false silently.
     */
    fun updateRouteValues(routeId: Long, values: ContentValues): Boolean {
        val result = database.update(
            TABLE_ROUTES,
            values,
            "_id=?", arrayOf(routeId.toString())
        ) > 0

        return if (result) {
            notifyListeners(longArrayOf(routeId))
            true
        } else false
    }

    /**
     * Only name and description are written. A null description is stored as NULL.
     */
    fun updateRouteInfo(routeInfo: Marker): Boolean {
        val cv = ContentValues().apply {
            put("name", routeInfo.name)
            put("desc", routeInfo.description)
        }
        return updateRouteValues(routeInfo.id, cv)
    }

    /**
     * Helper method to notify all listeners about this routes db actions.
     */
    private fun notifyListeners(ls: LongArray) {
        // Every registered listener is told about the ids as ROUTE items through onItemsAdded,
        // even for updates.
        if (listeners.isNotEmpty()) {
            for (l in listeners) {
                l.onItemsAdded(ItemActionListener.ItemKind.ROUTE, ls)
            }
        }
    }

    fun getInstructions(routeId: Long): ArrayList<TurnInstruction>? {
        // Instructions come back in the database's natural order, since no ORDER BY is passed.
        val criteria = "route_id =?"
        val args = arrayOf(routeId.toString())
        return queryInstructions(criteria, args, null)
    }

    /**
     * Helper method to query instructions based on the given values.
     *
     * @return The instructions or `NULL`, if none was found.
     */
    private fun queryInstructions(
        criteria: String,
        args: Array<String>,
        orderBy: String?,
    ): ArrayList<TurnInstruction>? {
        // Returns null both for a null cursor and for an empty result, never an empty list.
        val c =
            database.query(
                TABLE_ROUTE_INSTRUCTIONS,
                instructionColumns,
                criteria,
                args,
                null,
                null,
                orderBy
            )

        c?.let {
            it.use {
                if (c.moveToFirst()) {
                    val result = ArrayList<TurnInstruction>()
                    do {
                        val instr = TurnInstruction().apply {
                            id = c.getLong(c.getColumnIndex(BaseColumns._ID))
                            text = c.getString(c.getColumnIndex("txt"))
                            distance = c.getDouble(c.getColumnIndex("distance"))
                            duration = c.getLong(c.getColumnIndex("rtime"))
                            // The sign column is mapped back by ordinal, matching how
                            // saveRouteData stores maneuver.ordinal.
                            maneuver = TurnInstruction.TurnType.values()[c.getInt(c.getColumnIndex("sign"))]
                        }

                        val intervalStr = c.getString(c.getColumnIndex("interval"))
                        // When the interval text cannot be split, startIndex and endIndex keep
                        // TurnInstruction's defaults.
                        IntArrayCodec.split(intervalStr)?.let {
                            instr.startIndex = it[0]
                            instr.endIndex = it[1]
                        }

                        result.add(instr)
                    } while (c.moveToNext())
                    // Returning inside use still closes the cursor.
                    return result
                }
            }
        }

        return null
    }

    /**
     * Get the points for the given route id ordered by (default) ID ASC.
     *
     * @return A list of route points for the given route id; may be empty,
     * or `NULL` if the query failed.
     */
    fun getRoutePoints(routeId: Long): ArrayList<GeoPoint>? {
        // No ORDER BY is given, so the row order is whatever the table query returns.
        val criteria = "route_id=?"
        val args = arrayOf(routeId.toString())
        return queryRoutePoints(criteria, args, null)
    }

    /**
     * Helper method to gather route points.
     */
    private fun queryRoutePoints(
        criteria: String,
        args: Array<String>,
        orderBy: String?,
    ): ArrayList<GeoPoint>? {
        val c = database.query(
            TABLE_ROUTE_POINTS,
            pointColumns,
            criteria,
            args,
            null,
            null,
            orderBy
        )

        // An empty list means the route has no points. null only appears when the query yields no
        // cursor.
        return c?.use {
            val points = ArrayList<GeoPoint>()
            while (it.moveToNext()) {
                points.add(readPoint(it))
            }
            points
        }

    }

    /**
     * Get the first point for the given route id.
     */
    fun firstPoint(routeId: Long): GeoPoint? {
        // Limit "1" with no ORDER BY, so "first" is the first row the query returns for this
        // route.
        arrayOf(routeId.toString()).also { args ->
            database.query(
                TABLE_ROUTE_POINTS, pointColumns,
                "route_id=?", args, null, null, null, "1"
            )?.use { c ->
                if (c.moveToFirst()) {
                    // Returning from inside use still closes the cursor.
                    return readPoint(c)
                }
            }
        }

        return null
    }

    /**
     * Helper method to read in a `GeoPoint`.
     *
     * @param c The `Cursor` to read from.
     * @return A `GeoPoint` based on the `Cursor`'s current position.
     */
    private fun readPoint(c: Cursor): GeoPoint {
        val lat = c.getDouble(c.getColumnIndex("lat"))
        val lon = c.getDouble(c.getColumnIndex("lon"))
        // Altitude is read as a float. For rows where alt was never written, getFloat returns
        // SQLite's NULL-to-number conversion.
        val alt = c.getFloat(c.getColumnIndex("alt"))

        val p = GeoPoint(lat, lon, alt)
        // Reading the label is guarded separately, so a failure there is logged and the point is
        // still returned without a label.
        try {
            val label = c.getString(c.getColumnIndex("label"))
            // Empty labels are not attached, so saveRoute and updateRoute later write no label for
            // such points.
            if (label != null && label.isNotEmpty()) {
                p.putExtra("label", label)
            }
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
        }
        return p
    }

    /**
     * Get the contour points for the given route id ordered by (default) ID ASC.
     *
     * @return A list of route contour points for the given route id or `NULL`,
     * if none was found.
     */
    fun getContour(routeId: Long): ArrayList<GeoPoint>? {
        // Unlike getRoutePoints, a route with no contour rows yields null rather than an empty
        // list.
        val criteria = "route_id=?"
        val args = arrayOf(routeId.toString())
        return queryContour(criteria, args, null)
    }

    /**
     * Helper method to gather contour points.
     */
    private fun queryContour(
        criteria: String,
        args: Array<String>,
        orderBy: String?,
    ): ArrayList<GeoPoint>? {
        val c = database.query(
            TABLE_ROUTE_CONTOUR, contourColumns,
            criteria, args, null, null, orderBy
        )

        // Contour rows are rebuilt with altitude. Contour rows have no labels.
        return c?.use {
            val points = ArrayList<GeoPoint>()
            while (it.moveToNext()) {
                val lat = c.getDouble(c.getColumnIndex("lat"))
                val lon = c.getDouble(c.getColumnIndex("lon"))
                val alt = c.getFloat(c.getColumnIndex("alt"))
                points.add(GeoPoint(lat, lon, alt))
            }

            // Mapping empty to null lets callers such as copyRoute and saveRoute treat "no
            // contour" with a single null check.
            if (points.isEmpty()) null
            else points
        }

    }

    /**
     * Count the number of contour points for the given route's id.
     *
     * @return The number of contour points for the given route's id or `-1`
     * on error.
     */
    private fun countContour(routeId: Long): Long {
        // The id is written into the SQL text, and the count is read as one long through a
        // compiled statement.
        val sql = "SELECT count(*) FROM " + TABLE_ROUTE_CONTOUR + " WHERE " +
                "route_id".toString() + " = " + routeId
        AppLog.debugLog(sql)
        // Stays -1 when the statement throws, which callers see as the error value.
        var count: Long = -1

        try {
            count = database.compileStatement(sql).use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
        }

        return count
    }

    /**
     * Helper method to delete a route from the db.
     */
    private fun deleteRoute(routeId: Long) {
        // Removes the route row and its child rows in all three child tables as one unit. Errors
        // are logged rather than thrown.
        try {
            database.beginTransaction()
            val idArg = arrayOf(routeId.toString())
            // A folder is deleted like a route; rows whose parentId points to it are not touched
            // here.
            database.delete(TABLE_ROUTES, "_id=?", idArg)
            database.delete(TABLE_ROUTE_POINTS, "route_id=?", idArg)
            database.delete(TABLE_ROUTE_CONTOUR, "route_id=?", idArg)
            database.delete(TABLE_ROUTE_INSTRUCTIONS, "route_id=?", idArg)
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Delete the given routes from the db.
     *
     * @param routeIds An array of route ids to delete.
     */
    fun deleteRoutes(routeIds: LongArray) {
        // Each deleteRoute opens a nested transaction inside this one, so all deletions commit
        // together at the outer endTransaction.
        try {
            database.beginTransaction()
            for (routeId in routeIds) {
                deleteRoute(routeId)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Get the information for the route with the given id.
     *
     * @return The route's info or `NULL`, if not found.
     */
    fun getRouteInfo(routeId: Long): Marker? {
        val criteria = "_id=?"
        val args = arrayOf(routeId.toString())
        // Reuses queryRoutes, so the Marker also gets isEnabled and isVisible from the child
        // tables. With a filter on _id there is at most one match.
        return queryRoutes(criteria, args, null, null).firstOrNull()
    }

    /**
     * Count all stored routes in the db.
     *
     * @return Quantity of routes.
     */
    fun countRoutes(): Long {
        // Counts every row of routes, folders included, since no itemType filter is applied.
        val sql = "SELECT COUNT(_id) FROM " + TABLE_ROUTES
        // Returns -1 instead of throwing when the statement fails.
        val count: Long = try {
            database.compileStatement(sql).use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
            -1
        }

        return count
    }

    /**
     * Returns a unique route name based on the given base name and the existing routes names.
     *
     * @param baseName The base name for the route.
     * @return A unique name based on the `baseName`.
     */
    fun uniqueRouteName(baseName: String): String {
        // Every row is read, folders included, so a new route cannot share a name with a folder
        // either.
        val columns = arrayOf("_id", "name")
        val routesNames = ArrayList<String>()
        database.query(TABLE_ROUTES, columns, null, null, null, null, null)?.let { c ->
            c.use {
                if (it.moveToFirst()) {
                    do {
                        val name = it.getString(it.getColumnIndex("name"))
                        // Names are compared trimmed and lowercased in the root locale, so "Trip
                        // 1" and " trip 1" count as the same.
                        routesNames.add(name.trim().lowercase(Locale.ROOT))
                    } while (it.moveToNext())
                }
            }
        }

        var newName = baseName
        val sb = StringBuilder(baseName)
        sb.append(" ")
        // Tries "<base> 1" up to "<base> 998". For example, with "trip 1" and "Trip 2" stored,
        // base "Trip" yields "Trip 3". The bare base name is returned only when all 998 are taken.
        for (i in 1..998) {
            val prefixLength = sb.length
            sb.append(i.toString())
            val s = sb.toString()
            if (!routesNames.contains(s.lowercase(Locale.ROOT))) {
                newName = sb.toString()
                break
            }
            // Strips the number again so the next attempt starts from "<base> ".
            sb.delete(prefixLength, sb.length)
        }
        return newName
    }

    override fun exportItems(
        ctx: Context,
        format: ExportFormat,
        toDir: File,
        exportName: String?,
        itemIDs: LongArray,
    ): File? {
        // Nothing is written for an empty id list; null is returned instead of a file.
        if (itemIDs.isEmpty()) return null
        val routes = ArrayList<Route>()
        val metadata = ArrayList<Marker>()

        // Ids without a stored route are skipped. Each found route is exported with its points
        // and, if present, its contour.
        for (id in itemIDs) {
            getRouteInfo(id)?.let { i ->
                val points = getRoutePoints(id)
                val contour = getContour(id)
                routes.add(Route(i, points!!, contour))
                metadata.add(i)
            }
        }

        // A given name only gets its extension ensured. Otherwise the name is built from the
        // selected routes' metadata.
        val filename = if (exportName != null) {
            ShareUtils.ensureExtension(exportName, format)
        } else {
            buildExportName(format, metadata)
        }
        val exportFile = File(toDir, filename)

        // GPX output carries the localized app name as creator. KMZ uses KmlTrackWriter and KML
        // uses KmlExporter2.
        val exporter: SingleFileExporter<Route>? =
            when (format) {
                ExportFormat.GPX -> {
                    val creatorName = ctx.getString(R.string.app_name)
                    GpxRouteExporter(creatorName)
                }
                ExportFormat.KMZ -> KmlTrackWriter()
                ExportFormat.KML -> KmlExporter2()
                else -> null
            }

        // Any other format throws here, after the routes have already been loaded but before a
        // file is written.
        if (exporter == null) {
            throw IllegalArgumentException()
        }

        // The exporter writes all collected routes into the one file, and the file is returned
        // whether or not any route was found.
        exporter.export(ctx, exportFile, routes)
        return exportFile
    }

    /**
     * Builds the export file name for the given `format`.
     *
     * @param format     The format to export to.
     * @param routeInfos The list of route infos selected for export.
     */
    private fun buildExportName(format: ExportFormat, routeInfos: ArrayList<Marker>): String {
        // Passes the singular and plural "route" strings so the shared helper can pick a name by
        // how many routes were selected.
        return ShareUtils.buildItemsFileName(
            format,
            ctx.getString(R.string.route),
            ctx.getString(R.string.routes),
            routeInfos
        )
    }

    /**
     * A helper class for the route database.
     */
    class RouteDbHelper(context: Context) :
        SQLiteOpenHelper(context, "routes.db", null, 9) {
        /**
         * Shared by onCreate and upgrade step 5, so fresh and upgraded databases end with the same
         * route_id index on routepoints.
         */
        private val indexSql = "CREATE INDEX rp_route_ids ON routepoints(route_id)"

        /**
         * Runs only when no database file exists yet, and builds the complete version 9 schema
         * directly, so new installs never pass through onUpgrade.
         */
        override fun onCreate(db: SQLiteDatabase) {
            try {
                // Folder support (itemType, parentId), elev, the routing columns and global_id are
                // all already in this table definition.
                db.execSQL("CREATE TABLE IF NOT EXISTS routes (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name TEXT,activity TEXT,desc TEXT,icon INTEGER,distance DOUBLE,points INTEGER,time INTEGER,elev INTEGER DEFAULT 0,src INTEGER DEFAULT 0,rtime INTEGER,bbox TEXT,vehicle TEXT,ascend DOUBLE,descend DOUBLE,imported INTEGER,itemType INTEGER DEFAULT 0,parentId INTEGER DEFAULT -1,global_id INTEGER DEFAULT -1);")
                db.execSQL("CREATE TABLE IF NOT EXISTS routepoints (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE,label TEXT);")
                db.execSQL("CREATE TABLE IF NOT EXISTS routecontour (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE);")
                db.execSQL("CREATE TABLE IF NOT EXISTS instructions (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,txt TEXT,distance DOUBLE,rtime INTEGER,interval TEXT,sign INTEGER DEFAULT 0,exit_no INTEGER,turn_angle DOUBLE);")
                db.execSQL(indexSql)
            } catch (e: SQLException) {
                AppLog.logErrorTag(e)
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Each step checks oldVersion < n and newVersion >= n. For example, a version 6
            // database opened by this version 9 helper runs steps 7, 8 and 9 in that order and
            // skips the rest.
            if (oldVersion < 2 && newVersion >= 2) {
                val sql = "ALTER TABLE routepoints ADD COLUMN label Text;"
                db.execSQL(sql)
            }

            if (oldVersion < 3 && newVersion >= 3) {
                val sql = "CREATE TABLE IF NOT EXISTS routecontour (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE);"
                db.execSQL(sql)
            }

            // Adds the folder columns: itemType defaults to 0 (route) and parentId to -1 (no
            // parent).
            if (oldVersion < 4 && newVersion >= 4) {
                AppLog.logMessage(
                    "Upgrading route database from version "
                            + oldVersion + " to " + newVersion
                )
                db.beginTransaction()
                try {
                    var sql = "ALTER TABLE routes ADD COLUMN itemType INTEGER DEFAULT 0;"
                    db.execSQL(sql)
                    sql = "ALTER TABLE routes ADD COLUMN parentId INTEGER DEFAULT -1;"
                    db.execSQL(sql)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            // Creates the route_id index that onCreate also builds.
            if (oldVersion < 5 && newVersion >= 5) {
                db.beginTransaction()
                try {
                    AppLog.logMessage("Upgrading route db to version 5. Creating index and adding column...")
                    AppLog.logMessage(indexSql)
                    db.execSQL(indexSql)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 6 && newVersion >= 6) {
                db.beginTransaction()
                try {
                    AppLog.logMessage("Upgrading route db to version 6. Adding column elev...")
                    val sql = "ALTER TABLE routes ADD COLUMN elev INTEGER DEFAULT 0;"
                    db.execSQL(sql)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            // Errors in this step are caught and logged, so a failing ALTER rolls back all of this
            // step's columns and the upgrade carries on with step 8.
            if (oldVersion < 7 && newVersion >= 7) {
                AppLog.logMessage("Upgrading route db to version 7. Adding routing columns ...")
                db.beginTransaction()
                try {
                    var sql = "ALTER TABLE routes ADD COLUMN src INTEGER DEFAULT 0;"
                    db.execSQL(sql)
                    sql = "ALTER TABLE routes ADD COLUMN rtime INTEGER;"
                    db.execSQL(sql)
                    sql = "ALTER TABLE routes ADD COLUMN bbox TEXT;"
                    db.execSQL(sql)
                    sql = "ALTER TABLE routes ADD COLUMN vehicle TEXT;"
                    db.execSQL(sql)
                    sql = "ALTER TABLE routes ADD COLUMN ascend DOUBLE;"
                    db.execSQL(sql)
                    sql = "ALTER TABLE routes ADD COLUMN descend DOUBLE;"
                    db.execSQL(sql)
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    AppLog.logErrorTag(e)
                } finally {
                    db.endTransaction()
                }
            }

            // Like step 7, a failure here is logged and rolled back rather than aborting the
            // upgrade.
            if (oldVersion < 8 && newVersion >= 8) {
                AppLog.logMessage("Upgrading route db to version 8. Adding route instructions table ...")
                db.beginTransaction()
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS instructions (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,txt TEXT,distance DOUBLE,rtime INTEGER,interval TEXT,sign INTEGER DEFAULT 0,exit_no INTEGER,turn_angle DOUBLE);")
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    AppLog.logErrorTag(e)
                } finally {
                    db.endTransaction()
                }
            }

            // Adds global_id with default -1, which queryRoutes reads into modifiedTime.
            if (oldVersion < 9 && newVersion >= 9) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN global_id INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    /**
     * The private constructor reference is handed to DbCacheHolder, which creates RouteStore
     * instances from a Context.
     */
    companion object RouteCompanion : DbCacheHolder<RouteStore, Context>(::RouteStore) {
        /**
         * Exposes the companion itself under the name factory.
         */
        val factory get() = this

        /**
         * Table names shared by every query in the class and matching the names used in
         * RouteDbHelper's SQL.
         */
        private const val TABLE_ROUTES = "routes"
        private const val TABLE_ROUTE_POINTS = "routepoints"
        private const val TABLE_ROUTE_CONTOUR = "routecontour"
        private const val TABLE_ROUTE_INSTRUCTIONS = "instructions"

        /**
         * Defined the columns in the `routes` table.
         */
        val routeColumns = arrayOf(
            BaseColumns._ID,
            "name",
            "activity",
            "desc",
            "icon",
            "distance",
            "points",
            "time",
            "elev",
            "src",
            "imported",
            "itemType",
            "parentId",
            "global_id"
        )

        /**
         * Read by readPoint. It includes label, which only routepoints has.
         */
        private val pointColumns =
            arrayOf("route_id",
                "lat", "lon",
                "alt", "label")
        /**
         * Used by queryContour. It has no label column, because the contour table has none.
         */
        private val contourColumns =
            arrayOf("route_id",
                "lat", "lon", "alt")
        /**
         * Read by queryRoutes to test whether instructions exist, and by queryInstructions to
         * rebuild TurnInstruction objects.
         */
        val instructionColumns = arrayOf(
            BaseColumns._ID, "route_id", "txt",
            "distance", "rtime", "interval", "sign")
    }
}
