package com.miberen.mapapp.part7

import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.layers.RouteStore
import app.layers.TrackRepository
import app.layers.WaypointStore
import app.track.Waypoint
import com.miberen.mapapp.R
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.lists.WaypointListActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class ListsTest {

    private val ctx = RuntimeEnvironment.getApplication()

    @After
    fun close() = closeStores()

    @Before
    fun importSample() {
        bindTrackingService(ctx)
        val uri = writeGpx(ctx)
        // An import of several waypoints files them into a new folder, so these two go in directly.
        val now = System.currentTimeMillis()
        WaypointStore.get(ctx).insertWaypoint(Waypoint("Harbour", 12.10, -86.25, now))
        WaypointStore.get(ctx).insertWaypoint(Waypoint("Airport", 12.20, -86.30, now + 1000))
        TrackRepository.get(ctx).importFromUri(ctx, ShareUtils.ExportFormat.GPX, uri, null, null, null)
        RouteStore.get(ctx).importRoute(ctx, ShareUtils.ExportFormat.GPX, uri, "Walk route", null, null)
    }

    private fun count(act: android.app.Activity): Int {
        val rv = act.findViewById<RecyclerView>(R.id.recyclerview)
        return rv.adapter?.itemCount ?: 0
    }

    @Test
    fun waypointListShowsStoredWaypointsSortedByName() {
        val act = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        idleUntil { count(act) == 2 }
        assertEquals(2, count(act))

        act.onOptionsItemSelected(RoboMenuItem(132))
        idleUntil { act.viewModel.items.value?.firstOrNull()?.name == "Airport" }
        assertEquals(listOf("Airport", "Harbour"), act.viewModel.items.value!!.map { it.name })
    }

    @Test
    fun confirmedDeleteRemovesTheSelectedWaypoint() {
        val act = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        idleUntil { count(act) == 2 }
        val harbour = act.viewModel.items.value!!.first { it.name == "Harbour" }

        act.viewModel.updateSelection(setOf(harbour.id), harbour)
        act.onPositive(2, null)
        idleUntil { count(act) == 1 }

        assertEquals(listOf("Airport"), WaypointStore.get(ctx).queryWaypoints("itemType=?", arrayOf("0")).map { it.name })
    }

    @Test
    fun trackAndRouteListsShowTheImportedItems() {
        val tracks = Robolectric.buildActivity(TrackListActivity::class.java).setup().get()
        idleUntil { count(tracks) == 1 }
        assertEquals(1, count(tracks))

        val routes = Robolectric.buildActivity(RouteListActivity::class.java).setup().get()
        idleUntil { count(routes) == 1 }
        assertEquals("Walk route", routes.viewModel.items.value!!.single().name)
    }
}
