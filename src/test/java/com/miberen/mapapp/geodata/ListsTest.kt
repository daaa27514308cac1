/*
 * Robolectric tests for the waypoint, track and route list screens: the newer list activities with
 * their view models, and the older fragment-based lists. Before each test the stores are reopened,
 * two waypoints are inserted directly, and one sample GPX file is imported both as a track and as
 * a route named "Walk route". After each test the stores are reopened again, the paid flag is
 * cleared and the SyncDatabase lazy holder is reset. Each test drives a screen through menu item
 * ids, selection calls or dialog callbacks. It then waits with idleUntil until the adapter or view
 * model shows the expected state, and asserts against the views, the started intents or the stores
 * themselves.
 */
package com.miberen.mapapp.geodata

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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import android.net.NetworkInfo
import androidx.preference.PreferenceManager
import org.junit.Assert.assertNotNull
import com.miberen.mapapp.LazyValue
import com.miberen.mapapp.LocalWebService
import com.miberen.mapapp.MiberenWebUtils
import com.miberen.mapapp.P2PRouteListFragment
import com.miberen.mapapp.P2PRouteListFragmentActivity
import com.miberen.mapapp.RouteInstructionsListFragmentActivity
import com.miberen.mapapp.TileDownloadDialog
import com.miberen.mapapp.TrackListFragment
import com.miberen.mapapp.TrackListFragmentActivity
import com.miberen.mapapp.WaypointListFragment
import com.miberen.mapapp.WaypointListFragmentActivity
import com.miberen.mapapp.route.CalcRouteFragmentActivity

@RunWith(RobolectricTestRunner::class)
class ListsTest {

    /**
     * One application context is shared by setup, teardown and every test, so all stores and
     * preferences below belong to the same application instance.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    @After
    fun close() {
        // Reopening the stores here, and again in importSample, keeps the rows each test wrote in
        // this application from carrying over into the next test's stores.
        app.layers.reopenStores()
        // Tests that switch the paid state on, such as the tile download test, would otherwise
        // leave it set for every later test.
        setPaid(false)
        // the sync database holder outlives the test's application: a later test opens its own
        val ctor = app.sync.SyncDatabase::class.java.getDeclaredConstructor(android.content.Context::class.java).apply { isAccessible = true }
        // Setting the LazyValue's value to null drops the SyncDatabase bound to this test's
        // application. The creator set next calls the private Context constructor captured above,
        // so the next access builds a new instance from whatever context it is then given.
        LazyValue::class.java.getDeclaredField("value").apply { isAccessible = true }.set(app.sync.SyncDatabase, null)
        LazyValue::class.java.getDeclaredField("creator").apply { isAccessible = true }
            .set(app.sync.SyncDatabase, { c: android.content.Context -> ctor.newInstance(c) })
    }

    @Before
    fun importSample() {
        // The same reset runs again in close(); both are needed because the order of test classes
        // is not fixed.
        app.layers.reopenStores()   // an earlier test class's stores may still be open
        bindTrackingService(ctx)
        // The one returned uri is read twice, once by the track import and once by the route
        // import, so the list screens start with exactly one track and one route.
        val uri = writeGpx(ctx)
        // An import of several waypoints files them into a new folder, so these two go in directly.
        val now = System.currentTimeMillis()
        // The timestamps are 1000 ms apart, so the two waypoints never share a time value; only
        // "Harbour" and "Airport" exist before each test starts.
        WaypointStore.get(ctx).insertWaypoint(Waypoint("Harbour", 12.10, -86.25, now))
        WaypointStore.get(ctx).insertWaypoint(Waypoint("Airport", 12.20, -86.30, now + 1000))
        // The returned ids are not kept; tests look the track up again by querying the repository
        // or the list's view model.
        TrackRepository.get(ctx).importFromUri(ctx, ShareUtils.ExportFormat.GPX, uri, null, null, null)
        // "Walk route" is the name that the route list tests and the instructions screen title
        // check against later.
        RouteStore.get(ctx).importRoute(ctx, ShareUtils.ExportFormat.GPX, uri, "Walk route", null, null)
        // the layer the map screen last saved, which minimaps and the tile download read
        val layer = app.layers.LayerManager.getInstance(ctx).getLayerWithFallback(ctx, -1L, true)!!
        // commit() writes synchronously, so the id is in the preferences before any activity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("map.layer.id", layer.id).commit()
    }

    /**
     * Returns the list's row count through its RecyclerView adapter. It gives 0 while no adapter
     * is set yet, so idleUntil conditions can poll it straight after setup without a null check.
     */
    private fun count(act: android.app.Activity): Int {
        val rv = act.findViewById<RecyclerView>(R.id.recyclerview)
        return rv.adapter?.itemCount ?: 0
    }

