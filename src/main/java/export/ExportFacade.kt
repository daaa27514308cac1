package export

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.sync.ValueType
import app.track.GeoPoint2
import com.miberen.mapapp.AppUtils
import org.json.JSONArray
import org.json.JSONObject
import util.CollectionUtils

/**
 * Entry point for the JSON export of routes, tracks and waypoints. Each
 * record type is handled by its own exporter.
 */
class ExportFacade {

    /**
     * Each exporter is built on first use, so exporting only waypoints never creates the other
     * two.
     */
    private val waypointExporter: WaypointExporter by lazy {
        WaypointExporter()
    }
    private val trackExporter: TrackExporter by lazy {
        TrackExporter()
    }
    private val routeExporter: RouteExporter by lazy {
        RouteExporter()
    }

    /**
     * Build the [JSONObject] for an exported route.
     *
     * @param ctx The context.
     * @param dBase The database to get the data from.
     * @param dbVersion The current database version.
     * @param itemIDs The item ids to generate the object(s) for.
     * @return The [JSONObject].
     */
    fun exportRoute(ctx: Context, dBase: SQLiteDatabase, dbVersion: Int, itemIDs: LongArray): JSONObject {
        return routeExporter.buildRouteJson(ctx, dBase, dbVersion, itemIDs)
    }

    /**
     * Build the [JSONObject] for an exported track.
     *
     * @param ctx The context.
     * @param dBase The database to get the data from.
     * @param dbVersion The current database version.
     * @param itemIDs The item ids to generate the object(s) for.
     * @return The [JSONObject].
     */
    fun exportTrack(ctx: Context, dBase: SQLiteDatabase, dbVersion: Int, itemIDs: LongArray): JSONObject {
        return trackExporter.buildTrackJson(ctx, dBase, dbVersion, itemIDs)
    }

    /**
     * Build the [JSONObject] for an exported waypoint.
     *
     * @param ctx The context.
     * @param dBase The database to get the data from.
     * @param dbVersion The current database version.
     * @param itemIDs The item ids to generate the object(s) for.
     * @return The [JSONObject].
     */
    fun exportWaypoint(ctx: Context, dBase: SQLiteDatabase, dbVersion: Int, itemIDs: LongArray): JSONObject {
        return waypointExporter.buildWaypointJson(ctx, dBase, dbVersion, itemIDs)
    }

    /**
     * Base class with the JSON helpers shared by the record exporters.
     */
    abstract class RecordExporter {

        /**
         * Parallel lists: the name at index i of LOCAL_COL_NAMES maps to index i of
         * GSYNC_COL_NAMES. Both must keep the same length and order.
         */
        companion object {
            // Helpers to handle the mapping of column names between the
            // local db and the sync db.
            private val LOCAL_COL_NAMES = CollectionUtils.newArrayList(
                "timestamp", "parentId", "itemType"
            )
            private val GSYNC_COL_NAMES = CollectionUtils.newArrayList(
                "time", "parent_id", "item_type"
            )
        }

        /**
         * Map a local db column name to a sync db column name.
         *
         * @param colName The column name to map.
         * @return The sync db name if there is one. The local db name otherwise.
         */
        private fun mapSyncColumn(colName: String): String {
            // -1 means no mapping, so the name passes through, e.g. "parentId" becomes "parent_id"
            // but "name" stays "name".
            val index = LOCAL_COL_NAMES.indexOf(colName)
            return if (index != -1) GSYNC_COL_NAMES[index] else colName
        }

        /**
         * Helper to convert a list of [GeoPoint2]s to a [JSONObject].
         *
         * @param trackPoints The list of points to process
         * @param containsTimes Set to true if the points have time values.
         * @param containsAlts Set to true if the points have altitude values.
         */
        fun trackPointsToJson(
            trackPoints: ArrayList<out GeoPoint2>,
            containsTimes: Boolean,
            containsAlts: Boolean
        ): JSONObject {

            val root = JSONObject()

            // The lat/lon values
            val latlon = JSONArray()
            // Always present, even as an empty array when there are no points.
            root.put("latlons", latlon)

            // The times
            val times = if (containsTimes) JSONArray().apply {
                root.put("times", this)
            } else null

            // The altitudes
            val alts = if (containsAlts) JSONArray().apply {
                root.put("altitudes", this)
            } else null

            val llSize = trackPoints.size
            for (i in 0 until llSize) {
                val curGp = trackPoints[i]

                val curLatLon = JSONArray()
                // Each point becomes a two-element [latitude, longitude] array.
                curLatLon.put(0, curGp.latitude)
                curLatLon.put(1, curGp.longitude)
                latlon.put(curLatLon)

                if (containsTimes) {
                    // Writing at index i keeps times[i] and altitudes[i] aligned with latlons[i].
                    times!!.put(i, curGp.time)
                }
                if (containsAlts) {
                    alts!!.put(i, curGp.altitude)
                }
            }

            return root
        }

