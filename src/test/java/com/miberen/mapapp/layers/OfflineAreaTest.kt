/*
 * Tests offline areas end to end against a local tile server and a bound task service. A box and
 * zoom range are picked in CacheMapSpecifyZoomActivity, an unfinished area is restarted from its
 * details screen, and a running download is stopped and resumed. Each test starts the download
 * screen it asks for and then polls. TaskServiceSupport.waitFor drives the main looper while the
 * task thread fetches tiles. It waits until BulkDownloadStore holds the area's counts and the
 * service reports idle. Then it compares those counts with the server's request log and the tile
 * files under the temporary cache root.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.widget.Button
import android.widget.RadioButton
import androidx.test.core.app.ApplicationProvider
import app.layers.BulkDownloadStore
import app.layers.LayerManager
import com.miberen.mapapp.AnimatedMapViewFragment
import com.miberen.mapapp.BulkDownloadProgressFragmentActivity
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.map.mbtilesFile
import com.miberen.mapapp.stub.LocalTileServer
import mbtiles.MBTilesMetadata
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/**
 * An offline area: the zoom range for a box is picked, the tiles are downloaded from a tile server
 * in the task service and the area is stored.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineAreaTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh server with an empty
     * request log, started in setUp and stopped in tearDown.
     */
    private val server = LocalTileServer()
    /**
     * A getter, so the application context is fetched anew on each use instead of being captured
     * when the field is set up.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var root: File

    @Before
    fun setUp() {
        server.start()
        // Every test writes its tiles under a fresh temporary cache root, so tiles on disk from an
        // earlier run cannot count as existing here.
        root = TaskServiceSupport.useCacheRoot(ApplicationProvider.getApplicationContext())
        // StatFs reports the cache root as 100,000 blocks with 50,000 free and available.
        ShadowStatFs.registerStats(root, 100_000, 50_000, 50_000)
        // The shadowed connectivity reports Wi-Fi as the active network.
        TaskServiceSupport.onWifi(ctx)
    }

    @After
    fun tearDown() = server.stop()

    /** A tile server layer, stored as the tile-server wizard stores one. */
    private fun serverLayer(): Long = TestLayers.insertServerLayer(ctx, server.baseUrl + "/osm/", "Local tiles", "localtiles")

    @Test
    fun areaTilesAreDownloadedInTheTaskServiceAndStored() {
        val layerId = serverLayer()
        val tasks = TaskServiceSupport.bindTaskService(ApplicationProvider.getApplicationContext())
        // the map's overlay: an MBTiles file of 512 px tiles, stored as the MBTiles wizard stores it
        val file = File(root, "hills.mbtiles")
        // The added metadata row gives the overlay a tile size of 512, which the preview map's
        // tiled layer is later expected to report.
        mbtilesFile(file, "hills", 0, 14, "-180,-85,180,85").apply { execSQL("INSERT INTO metadata VALUES ('tilesize', '512')") }.close()
        // The non-null assertion fails the test at once if the layer cannot be added from the file
        // and its metadata.
        val hills = LayerManager.getInstance(ctx).addMbTilesLayer(file, "Hills", MBTilesMetadata(file))!!

        // the box picked on the map and the zoom the map showed
        val zoom = Robolectric.buildActivity(CacheMapSpecifyZoomActivity::class.java,
            android.content.Intent(ctx, CacheMapSpecifyZoomActivity::class.java).apply {
                putExtra("tcId", layerId)
                putExtra("overlayId", hills.id)
                putExtra("bboxString", "47.01;8.01;47.0;8.0")
                putExtra("zoomStart", 10)
            }).setup().get()
        val download = zoom.findViewById<Button>(R.id.bt_action)
        // waitFor runs the main looper every 20 ms until the button is enabled or 10 seconds pass.
        assertTrue("tile count done", TaskServiceSupport.waitFor { download.isEnabled })
        download.performClick()

        // Robolectric records the intent instead of launching it, so the progress screen is built
        // from that intent by hand.
        val started = shadowOf(zoom).nextStartedActivity
        assertEquals(BulkDownloadProgressFragmentActivity::class.java.name, started.component!!.className)
        Robolectric.buildActivity(BulkDownloadProgressFragmentActivity::class.java, started).setup()

        val store = BulkDownloadStore.get(ctx)
        // Both conditions are needed: the area may be stored before its tiles are done, and an
        // idle service means the counts read next are final.
        assertTrue("area stored", TaskServiceSupport.waitFor(20_000) { store.queryDownloads()?.isNotEmpty() == true && tasks.isIdle })
        val area = store.queryDownloads()!!.first()
        // The area's lowest zoom is the zoomStart passed in, 10.
        assertEquals(10, area.fromZoom)
        assertTrue(area.filesDownloaded > 0)
        assertTrue(server.requests.any { it.startsWith("/osm/10/") })
        // The tiles land under the cache name given in serverLayer, in a folder for each zoom
        // level.
        assertTrue(File(root, "tilecache/localtiles/10").isDirectory)

        // the overlay picked instead: the preview map's zoom stays within the overlay's levels
        zoom.findViewById<RadioButton>(R.id.rbTiledOverlay).performClick()
        // The preview map is reached through the fragment tagged map_frag in the zoom screen.
        val map = (zoom.supportFragmentManager.findFragmentByTag("map_frag") as AnimatedMapViewFragment).mapView
        assertEquals(512, map.tiledMapLayer!!.tileSize)
        assertTrue("zoom ${map.zoomLevel}", map.zoomLevel in hills.minZoom..hills.maxZoom)
    }

    @Test
    fun anUnfinishedAreaIsRestartedFromItsDetails() {
        // The stored layer is read back so it can be handed to insertBboxDownload.
        val layer = app.layers.LayerManager.getInstance(ctx).getLayer(ctx, serverLayer())!!
        val tasks = TaskServiceSupport.bindTaskService(ApplicationProvider.getApplicationContext())
        val store = BulkDownloadStore.get(ctx)
        // 4 tiles at zoom 2, none downloaded yet
        val id = store.insertBboxDownload(ctx, "Area", null, layer, app.track.BoundingBox(10.0, 10.0, -10.0, -10.0), 2, 2, 1f, 4, 0, 0, 0, 0)

        // The details screen is opened for the stored area by its id under the blk_id extra.
        val details = Robolectric.buildActivity(com.miberen.mapapp.CachedMapDetailsFragmentActivity::class.java,
            android.content.Intent(ctx, com.miberen.mapapp.CachedMapDetailsFragmentActivity::class.java).putExtra("blk_id", id)).setup().get()
        // menu 2: restart the download
        details.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, org.robolectric.fakes.RoboMenuItem(2))
        val started = shadowOf(details).nextStartedActivity
        assertEquals(BulkDownloadProgressFragmentActivity::class.java.name, started.component!!.className)
        Robolectric.buildActivity(BulkDownloadProgressFragmentActivity::class.java, started).setup()

        // A request for a zoom 2 tile shows the download ran again; waiting for idle lets the
        // stored count settle first.
        assertTrue("restarted", TaskServiceSupport.waitFor(20_000) { server.requests.any { it.startsWith("/osm/2/") } && tasks.isIdle })
        assertTrue(store.getDownload(id)!!.filesDownloaded > 0)
    }

    @Test
    fun aRunningDownloadIsStoppedAndRestarted() {
        // The layer is also needed later to find its tile cache folder on disk.
        val layer = app.layers.LayerManager.getInstance(ctx).getLayer(ctx, serverLayer())!!
        val tasks = TaskServiceSupport.bindTaskService(ApplicationProvider.getApplicationContext())
        val store = BulkDownloadStore.get(ctx)
        // some 720 tiles at zoom 12 to 14
        val id = store.insertBboxDownload(ctx, "Area", null, layer, app.track.BoundingBox(47.4, 8.4, 47.0, 8.0), 12, 14, 1f)
        // The toRestart_blDlInfoId extra makes the progress screen run the stored area itself,
        // without going through the zoom screen.
        val progress = Robolectric.buildActivity(BulkDownloadProgressFragmentActivity::class.java,
            android.content.Intent(ctx, BulkDownloadProgressFragmentActivity::class.java).putExtra("toRestart_blDlInfoId", id)).setup().get()
        // The stop is only sent once the server has seen at least one tile request, so the
        // download is really running.
        assertTrue("running", TaskServiceSupport.waitFor { server.requests.isNotEmpty() })

        // menu 1: stop
        progress.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, org.robolectric.fakes.RoboMenuItem(1))
        assertTrue("stopped", TaskServiceSupport.waitFor(20_000) { tasks.isIdle && store.getDownload(id)!!.filesDownloaded >= 0 })
        val stopped = store.getDownload(id)!!
        // Stopped early, the area has fewer tiles counted than it has overall.
        assertTrue(stopped.filesDownloaded + stopped.filesExisting < stopped.filesOverall)
        assertTrue("not all tiles asked for", server.requests.size < stopped.filesOverall)
        // the stopped area is stored with the tiles on disk
        val onDisk = com.miberen.mapapp.StorageHelper.getTileCacheFile(ctx, layer)!!.walk().count { it.name.endsWith(".png") }.toLong()
        assertTrue(onDisk > 0)
        // Every tile on disk is counted once, either as downloaded or as existing.
        assertEquals(onDisk, stopped.filesDownloaded + stopped.filesExisting)

        // menu 1 again: restart; the rest of the tiles are downloaded, those on disk count as existing
        progress.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, org.robolectric.fakes.RoboMenuItem(1))
        // Waits up to 60 seconds, because the restarted run has to fetch the rest of the roughly
        // 720 tiles.
        assertTrue("finished", TaskServiceSupport.waitFor(60_000) {
            store.getDownload(id)!!.let { it.filesDownloaded + it.filesExisting >= it.filesOverall } && tasks.isIdle })
        val done = store.getDownload(id)!!
        assertEquals(done.filesOverall, done.filesDownloaded + done.filesExisting)
        // After the restart, all tiles from the first run are counted as existing and none as
        // downloaded.
        assertEquals(onDisk, done.filesExisting)
        // The request log spans both runs, so together they cover at least every tile of the area.
        assertTrue("every tile asked for", server.requests.size >= done.filesOverall)
    }
}