    @Test
    fun waypointListShowsStoredWaypointsSortedByName() {
        val act = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        // The adapter is filled after setup returns, so reading the count right away could see 0;
        // the wait makes the assertion below hold for both inserted waypoints.
        idleUntil { count(act) == 2 }
        assertEquals(2, count(act))

        // After the options item with id 132 the test expects the items ordered by name, "Airport"
        // before "Harbour".
        act.onOptionsItemSelected(RoboMenuItem(132))
        // The wait is on the view model's list rather than the adapter, because the new order
        // arrives later than the menu call returns.
        idleUntil { act.viewModel.items.value?.firstOrNull()?.name == "Airport" }
        assertEquals(listOf("Airport", "Harbour"), act.viewModel.items.value!!.map { it.name })
    }

    @Test
    fun confirmedDeleteRemovesTheSelectedWaypoint() {
        val act = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        idleUntil { count(act) == 2 }
        // first{} fails the test if "Harbour" is not among the loaded items, so the selection
        // below always has a real id.
        val harbour = act.viewModel.items.value!!.first { it.name == "Harbour" }

        // The set holds the id of the one item to act on; the single item passed as well is that
        // same waypoint.
        act.viewModel.updateSelection(setOf(harbour.id), harbour)
        // This plays the positive answer of dialog 2, the confirmed delete; passing null means no
        // extra dialog data is given.
        act.onPositive(2, null)
        idleUntil { count(act) == 1 }

        // Querying the store rather than the view model proves the delete reached the database.
        // The itemType filter "0" is the same one the folder test uses beside getFolders(), so
        // folders are left out of the names compared.
        assertEquals(listOf("Airport"), WaypointStore.get(ctx).queryWaypoints("itemType=?", arrayOf("0")).map { it.name })
    }

    @Test
    fun trackAndRouteListsShowTheImportedItems() {
        val tracks = Robolectric.buildActivity(TrackListActivity::class.java).setup().get()
        idleUntil { count(tracks) == 1 }
        assertEquals(1, count(tracks))
        // the row shows the track's length with its unit
        val rv = tracks.findViewById<RecyclerView>(R.id.recyclerview)
        // The adapter can already report 1 item before the RecyclerView has laid out a row view,
        // so the row's own view is waited for separately.
        idleUntil { rv.childCount == 1 }
        val length = rv.getChildAt(0).findViewById<android.widget.TextView>(R.id.length).text.toString()
        // The regex accepts values such as "Length: 1.25 km" or "Length: 830 m", with either a dot
        // or a comma as separator. The text is passed as the message so a failure shows what was
        // drawn.
        assertTrue(length, Regex("Length: [\\d.,]+ k?m").matches(length))

        val routes = Robolectric.buildActivity(RouteListActivity::class.java).setup().get()
        idleUntil { count(routes) == 1 }
        // single() also fails if more than one route is listed, so this checks that the import in
        // setup made exactly one route.
        assertEquals("Walk route", routes.viewModel.items.value!!.single().name)
    }

