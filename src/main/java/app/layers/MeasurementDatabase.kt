/*
 * Stores polygon measurements in a single SQLite table, one row per polygon, with the points saved
 * as GeoJSON text. Before insertion, toContentValues builds a PolygonShape from the area's points
 * to compute its center and GeoJSON form. When reading, queryMeasurements parses that JSON back
 * into points and rebuilds PolygonArea objects. The delete, count and get methods all work through
 * the same database handle, which is opened when the instance is created.
 */
package app.layers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.geo.AppLog
import app.geo2.PolygonShape
import app.info.GeoJsonReader
import app.track.GeoPoint
import app.track.PolygonArea
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.DbCacheHolder

class MeasurementDatabase private constructor(context: Context) : DatabaseProvider {

    private val appContext = context.applicationContext

    override val database: SQLiteDatabase = MeasurementOpenHelper(appContext).writableDatabase

    /**
     * Schema version 1 of measurements.db.
     */
    private class MeasurementOpenHelper(ctx: Context) : SQLiteOpenHelper(ctx, DB_NAME, null, 1) {

        companion object {
            private const val SQL_CREATE = "CREATE TABLE IF NOT EXISTS $TAB_NAME (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "name TEXT, desc TEXT," +
                    "time INTEGER," +
                    "type INTEGER," +
                    "centerLat DOUBLE NOT NULL, centerLon DOUBLE NOT NULL," +
                    "zoom INTEGER," +
                    "points_json TEXT NOT NULL" +
                    ")"
        }

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(SQL_CREATE)
        }

        override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

        }
    }

    /**
     * Null points are dropped before the shape is built. The time column records the moment of
     * insertion, and no _id is put, so every insert creates a new row.
     */
    private fun toContentValues(measurementInfo: PolygonArea): ContentValues {
        val polygonShape = PolygonShape(appContext, -1L)
        polygonShape.addPoints(measurementInfo.polygon.filterNotNull())
        val centerPoint = polygonShape.center

        val cv = ContentValues()
        cv.put("name", measurementInfo.name)
        cv.put("desc", measurementInfo.description)
        cv.put("type", measurementInfo.type)
        cv.put("time", System.currentTimeMillis())
        cv.put("centerLat", centerPoint.latitude)
        cv.put("centerLon", centerPoint.longitude)
        cv.put("zoom", measurementInfo.zoom)
        cv.put("points_json", polygonShape.toGeoJson().toString())

        return cv
    }

    /**
     * All deletes share one transaction and the per-id row counts are summed, so ids that are not
     * found add 0. An exception rolls back every delete and propagates to the caller.
     */
    fun deleteByIds(ids: Array<Long>): Int {
        var deleted = 0
        try {
            database.beginTransaction()
            for (id in ids) {
                deleted += database.delete(TAB_NAME, "_id=?", arrayOf(id.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return deleted
    }

    fun getMeasurement(id: Long): PolygonArea? {
        return queryMeasurements("_id = ?", arrayOf(id.toString())).firstOrNull()
    }

    /**
     * Null selection and arguments return every row. Results are ordered by _id, and an empty
     * table gives an empty list.
     */
    fun queryMeasurements(selection: String? = null, selectionArgs: Array<String>? = null): ArrayList<PolygonArea> {
        val ret = ArrayList<PolygonArea>()

        val jsonReader = GeoJsonReader(appContext)

        val c = database.query(TAB_NAME, arrayOf("_id", "name", "desc", "time", "type", "centerLat", "centerLon", "zoom", "points_json"), selection, selectionArgs, null, null, "_id")
        c.use {
            while (it.moveToNext()) {
                val jsonString = it.getString(it.getColumnIndex("points_json"))
                // Only the first parsed object is used and it must be a PolygonShape; otherwise
                // the cast throws.
                val pointList = ArrayList<GeoPoint?>((jsonReader.parseString(appContext, jsonString).allObjects.first() as PolygonShape).getPoints())

                ret.add(PolygonArea(it.getLong(it.getColumnIndex("_id")), it.getString(it.getColumnIndex("name")),
                    it.getString(it.getColumnIndex("desc")), it.getLong(it.getColumnIndex("time")), it.getInt(it.getColumnIndex("type")),
                    it.getDouble(it.getColumnIndex("centerLat")), it.getDouble(it.getColumnIndex("centerLon")), it.getInt(it.getColumnIndex("zoom")), pointList))
            }
        }
        return ret
    }

    /**
     * Returns -1 if the count query throws; the error is logged.
     */
    fun countMeasurements(): Long {
        var ret = -1L
        try {
            val sql = "SELECT COUNT(_id) FROM $TAB_NAME"
            ret = database.compileStatement(sql).use { it.simpleQueryForLong() }
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
        }
        return ret
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    fun insertMeasurement(measurementInfo: PolygonArea): Long {
        return database.insert(TAB_NAME, "_id", toContentValues(measurementInfo))
    }

    /**
     * The constructor is private, so instances come through this companion. factory returns the
     * companion itself.
     */
    companion object : DbCacheHolder<MeasurementDatabase, Context>(::MeasurementDatabase) {
        val factory get() = this

        const val DB_NAME = "measurements.db"

        const val TAB_NAME = "measurements"
    }
}
