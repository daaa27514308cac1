/*
 * Tests the main map screen and the location picker under Robolectric: printing, moving to a
 * layer's bounds, the data fields, the sheets a tap opens, the legend drawer, search, route and
 * measurement editing, and directions. open() gives the app a TrackingService binder before
 * building CentralAmericaMapsActivity, then waits for a tiled layer. frame() draws the map by
 * hand, because no frames are drawn. tap() sends a down and an up, then lets the single-tap
 * confirmation run. Most tests send view intents through newIntent and poll with idleUntil, and
 * sheet() reads whatever bottom sheet is showing. The RecordingPrintManager shadow collects print
 * job names in a static list, which the print test clears first.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import com.miberen.mapapp.map.mbtilesFile
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import androidx.appcompat.widget.SearchView
import androidx.preference.PreferenceManager
import app.bottomsheet.BottomSheetTrackInfoFragment
import app.bottomsheet.CurrentLocationSheetFragment
import app.bottomsheet.SearchResultSheet
import app.layers.LayerManager
import app.layers.RouteStore
import app.layers.TrackRepository
import app.layers.WaypointStore
import app.overlay.LocationOverlay
import app.overlay.SearchResultsOverlay
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint
import app.track.Marker
import app.track.Waypoint
import com.miberen.mapapp.geodata.idleUntil
import com.miberen.mapapp.geodata.lastKnownFix
import com.miberen.mapapp.geodata.writeGpx
import geocode.SearchResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenuItem
import java.io.File
import java.time.Duration

/** Robolectric has no print service: this records the jobs handed to Android's PrintManager. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs.add(name)
        return null
    }

    /**
     * The list lives in a companion, so it is shared by all tests and must be cleared before a
     * test relies on it.
     */
    companion object {
        val jobs = ArrayList<String>()
    }
}

/**
 * More of the main map screen: print, layer bounds, data fields, the sheets a tap on the map opens,
 * the legend drawer and the search bar.
 */