    @Test
    fun theSelectionsMenuOpensTheFolderDialogWithItsWords() {
        val act = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        idleUntil { count(act) == 2 }
        val harbour = act.viewModel.items.value!!.first { it.name == "Harbour" }
        act.viewModel.updateSelection(setOf(harbour.id), harbour)
        // actionMode is a private field of AbstractItemListActivity, read by reflection. It sits
        // inside a lambda so each poll reads it again, because the action mode starts only after
        // the selection reaches the activity.
        val mode = { com.miberen.mapapp.lists.AbstractItemListActivity::class.java.getDeclaredField("actionMode")
            .apply { isAccessible = true }.get(act) as androidx.appcompat.view.ActionMode? }
        idleUntil { mode() != null }
        // with extra actions, open and rename move into a submenu, each under its own title
        val menu = mode()!!.menu
        assertEquals("Open", menu.findItem(R.id.menu_open).title.toString())
        assertEquals("Rename", menu.findItem(R.id.menu_rename).title.toString())

        // The browse item is run through the action mode's menu, just as a tap would run it, and
        // the folder dialog is expected to be added to the fragment manager in response.
        menu.performIdentifierAction(R.id.menu_browse, 0)
        idleUntil { act.supportFragmentManager.fragments.any { it is app.dialog.FolderSelectDialogFragment } }
        val dlg = act.supportFragmentManager.fragments.first { it is app.dialog.FolderSelectDialogFragment }.requireView()
        // With the selected waypoint at the top level, the folder dialog's path line reads just
        // "Waypoints".
        assertEquals("Waypoints", dlg.findViewById<android.widget.TextView>(R.id.tv_path).text.toString())
        assertEquals("Cancel", dlg.findViewById<android.widget.Button>(R.id.bt_cancel).text.toString())
        assertEquals("Select", dlg.findViewById<android.widget.Button>(R.id.bt_select).text.toString())
    }

    @Test
    fun waypointFoldersAreAddedRenamedFilledAndDeleted() {
        val act = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        val vm = act.viewModel
        idleUntil { count(act) == 2 }

        // the name dialog of the list's menu entry (129) answers: a folder of that name is made
        act.onNameSelected(129, "Trips", null, null)
        // Three rows are expected: the two waypoints plus the new folder, which is listed beside
        // them at the top level.
        idleUntil { count(act) == 3 }
        val folder = vm.items.value!!.single { it.isFolder }
        // Name dialog 5, given the folder's id, renames that folder; the wait below checks that
        // the new name "Journeys" reaches the list.
        act.onNameSelected(5, "Journeys", longArrayOf(folder.id), null)
        idleUntil { vm.items.value!!.any { it.isFolder && it.name == "Journeys" } }

        val harbour = vm.items.value!!.first { it.name == "Harbour" }
        vm.updateSelection(setOf(harbour.id), harbour)
        // With Harbour selected, choosing the folder moves Harbour into it. The top level then
        // shows two rows: Airport and the folder.
        act.onFolderSelected(folder.id)
        idleUntil { count(act) == 2 }
        // The folder item is read again from the list, so the view model is given the renamed
        // "Journeys" item rather than the stale "Trips" copy held in folder.
        vm.currentFolder = vm.items.value!!.single { it.isFolder }
        // Inside the folder only Harbour is listed, which proves the move placed it there.
        idleUntil { vm.items.value?.map { it.name } == listOf("Harbour") }

        // A null currentFolder returns the list to the top level.
        vm.currentFolder = null
        idleUntil { count(act) == 2 && vm.items.value!!.any { it.isFolder } }
        val journeys = vm.items.value!!.single { it.isFolder }
        vm.updateSelection(setOf(journeys.id), journeys)
        // Deleting the folder is confirmed the same way as deleting a waypoint, through dialog 2's
        // positive answer.
        act.onPositive(2, null)
        idleUntil { count(act) == 1 }
        // Only Airport is left in the store and no folders remain, so deleting the folder also
        // deleted Harbour, which was inside it.
        assertEquals(listOf("Airport"), WaypointStore.get(ctx).queryWaypoints("itemType=?", arrayOf("0")).map { it.name })
        assertTrue(WaypointStore.get(ctx).getFolders().isEmpty())
    }

