/*
 * Provides the bundled city SQLite database. On first construction, if no database file exists at
 * the app's database path, the asset is copied there, and a SQLiteOpenHelper then opens it at the
 * version given by the loaded specifics. When that version is higher than the stored one,
 * onUpgrade copies the asset over again. Instances come from the companion DbCacheHolder, built
 * from a Context, and exportGpx and countCities both read the "cities" table.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.geo.AppLog
import app.geo.FileUtils
import app.kml.GpxWaypointExporter
import app.track.Waypoint
import java.io.File
import java.io.IOException

class CityDatabase private constructor(ctx: Context) : DatabaseProvider {

    private val db: SQLiteDatabase

    init {
        val appCtx = ctx.applicationContext

        val dbName = "cities.db"
        // The copy has to happen before the helper opens the path; opening first would create an
        // empty database file, and this existence check would then skip the copy on every later
        // start.
        if (!ctx.getDatabasePath(dbName).exists()) {
            try {
                copyAssetDb(appCtx)
            } catch (e: IOException) {
                AppLog.logError(e)
            }
        }

        val specifics = MapAppSpecificsLoader.getSpecifics(appCtx)

        // The version passed here, not one stored in the asset, decides whether onUpgrade
        // re-copies the asset.
        val helper = CityDbHelper(appCtx, specifics.dbVersion)
        db = helper.readableDatabase
    }

    override val database: SQLiteDatabase
        get() = db

    fun exportGpx(ctx: Context, toDir: File): File {
        val waypoints = ArrayList<Waypoint>()
        val fileName = "${ctx.packageName}_cities.gpx"
        val file = File(toDir, fileName)
        // Each row becomes one Waypoint built from its label, lat and lon; use closes the cursor
        // even if reading a row throws.
        db.query("cities", OfflineCitySearch.getColumns(), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                val lon = c.getDouble(c.getColumnIndex("lon"))
                val lat = c.getDouble(c.getColumnIndex("lat"))
                val label = c.getString(c.getColumnIndex("label"))
                waypoints.add(Waypoint(label, lat, lon, -1))
            }
        }
        val gpxExporter = GpxWaypointExporter(ctx.getString(R.string.app_name))
        return gpxExporter.export(ctx, file, waypoints, fileName)
    }

    /**
     * Any failure is logged and gives -1, so a failed count can be told apart from an empty table,
     * which gives 0.
     */
    fun countCities(): Long {
        return try {
            val sql = "SELECT COUNT(*) FROM cities"
            db.compileStatement(sql).use { stmt ->
                stmt.simpleQueryForLong()
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            -1L
        }
    }

    private fun copyAssetDb(context: Context) {
        val stream = context.assets.open("cities.db")
        val dbPath = context.getDatabasePath("cities.db")
        FileUtils.copyStreamToFile(stream, dbPath)
    }

    companion object : DbCacheHolder<CityDatabase, Context>({
        CityDatabase(it)
    })

    private inner class CityDbHelper(ctx: Context, dbVersion: Int) : SQLiteOpenHelper(ctx, "cities.db", null, dbVersion) {

        private val appContext = ctx.applicationContext

        override fun onCreate(db: SQLiteDatabase) {
            // the database is copied from the bundled asset, nothing to create here
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVer: Int, newVer: Int) {
            // When the version rises, the on-disk file is replaced with the bundled asset; if the
            // copy fails, the old file stays and the error is only logged.
            if (oldVer < newVer) {
                try {
                    copyAssetDb(appContext)
                } catch (e: IOException) {
                    AppLog.logError(e)
                }
            }
        }
    }
}
