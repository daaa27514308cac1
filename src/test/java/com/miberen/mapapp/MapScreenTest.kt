package com.miberen.mapapp

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import androidx.preference.PreferenceManager
import app.bottomsheet.SearchResultSheet
import app.bottomsheet.WaypointInfoFragment
import app.layers.WaypointStore
import app.overlay.WaypointOverlay
import app.track.BoundingBox
import app.track.GeoPoint
import app.track.Waypoint
import geocode.SearchResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem

/**
 * The main map screen as the start hands over to it: CentralAmericaMapsActivity opened with the
 * start's intent.
 */
@RunWith(RobolectricTestRunner::class)
class MapScreenTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(intent: Intent = Intent().putExtra("frst.strt", true)): ActivityController<CentralAmericaMapsActivity> {
        intent.setClass(app, CentralAmericaMapsActivity::class.java)
        // the screen binds the tracking service; Robolectric hands over its binder only when told
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TrackingService::class.java), service.onBind(Intent(app, TrackingService::class.java))
        )
        val c = Robolectric.buildActivity(CentralAmericaMapsActivity::class.java, intent).setup()
        // The layer loads on a worker; the map is ready once it is set on the view.
        val end = System.currentTimeMillis() + 20_000
        while (c.get().mapView.tiledMapLayer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return c
    }

    private fun settle() {
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun opensOnTheSavedPositionAndLayerAndSavesTheStateOnLeaving() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("map.lat", GeoPoint.toE6(13.7)).putInt("map.lon", GeoPoint.toE6(-89.2))
            .putInt("map.zoom", 9).apply()
        // a later start: only the first start centres on the region instead
        val c = open(Intent())
        val a = c.get()
        val center = a.mapView.getMapCenter()
        assertEquals(13.7, center.latitude, 1e-4)
        assertEquals(-89.2, center.longitude, 1e-4)
        assertEquals(9, a.mapView.zoomLevel)
        assertNotNull(a.findViewById(R.id.zoom_controls))
        assertNotNull(a.findViewById(R.id.northup))
        assertNotNull(a.findViewById(R.id.sb_overlay_opacity))
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.drawer_navigation) is NavigationDrawerFragment)

        a.mapView.setMapCenter(14.0, -90.0)
        c.pause()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals(GeoPoint.toE6(14.0), prefs.getInt("map.lat", 0))
        assertEquals(GeoPoint.toE6(-90.0), prefs.getInt("map.lon", 0))
        assertEquals(a.mapView.tiledMapLayer!!.id, prefs.getLong("map.layer.id", -1L))
    }

    @Test
    fun menuItemsAndDrawerEntriesDoWhatTheirHandlersSay() {
        val a = open().get()
        val shadowApp = shadowOf(app)
        a.onOptionsItemSelected(RoboMenuItem(1))
        assertEquals(TripMasterActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
        a.onOptionsItemSelected(RoboMenuItem(5))
        assertEquals(HelpActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
        a.onOptionsItemSelected(RoboMenuItem(324))
        assertTrue(a.gridOverlay!!.hasOverlay(12))
        a.onOptionsItemSelected(RoboMenuItem(33))
        // the drawer slides open frame by frame: Robolectric draws no frames, so step them here
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            a.drawerLayout.computeScroll()
        }
        assertTrue(a.drawerLayout.isDrawerOpen(Gravity.END))
        a.onOptionsItemSelected(RoboMenuItem(39))
        assertTrue(a.getMapEventHandler()!!.getMeasurementEditor()!!.isActive())

        // a drawer entry runs once the drawer has closed
        a.drawerLayout.openDrawer(Gravity.START, false)
        a.closeDrawerThen(Runnable { a.openOptions() })
        a.drawerLayout.closeDrawer(Gravity.START, false)
        settle()
        assertEquals(V11OptionsActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
    }

    @Test
    fun viewIntentsShowAGeoPointAndABox() {
        val c = open()
        val a = c.get()
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:13.5,-88.9?q=Camp")))
        settle()
        val wps = (a.gridOverlay!!.getOverlay(2) as WaypointOverlay).getWaypoints()
        assertEquals(1, wps.size)
        assertEquals(13.5, wps[0].latitude, 1e-6)

        val bbox = BoundingBox(14.0, -88.0, 13.0, -89.0)
        c.newIntent(Intent(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", "com.miberen.view.bbox")
            .putExtra("bbox", bbox).putExtra("zoom", 10))
        settle()
        assertEquals(13.5, a.mapView.getMapCenter().latitude, 1e-3)
        assertEquals(10, a.mapView.zoomLevel)
    }

    @Test
    fun aBadGeoUriIsNotShown() {
        val c = open()
        val a = c.get()
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:")))
        settle()
        assertFalse(a.gridOverlay!!.hasOverlay(2) && (a.gridOverlay!!.getOverlay(2) as WaypointOverlay).getWaypoints().isNotEmpty())
    }

    @Test
    fun mapModesStartFromTheMenu() {
        val a = open().get()
        // item 35 while no track is recorded: add a waypoint at the crosshair
        a.onOptionsItemSelected(RoboMenuItem(35))
        assertNotNull(a.getMapEventHandler()!!.getAddWaypointActionMode())
        a.getMapEventHandler()!!.onBackPressed()
        // item 300: search from the search bar
        a.onOptionsItemSelected(RoboMenuItem(300))
        assertTrue(a.getMapEventHandler()!!.isSelectionActive())
    }

    @Test
    fun aNewRouteNeedsTheLicence() {
        val a = open().get()
        a.onOptionsItemSelected(RoboMenuItem(11))
        settle()
        assertFalse(a.getMapEventHandler()!!.isRouteEditing())
    }

    @Test
    fun bottomSheetsShowAWaypointAndASearchResult() {
        val a = open().get()
        val id = WaypointStore.get(app).insertWaypoint(Waypoint("Well", 13.6, -89.0, 0L))
        a.getMapEventHandler()!!.showWaypointSheet(id)
        settle()
        assertTrue(a.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is WaypointInfoFragment)

        a.getMapEventHandler()!!.showSearchResultSheet(SearchResult("test", "Lake", 13.9, -89.3))
        settle()
        assertTrue(a.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is SearchResultSheet)
    }

    @Test
    fun aLayerHandedOverByAWizardIsAppliedOnConfirm() {
        val a = open().get()
        val base = a.mapView.tiledMapLayer!!
        val info = TileMapActivity.LayerInfo(base.id, false, "t", "m", null)
        TileMapActivity.dispatch(info)
        a.onPositive(2316, Intent().putExtra("layer_info", info))
        settle()
        assertEquals(base.id, a.getOverlayId(-1))
    }

    @Test
    fun theLayerDialogOpensFromItsAction() {
        val a = open().get()
        a.onPositive(2314, null)
        settle()
        assertTrue(a.supportFragmentManager.findFragmentByTag("layerToggle") is MapLayerToggleTabsDialogFragment)
    }
}
