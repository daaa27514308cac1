/*
 * Tests TileDownloadDialog for tiles along a recorded track and along a saved route. Both cases go
 * through downloadAlong. It stores a tile server layer and sets it as the current map layer at
 * zoom 12 in the preferences, and binds the task service. It then waits for the dialog's estimate
 * to enable the start button and presses it. It polls until BulkDownloadStore holds an area of the
 * given kind for that track or route and the service is idle. Each test then checks for a zoom 12
 * tile request.
 */
package com.miberen.mapapp.layers

import android.app.AlertDialog
import android.location.Location
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import app.layers.BulkDownloadStore
import app.layers.RouteStore
import app.layers.TrackRepository
import app.track.GeoPoint
import app.track.Marker
import app.track.Route2
import com.miberen.mapapp.TileDownloadDialog
import com.miberen.mapapp.stub.LocalTileServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Tiles along a track: the dialog estimates them, and the download runs in the task service and
 * is stored as an offline area of the track.
 */
@RunWith(RobolectricTestRunner::class)
class TrackTilesTest {

    private val server = LocalTileServer()
    /**
     * A getter, so the application context is fetched on each use.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        server.start()
        TaskServiceSupport.useCacheRoot(ctx)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Builds a GPS fix with 5 m accuracy at time t.
     */
    private fun fix(lat: Double, lon: Double, t: Long) = Location("gps").apply {
        latitude = lat; longitude = lon; accuracy = 5f; time = t
    }

    @Test
    fun tilesAlongATrackAreDownloaded() {
        val repo = TrackRepository.get(ctx)
        // The two fixes are dated ten and nine minutes ago.
        val t0 = System.currentTimeMillis() - 600_000
        repo.addPoint(fix(47.0, 11.0, t0), 1f, 0f)
        repo.addPoint(fix(47.02, 11.02, t0 + 60_000), 1f, 0f)
        // The recorded points are saved as a track; its id is what the stored area must refer to.
        val trackId = repo.saveRecordingAsTrack(Route2("Walk", "hiking", ""))

        // Type 0 is a track, so the area is expected under the kind track_min.
        downloadAlong(0, trackId, "track_min")
        // Zoom 12 is the map zoom downloadAlong writes to the preferences.
        assertTrue(server.requests.any { it.startsWith("/osm/12/") })
    }

    @Test
    fun tilesAlongARouteAreDownloaded() {
        val routeId = RouteStore.get(ctx).saveRoute(Marker("Pass"), listOf(GeoPoint(46.5, 10.0), GeoPoint(46.52, 10.03)))
        downloadAlong(1, routeId, "route_min")
        assertTrue(server.requests.any { it.startsWith("/osm/12/") })
    }

    /** Downloads the tiles along track (type 0) or route (type 1) [id] in the dialog; the area is stored as [kind]. */
    private fun downloadAlong(type: Int, id: Long, kind: String) {
        val layerId = TestLayers.insertServerLayer(ctx, server.baseUrl + "/osm/", "Track tiles", "tracktiles")
        // The dialog's layer and zoom come from these preferences.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("map.layer.id", layerId).putInt("map.zoom", 12).commit()
        val tasks = TaskServiceSupport.bindTaskService(ctx)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = TileDownloadDialog().apply {
            arguments = Bundle().apply {
                putInt("type", type)
                putLong("trackOrRouteId", id)
            }
        }
        dialog.show(activity.supportFragmentManager, "tdl")
        TaskServiceSupport.waitFor { true }
        val start = (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        // The start button is waited on because it is enabled only once the estimate is done.
        assertTrue("estimate done", TaskServiceSupport.waitFor { start.isEnabled })
        start.performClick()

        val store = BulkDownloadStore.get(ctx)
        assertTrue("area stored", TaskServiceSupport.waitFor(20_000) {
            // The area must match both kind and item id, and the service must be idle before the
            // test checks the request log.
            store.queryDownloads()?.any { it.type == kind && it.itemId == id } == true && tasks.isIdle })
    }
}