@RunWith(RobolectricTestRunner::class)
class MapScreenMoreTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The default intent carries frst.strt set to true; the layer-bounds test passes an empty
     * Intent instead.
     */
    private fun open(intent: Intent = Intent().putExtra("frst.strt", true), service: TrackingService.TrackingBinder? = null): ActivityController<CentralAmericaMapsActivity> {
        // setClass overwrites any component, so callers can pass intents without a target.
        intent.setClass(app, CentralAmericaMapsActivity::class.java)
        // Without a given binder, a new service is created and its onBind result is used.
        val binder = service ?: Robolectric.buildService(TrackingService::class.java).create().get()
            .onBind(Intent(app, TrackingService::class.java))
        // Any bindService to the TrackingService component now receives this binder, so the
        // activity connects without a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackingService::class.java), binder)
        val c = Robolectric.buildActivity(CentralAmericaMapsActivity::class.java, intent).setup()
        // Waits up to 20 s for the map view to have a tiled layer. The controller is returned so
        // tests can send new intents and drive the lifecycle.
        idleUntil(20_000) { c.get().mapView.tiledMapLayer != null }
        return c
    }

    /** Robolectric draws no frames: draw the map, as the screen has before a user taps it (the labels take a second frame). */
    private fun frame(a: TileMapActivity) {
        val v = a.mapView
        repeat(2) {
            // The bitmap takes the view's size; Bitmap.createBitmap throws for a zero width or
            // height, so the view must already be laid out.
            v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)))
            // With a condition that is never true, idleUntil serves as a pause of up to 500 ms
            // after each frame.
            idleUntil(500) { false }
        }
    }

    /**
     * The !! fails the test if the point can't be mapped to a screen pixel.
     */
    private fun pixel(a: TileMapActivity, lat: Double, lon: Double) = a.mapView.latLonToPixel(lat, lon, FloatPoint(), true)!!

    /** A finger down and up at the point; a single tap is confirmed once the double-tap time has passed. */
    private fun tap(a: TileMapActivity, p: FloatPoint) {
        val v = a.mapView
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        // Both events share the down time t, and the up follows 50 ms later, so the gesture is a
        // short tap rather than a long press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0))
        // Advancing the main looper 500 ms passes the standard 300 ms double-tap timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        idleUntil(500) { false }
    }

    /**
     * Returns null when no bottom sheet is showing.
     */
    private fun sheet(a: TileMapActivity) = a.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")

    /**
     * A depth-first search that checks the view itself first and returns the first match of the
     * class, or null.
     */
    private fun <T> View.find(c: Class<T>): T? = if (c.isInstance(this)) c.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(c) } }

    @Test
    @Config(shadows = [RecordingPrintManager::class])
    fun theMapIsPrinted() {
        RecordingPrintManager.jobs.clear()
        val a = open().get()
        // Menu id 321 is chosen directly; the job may be handed over asynchronously, hence the
        // wait that follows.
        a.onOptionsItemSelected(RoboMenuItem(321))
        idleUntil { RecordingPrintManager.jobs.isNotEmpty() }
        // Exactly one job is expected, named with the map string.
        assertEquals(listOf(a.getString(R.string.map)), RecordingPrintManager.jobs)
    }

    @Test
    fun layerBoundsAreShownAndOfferedForDownloadAndAMapCanBeAdded() {
        // an MBTiles archive covering a part of El Salvador, stored as the add-map screen stores it
        val file = File(app.filesDir, "box.mbtiles")
        // The MBTiles bounds "-89,13,-88,14" list west, south, east and north, matching bbox
        // below, with zoom levels 5 to 10.
        mbtilesFile(file, "box", 5, 10, "-89,13,-88,14").close()
        val bbox = BoundingBox(14.0, -88.0, 13.0, -89.0)
        // The !! fails the test if the layer can't be inserted.
        val id = LayerManager.getInstance(app).insertVectorMapLayer(MBTilesTCInfo(), file, "Box", ".png", bbox, 5, 10, null, true)!!.id
        // Storing the id under map.layer.id makes the screen opened next show this layer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", id).apply()
        val a = open(Intent()).get()
        assertTrue(a.mapView.tiledMapLayer is BaseOobTileLayer)
        // The centre is moved well away from the layer, so moving to the layer's bounds is
        // visible.
        a.mapView.setMapCenter(10.0, -80.0)

        // layer bounds: the map moves onto the layer's area
        a.onOptionsItemSelected(RoboMenuItem(31))
        idleUntil(2_000) { false }
        // The expected centre is the middle of the bounds: (13 + 14) / 2 = 13.5 and (-89 + -88) /
        // 2 = -88.5.
        assertEquals(13.5, a.mapView.getMapCenter().latitude, 0.01)
        assertEquals(-88.5, a.mapView.getMapCenter().longitude, 0.01)
        assertTrue(a.mapView.zoomLevel in 5..10)
        // its area is offered for download
        a.onOptionsItemSelected(RoboMenuItem(20))
        idleUntil { a.supportFragmentManager.fragments.any { it is DownloadConfirmFragment } }
        val confirm = a.supportFragmentManager.fragments.first { it is DownloadConfirmFragment }
        // The download confirmation gets the layer's box as its bbox argument, whose south edge is
        // 13.
        assertEquals(13.0, confirm.requireArguments().getParcelable<BoundingBox>("bbox")!!.south, 1e-6)
        // the add-map item opens the dialog listing the ways to add a map
        a.onOptionsItemSelected(RoboMenuItem(38))
        idleUntil { a.supportFragmentManager.fragments.any { it is SettingsFragment } }
        assertTrue(a.supportFragmentManager.fragments.any { it is SettingsFragment })
    }

    /** The screen bound to a tracking service that runs locate-me and has had one GPS fix. */
    private fun locateMe(): CentralAmericaMapsActivity {
        // The GPS provider has to be allowed and enabled before the service can receive the
        // simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cb_beep_on_fix", false).apply()
        // The service is started as well as created, so it runs on its own and not only while
        // bound.
        val service = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1).get()
        val binder = service.onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        val a = open(service = binder).get()
        // Locate-me is started before the fix is simulated, so the fix is delivered to it.
        binder.startLocateMe()
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 13.7; longitude = -89.2; accuracy = 5f; time = System.currentTimeMillis()
        })
        // Overlay 6 is read as the LocationOverlay; the wait ends once it holds a location.
        idleUntil { a.gridOverlay!!.hasOverlay(6) && (a.gridOverlay!!.getOverlay(6) as LocationOverlay).location != null }
        return a
    }

    @Test
    fun aTapOnTheLocationMarkerOpensTheCurrentLocationSheet() {
        val a = locateMe()
        frame(a)
        tap(a, pixel(a, 13.7, -89.2))
        idleUntil { sheet(a) is CurrentLocationSheetFragment }
        assertTrue(sheet(a) is CurrentLocationSheetFragment)
        // the sheet shows the fix's accuracy with its unit
        val accuracy = sheet(a)!!.requireView().findViewById<android.widget.TextView>(R.id.tv_accuracy)
        idleUntil { accuracy.text.isNotEmpty() }
        // The accuracy of 5f from locateMe shows as "±5 m".
        assertEquals("±5 m", accuracy.text.toString())
    }

    @Test
    fun theDataFieldsHiddenByAMapModeArePositionedAgainFromTheMenu() {
        val a = locateMe()
        // The container is looked up again on every call instead of being kept.
        val fields = { a.findViewById<View>(android.R.id.content).find(OnMapDatafieldContainer::class.java) }
        idleUntil { fields()?.isShownAndVisible() == true }
        assertTrue(fields()!!.isShownAndVisible())
        // Item 39 enters the map mode that hides the fields, and item 15 places them again.
        a.onOptionsItemSelected(RoboMenuItem(39))
        idleUntil(2_000) { false }
        assertFalse(fields()!!.shown)
        a.onOptionsItemSelected(RoboMenuItem(15))
        idleUntil(2_000) { false }
        assertTrue(fields()!!.isShownAndVisible())
    }

    @Test
    fun tapsOnAShownTrackAndASearchResultOpenTheirSheets() {
        val c = open()
        val a = c.get()
        // The GPX written by writeGpx is imported, and the id of its first track is kept.
        val trackId = TrackRepository.get(app).importFromUri(app, ShareUtils.ExportFormat.GPX, writeGpx(app), null, null, null)!!.first()
        c.newIntent(Intent(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", "com.miberen.view.tracks").putExtra("trackIds", longArrayOf(trackId)))
        // The screen centring near latitude 12.1 shows the track has been opened, before the map
        // is drawn and tapped.
        idleUntil { Math.abs(a.mapView.getMapCenter().latitude - 12.1) < 0.05 }
        frame(a)
        // This point has to hit the imported track for the track sheet to open.
        tap(a, pixel(a, 12.100, -86.250))
        idleUntil { sheet(a) is BottomSheetTrackInfoFragment }
        assertEquals(trackId, sheet(a)!!.requireArguments().getLong("trackId"))
        // the track sheet shows the track's length and duration with their units
        val trackSheet = sheet(a)!!.requireView()
        idleUntil { trackSheet.findViewById<android.widget.TextView>(R.id.tv_distance).text.isNotEmpty() }
        // Accepts a number and a unit, such as "3.2 km" or "850 m".
        assertTrue(Regex("[\\d.,]+ k?m").matches(trackSheet.findViewById<android.widget.TextView>(R.id.tv_distance).text))
        // Accepts digits and colons followed by one word for the unit.
        assertTrue(Regex("[\\d:]+ \\S+").matches(trackSheet.findViewById<android.widget.TextView>(R.id.tv_duration).text))

        val result = SearchResult("q", "Lake", 13.9, -89.3)
        c.newIntent(Intent(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", "com.miberen.view.searchresults")
            .putParcelableArrayListExtra("searchResults", arrayListOf(result)))
        // A single search result opens its sheet straight away. It is dismissed first, so the tap
        // below is what has to open it again.
        idleUntil { sheet(a) is SearchResultSheet }
        a.getMapEventHandler()!!.dismissBottomSheet()
        idleUntil(1_000) { false }
        assertFalse(sheet(a) is SearchResultSheet)
        frame(a)
        tap(a, pixel(a, 13.9, -89.3))
        idleUntil { sheet(a) is SearchResultSheet }
        assertEquals("Lake", sheet(a)!!.requireArguments().getParcelable<SearchResult>("searchResult")!!.name)
    }

    @Test
    fun theLegendDrawerListsTheLayerAndTheShownWaypointsAndCentresOnOne() {
        val c = open()
        val a = c.get()
        // A geo URI with q=Camp puts a waypoint named Camp on the map, which the wait finds as
        // overlay 2.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:13.5,-88.9?q=Camp")))
        idleUntil { a.gridOverlay!!.hasOverlay(2) }
        // The centre is moved away so that the click on the legend entry must centre the map
        // again.
        a.mapView.setMapCenter(10.0, -80.0)
        a.drawerLayout.openDrawer(Gravity.END, false)
        val legend = a.supportFragmentManager.findFragmentById(R.id.drawer_map_legend) as MapLegendFragment
        idleUntil { (legend.legendAdapter?.groupCount ?: 0) >= 2 }
        val adapter = legend.legendAdapter!!
        // Group 0 of the legend is the map's current tiled layer.
        assertEquals(a.mapView.tiledMapLayer, (adapter.getGroup(0) as MapLegendFragment.LegendGroup).layer)
        val wpGroup = (0 until adapter.groupCount).first { (adapter.getGroup(it) as MapLegendFragment.LegendGroup).title == "Waypoints" }
        assertEquals("Camp", (adapter.getChild(wpGroup, 0) as MapLegendFragment.LegendEntry).label)
        // A click on the first Waypoints child must centre the map on Camp's latitude, 13.5.
        legend.onChildClick(legend.listView, View(a), wpGroup, 0, 0L)
        assertEquals(13.5, a.mapView.getMapCenter().latitude, 1e-4)
    }

    @Test
    fun theSearchBarListsSeveralResultsAndShowsASingleOneOnTheMap() {
        val wps = WaypointStore.get(app)
        // Both names contain the term "Zqlake", so a search for it finds two results.
        wps.insertWaypoint(Waypoint("Zqlake North", 13.6, -89.0, 0L))
        wps.insertWaypoint(Waypoint("Zqlake South", 13.4, -89.0, 0L))
        // A last known fix with 8 m accuracy is what the results screen's location label shows as
        // "±8 m".
        lastKnownFix(app, 8f)
        val a = open().get()
        fun search(term: String) {
            // Menu id 300 opens the search view; the pause lets it appear before the query is
            // submitted.
            a.onOptionsItemSelected(RoboMenuItem(300))
            idleUntil(1_000) { false }
            a.findViewById<SearchView>(R.id.searchview).setQuery(term, true)
        }
        search("Zqlake")
        // Several results open the list activity instead of selecting one on the map.
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val list = shadowOf(app).nextStartedActivity
        assertEquals(SearchResultFragmentActivity2::class.java.name, list.component?.className)
        assertFalse(a.getMapEventHandler()!!.isSelectionActive())
        val results = Robolectric.buildActivity(SearchResultFragmentActivity2::class.java, list).setup().get()
        val lv = results.findViewById<ExpandableListView>(android.R.id.list)
        val adapter = lv.expandableListAdapter
        // Results may be spread over groups, so the children are summed over all of them.
        assertEquals(2, (0 until adapter.groupCount).sumOf { adapter.getChildrenCount(it) })
        assertEquals("Location accuracy: ±8 m:", results.findViewById<android.widget.TextView>(R.id.label_location).text.toString())

        // A coordinate query gives a single result. It is shown in overlay 28 and selected, and
        // the map centres on it.
        search("13.25 -88.75")
        idleUntil { sheet(a) is SearchResultSheet }
        val shown = (a.gridOverlay!!.getOverlay(28) as SearchResultsOverlay).getSelected()!!
        assertEquals(13.25, shown.latitude, 1e-6)
        assertEquals(13.25, a.mapView.getMapCenter().latitude, 1e-3)
    }

    @Test
    fun aTapAddsAPointToTheEditedRouteAndUndoTakesItAway() {
        val c = open()
        val a = c.get()
        val id = RouteStore.get(app).saveRoute(Marker("Pass"), listOf(GeoPoint(13.0, -88.0), GeoPoint(13.2, -88.3)))
        c.newIntent(Intent(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", "com.miberen.edit.route").putExtra("routeIds", longArrayOf(id)))
        val overlay = { a.gridOverlay!!.getOverlay(9) as RouteEditOverlay }
        // The wait checks both that route editing is active and that the overlay has loaded the
        // route's two points.
        idleUntil { a.getMapEventHandler()!!.isRouteEditing() && overlay().pointCount == 2 }
        frame(a)
        // between the two points, on neither
        val p1 = pixel(a, 13.0, -88.0)
        val p2 = pixel(a, 13.2, -88.3)
        // The midpoint of the two points' pixels adds a third point to the route.
        tap(a, FloatPoint((p1.x + p2.x) / 2, (p1.y + p2.y) / 2))
        assertEquals(3, overlay().pointCount)
        val editor = a.getMapEventHandler()!!.getRouteEditor()!!
        // onActionItemClicked takes an action mode, so a throwaway StandaloneActionMode is passed;
        // item 6 is the one that must remove the added point.
        editor.onActionItemClicked(androidx.appcompat.view.StandaloneActionMode(a, androidx.appcompat.widget.ActionBarContextView(a), editor, false), RoboMenuItem(6))
        assertEquals(2, overlay().pointCount)
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun measurementTapsAddPointsAndUndoTakesTheLastAway() {
        val a = open().get()
        // the menu's entry to the measure mode
        val menu = androidx.appcompat.view.menu.MenuBuilder(a).also { a.onCreateOptionsMenu(it) }
        assertEquals("Measure distance", menu.findItem(320).title.toString())
        // zoomed in on one UTM zone, where the mode offers its path/area selector
        a.mapView.setMapCenter(13.7, -89.2)
        a.mapView.zoomTo(9)
        // Item 39 enters the measure mode; overlay 26 appears once it is active.
        a.onOptionsItemSelected(RoboMenuItem(39))
        idleUntil { a.gridOverlay!!.hasOverlay(26) }
        frame(a)
        // the path/area selector at the map's bottom is shown beside the Sync button and takes its taps
        val sync = a.findViewById<View>(R.id.btn_location_sync)
        val area = a.findViewById<android.widget.RadioButton>(R.id.bt_type_area)
        idleUntil { sync.isShown && area.isShown && area.width > 0 }
        assertTrue(sync.isShown && area.isShown && area.width > 0)
        val at = IntArray(2).also { area.getLocationInWindow(it) }
        val t0 = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // The taps go through the window's decor view at the button's window position, so they
            // reach it only if nothing covers it.
            a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t0, t0, action, at[0] + area.width / 2f, at[1] + area.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(area.isChecked)
        a.findViewById<View>(R.id.bt_type_path).performClick()
        val v = a.mapView
        // Three taps at fixed fractions of the map's width and height add three points.
        for ((fx, fy) in listOf(0.3f to 0.3f, 0.7f to 0.3f, 0.5f to 0.7f)) tap(a, FloatPoint(v.width * fx, v.height * fy))
        val tool = a.gridOverlay!!.getOverlay(26) as MeasureTool
        assertEquals(3, tool.points.size)
        // the mode's undo item (2)
        val editor = a.getMapEventHandler()!!.getMeasurementEditor()!!
        // The measure mode's item 2 must remove the last of the three points.
        editor.onActionItemClicked(androidx.appcompat.view.StandaloneActionMode(a, androidx.appcompat.widget.ActionBarContextView(a), editor, false), RoboMenuItem(2))
        assertEquals(2, tool.points.size)
        // the points are drawn as rings about 20dp across and the line a few dp wide, not 48dp
        val drawn = ArrayList<Float>()
        // A Canvas subclass records each circle's diameter plus its stroke width, and each path's
        // stroke width.
        tool.draw(object : Canvas() {
            override fun drawCircle(cx: Float, cy: Float, r: Float, paint: android.graphics.Paint) { drawn += 2 * r + paint.strokeWidth }
            override fun drawPath(path: android.graphics.Path, paint: android.graphics.Paint) { drawn += paint.strokeWidth }
        }, v, null)
        // Each of the six recorded sizes must stay under 24 dp in pixels, for example under 48 px
        // at density 2.
        assertTrue(drawn.toString(), drawn.size == 6 && drawn.all { it < 24 * a.resources.displayMetrics.density })
    }

    @Test
    fun directionsBetweenTwoWaypointsReachTheMapButNoRoutePanelOpensWithoutARouteProvider() {
        val c = open()
        val a = c.get()
        // the waypoint list's directions action for two selected waypoints
        AppUtils.showDirections(a, Waypoint("A", 13.6, -89.0, 0L), Waypoint("B", 13.4, -88.9, 0L))
        // The directions call starts an activity whose intent is fed back to the screen through
        // newIntent.
        val sent = shadowOf(a).nextStartedActivity
        assertEquals("calc_route", sent.getStringExtra("com.miberen.view.what"))
        c.newIntent(sent)
        // The pause gives the screen time to open a route panel, so the null check below is
        // meaningful.
        idleUntil(2_000) { false }
        // no route provider is registered, so canNavigate() refuses the route calculation panel
        assertNull(a.supportFragmentManager.findFragmentByTag("frag_calc_route_on_map"))
    }

    @Test
    fun theLayersItemOfTheLocationPickerSwitchesItsMapToThePickedLayer() {
        // A server layer named Mine is inserted, and its id is kept to find its row in the dialog.
        val mine = com.miberen.mapapp.layers.TestLayers.insertServerLayer(app, "http://127.0.0.1:9/", "Mine", "mine")
        com.miberen.mapapp.geodata.bindTrackingService(app)
        val c = Robolectric.buildActivity(SelectLocationFromMapActivity::class.java).setup()
        val a = c.get()
        val map = (a.supportFragmentManager.findFragmentById(R.id.f4) as TileMapFragment).mapView
        // Toolbar item 1 opens the layer toggle dialog; performIdentifierAction returns true only
        // if the item was handled.
        assertTrue(a.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(1, 0))
        idleUntil { a.supportFragmentManager.findFragmentByTag("layerToggle")?.isResumed == true }
        val list = (a.supportFragmentManager.findFragmentByTag("layerToggle") as MapLayerToggleDialogFragment).dialog!!.findViewById<ExpandableListView>(R.id.expandable_list)
        assertTrue(list.isShown && list.count > 0)
        val adapter = list.expandableListAdapter
        // Finds the flat list position of the child whose LayerInfo id is the inserted layer's;
        // firstNotNullOf throws if it isn't listed.
        val pos = (0 until adapter.groupCount).firstNotNullOf { g -> (0 until adapter.getChildrenCount(g))
            .firstOrNull { (adapter.getChild(g, it) as? LayerManager.LayerInfo)?.id == mine }
            ?.let { list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, it)) } }
        list.setSelection(pos)
        // The list is measured and laid out at 480 by 800 so that the selected row exists as a
        // child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        // The row's child index is its flat position minus the first visible position.
        list.performItemClick(list.getChildAt(pos - list.firstVisiblePosition), pos, 0)
        assertEquals(mine, map.tiledMapLayer!!.id)
        // the dialog closes 300 ms after the pick, but not once the screen has left and saved its state
        c.pause().saveInstanceState(android.os.Bundle()).stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }
}