    @Test
    fun selectedWaypointsAreShownOnTheMap() {
        val act = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        idleUntil { count(act) == 2 }
        // Each call passes a set with one id, yet the final assertion expects the ids of all
        // listed waypoints in the intent, so the test depends on these calls adding up to a
        // selection of both.
        for (wp in act.viewModel.items.value!!) act.viewModel.updateSelection(setOf(wp.id), wp)

        act.reloadList()   // the selection's "show" action
        // nextStartedActivity returns the intent that the show action started; the two extras read
        // below describe what the map is asked to display.
        val shown = org.robolectric.Shadows.shadowOf(act).nextStartedActivity
        assertEquals("com.miberen.view.wpoints_ids", shown.getStringExtra("com.miberen.view.what"))
        // Both sides are compared as sets, so the order of ids in the extra does not matter.
        assertEquals(act.viewModel.items.value!!.map { it.id }.toSet(), shown.getLongArrayExtra("wps_ids")!!.toSet())
    }

    @Test
    fun tracksAreSortedByLength() {
        // Two track points 0.1 degree of latitude apart make a track of about 11 km, which the
        // next assertions expect to be longer than the sample "Walk" track.
        val f = java.io.File(ctx.cacheDir, "long.gpx").apply { writeText("""<gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1">
            <trk><name>Long walk</name><trkseg><trkpt lat="12.0" lon="-86.0"/><trkpt lat="12.1" lon="-86.0"/></trkseg></trk></gpx>""") }
        // This import runs after setup's import, which makes "Long walk" the newest of the two
        // tracks.
        TrackRepository.get(ctx).importFromUri(ctx, ShareUtils.ExportFormat.GPX, android.net.Uri.fromFile(f), null, null, null)
        val act = Robolectric.buildActivity(TrackListActivity::class.java).setup().get()
        idleUntil { count(act) == 2 }
        // newest first by default
        assertEquals(listOf("Long walk", "Walk"), act.viewModel.items.value!!.map { it.name })

        // After options item 135 the test expects "Walk" before "Long walk", shortest first. No
        // wait is used here, so the new order must already be in the view model when the call
        // returns.
        act.onOptionsItemSelected(RoboMenuItem(135))
        assertEquals(listOf("Walk", "Long walk"), act.viewModel.items.value!!.map { it.name })
    }