        /**
         * Create a basic header [JSONObject] for an export.
         *
         * @param ctx The context.
         * @param type The type of the record.
         * @param dbVersion The latest database version at the time of
         * the export.
         * @param localID The local id of the record in the [Context]' db.
         * @return The header as [JSONObject].
         */
        fun createHeaderJson(
            ctx: Context,
            type: String,
            dbVersion: Int,
            localID: Long
        ): JSONObject {
            val root = JSONObject()
            root.put("type", type)
            root.put("app_pkg", ctx.packageName)
            root.put("version_code", AppUtils.getVersionCode(ctx))
            root.put("version_db", dbVersion)
            root.put("inst_local_id", localID)
            return root
        }

        /**
         * Execute a query and return the data as [JSONArray].
         *
         * @param dBase The database instance to use for the query.
         * @param table The name of the table the query should run against.
         * @param proj The [Array] of columns to return in the result.
         * @param selection The optional WHERE-filter to apply.
         * @param selectionArgs The [Array] of String values used in the selection.
         * @return The [JSONArray] with the query result.
         */
        fun queryToJsonArray(
            dBase: SQLiteDatabase,
            table: String,
            proj: Array<String>,
            selection: String?,
            selectionArgs: Array<String>?
        ): JSONArray? {
            // The cursor is closed by use. No matching row yields null, not an empty array, and
            // putting null into a JSONObject removes that key.
            return dBase.query(table, proj, selection, selectionArgs, null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        val jarr = JSONArray()
                        do {
                            val joItem = JSONObject()
                            for (s in proj) {
                                // Every column is read as a string, so numeric values come out as
                                // text here, unlike in tableRowToJson. Each name in proj must
                                // match a result column.
                                joItem.put(s, c.getString(c.getColumnIndex(s)))
                            }
                            jarr.put(joItem)
                        } while (c.moveToNext())
                        jarr
                    } else null
                }

        }

        /**
         * Convert a single row of a table to a [JSONObject].
         *
         * @param dBase The database instance to use for the query.
         * @param table The name of the table the query should run against.
         * @param proj The [Array] of columns to return in the result.
         * @param itemID The item id of the database record to get.
         * @param excludeColumns An optional [Array] of column names which should
         * get excluded from the result.
         * @return The [JSONObject] or null if the query result is empty.
         */
        fun tableRowToJson(dBase: SQLiteDatabase,
                           table: String,
                           proj: Array<String>,
                           itemID: Long,
                           excludeColumns: Array<String>? = null): JSONObject? {
            // With no exclusions an empty list is used, so every column is written.
            val exCols = if (excludeColumns != null) CollectionUtils.listOfArray(*excludeColumns)
            else ArrayList()

            return dBase.query(table, proj, "_id=?", arrayOf("$itemID"),
                null, null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val joItem = JSONObject()
                    do {
                        val cc = cursor.columnCount
                        for (i in 0 until cc) {
                            val colName = cursor.getColumnName(i)
                            // The type is looked up by the local column name, before
                            // mapSyncColumn, so columnType must match local names such as
                            // "itemType".
                            val colType = columnType(table, colName)

                            // Exclusions also match local names, not the mapped sync names.
                            if (colName != null && !exCols.contains(colName)) {
                                val jsonKey = mapSyncColumn(colName)
                                // Double and Long columns keep their numeric type. Everything else
                                // is written as text, with a null value written as "".
                                when (colType) {
                                    ValueType.Double -> joItem.put(jsonKey, cursor.getDouble(i))
                                    ValueType.Long -> joItem.put(jsonKey, cursor.getLong(i))
                                    else -> joItem.put(jsonKey, cursor.getString(i) ?: "")
                                }
                            }
                        }
                    } while (cursor.moveToNext())
                    joItem
                } else null
            }
        }

        /**
         * Map Epoch time and some other integer columns to long value type.
         *
         * @param table The table the column belongs to.
         * @param column The name of the column.
         * @return The assigned value type.
         */
        open fun columnType(table: String, column: String?): ValueType {
            // table is not used here, so the mapping is the same for every table. Subclasses may
            // override it per table.
            when (column) {
                "time", "timestamp", "itemType",
                "parentId", "global_id", "icon" -> return ValueType.Long
                "alt" -> return ValueType.Double
            }
            return ValueType.String
        }
    }
}
