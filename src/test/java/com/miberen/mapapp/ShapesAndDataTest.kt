/*
 * Exercises data features end to end under Robolectric: shape export to KML and GeoJSON, the
 * stored-measurement list, the photo grid, waypoint upload and sync, and backup sharing. Before
 * each test a LocalWebService is started and its base URL stored as the app's service address, so
 * upload and sync requests reach it and can be inspected. After each test the service is closed.
 * Asynchronous results are awaited with waitFor, which idles the main looper between polls.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.widget.Button
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.geo2.GeometryStore
import app.geo2.LineShape
import app.geo2.PointShape
import app.info.GeoJsonExporter
import app.info.GeoJsonReader
import app.info.KmlExporter
import app.layers.MeasurementDatabase
import app.layers.WaypointStore
import app.media.UploadTask
import app.sync.SyncClient
import app.track.GeoPoint
import app.track.PolygonArea
import app.track.Waypoint
import com.miberen.mapapp.exp.ImageGridViewFragmentActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ShapesAndDataTest {

    /**
     * Read through a getter so each test gets its own application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Created anew before each test and closed after it.
     */
    private lateinit var service: LocalWebService

    @Before
    fun pointAtThisMachine() {
        service = LocalWebService()
        // app-wide holders outlive a test: each test's files stand in a new folder
        WaypointStore.factory.closeDatabase()
        com.miberen.mapapp.geodata.freshFileProvider()
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
            .putString(MiberenWebUtils.KEY_SERVICE_BASE_URL, service.baseUrl).commit()
    }

    @After
    fun stop() = service.close()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }

    /**
     * Builds a store with a titled point and a titled two-point line; both export checks use it.
     */
    private fun shapes(): GeometryStore = GeometryStore().apply {
        add(PointShape(ctx, 1, GeoPoint(47.5, 8.25)).apply { setTitle2("Hut") })
        add(LineShape(ctx, 2).apply { setTitle2("Trail"); addPoint(GeoPoint(47.5, 8.25)); addPoint(GeoPoint(47.6, 8.3)) })
    }

    @Test
    fun shapesAreExportedAsKmlAndGeoJson() {
        val kml = KmlExporter().write(ctx, File(ctx.cacheDir, "shapes.kml"), shapes()).readText()
        // KML writes coordinates longitude first, so the point at 47.5 N, 8.25 E appears as
        // 8.25,47.5 followed by a comma.
        assertTrue(kml, kml.contains("<name>Hut</name>") && kml.contains("<LineString>") && kml.contains("8.25,47.5,"))

        val json = GeoJsonExporter().write(ctx, File(ctx.cacheDir, "shapes.geojson"), shapes()).readText()
        // Reads the written GeoJSON back, so the check covers writer and reader together.
        val back = GeoJsonReader(ctx).parseString(ctx, json)
        assertEquals(2, back.allObjects.size)
        assertTrue(back.allObjects.any { it.getTitle() == "Trail" })
    }

    @Test
    fun storedMeasurementsAreListed() {
        val area = PolygonArea(0, "Field", "north side", 1000L, 0, 47.5, 8.25, 14,
            arrayListOf<GeoPoint?>(GeoPoint(47.5, 8.25), GeoPoint(47.51, 8.25), GeoPoint(47.51, 8.26)))
        // the database holder is app-wide: measurements of earlier tests may stand in it
        val before = MeasurementDatabase.get(ctx).countMeasurements().toInt()
        MeasurementDatabase.get(ctx).insertMeasurement(area)
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, StoredMeasurementsFragment()).commitNow()
        val list = act.findViewById<RecyclerView>(R.id.recyclerview)
        // The list fills asynchronously; it must reach exactly one item more than before.
        waitFor { list.adapter?.itemCount == before + 1 }
    }

    @Test
    fun photoGridShowsThePicturesAndOpensOne() {
        val pics = app.geo.PhotoUtils.getPicturesDir(ctx)!!.apply { mkdirs() }
        // 16 zero bytes suffice, since the grid only has to list the file.
        File(pics, "p1.jpg").writeBytes(ByteArray(16))
        val act = Robolectric.buildActivity(ImageGridViewFragmentActivity::class.java).setup().get()
        val grid = act.findViewById<GridView>(android.R.id.list)
        waitFor { grid.adapter?.count == 1 }
        // Clicking the first cell must start the photo viewer.
        grid.performItemClick(grid, 0, 0)
        assertEquals(ViewPhotoActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun waypointIsUploadedAndSentToTheSyncTarget() {
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val wp = Waypoint(-1L, "Plaza", -12.05, -77.04, 150.0, System.currentTimeMillis(), 12)
        val id = WaypointStore.factory.get(ctx).insertWaypoint(wp)

        // The upload reports its HTTP status in a toast, which waitFor watches for.
        UploadTask(act).execute(id)
        waitFor { ShadowToast.getTextOfLatestToast() == "Statuscode 200" }
        // The request log must hold the upload, with the waypoint's name in the query string.
        assertTrue(service.requests.toString(), service.requests.any { it.startsWith("/3?name=Plaza&lat=") })

        // The stored session token s1 must appear in the sync endpoint's path checked below.
        ctx.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putString("sesstok", "s1").commit()
        var globalId = -1L
        SyncClient(act).sendWithUi(act, R.string.sync_send,
            JSONObject().put("type", "waypoint").put("inst_local_id", id).put("name", "Plaza"),
            object : SyncClient.GlobalIdListener() { override fun onGlobalId(id: Long) { globalId = id } })
        // The listener receives the id assigned by the server; waitFor waits until it is positive.
        waitFor { globalId > 0 }
        assertTrue(service.requests.contains("/sync/itemCreate/s1"))
        // the change is kept in the sync database: a created (0) waypoint (0) under both ids
        SQLiteDatabase.openDatabase(ctx.getDatabasePath("sync.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT item_type, change_type, global_sync_id FROM sync WHERE local_item_id=?", arrayOf(id.toString())).use { c ->
                assertTrue(c.moveToFirst())
                // Columns are read in the order selected: item type, change type, then the global
                // id.
                assertEquals(listOf(0L, 0L, globalId), (0..2).map { c.getLong(it) })
            }
        }
    }

    @Test
    fun backupCountsTheItemsAndSharesACopy() {
        val store = WaypointStore.factory.get(ctx)
        store.insertWaypoint(Waypoint(-1L, "A", 1.0, 2.0, 0.0, 1L, 12))
        store.insertWaypoint(Waypoint(-1L, "B", 1.5, 2.5, 0.0, 2L, 12))
        val act = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        // The count is shown after loading, so waitFor keeps polling until it reads 2.
        waitFor { act.findViewById<TextView>(R.id.tv_waypoint_count).text == "2" }
        val share = act.findViewById<Button>(R.id.bt_share)
        assertTrue(share.isEnabled)

        share.performClick()
        val shared = File(ctx.filesDir, "shared")
        // the copy is written on a worker: wait until it holds more than an empty zip's 22 bytes
        waitFor { shared.listFiles()?.any { it.name.endsWith(".atlbackup") && it.length() > 22 } == true }
        val copy = shared.listFiles()!!.first { it.name.endsWith(".atlbackup") }
        // The shared copy must open as a zip that holds the waypoint database.
        ZipFile(copy).use { zip -> assertTrue(zip.getEntry("waypoints.db") != null) }
    }
}
