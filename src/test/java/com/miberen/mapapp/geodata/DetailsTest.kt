package com.miberen.mapapp.geodata

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.layers.RouteStore
import app.layers.TrackRepository
import app.track.GeoPoint
import app.track.Marker
import app.track.Route
import app.track.TurnInstruction
import com.miberen.mapapp.RouteInstructionsListFragmentActivity
import com.miberen.mapapp.P2PRouteDetailsFragment
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.TrackDetailsFragment
import com.miberen.mapapp.TrackDetailsFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailsTest {

    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun bind() = bindTrackingService(ctx)

    @After
    fun close() = app.layers.reopenStores()

    @Test
    fun trackDetailsShowTheImportedTracksStatistics() {
        val repo = TrackRepository.get(ctx)
        val id = repo.importFromUri(ctx, ShareUtils.ExportFormat.GPX, writeGpx(ctx), null, null, null)!!.first()
        val intent = Intent(ctx, TrackDetailsFragmentActivity::class.java).putExtra("trackId", id)
        val act = Robolectric.buildActivity(TrackDetailsFragmentActivity::class.java, intent).setup().get()

        fun details() = act.supportFragmentManager.fragments.filterIsInstance<TrackDetailsFragment>().firstOrNull()?.view
        idleUntil { details()?.findViewById<TextView>(R.id.track_points)?.text?.toString() == "3" }

        val v = details()!!
        assertEquals("Walk", v.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("3", v.findViewById<TextView>(R.id.track_points).text.toString())
        assertTrue(Regex("[\\d.,]+ k?m").matches(v.findViewById<TextView>(R.id.track_distance).text))
        // the elevation profile of the track's own heights: min / max
        val minMax = v.findViewById<TextView>(R.id.track_alt_min_max)
        idleUntil { minMax.text.contains(" / ") }
        assertTrue(minMax.text.toString(), Regex("[\\d.,]+ m / [\\d.,]+ m").matches(minMax.text))
        // a GPX track has no activity: only its row hides, and a tap on the name edits the name
        assertTrue(!v.findViewById<View>(R.id.activity).isShown)
        listOf(R.id.title, R.id.track_points, R.id.track_distance, R.id.track_alt_min_max).forEach { assertTrue(shown(v.findViewById(it))) }
        tap(v.findViewById(R.id.title))
        val edit = act.supportFragmentManager.fragments.filterIsInstance<app.dialog.WaypointEditDialog>().single()
        assertEquals(0, edit.requireArguments().getInt("fcsd"))
    }

    @Test
    fun routeDetailsShowTheRouteAndItsTravelTimes() {
        val points = listOf(GeoPoint(12.10, -86.25), GeoPoint(12.11, -86.26), GeoPoint(12.12, -86.27))
        val id = RouteStore.get(ctx).saveRoute(Marker("Bridge walk"), points)
        assertTrue(id > 0)

        val intent = Intent(ctx, P2PRouteDetailsFragmentActivity::class.java).putExtra("routeIds", longArrayOf(id))
        val act = Robolectric.buildActivity(P2PRouteDetailsFragmentActivity::class.java, intent).setup().get()

        fun details() = act.supportFragmentManager.fragments.filterIsInstance<P2PRouteDetailsFragment>().firstOrNull()?.view
        idleUntil { details()?.findViewById<TextView>(R.id.tv_name)?.text?.toString() == "Bridge walk" }

        val v = details()!!
        assertEquals("3", v.findViewById<TextView>(R.id.tv_points).text.toString())
        // The estimated times of the three walking speeds are filled from the route length.
        assertTrue(v.findViewById<TextView>(R.id.tv_et0).text.isNotBlank())
        assertTrue(v.findViewById<TextView>(R.id.tv_et2).text.isNotBlank())
        // saveRoute stores no description: only its row hides
        assertTrue(!v.findViewById<View>(R.id.tv_desc).isShown)
        listOf(R.id.tv_name, R.id.tv_dist, R.id.tv_points, R.id.tv_end_coord, R.id.tv_et2).forEach { assertTrue(shown(v.findViewById(it))) }
        // a tap on the name opens the route's dialog for the name; the description entered there shows
        tap(v.findViewById(R.id.tv_name))
        val dlg = act.supportFragmentManager.fragments.filterIsInstance<app.dialog.EnterMultiTextDialogFragment>().single()
        assertEquals(0, dlg.requireArguments().getInt("action"))
        val desc = v.findViewById<TextView>(R.id.tv_desc)
        act.supportFragmentManager.fragments.filterIsInstance<P2PRouteDetailsFragment>().single()
            .onMultiTextResult(0, arrayOf("Bridge walk", "over the river"), Bundle())
        idleUntil { desc.text.toString() == "over the river" && shown(desc) }
        assertTrue(shown(desc))
    }

    private fun shown(v: View) = v.isShown && v.width > 0 && v.height > 0

    /** A finger's tap at the centre of [v]: the window hands it to the view found there. */
    private fun tap(v: View) {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            v.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, a, at[0] + v.width / 2f, at[1] + v.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun routeInstructionsListTheStoredTurns() {
        // a calculated route is saved with its contour and turns, as the route screen saves it
        val contour = mutableListOf(GeoPoint(12.10, -86.25), GeoPoint(12.11, -86.25), GeoPoint(12.11, -86.26))
        val turns = mutableListOf(
            TurnInstruction().apply { text = "Head north"; distance2 = 1100.0; startIndex = 0; endIndex = 1; maneuver = TurnInstruction.TurnType.Continue },
            TurnInstruction().apply { text = "Turn left"; distance2 = 1080.0; startIndex = 1; endIndex = 2; maneuver = TurnInstruction.TurnType.TurnLeft })
        val id = RouteStore.get(ctx).saveRouteData(Route(Marker("Ride"), mutableListOf(contour.first(), contour.last()), contour, turns))
        assertTrue(id > 0)

        // its minimap shows the layer the map screen last saved
        val layer = app.layers.LayerManager.getInstance(ctx).getLayerWithFallback(ctx, -1L, true)!!
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("map.layer.id", layer.id).commit()
        val intent = Intent(ctx, RouteInstructionsListFragmentActivity::class.java).putExtra("route_id", id)
        val act = Robolectric.buildActivity(RouteInstructionsListFragmentActivity::class.java, intent).setup().get()
        val list = act.findViewById<androidx.recyclerview.widget.RecyclerView>(android.R.id.list)
        idleUntil { list.adapter?.itemCount == 2 && list.childCount > 0 }
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Ride", act.title.toString())
        val first = list.getChildAt(0)
        assertEquals("Head north", first.findViewById<TextView>(R.id.tv_text).text.toString())
        assertEquals("0 - 1", first.findViewById<TextView>(R.id.tv_interval).text.toString())

        // a tap on a turn marks its segment on the minimap, which then zooms to it; the map only
        // draws and animates on a real surface, so the test reads the overlay's segment
        val map = act.supportFragmentManager.fragments.single().childFragmentManager
            .findFragmentById(R.id.map_fragment) as com.miberen.mapapp.AnimatedMapViewFragment
        first.performClick()
        val segment = map.routeDebugOverlay.javaClass.getDeclaredField("segments").apply { isAccessible = true }
            .get(map.routeDebugOverlay) as List<*>?
        assertEquals(contour.subList(0, 2), segment)

        // the surface is created, resized as on a rotation, then destroyed, as Android calls back
        map.mapView.run {
            surfaceCreated(holder)
            try {
                surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, 480, 800)
                surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, 800, 480)
            } finally {
                surfaceDestroyed(holder)
            }
        }
        assertTrue(shown(map.mapView))
    }
}