    @Test
    fun aWaypointWithAPhotoIsListedWithItsThumbnail() {
        val store = WaypointStore.get(ctx)
        // single() relies on setup having inserted exactly one waypoint named "Harbour".
        val harbour = store.queryWaypoints("name=?", arrayOf("Harbour")).single()
        // mkdirs() runs on the pictures directory before the file is created inside it, since the
        // directory may not exist yet in a fresh test application.
        val photo = java.io.File(app.geo.PhotoUtils.getPicturesDir(ctx)!!.apply { mkdirs() }, "harbour.png")
        // The decoded Base64 bytes are written as harbour.png, giving addPhoto an existing image
        // file to attach to the waypoint.
        photo.writeBytes(android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0))
        store.addPhoto(harbour.id, photo)
        // Android creates Picasso's provider at start, which hands Picasso.get() the context
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)

        // Picasso reads the photo's orientation with the support library's ExifInterface
        val act = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        // The bitmap cache is keyed by the waypoint id as a string, and it is filled only after
        // the list has loaded the thumbnail, so the test waits on the cache itself.
        idleUntil { act.viewModel.bitmapCache.get(harbour.id.toString()) != null }
        assertNotNull(act.viewModel.bitmapCache.get(harbour.id.toString()))
    }

    @Test
    fun theOldTrackListsHeaderShowsTheFixsAccuracyWithItsUnit() {
        // The fix is given an accuracy of 8, which the header below is expected to show as "±8 m".
        lastKnownFix(ctx, 8f)
        val act = Robolectric.buildActivity(TrackListFragmentActivity::class.java).setup().get()
        val label = act.findViewById<android.widget.TextView>(R.id.label_location)
        // The label starts empty and is set only once the fix has been read, hence the wait for
        // any text at all.
        idleUntil { label.text.isNotEmpty() }
        assertEquals("Current GPS location (±8 m):", label.text.toString())
    }

    @Test
    fun tilesAlongASelectedTrackOpenFromTheOldTrackList() {
        // The paid state stays on only for this test, because close() clears it afterwards.
        setPaid(true)
        // on wifi the download asks nothing about mobile data
        val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java)
        // The active network is reported as a connected wifi network, which the comment above ties
        // to the download asking nothing about mobile data.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            android.net.ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val act = Robolectric.buildActivity(TrackListFragmentActivity::class.java).setup().get()
        val frag = act.supportFragmentManager.fragments.filterIsInstance<TrackListFragment>().single()
        // The one entry that is not a folder is the "Walk" track imported in setup; its id is
        // compared with the dialog's argument below.
        val walk = TrackRepository.get(ctx).queryTrackInfos(null, null, null).single { !it.isFolder }

        // Action 8 on the selected row must be handled, as performIdentifierAction returns true,
        // and it must open a TileDownloadDialog.
        assertTrue(selectRow(frag).performIdentifierAction(8, 0))
        idleUntil { act.supportFragmentManager.fragments.any { it is TileDownloadDialog } }
        val dialog = act.supportFragmentManager.fragments.filterIsInstance<TileDownloadDialog>().single()
        // The dialog receives the track's id under "trackOrRouteId", the same key that would carry
        // a route's id.
        assertEquals(walk.id, dialog.requireArguments().getLong("trackOrRouteId"))
    }

    @Test
    fun routeCalculationAndASelectedRoutesInstructionsOpenFromTheOldRouteList() {
        val act = Robolectric.buildActivity(P2PRouteListFragmentActivity::class.java).setup().get()
        val frag = act.supportFragmentManager.fragments.filterIsInstance<P2PRouteListFragment>().single()
        // Options item 301 is expected to start CalcRouteFragmentActivity. findItem's !! fails the
        // test if the fragment's menu has no such item.
        frag.onOptionsItemSelected(optionsMenu(frag).findItem(301)!!)
        val calc = shadowOf(act).nextStartedActivity
        assertEquals(CalcRouteFragmentActivity::class.java.name, calc.component?.className)
        // Building the started intent into a real activity checks that the calculation screen
        // starts up from what the list put into that intent.
        Robolectric.buildActivity(CalcRouteFragmentActivity::class.java, calc).setup()

        // Action 17 on the selected route is expected to start the instructions screen.
        assertTrue(selectRow(frag).performIdentifierAction(17, 0))
        val instructions = shadowOf(act).nextStartedActivity
        assertEquals(RouteInstructionsListFragmentActivity::class.java.name, instructions.component?.className)
        val screen = Robolectric.buildActivity(RouteInstructionsListFragmentActivity::class.java, instructions).setup().get()
        // The screen's title is set to the route's name after it loads, so it is waited for before
        // the title is compared.
        idleUntil { screen.title == "Walk route" }
        assertEquals("Walk route", screen.title.toString())
    }

    /** Runs [block] with the sync stand-in as the sync target, signed in as session s1. */
    private fun withSyncService(block: (LocalWebService) -> Unit) = LocalWebService().use { service ->
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(MiberenWebUtils.KEY_SERVICE_BASE_URL, service.baseUrl).commit()
        // Stored under "sesstok", the session name s1 is the last path segment of the
        // "/sync/itemCreate/s1" request that both sync tests check for.
        ctx.getSharedPreferences("sync", android.content.Context.MODE_PRIVATE).edit().putString("sesstok", "s1").commit()
        // use{} closes the LocalWebService after the block returns or throws, so a failing test
        // does not leave it running for the next one.
        block(service)
    }

    @Test
    fun aSelectedWaypointIsSentToTheSyncServiceFromTheOldWaypointList() {
        withSyncService { service ->
            val act = Robolectric.buildActivity(WaypointListFragmentActivity::class.java).setup().get()
            val frag = act.supportFragmentManager.fragments.filterIsInstance<WaypointListFragment>().single()

            // Action 21 on the selected row sends that waypoint, and performIdentifierAction must
            // report that it handled the id.
            assertTrue(selectRow(frag).performIdentifierAction(21, 0))
            val store = WaypointStore.get(ctx)
            // The send completes later, so the test waits until some waypoint in the store has
            // been given a positive global id.
            idleUntil { store.queryWaypoints("itemType=?", arrayOf("0")).any { it.globalId > 0 } }
            assertTrue(service.requests.toString(), service.requests.contains("/sync/itemCreate/s1"))
            // Exactly one waypoint has a global id, so only the selected row was sent and the
            // other waypoint was left alone.
            assertEquals(1, store.queryWaypoints("itemType=?", arrayOf("0")).count { it.globalId > 0 })
        }
    }

    @Test
    fun aSelectedRouteIsSentToTheSyncServiceFromTheOldRouteList() {
        withSyncService { service ->
            val act = Robolectric.buildActivity(P2PRouteListFragmentActivity::class.java).setup().get()
            val frag = act.supportFragmentManager.fragments.filterIsInstance<P2PRouteListFragment>().single()

            // Action 18 on the selected row sends that route.
            assertTrue(selectRow(frag).performIdentifierAction(18, 0))
            // the progress shown while it is sent names the sync target
            act.supportFragmentManager.executePendingTransactions()
            assertEquals("Sending to the sync service…", act.findViewById<android.widget.TextView>(R.id.tv_prg_msg).text.toString())
            // the list's store reads the route's global_id column into modifiedTime
            val globalId = { RouteStore.get(ctx).queryRoutes(null, null, null, null).single().modifiedTime }
            // The route's stored value stays at or below zero until the send has finished, and
            // only then becomes positive.
            idleUntil { globalId() > 0 }
            assertTrue(service.requests.toString(), service.requests.contains("/sync/itemCreate/s1"))
            assertTrue(globalId() > 0)
        }
    }

    @Test
    fun theOldRouteListShowsEachRoutesName() {
        // A second import of the same GPX file under another name gives the old list two routes to
        // draw.
        RouteStore.get(ctx).importRoute(ctx, ShareUtils.ExportFormat.GPX, writeGpx(ctx), "Lake route", null, null)
        val act = Robolectric.buildActivity(P2PRouteListFragmentActivity::class.java).setup().get()
        val list = act.supportFragmentManager.fragments.filterIsInstance<P2PRouteListFragment>().single().listView
        // The ListView creates its row views only after layout, so the test waits for two child
        // views rather than checking the adapter.
        idleUntil { list.childCount == 2 }
        // the list fills the room under its header and draws both rows
        assertTrue(list.isShown && list.height > act.window.decorView.height / 2)
        // Only rows that are shown and have a height are read, and the names are sorted, so the
        // check does not depend on the list's own order.
        assertEquals(listOf("Lake route", "Walk route"), (0 until list.childCount).map { list.getChildAt(it) }
            .filter { it.isShown && it.height > 0 }.map { it.findViewById<android.widget.TextView>(R.id.name).text.toString() }.sorted())
    }
}
