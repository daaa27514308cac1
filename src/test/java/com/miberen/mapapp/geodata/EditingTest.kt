/*
 * Drives the waypoint, photo and route editing screens under Robolectric and checks what reaches
 * the stores. Each test seeds a store directly (WaypointStore, RouteStore or TrackRepository) and
 * builds the activity with an intent carrying the item's id. It then acts through views, menu
 * items, dialog results or touch events, and reads the store back or inspects the screen. Work
 * that finishes later is waited out with idleUntil from Fixtures. This includes layout, image
 * loading, fragment transactions and the track conversion.
 */
package com.miberen.mapapp.geodata

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import app.dialog.ShareFormatDialog
import app.geo.TrackManagerUtils
import app.layers.RouteStore
import app.layers.TrackRepository
import app.layers.WaypointStore
import app.track.GeoPoint
import app.track.Marker
import app.track.Waypoint
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.EditWaypointActivity
import com.miberen.mapapp.P2PRoutePointListActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.ViewPhotoActivity
import com.miberen.mapapp.ViewPhotoFragment
import com.miberen.mapapp.WaypointDetailsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditingTest {

    /**
     * The Robolectric application; every store, intent and resource lookup in these tests takes it
     * as context.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Runs after each test, failed ones included, calling app.layers.reopenStores.
     */
    @After
    fun close() = app.layers.reopenStores()

    @Test
    fun editedWaypointNameDescriptionAndIconAreSaved() {
        val store = WaypointStore.get(ctx)
        // The returned id is both what the screen is told to load under "wpId" and what the store
        // is read back with.
        val id = store.insertWaypoint(Waypoint("Hut", 12.1, -86.2, 0L))
        val act = Robolectric.buildActivity(EditWaypointActivity::class.java,
            Intent(ctx, EditWaypointActivity::class.java).putExtra("wpId", id)).setup().get()

        // Text is set straight into the fields, as typing would leave it; nothing is saved until
        // the menu action below.
        act.findViewById<EditText>(R.id.et_name).setText("Mountain hut")
        act.findViewById<EditText>(R.id.et_desc).setText("open in summer")
        // the icon picker answers with the chosen symbol index
        act.onDialogResult(1, 7, null)
        // The menu item with id 1609 is the action the assertions expect to have saved: name,
        // description, the symbol index 7 from the dialog result, and the screen finishing.
        act.onOptionsItemSelected(RoboMenuItem(1609))

        // !! makes a missing row fail here rather than inside an assertion.
        val wp = store.findById(id)!!
        assertEquals("Mountain hut", wp.name)
        assertEquals("open in summer", wp.description)
        assertEquals(7, wp.index)
        assertTrue(act.isFinishing)
    }

    @Test
    fun waypointMarkedOnTheMapIsNamedAndSaved() {
        // the map's marked-location sheet hands the point over as "wp"
        val intent = Intent(ctx, AddWaypointFromMapActivity::class.java).putExtra("wp", Waypoint("Waypoint 1", 12.4, -86.0, 0L))
        // setup() runs the activity through create, start and resume, so the form is inflated
        // before the checks.
        val act = Robolectric.buildActivity(AddWaypointFromMapActivity::class.java, intent).setup().get()
        // the form the code fills is on screen, not only Save
        idleUntil { act.findViewById<View>(R.id.fab_save).height > 0 }
        // Each form view must be shown and have a non-zero size; its resource entry name is the
        // failure message, so a failing view is named.
        for (id in listOf(R.id.bt_icon, R.id.tv_coords, R.id.wp_name, R.id.wp_desc)) act.findViewById<View>(id).run {
            assertTrue(resources.getResourceEntryName(id), isShown && width > 0 && height > 0)
        }
        // Coordinates print to four decimals with a hemisphere letter: latitude 12.4 becomes
        // 12.4000° N and longitude -86.0 becomes 86.0000° W, the sign turned into W.
        assertEquals("12.4000° N 86.0000° W", act.findViewById<TextView>(R.id.tv_coords).text.toString())
        act.findViewById<EditText>(R.id.wp_name).setText("Ferry")
        act.findViewById<View>(R.id.fab_save).performClick()

        // single() fails if the save made none or several rows with itemType 0.
        val wp = WaypointStore.get(ctx).queryWaypoints("itemType=?", arrayOf("0")).single()
        assertEquals("Ferry", wp.name)
        // The longitude is a Double read back from the store, so it is compared within 1e-6.
        assertEquals(-86.0, wp.longitude, 1e-6)
        assertTrue(act.isFinishing)
    }

    /**
     * NATIVE graphics mode makes views draw real pixels into bitmaps, which the edge search below
     * depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun waypointDetailsShowNameAltitudeAndPhotoAndOfferSharing() {
        val store = WaypointStore.get(ctx)
        // 2100.0 is the altitude, giving the details screen a value to show in tv_alt.
        val id = store.insertWaypoint(Waypoint("Summit", 12.3, -86.4, 2100.0, 0L))
        // Cleared before the photo is written, so the file provider's cached roots are built from
        // this test's folders.
        freshFileProvider()
        // photos stand in the pictures folder, which the app's file provider serves
        val photo = File(app.geo.PhotoUtils.getPicturesDir(ctx)!!.apply { mkdirs() }, "summit.png")
        // black on the left half, white on the right
        val halves = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK); Canvas(this).apply { clipRect(100, 0, 200, 100); drawColor(Color.WHITE) } }
        // PNG is lossless, so the black and white halves survive the write exactly.
        photo.outputStream().use { halves.compress(Bitmap.CompressFormat.PNG, 100, it) }
        store.addPhoto(id, photo)
        // Android creates Picasso's provider at start, which hands Picasso.get() the context
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)

        // The details screen takes the id under "wp.id", not the "wpId" the editor takes.
        val act = Robolectric.buildActivity(WaypointDetailsActivity::class.java,
            Intent(ctx, WaypointDetailsActivity::class.java).putExtra("wp.id", id)).setup().get()
        // The photo fragment is added after setup() returns, so the looper runs until it is in the
        // fragment manager.
        idleUntil { act.supportFragmentManager.fragments.any { it is ViewPhotoFragment } }

        assertEquals("Summit", act.findViewById<TextView>(R.id.tv_name).text.toString())
        // With a photo attached the view flipper is expected on its first child; the next test
        // shows the map when there is none.
        assertEquals(0, act.findViewById<ViewFlipper>(R.id.viewflipper).displayedChild)
        assertTrue(act.findViewById<TextView>(R.id.tv_alt).text.isNotBlank())
        val photoFrag = act.supportFragmentManager.fragments.filterIsInstance<ViewPhotoFragment>().single()

        // a tap on the photo opens it full screen
        photoFrag.requireView().findViewById<View>(R.id.iv_photo).performClick()
        // Robolectric records started activities instead of launching them, so the click's intent
        // is read from the shadow.
        val full = shadowOf(act).nextStartedActivity
        assertEquals(ViewPhotoActivity::class.java.name, full.component?.className)
        // The viewer is built from the recorded intent, so it gets exactly the extras the details
        // screen sent.
        val viewer = Robolectric.buildActivity(ViewPhotoActivity::class.java, full).setup().get()
        val image = viewer.findViewById<android.widget.ImageView>(R.id.iv)
        idleUntil { image.drawable != null }
        assertTrue(image.drawable != null)
        // The viewer's action bar title carries the waypoint's name.
        assertEquals("Summit", viewer.supportActionBar!!.title)
        // a pinch at the middle zooms the photo in; the finger left on it then pans from where it stands
        idleUntil { image.width > 0 && image.drawable.intrinsicWidth > 1 }
        // edge() draws the image view into a bitmap and returns the first x on its middle row
        // whose red channel exceeds 128. That is where the photo's black half turns white, and
        // first() throws if no such pixel exists.
        fun edge() = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888).also { image.draw(Canvas(it)) }
            .let { b -> (0 until b.width).first { Color.red(b.getPixel(it, b.height / 2)) > 128 } }
        val cx = image.width / 2f
        val cy = image.height / 2f
        val start = edge()
        // One timestamp serves every event, since the gestures are judged by pointer positions
        // only.
        val t = android.os.SystemClock.uptimeMillis()
        // touch() dispatches one MotionEvent at height cy straight to the image view. It has one
        // finger per x given, with pointer ids 0, 1, … in order.
        fun touch(action: Int, vararg xs: Float) = image.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs.size,
            Array(xs.size) { i -> MotionEvent.PointerProperties().apply { this.id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(xs.size) { i -> MotionEvent.PointerCoords().apply { x = xs[i]; y = cy; pressure = 1f; size = 1f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        // Android starts a pinch once the fingers are about 27 mm apart
        touch(MotionEvent.ACTION_DOWN, cx - 100)
        // The second finger's index 1 is packed into the action's index bits, as
        // ACTION_POINTER_DOWN requires. The fingers start 200 px apart, at cx - 100 and cx + 100.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cx + 100)
        // The fingers spread symmetrically around cx from 260 to 440 px apart in steps of 60.
        for (half in listOf(130f, 160f, 190f, 220f)) touch(MotionEvent.ACTION_MOVE, cx - half, cx + half)
        // The black-white boundary lies at the photo's middle, the pinch's focus, so zooming must
        // leave it within 3 px of its start.
        assertEquals(start.toFloat(), edge().toFloat(), 3f)
        // With no index bits this lifts pointer index 0, leaving the finger at cx + 220 down.
        touch(MotionEvent.ACTION_POINTER_UP, cx - 220, cx + 220)
        // The remaining finger moves from cx + 220 to cx + 230. A pan measured from where it
        // stands shifts the image by 10 px.
        touch(MotionEvent.ACTION_MOVE, cx + 230)
        touch(MotionEvent.ACTION_UP, cx + 230)
        // The edge must have moved right by those 10 px, within 3.
        assertEquals(start + 10f, edge().toFloat(), 3f)

        // Menu item id 5 is the one the following checks expect to open the share format dialog.
        act.onOptionsItemSelected(RoboMenuItem(5))
        idleUntil { act.supportFragmentManager.fragments.any { it is ShareFormatDialog } }
        val share = act.supportFragmentManager.fragments.filterIsInstance<ShareFormatDialog>().single()
        // The dialog gets the ids to share as the "dbItemIDs" long array, which must hold this
        // waypoint's id alone.
        assertEquals(id, share.requireArguments().getLongArray("dbItemIDs")!!.single())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone as wide as most: the toolbar's action leaves the title room
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun waypointDetailsWithoutPhotoShowTheMapAndTheNameInTheHeader() {
        // the map screen has saved the layer the header map shows
        val layer = app.layers.LayerManager.getInstance(ctx).getLayerWithFallback(ctx, -1L, true)!!
        // commit() writes the preference synchronously, so the value is stored before the details
        // screen is created.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("map.layer.id", layer.id).commit()
        // No photo is attached, so the header is expected to show the map.
        val id = WaypointStore.get(ctx).insertWaypoint(Waypoint("Hut", 12.3, -86.4, 0L))
        val act = Robolectric.buildActivity(WaypointDetailsActivity::class.java,
            Intent(ctx, WaypointDetailsActivity::class.java).putExtra("wp.id", id)).setup().get()
        val header = act.findViewById<View>(R.id.frag_container)
        // The map view appears inside frag_container only after setup() returns, so the test waits
        // for it.
        idleUntil { header.findViewById<View>(R.id.mapview) != null }
        val map = header.findViewById<View>(R.id.mapview)
        assertTrue(map.isShown && map.width > 0 && map.height > 0)
        // the name is drawn as the collapsing toolbar's title: the header looks different without it
        val bar = act.findViewById<com.google.android.material.appbar.CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        // drawn() renders the collapsing toolbar at its current size into a fresh bitmap.
        fun drawn() = Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888).also { bar.draw(Canvas(it)) }
        val named = drawn()
        // Clearing the title and drawing again must change the pixels, which shows the title was
        // actually drawn.
        bar.title = ""
        assertTrue(!named.sameAs(drawn()))
    }

    @Test
    fun routePointsAreDeletedReversedUndoneAndSaved() {
        val store = RouteStore.get(ctx)
        val pts = listOf(GeoPoint(12.0, -86.0), GeoPoint(12.1, -86.1), GeoPoint(12.2, -86.2), GeoPoint(12.3, -86.3))
        // Latitudes 12.0 to 12.3 tell the four points apart in the final check.
        val id = store.saveRoute(Marker("Loop"), pts)
        val act = Robolectric.buildActivity(P2PRoutePointListActivity::class.java,
            Intent(ctx, P2PRoutePointListActivity::class.java).putExtra("route_id", id)).setup().get()

        // contextItem builds a menu item whose menu info carries a list position, as a long-press
        // on a row hands to onContextItemSelected; the View in it is a fresh one.
        fun contextItem(itemId: Int, pos: Int) = object : RoboMenuItem(itemId) {
            override fun getMenuInfo() = AdapterView.AdapterContextMenuInfo(View(ctx), pos, pos.toLong())
        }
        // Trace: deleting position 1 leaves 12.0, 12.2, 12.3. Reversing gives 12.3, 12.2, 12.0,
        // and deleting position 0 leaves 12.2, 12.0. Undo restores 12.3, 12.2, 12.0, which the
        // final assertion expects.
        act.onContextItemSelected(contextItem(0, 1))   // delete the second point
        act.onOptionsItemSelected(RoboMenuItem(4))    // reverse
        act.onContextItemSelected(contextItem(0, 0))   // delete the (now) first point
        act.onOptionsItemSelected(RoboMenuItem(2))    // undo that delete
        // After the undo the list still differs from the stored route, so the activity must still
        // count itself changed.
        assertTrue(act.dirty)
        act.onOptionsItemSelected(RoboMenuItem(1609)) // save

        // Reading latitudes back checks both which points survived and their order.
        assertEquals(listOf(12.3, 12.2, 12.0), store.getRoutePoints(id)!!.map { it.latitude })
    }

    @Test
    fun trackIsConvertedToARoute() {
        // The GPX fixture holds one track, Walk, whose first point lies at latitude 12.100;
        // first() takes the first imported track's id.
        val trackId = TrackRepository.get(ctx).importFromUri(ctx, ShareUtils.ExportFormat.GPX, writeGpx(ctx), null, null, null)!!.first()
        // -1 marks that the callback has not run yet; idleUntil waits for a positive id.
        var routeId = -1L
        // The conversion runs in the background and hands the new route's id to the callback.
        TrackManagerUtils.doConvertToRouteAsync(ctx, trackId, false) { routeId = it }
        idleUntil { routeId > 0 }

        val info = RouteStore.get(ctx).getRouteInfo(routeId)!!
        // The route's name is the failure message and must contain the track's name.
        assertTrue(info.name, info.name!!.contains("Walk"))
        assertEquals(12.100, RouteStore.get(ctx).getRoutePoints(routeId)!!.first().latitude, 1e-6)
    }
}
