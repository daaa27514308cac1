/*
 * Drives the main map activity under Robolectric through its intents, menu items, drawer entries,
 * dialogs and bottom sheets, then checks what the map, its overlays, the saved preferences and the
 * started activities show. Every test starts the screen through open, which hands over a tracking
 * service binder, sets up the activity and pumps the main looper until the tiled layer is set.
 * Between steps, settle and idleUntil let posted and background work finish. Stores and
 * preferences written before open decide what the screen opens on, and close resets the file
 * provider roots and the measurement database after each test. Started activities are never run:
 * they are read off the shadow application's queue of started intents.
 */
package com.miberen.mapapp

import app.layers.reopenStores
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import androidx.preference.PreferenceManager
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ListView
import android.widget.ImageView
import app.bottomsheet.BottomSheetMarkedLocationFragment
import app.bottomsheet.BottomSheetRouteInfoFragment
import app.bottomsheet.SearchResultSheet
import app.dialog.OsmTagsDialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.dialog.ItemPickerDialog
import app.geo.ShareUtils as GeoShareUtils
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import app.layers.RouteStore
import app.layers.TrackRepository
import app.overlay.SearchResultsOverlay
import app.overlay.TrackOverlay
import app.track.Marker
import app.layers.MeasurementDatabase
import app.geo.PhotoUtils
import app.layers.LayerManager
import android.os.Bundle
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.miberen.mapapp.ui.NorthUpButton
import org.robolectric.annotation.GraphicsMode
import com.miberen.mapapp.geodata.idleUntil
import com.miberen.mapapp.geodata.writeGpx
import app.bottomsheet.WaypointInfoFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.layers.WaypointStore
import app.overlay.WaypointOverlay
import app.track.BoundingBox
import app.track.GeoPoint
import app.track.PolygonArea
import app.track.Waypoint
import geocode.SearchResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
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

    /**
     * A getter rather than a stored value, so each access reads the application Robolectric
     * created for the running test instead of one kept from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The default intent carries the first-start extra, so the screen behaves as on its first
     * start. Tests that need a later start, which opens on the saved position and layer, pass a
     * bare Intent(). setClass below overwrites any component, so callers supply only the action
     * and extras.
     */
    private fun open(intent: Intent = Intent().putExtra("frst.strt", true)): ActivityController<CentralAmericaMapsActivity> {
        intent.setClass(app, CentralAmericaMapsActivity::class.java)
        // the screen binds the tracking service; Robolectric hands over its binder only when told
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        // Without this registration, bindService to TrackingService never delivers a connection
        // under Robolectric, and the screen would run without its service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TrackingService::class.java), service.onBind(Intent(app, TrackingService::class.java))
        )
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // the layer wait begins.
        val c = Robolectric.buildActivity(CentralAmericaMapsActivity::class.java, intent).setup()
        // The layer loads on a worker; the map is ready once it is set on the view.
        val end = System.currentTimeMillis() + 20_000
        // Polls for up to 20 seconds of wall-clock time. Each pass runs the main-thread tasks
        // posted so far, then sleeps 20 ms so the worker loading the layer can progress. If the
        // time runs out, the controller is still returned, and the test then fails on its first
        // use of tiledMapLayer.
        while (c.get().mapView.tiledMapLayer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One more pass runs whatever setting the layer itself posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        return c
    }

    /**
     * FileProvider keeps the roots of the test that first asked: drop them for the next. So does
     * the cached measurement store its rows.
     */
    @After
    fun close() {
        com.miberen.mapapp.geodata.freshFileProvider()
        // Closing the database drops the rows the cached store still holds, so a later test's
        // queryMeasurements().single() sees only its own measurement.
        MeasurementDatabase.factory.closeDatabase()
    }

    /**
     * Ten rounds of idling and sleeping 20 ms give roughly 200 ms for work that hops between
     * workers and the main looper. Unlike idleUntil, it waits for no condition, so any check after
     * it assumes the work finishes within that time.
     */
    private fun settle() {
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun opensOnTheSavedPositionAndLayerAndSavesTheStateOnLeaving() {
        // The position is stored in the E6 integer form, the same form the screen writes back on
        // pause, which the end of this test reads. apply() is enough because the activity reads
        // the same in-memory preferences when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("map.lat", GeoPoint.toE6(13.7)).putInt("map.lon", GeoPoint.toE6(-89.2))
            .putInt("map.zoom", 9).apply()
        // a later start: only the first start centres on the region instead
        val c = open(Intent())
        val a = c.get()
        // The 1e-4 degree tolerance covers rounding through the E6 integers.
        val center = a.mapView.getMapCenter()
        assertEquals(13.7, center.latitude, 1e-4)
        assertEquals(-89.2, center.longitude, 1e-4)
        assertEquals(9, a.mapView.zoomLevel)
        assertNotNull(a.findViewById(R.id.zoom_controls))
        assertNotNull(a.findViewById(R.id.northup))
        assertNotNull(a.findViewById(R.id.sb_overlay_opacity))
        // the location sync button and the zoom controls sit on the map's bottom edge, not on the toolbar
        val sync = a.findViewById<View>(R.id.btn_location_sync)
        // Waits until layout has run, because bottom stays 0 for an unmeasured view and the
        // equality checks below would compare zeros.
        idleUntil { sync.isShown && sync.bottom > 0 }
        assertEquals(a.mapView.bottom, sync.bottom)
        assertEquals(a.mapView.bottom, a.findViewById<View>(R.id.zoom_container).bottom)
        // Overlay 11 must be enabled on a fresh screen without any preference set, and the
        // assertion message names it as the scale bar.
        assertTrue("scale bar shown", a.gridOverlay!!.isOverlayEnabled(11))
        // the scale bar's label, as drawn on the map, is a distance with its unit
        val drawn = ArrayList<String>()
        // The Canvas subclass records each string passed to drawText instead of painting it. The
        // regex accepts digits with dots or commas, a space, then m or km: "500 m", "1,5 km" and
        // "2 km" match, while "2km" does not.
        a.mapView.draw(object : Canvas(Bitmap.createBitmap(a.mapView.width, a.mapView.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: android.graphics.Paint) { drawn += text }
        })
        assertTrue(drawn.toString(), drawn.any { Regex("[\\d.,]+ k?m").matches(it) })
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.drawer_navigation) is NavigationDrawerFragment)

        // The centre is moved before pausing, so the checks below prove that pause saved the
        // current state and did not write back the values loaded at start.
        a.mapView.setMapCenter(14.0, -90.0)
        c.pause()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals(GeoPoint.toE6(14.0), prefs.getInt("map.lat", 0))
        assertEquals(GeoPoint.toE6(-90.0), prefs.getInt("map.lon", 0))
        // The saved layer id must be the layer actually set on the view; -1 is returned only when
        // nothing was saved.
        assertEquals(a.mapView.tiledMapLayer!!.id, prefs.getLong("map.layer.id", -1L))
    }

    @Test
    fun menuItemsAndDrawerEntriesDoWhatTheirHandlersSay() {
        val a = open().get()
        val shadowApp = shadowOf(app)
        // RoboMenuItem carries only an id, and onOptionsItemSelected is called directly, so these
        // ids need not be visible in the toolbar. Each nextStartedActivity call takes the oldest
        // started intent off the queue, so each check consumes exactly one start.
        a.onOptionsItemSelected(RoboMenuItem(1))
        assertEquals(TripMasterActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
        a.onOptionsItemSelected(RoboMenuItem(5))
        assertEquals(HelpActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
        a.onOptionsItemSelected(RoboMenuItem(324))
        assertTrue(a.gridOverlay!!.hasOverlay(12))
        // This item must open the drawer on the END side.
        a.onOptionsItemSelected(RoboMenuItem(33))
        // the drawer slides open frame by frame: Robolectric draws no frames, so step them here
        repeat(20) {
            // Twenty rounds of 50 ms advance the looper clock by one simulated second in total,
            // and computeScroll moves the drawer one step for each round.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            a.drawerLayout.computeScroll()
        }
        assertTrue(a.drawerLayout.isDrawerOpen(Gravity.END))
        a.onOptionsItemSelected(RoboMenuItem(39))
        // Item 39 must leave the measurement editor active.
        assertTrue(a.getMapEventHandler()!!.getMeasurementEditor()!!.isActive())

        // a drawer entry runs once the drawer has closed
        a.drawerLayout.openDrawer(Gravity.START, false)
        // closeDrawerThen holds the runnable until the drawer reports it is closed. The drawer is
        // therefore opened first and then closed without animation, and settle lets the close
        // callback run openOptions.
        a.closeDrawerThen(Runnable { a.openOptions() })
        a.drawerLayout.closeDrawer(Gravity.START, false)
        settle()
        assertEquals(V11OptionsActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
    }

    @Test
    fun viewIntentsShowAGeoPointAndABox() {
        val c = open()
        val a = c.get()
        // newIntent delivers the intent to the running activity, as a second view request would
        // arrive. The geo URI with a q label must add exactly one waypoint, at 13.5, -88.9, to
        // overlay 2.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:13.5,-88.9?q=Camp")))
        // Centring happens after posted work, so the test waits for the longitude to reach -88.9
        // within 1e-3 instead of checking at once.
        idleUntil { Math.abs(a.mapView.getMapCenter().longitude + 88.9) < 1e-3 }
        val wps = (a.gridOverlay!!.getOverlay(2) as WaypointOverlay).getWaypoints()
        assertEquals(1, wps.size)
        assertEquals(13.5, wps[0].latitude, 1e-6)

        // The expected centre latitude 13.5 lies halfway between the box's 14.0 and 13.0, and the
        // extra zoom 10 must be applied as given.
        val bbox = BoundingBox(14.0, -88.0, 13.0, -89.0)
        c.newIntent(Intent(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", "com.miberen.view.bbox")
            .putExtra("bbox", bbox).putExtra("zoom", 10))
        settle()
        assertEquals(13.5, a.mapView.getMapCenter().latitude, 1e-3)
        assertEquals(10, a.mapView.zoomLevel)

        // an altitude before the query: the point is shown and the map centred on it again
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:13.5,-88.9,120?q=Camp")))
        idleUntil { Math.abs(a.mapView.getMapCenter().longitude + 88.9) < 1e-3 }
        // last() is used because the waypoint from the first geo intent may still be in the
        // overlay. The newest entry must carry the longitude parsed past the altitude field.
        assertEquals(-88.9, (a.gridOverlay!!.getOverlay(2) as WaypointOverlay).getWaypoints().last().longitude, 1e-6)
        assertEquals(-88.9, a.mapView.getMapCenter().longitude, 1e-3)
    }

    @Test
    fun aBadGeoUriIsNotShown() {
        val c = open()
        val a = c.get()
        // A geo URI with no coordinates. The check passes if overlay 2 is absent or holds no
        // waypoint.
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
        // Leaving the add-waypoint mode first means item 300 starts from the plain map and not
        // from inside another mode.
        a.getMapEventHandler()!!.onBackPressed()
        // item 300: search from the search bar
        a.onOptionsItemSelected(RoboMenuItem(300))
        assertTrue(a.getMapEventHandler()!!.isSelectionActive())
    }

    @Test
    fun aNewRouteNeedsTheLicence() {
        val a = open().get()
        // Item 11, without a licence, must not start route editing. settle lets any dialog or
        // refusal posted by the handler run before the check.
        a.onOptionsItemSelected(RoboMenuItem(11))
        settle()
        assertFalse(a.getMapEventHandler()!!.isRouteEditing())
        // so does trimming a box to cache it
        a.onOptionsItemSelected(RoboMenuItem(18))
        settle()
        // Item 18 must likewise not add overlay 15.
        assertFalse(a.gridOverlay!!.hasOverlay(15))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a recycled bitmap fails only when really drawn
    fun bottomSheetsShowAWaypointAndASearchResult() {
        val a = open().get()
        // insertWaypoint returns the new row's id, which is what the sheet is opened with.
        val id = WaypointStore.get(app).insertWaypoint(Waypoint("Well", 13.6, -89.0, 0L))
        a.getMapEventHandler()!!.showWaypointSheet(id)
        settle()
        assertTrue(a.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is WaypointInfoFragment)

        // a result's tags open from its sheet; an image that isn't found, once the dialog is on screen, is hidden
        val images = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0)
        images.createContext("/") { Thread.sleep(500); it.sendResponseHeaders(404, -1); it.close() }
        // An in-memory PNG of 40 by 30 pixels, served with its exact length by the /well.png
        // context.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        images.createContext("/well.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { b -> b.write(png) } }
        images.start()
        // on a phone an exception that no one catches ends the app
        val crashes = mutableListOf<Throwable>()
        // The default handler is swapped so that exceptions on background threads are collected
        // instead of ending the process. The original is restored at the end, before the list is
        // checked.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // tags is filled inside apply, so the result already carries its water tag and its image
        // URL when the sheet opens.
        val lake = SearchResult("test", "Lake", 13.9, -89.3).apply { tags["natural"] = "water"; tags["image"] = "http://127.0.0.1:${images.address.port}/lake.jpg" }
        a.getMapEventHandler()!!.showSearchResultSheet(lake)
        settle()
        val sheet = a.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as SearchResultSheet
        // btMore opens the tags dialog for the result.
        sheet.requireView().findViewById<View>(R.id.btMore).performClick()
        idleUntil { a.supportFragmentManager.fragments.any { it is OsmTagsDialogFragment } }
        val tags = a.supportFragmentManager.fragments.filterIsInstance<OsmTagsDialogFragment>().single().requireView()
        val rows = tags.findViewById<RecyclerView>(R.id.recyclerView)
        // The dialog must lay out at least one row and, after the delayed 404, hide the image
        // view.
        idleUntil { rows.childCount > 0 && tags.findViewById<View>(R.id.httpLoadingImgView).visibility == View.GONE }
        assertTrue(rows.isShown && rows.getChildAt(0).height > 0)
        assertEquals(View.GONE, tags.findViewById<View>(R.id.httpLoadingImgView).visibility)

        // an image that is found is shown, and again once its view is detached and reattached as a list does
        a.supportFragmentManager.fragments.filterIsInstance<OsmTagsDialogFragment>().single().dismiss()
        settle()
        a.getMapEventHandler()!!.showSearchResultSheet(SearchResult("test", "Well", 13.6, -89.0).apply { this.tags["image"] = "http://127.0.0.1:${images.address.port}/well.png" })
        settle()
        (a.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as SearchResultSheet).requireView().findViewById<View>(R.id.btMore).performClick()
        idleUntil { a.supportFragmentManager.fragments.any { it is OsmTagsDialogFragment } }
        val image = a.supportFragmentManager.fragments.filterIsInstance<OsmTagsDialogFragment>().single().requireView().findViewById<ImageView>(R.id.httpLoadingImgView)
        idleUntil { image.drawable != null }
        // Removing and re-adding the view runs detach and attach, as a recycling list would do.
        // The image must still have, or reload, a drawable that has a size.
        val parent = image.parent as ViewGroup
        parent.removeView(image)
        parent.addView(image)
        idleUntil { image.drawable != null && image.width > 0 }
        // Drawing into a real bitmap makes the image's pixels actually be read, which is where a
        // recycled bitmap would fail.
        image.draw(Canvas(Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)))
        assertTrue(image.isShown && image.drawable.intrinsicWidth > 0)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        images.stop(0)
        // Comparing against an empty list makes a failure print every collected throwable.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun aWaypointsPhotoOpensFromItsSheetAndDetailsHideTheSheet() {
        val a = open().get()
        val store = WaypointStore.get(app)
        val id = store.insertWaypoint(Waypoint("Well", 13.6, -89.0, 0L))
        // getPicturesDir may return null, hence the !!. mkdirs creates the folder before an 80 by
        // 60 JPEG is written into it.
        val photo = java.io.File(PhotoUtils.getPicturesDir(app)!!.apply { mkdirs() }, "well.jpg")
        photo.outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        store.addPhoto(id, photo)
        // The provider is reset again now that the pictures folder exists, so its roots are built
        // from this test's folders.
        com.miberen.mapapp.geodata.freshFileProvider()
        // Picasso obtains its context through this content provider, which Robolectric does not
        // start on its own, so thumbnails would not load without it.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        a.getMapEventHandler()!!.showWaypointSheet(id)
        val bottomSheet = a.findViewById<View>(R.id.bottom_sheet)
        val behavior = BottomSheetBehavior.from(bottomSheet)
        // Waits both for the sheet to expand and for the thumbnail, named with the thumb_wp_
        // prefix, to be written.
        idleUntil { behavior.state == BottomSheetBehavior.STATE_EXPANDED && PhotoUtils.getThumbFile(app, "thumb_wp_", photo.name).exists() }
        settle()
        val sheet = a.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as WaypointInfoFragment
        val icon = sheet.requireView().findViewById<android.widget.ImageView>(R.id.iv_icon)
        assertTrue(bottomSheet.isShown && icon.isShown && icon.drawable.intrinsicWidth > 0)

        // A tap on the icon must start a chooser that wraps a VIEW intent whose URI ends in the
        // photo's file name.
        icon.performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(chooser.toString(), Intent.ACTION_CHOOSER, chooser?.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(photo.name, view.data?.lastPathSegment)

        sheet.requireView().findViewById<View>(R.id.bt_details).performClick()
        // One simulated second lets the sheet's hide animation finish. A top equal to the parent's
        // height means the sheet sits fully below the visible area.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(WaypointDetailsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, behavior.state)
        assertEquals((bottomSheet.parent as View).height, bottomSheet.top)
    }

    @Test
    fun aLayerHandedOverByAWizardIsAppliedOnConfirm() {
        val a = open().get()
        val base = a.mapView.tiledMapLayer!!
        // The handed-over info names the current base layer's id, so after request code 2316 is
        // confirmed, getOverlayId(-1) must return that same id.
        val info = TileMapActivity.LayerInfo(base.id, false, "t", "m", null)
        TileMapActivity.dispatch(info)
        a.onPositive(2316, Intent().putExtra("layer_info", info))
        settle()
        assertEquals(base.id, a.getOverlayId(-1))
    }

    @Test
    fun theLayerDialogOpensFromItsAction() {
        val a = open().get()
        // Request code 2314 with no data must open the dialog tagged layerToggle.
        a.onPositive(2314, null)
        settle()
        assertTrue(a.supportFragmentManager.findFragmentByTag("layerToggle") is MapLayerToggleTabsDialogFragment)
    }

    @Test
    fun drawerEntriesAndMenuItemsOpenTheListsAndScreens() {
        val a = open().get()
        val shadowApp = shadowOf(app)
        val list = a.findViewById<ListView>(R.id.nav_list)
        // Finds the entry's position by its id, not by its index, then opens the drawer without
        // animation, clicks, closes and settles. It returns the class of the started activity, or
        // null when nothing was started. first() throws if no entry has the id.
        fun drawer(id: Int): String? {
            val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as NavigationDrawerFragment.DrawerItem).id == id }
            a.drawerLayout.openDrawer(Gravity.START, false)
            list.performItemClick(null, pos, pos.toLong())
            a.drawerLayout.closeDrawer(Gravity.START, false)
            settle()
            return shadowApp.nextStartedActivity?.component?.className
        }
        // Each row's view is built to read its text1 label. Rows without that view or without text
        // are skipped.
        val labels = (0 until list.adapter.count).mapNotNull { list.adapter.getView(it, null, list).findViewById<android.widget.TextView>(android.R.id.text1)?.text?.toString() }
        assertTrue(labels.toString(), labels.containsAll(listOf("Waypoints", "Show current position", "Map layers", "Settings", "Refresh location")))
        assertEquals(com.miberen.mapapp.lists.WaypointListActivity::class.java.name, drawer(NavigationDrawerFragment.DRAWER_ITEM_ID_ACTION_WAYPOINTS_LIST))
        assertEquals(com.miberen.mapapp.lists.TrackListActivity::class.java.name, drawer(NavigationDrawerFragment.DRAWER_ITEM_ID_ACTION_TRACK_LIST))
        assertEquals(ManageLayersListFragmentActivity::class.java.name, drawer(NavigationDrawerFragment.DRAWER_ITEM_ID_ACTION_MANAGE_MAP_LAYERS))
        a.onOptionsItemSelected(RoboMenuItem(19))
        assertEquals(CachedMapsListFragmentActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
        a.onOptionsItemSelected(RoboMenuItem(22))
        assertEquals(com.miberen.mapapp.exp.ImageGridViewFragmentActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
        // the UTM and MGRS grids
        a.onOptionsItemSelected(RoboMenuItem(26))
        a.onOptionsItemSelected(RoboMenuItem(27))
        // Items 26 and 27 must add overlays 102 and 103.
        assertTrue(a.gridOverlay!!.hasOverlay(102) && a.gridOverlay!!.hasOverlay(103))
    }

    @Test
    fun theGridOfTheChosenTypeIsShownWhenTheGridIsOn() {
        // Grid enabled with type utm: the screen must enable overlay 12 on start and title it with
        // the UTM grid string.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("cb_gridoverlay_enabled", true).putString("list_gridoverlay_type", "utm").apply()
        val a = open().get()
        assertTrue(a.gridOverlay!!.isOverlayEnabled(12))
        assertEquals(a.getString(R.string.overlay_grid_utm), a.gridOverlay!!.getOverlay(12)!!.getTitle(a))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePhotoGridOpensFromTheMenuAndShowsThePhotoSizes() {
        val pics = PhotoUtils.getPicturesDir(app)!!.apply { mkdirs() }
        java.io.File(pics, "p1.jpg").outputStream().use {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }
        val a = open().get()
        // the toolbar's menu, as the screen built it
        assertTrue(a.toolbar.menu.performIdentifierAction(22, 0))
        // The grid activity is built from the intent the menu started, so it receives whatever
        // extras the map screen passed.
        val grid = Robolectric.buildActivity(com.miberen.mapapp.exp.ImageGridViewFragmentActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val size = { grid.findViewById<android.widget.TextView>(R.id.tvImgDimension)?.text?.toString() }
        // The 800 by 600 JPEG written above must be reported as "800dp x 600dp".
        idleUntil { size() == "800dp x 600dp" }
        assertEquals("800dp x 600dp", size())

        // its menu: the thumbnails, the pictures again, and emptying the folder shown
        val frag = grid.supportFragmentManager.findFragmentByTag("frag_image_grid")!!
        val menu = com.miberen.mapapp.geodata.optionsMenu(frag)
        val path = { grid.findViewById<android.widget.TextView>(R.id.tvPath).text.toString() }
        // Order matters: item 3 switches the shown path to the thumbnails folder, item 2 back to
        // the pictures, and item 1 empties whichever folder is shown. Only because of item 2 does
        // item 1 delete p1.jpg and leave pics with no files.
        frag.onOptionsItemSelected(menu.findItem(3)!!)
        assertEquals(PhotoUtils.getThumbsDir(app).absolutePath, path())
        frag.onOptionsItemSelected(menu.findItem(2)!!)
        assertEquals(pics.absolutePath, path())
        frag.onOptionsItemSelected(menu.findItem(1)!!)
        assertEquals(0, pics.list()!!.size)
    }

    @Test
    fun theMapIsRenderedToAPngAndShared() {
        val a = open().get()
        // Item 323 must show the picker. The file at the shared name must already hold the
        // rendered map, which the non-zero length checks.
        a.onOptionsItemSelected(RoboMenuItem(323))
        idleUntil { a.supportFragmentManager.fragments.any { it is ItemPickerDialog } }
        val picker = a.supportFragmentManager.fragments.first { it is ItemPickerDialog } as ItemPickerDialog
        val png = GeoShareUtils.createSharedFile(a, "print.png")
        assertTrue(png.length() > 0)
        val lv = picker.dialog!!.findViewById<ListView>(R.id.listview)
        // The second entry of the picker must lead to a chooser that sends a PNG.
        lv.performItemClick(null, 1, 1L)
        settle()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
    }

    @Test
    fun viewIntentsShowStoredTracksRoutesWaypointsAndSearchResults() {
        val c = open()
        val a = c.get()
        val view = Intent(Intent.ACTION_VIEW)
        // importFromUri returns the ids of the imported tracks, and only the first is shown. The
        // wait then checks that the map centred on the track, near latitude 12.1 within 0.05.
        val trackId = TrackRepository.get(app).importFromUri(app, ShareUtils.ExportFormat.GPX, writeGpx(app), null, null, null)!!.first()
        c.newIntent(Intent(view).putExtra("com.miberen.view.what", "com.miberen.view.tracks").putExtra("trackIds", longArrayOf(trackId)))
        idleUntil { Math.abs(a.mapView.getMapCenter().latitude - 12.1) < 0.05 }
        assertEquals(listOf(trackId), (a.gridOverlay!!.getOverlay(3) as TrackOverlay).getTrackIds())
        assertEquals(12.1, a.mapView.getMapCenter().latitude, 0.05)

        // Viewing a route must list its id in overlay 10 and open the route info sheet.
        val routeId = RouteStore.get(app).saveRoute(Marker("Pass"), listOf(GeoPoint(13.0, -88.0), GeoPoint(13.2, -88.3)))
        c.newIntent(Intent(view).putExtra("com.miberen.view.what", "com.miberen.view.route").putExtra("routeIds", longArrayOf(routeId)))
        idleUntil { a.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is BottomSheetRouteInfoFragment }
        assertEquals(listOf(routeId), (a.gridOverlay!!.getOverlay(10) as P2PRouteOverlay).getRouteIds())
        assertTrue(a.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is BottomSheetRouteInfoFragment)

        val wpId = WaypointStore.get(app).insertWaypoint(Waypoint("Well", 13.6, -89.0, 0L))
        c.newIntent(Intent(view).putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids").putExtra("wps_ids", longArrayOf(wpId)))
        // the waypoints are drawn before the map centres on them
        idleUntil { Math.abs(a.mapView.getMapCenter().latitude - 13.6) < 1e-3 }
        assertTrue((a.gridOverlay!!.getOverlay(2) as WaypointOverlay).getWaypoints().any { it.id == wpId })

        val result = SearchResult("q", "Lake", 13.9, -89.3)
        c.newIntent(Intent(view).putExtra("com.miberen.view.what", "com.miberen.view.searchresults")
            .putParcelableArrayListExtra("searchResults", arrayListOf(result)))
        idleUntil { a.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") is SearchResultSheet }
        // The parcelled result must become the selected entry of overlay 28, and the map must
        // centre on its latitude 13.9.
        assertEquals(result.name, (a.gridOverlay!!.getOverlay(28) as SearchResultsOverlay).getSelected()?.name)
        assertEquals(13.9, a.mapView.getMapCenter().latitude, 1e-3)
    }

    @Test
    fun aLongPressMarksThePlaceToSaveWithinTheTrial() {
        reopenStores() // a fresh waypoint store: the trial counts its waypoints
        // Enables marking a place with a long press, which the helper below relies on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mrkr.lng_clck", true).apply()
        val a = open().get()
        val v = a.mapView
        fun markAndSave(): String? {
            val t = SystemClock.uptimeMillis()
            // Down at one third of the view's width and height, then two simulated seconds, well
            // past the long-press timeout, then up at the same spot with an event time 2000 ms
            // later.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.width / 3f, v.height / 3f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, v.width / 3f, v.height / 3f, 0))
            settle()
            val sheet = a.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as BottomSheetMarkedLocationFragment
            sheet.requireView().findViewById<android.view.View>(R.id.bt_save).performClick()
            settle()
            return shadowOf(app).nextStartedActivity?.component?.className
        }
        // The first save, within the trial, starts AddWaypointFromMapActivity. That activity is
        // not run, so the store still holds no waypoint until the three inserted below.
        assertEquals(AddWaypointFromMapActivity::class.java.name, markAndSave())
        // beyond the trial's three waypoints the point is not saved
        repeat(3) { WaypointStore.get(app).insertWaypoint(Waypoint("W$it", 13.0, -89.0, 0L)) }
        assertEquals(null, markAndSave())
    }

    @Test
    fun aMeasurementOfWaypointsIsSavedAndReopened() {
        val c = open()
        val a = c.get()
        val s = WaypointStore.get(app)
        val ids = longArrayOf(s.insertWaypoint(Waypoint("A", 13.0, -89.0, 0L)), s.insertWaypoint(Waypoint("B", 13.5, -88.5, 0L)))
        // Measuring two stored waypoints must put both points into the MeasureTool on overlay 26.
        c.newIntent(Intent(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", "measure_wps").putExtra("wps_ids", ids))
        idleUntil { (a.gridOverlay!!.getOverlay(26) as MeasureTool).points.size == 2 }
        // the measure mode's save action offers the measured length, number and unit, as description
        val editor = a.getMapEventHandler()!!.getMeasurementEditor()!!
        // The StandaloneActionMode exists only to be passed in. Item 5 must open the multi-text
        // dialog, whose second suggestion is the length as shown in tv_length, for example "12.3
        // km".
        editor.onActionItemClicked(androidx.appcompat.view.StandaloneActionMode(a, androidx.appcompat.widget.ActionBarContextView(a), editor, false), RoboMenuItem(5))
        settle()
        val offered = a.supportFragmentManager.fragments.first { it is app.dialog.EnterMultiTextDialogFragment }.requireArguments().getStringArray("text.sugs")!![1]
        assertTrue(offered, Regex("^[\\d.,]+ km").containsMatchIn(offered))
        assertEquals(offered, a.findViewById<android.widget.TextView>(R.id.tv_length).text.toString())
        // the name dialog's answer saves it and opens the stored measurements
        a.onMultiTextResult(34542, arrayOf("Wells", "two wells"), Bundle())
        settle()
        assertEquals(StoredMeasurementsFragmentActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        val stored = MeasurementDatabase.factory.get(a).queryMeasurements().single()
        assertEquals("Wells", stored.name)
        assertFalse(a.gridOverlay!!.hasOverlay(26))

        // Reopening by the stored id must restore both points and make the measurement editor
        // active again.
        c.newIntent(Intent(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", "measurement").putExtra("measure_info_id", stored.id))
        idleUntil { a.gridOverlay!!.hasOverlay(26) && (a.gridOverlay!!.getOverlay(26) as MeasureTool).points.size == 2 }
        assertTrue(a.getMapEventHandler()!!.getMeasurementEditor()!!.isActive())
        assertEquals(2, (a.gridOverlay!!.getOverlay(26) as MeasureTool).points.size)
    }

    @Test
    fun aStoredAreaOpensOnAUtmZoneBorder() {
        val c = open()
        val a = c.get()
        // The points' longitudes span -89.0 to -88.5, so the centre of their bounds is -88.75.
        // That is the longitude the map must reach, and it is not the mean of the three points,
        // which is about -88.67.
        val area = arrayListOf<GeoPoint?>(GeoPoint(13.0, -89.0), GeoPoint(13.5, -88.5), GeoPoint(13.0, -88.5))
        val id = MeasurementDatabase.factory.get(a).insertMeasurement(PolygonArea(-1L, "Field", null, 0L, 1, 0.0, 0.0, 10, area))
        // the screen shows zones 15 and 16 side by side
        a.mapView.setMapCenter(13.5, -90.0)
        c.newIntent(Intent(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", "measurement").putExtra("measure_info_id", id))
        idleUntil { Math.abs(a.mapView.getMapCenter().longitude + 88.75) < 1e-3 }
        // The stored PolygonArea must reopen as an AREA measurement with its three points, and the
        // area label must be shown.
        assertEquals(MeasureTool.MeasureType.AREA, (a.gridOverlay!!.getOverlay(26) as MeasureTool).type)
        assertEquals(3, (a.gridOverlay!!.getOverlay(26) as MeasureTool).points.size)
        // recentred on the area's points
        assertEquals(-88.75, a.mapView.getMapCenter().longitude, 1e-3)
        assertTrue(a.findViewById<View>(R.id.tv_area).isShown)
    }

    @Test
    fun aStoredRouteIsEditedReversedAndSaved() {
        val c = open()
        val a = c.get()
        val store = RouteStore.get(app)
        // Three points whose first latitude is 13.0 and last is 13.2.
        val id = store.saveRoute(Marker("Pass"), listOf(GeoPoint(13.0, -88.0), GeoPoint(13.1, -88.1), GeoPoint(13.2, -88.3)))
        c.newIntent(Intent(Intent.ACTION_VIEW).putExtra("com.miberen.view.what", "com.miberen.edit.route").putExtra("routeIds", longArrayOf(id)))
        val overlay = { a.gridOverlay!!.getOverlay(9) as RouteEditOverlay }
        idleUntil { a.getMapEventHandler()!!.isRouteEditing() && overlay().pointCount == 3 }
        val editor = a.getMapEventHandler()!!.getRouteEditor()!!
        val mode = androidx.appcompat.view.StandaloneActionMode(a, androidx.appcompat.widget.ActionBarContextView(a), editor, false)
        // Item 3 must reverse the points, so the first becomes 13.2. Item 1 then leads to naming
        // the route.
        editor.onActionItemClicked(mode, RoboMenuItem(3))
        assertEquals(13.2, overlay().routePoints.first().latitude, 1e-6)
        editor.onActionItemClicked(mode, RoboMenuItem(1))
        settle()
        // the name dialog's answer stores the changed points under the route's id
        a.onNameSelected(2311, "Pass", null, Bundle().apply { putLong("routeInfoId", id) })
        idleUntil { store.firstPoint(id)?.latitude?.let { Math.abs(it - 13.2) < 1e-6 } == true }
        assertEquals(13.2, store.firstPoint(id)!!.latitude, 1e-6)
        assertEquals(3, store.getRoutePoints(id)!!.size)
    }

    /** Clicks the layer's row in the dialog's tab. */
    private fun pick(tab: ExpandableLayerFragment<*>, id: Long) {
        // Flattens every group and child pair of the tab's expandable list and takes the first
        // child whose LayerInfo has the id. It throws if the layer is not listed, then calls the
        // tab's click handler directly with a throwaway view.
        val adapter = tab.listView.expandableListAdapter
        val (g, ch) = (0 until adapter.groupCount).flatMap { g -> (0 until adapter.getChildrenCount(g)).map { g to it } }
            .first { (g, ch) -> (adapter.getChild(g, ch) as? LayerManager.LayerInfo)?.id == id }
        tab.onChildClick(tab.listView, android.view.View(tab.requireContext()), g, ch, 0L)
    }

    @Test
    fun aBaseLayerAndAnOverlayPickedInTheLayerDialogAreShown() {
        val baseId = com.miberen.mapapp.layers.TestLayers.insertServerLayer(app, "http://127.0.0.1:9/", "Mine", "mine")
        val tc = CustomTileCacheInfo()
        // The overlay cache covers zooms 12 to 18, which the status panel must show as "(12 -
        // 18)".
        tc.initialize(app, CustomTileCacheInfo.TileCacheParams("osm", "http://127.0.0.1:9/", null, "Trails", "trails", ".png",
            null, 12, 18, 256, true, false), null)
        val overlayId = LayerManager.getInstance(app).insertTileCacheLayer(app, tc, true, true, null)!!.id
        val a = open().get()
        a.onPositive(2314, null)
        settle()
        val dlg = a.supportFragmentManager.findFragmentByTag("layerToggle") as MapLayerToggleTabsDialogFragment
        // The base layer is picked in the LayersTabFragment. The overlay is picked below in the
        // TiledOverlayListFragment of a second dialog, looked up again by its tag.
        pick(dlg.childFragmentManager.fragments.filterIsInstance<LayersTabFragment>().first(), baseId)
        idleUntil { a.mapView.tiledMapLayer?.id == baseId }
        assertEquals(baseId, a.mapView.tiledMapLayer!!.id)

        a.onPositive(2314, null)
        settle()
        val dlg2 = a.supportFragmentManager.findFragmentByTag("layerToggle") as MapLayerToggleTabsDialogFragment
        pick(dlg2.childFragmentManager.fragments.filterIsInstance<TiledOverlayListFragment>().first(), overlayId)
        settle()
        assertEquals(overlayId, a.mapView.tiledOverlay?.id)
        // Showing the overlay must also add its status panel, tagged frg_toverlay_state.
        assertTrue(a.supportFragmentManager.findFragmentByTag("frg_toverlay_state") is TileLayerStatusFragment)
        // the status panel tells the overlay has no tiles at this zoom, and its zoom range
        val status = a.supportFragmentManager.findFragmentByTag("frg_toverlay_state")!!.requireView()
        idleUntil { status.visibility == android.view.View.VISIBLE }
        assertEquals("(12 - 18)", status.findViewById<android.widget.TextView>(R.id.tv_zoomlevels).text.toString())
        assertEquals(a.getString(R.string.not_availabel_at_given_zoom), status.findViewById<android.widget.TextView>(R.id.tv_note).text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theMapShowsItsLayersAttributionTheCompassAndTheCrosshair() {
        // The OpenTopoMap layer is looked up by its class name and saved as the layer. A bare
        // Intent() makes this a later start, so the saved layer is the one loaded.
        val otm = LayerManager.getInstance(app).queryUserLayers(true)
            .first { it.className == AtlTileCacheInfo.OpenTopoMapsTileCacheInfo::class.java.name }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", otm.id).apply()
        val a = open(Intent()).get()
        // the layer's attribution under the map
        val attribution = a.findViewById<ViewGroup>(R.id.attribution_container)
        assertEquals(View.VISIBLE, attribution.visibility)
        assertEquals(app.getString(R.string.opentopomap_attribution), (attribution.getChildAt(0) as android.widget.TextView).text.toString())

        // a turned map shows the compass button with the heading; a tap on it turns the map north
        val compass = a.findViewById<NorthUpButton>(R.id.northup)
        // Rotates the map by 45 degrees without animation. The compass must show that heading, and
        // after a tap plus 500 simulated ms the map must point north again.
        a.mapView.rotateTo(45f, false)
        settle()
        assertEquals(View.VISIBLE, compass.visibility)
        assertEquals(45f, compass.getHeading(), 0.01f)
        compass.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertEquals(0f, a.mapView.mapRotation, 0.01f)

        // adding a waypoint marks the map's centre with the crosshair (dark lines)
        a.onOptionsItemSelected(RoboMenuItem(35))
        val v = a.mapView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        // Samples three pixels, each 4 px beyond the crosshair gap, to the right of, left of and
        // below the centre. With a view 480 px wide and a gap of 10 px, the right sample is at x =
        // 240 + 10 + 4 = 254. Each sample must be near black within the tolerance 80 passed to
        // near.
        val gap = a.resources.getDimensionPixelSize(R.dimen.crosshair_gap)
        val cx = v.width / 2
        val cy = v.height / 2
        for ((x, y) in listOf(cx + gap + 4 to cy, cx - gap - 4 to cy, cx to cy + gap + 4)) {
            assertTrue("crosshair at $x,$y", com.miberen.mapapp.map.near(bmp.getPixel(x, y), Color.BLACK, 80))
        }
    }
}
