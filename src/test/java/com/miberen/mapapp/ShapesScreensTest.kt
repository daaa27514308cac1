/*
 * Exercises the shape screens end to end under Robolectric: stored shape collections are listed,
 * opened in a details screen, exported as GeoJSON and KML, and a shape tapped on the details map
 * is opened in the style editor. The @Before hook empties the shared shape store, so each test
 * sees only the collections it inserts. Screens are driven by polling with waitFor, which keeps
 * draining the main looper until a condition holds. The style tests render the preview map with
 * frame and compare pixels, because the map positions its shapes only when a frame is drawn.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.geo2.GeometryStore
import app.geo2.LineShape
import app.geo2.PointShape
import app.info.ShapeListFragment2
import app.layers.ShapeStore
import app.track.FloatPoint
import app.track.GeoPoint
import com.miberen.mapapp.shapes.EditGDObjectStylePropertiesWithMapActivity
import com.miberen.mapapp.shapes.ShapeDetailsActivity
import com.miberen.mapapp.shapes.ShapeListFragmentActivity
import com.miberen.mapapp.view.InlineLabelAndValueView
import com.miberen.mapapp.view.WideSeekbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Runs on Robolectric, so activities, the main looper and drawing are simulated within the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ShapesScreensTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Polls for up to 10 seconds. Each pass drains the main looper and then re-checks the
     * condition, so work posted back from worker threads can land. It throws AssertionError if the
     * condition is still false when the time runs out.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }

    /** The shape store stays open across tests: each test lists only the shapes it stores. */
    @Before
    fun noStoredShapes() = ShapeStore.get(ctx).let { it.deleteItems(it.queryItems(null, null)) }

    @Test
    fun storedShapesAreListedShownWithTheirDetailsAndExported() {
        com.miberen.mapapp.geodata.freshFileProvider()
        val shapes = GeometryStore().apply {
            add(PointShape(ctx, 1, GeoPoint(47.5, 8.25)).apply { setTitle2("Hut") })
            add(LineShape(ctx, 2).apply { setTitle2("Trail"); addPoint(GeoPoint(47.5, 8.25)); addPoint(GeoPoint(47.6, 8.3)) })
        }
        // The returned row id is passed to performItemClick below, so the click selects this
        // collection.
        val id = ShapeStore.get(ctx).insertCollection(shapes, "Valley", "two shapes")

        val list = Robolectric.buildActivity(ShapeListFragmentActivity::class.java).setup().get()
        val lv = list.findViewById<ListView>(android.R.id.list)
        // The list fills asynchronously, and the @Before hook guarantees that this collection is
        // its only row.
        waitFor { lv.adapter?.count == 1 }
        // single() fails unless exactly one ShapeListFragment2 is attached.
        val frag = list.supportFragmentManager.fragments.filterIsInstance<ShapeListFragment2>().single()
        // a tap selects the collection; its action mode holds map, GeoJSON and KML
        fun action(menuId: Int) {
            // Each call clicks the row first, so every menu id runs against a fresh selection.
            lv.performItemClick(lv.adapter.getView(0, null, lv), 0, id)
            // Reads the private actionMode field by reflection, so this line breaks if the field
            // on AbstractListFragment is renamed or retyped.
            val mode = AbstractListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as ActionMode
            mode.menu.performIdentifierAction(menuId, 0)
        }

        // Menu id 1 is the one that starts ShapeDetailsActivity, as the next assertions check.
        action(1)
        val details = shadowOf(list).nextStartedActivity
        assertEquals(ShapeDetailsActivity::class.java.name, details.component!!.className)
        val act = Robolectric.buildActivity(ShapeDetailsActivity::class.java, details).setup().get()
        waitFor { act.findViewById<TextView>(R.id.tv_title) != null }
        assertEquals("Valley", act.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("two shapes", act.findViewById<TextView>(R.id.tv_desc).text.toString())
        // One LineShape and no polygon were stored, so the path count is 1 and the polygon count
        // is 0.
        assertEquals("1", act.findViewById<InlineLabelAndValueView>(R.id.info_count_paths).valueText.toString())
        assertEquals("0", act.findViewById<InlineLabelAndValueView>(R.id.info_count_polygons).valueText.toString())
        // each value is shown beside its label
        shadowOf(Looper.getMainLooper()).idle()
        // Each info row is a ViewGroup whose child 0 is the label and child 1 the value. The label
        // string doubles as the failure message, so a failing row names itself.
        for ((view, label) in listOf(R.id.info_center to "Center", R.id.info_bbox to "Bounding box", R.id.info_count_objects to "Objects",
                R.id.info_count_points to "Points", R.id.info_count_paths to "Path", R.id.info_count_polygons to "Polygon", R.id.info_count_multipolygons to "Multipolygon")) {
            val row = act.findViewById<android.view.ViewGroup>(view)
            val (l, v) = row.getChildAt(0) as TextView to row.getChildAt(1) as TextView
            assertEquals(label, l.text.toString())
            assertTrue(label, l.isShown && l.width > 0 && v.isShown && v.width > 0 && v.height > 0)
        }

        // Menu ids 2 and 3 export the collection into filesDir/shared under its title, "Valley",
        // plus .json or .kml. Each export ends in a chooser intent, and the file is checked for
        // the line's title.
        for ((menuId, name) in listOf(2 to "Valley.json", 3 to "Valley.kml")) {
            action(menuId)
            waitFor { shadowOf(list).peekNextStartedActivity() != null }
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(list).nextStartedActivity.action)
            val file = File(ctx.filesDir, "shared/$name")
            assertTrue(file.readText().contains("Trail"))
        }
    }

    /**
     * Expects exactly one TileMapPreviewFragment on the screen and returns its first map view.
     */
    private fun preview(a: FragmentActivity) = a.supportFragmentManager.fragments.filterIsInstance<TileMapPreviewFragment>().single().getMapView(0)

    /**
     * Renders the view into an ARGB_8888 bitmap of its own size, so pixels can be read back.
     */
    private fun frame(m: MapView) = (m as View).let { v -> Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) } }

    /** Stores [shapes], opens the details of the collection, taps its shape at 47.5/8.25 on the details map and presses "edit style": the intent that press starts. */
    private fun editStyleOfTappedShape(shapes: GeometryStore, name: String): Intent {
        // This overload stores the collection without a description.
        val id = ShapeStore.get(ctx).insertCollection(shapes, name)
        val details = Robolectric.buildActivity(ShapeDetailsActivity::class.java, Intent().putExtra("shapeId", id)).setup().get()
        // the map places the shape when it draws a frame (Robolectric draws none); a tap on it shows its info page
        waitFor { (preview(details) as View).width > 0 }
        frame(preview(details))
        // The !! fails the test if 47.5/8.25 does not map to a pixel.
        val p = preview(details).latLonToPixel(47.5, 8.25, FloatPoint(), true)!!
        val t = SystemClock.uptimeMillis()
        (preview(details) as View).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        waitFor { details.findViewById<View>(R.id.btEditStyle) != null }
        details.findViewById<View>(R.id.btEditStyle).performClick()
        return shadowOf(details).nextStartedActivity
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, which the colour comparisons depend
     * on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aShapeTappedInTheDetailsMapGetsItsStyleEditedWithItsMap() {
        val started = editStyleOfTappedShape(GeometryStore().apply { add(PointShape(ctx, 7, GeoPoint(47.5, 8.25)).apply { setTitle2("Hut") }) }, "Huts")
        assertEquals(EditGDObjectStylePropertiesWithMapActivity::class.java.name, started.component!!.className)
        val editor = Robolectric.buildActivity(EditGDObjectStylePropertiesWithMapActivity::class.java, started).setup().get()
        // Waits for more than one colour swatch, so that getChildAt(1) below exists.
        waitFor { editor.findViewById<RecyclerView>(R.id.recyclerviewMarkerColor)?.childCount ?: 0 > 1 }
        // a point has marker settings only; the preview shows it at its centre
        assertEquals(View.GONE, editor.findViewById<View>(R.id.containerOutline).visibility)
        assertEquals(47.5, preview(editor).getMapCenter().latitude, 1e-6)
        // a marker colour chosen in the editor redraws the shape in the preview in that colour
        val at = preview(editor).latLonToPixel(47.5, 8.25, FloatPoint(), true)!!
        // Samples the pixel under the point before a colour is chosen, then compares it with the
        // same pixel after the second swatch is clicked.
        val before = frame(preview(editor)).getPixel(at.x.toInt(), at.y.toInt())
        editor.findViewById<RecyclerView>(R.id.recyclerviewMarkerColor).getChildAt(1).performClick()
        assertNotEquals(before, frame(preview(editor)).getPixel(at.x.toInt(), at.y.toInt()))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theWidthSliderWidensATappedLineInTheStylePreviewKeepingItsOpacity() {
        // The line runs due east along latitude 47.5, from 8.2 to 8.3, so 8.25 is its midpoint and
        // is where the tap lands.
        val line = LineShape(ctx, 8).apply { setTitle2("Trail"); addPoint(GeoPoint(47.5, 8.2)); addPoint(GeoPoint(47.5, 8.3)) }
        val editor = Robolectric.buildActivity(EditGDObjectStylePropertiesWithMapActivity::class.java, editStyleOfTappedShape(GeometryStore().apply { add(line) }, "Trails")).setup().get()
        val width = editor.findViewById<WideSeekbar>(R.id.wsStrokeWidth)
        // A non-null valueMapper is taken as the width slider being ready to accept input.
        waitFor { width.valueMapper != null && (preview(editor) as View).width > 0 }
        // the line's colour at its middle, and how many pixels across the line show it
        val at = preview(editor).latLonToPixel(47.5, 8.25, FloatPoint(), true)!!
        // Counts every pixel in the vertical column through the midpoint that matches the
        // midpoint's colour. The line is horizontal, so this count measures its stroke width.
        fun across(b: Bitmap) = b.getPixel(at.x.toInt(), at.y.toInt()).let { c -> (0 until b.height).count { b.getPixel(at.x.toInt(), it) == c } }
        val before = frame(preview(editor))
        // the opacity slider opens at the line's opacity
        val opacity = editor.findViewById<WideSeekbar>(R.id.wsStrokeOpacity).getChildAt(1) as SeekBar
        assertTrue(opacity.isShown && opacity.width > 0)
        // Progress is the opacity scaled to 0–100 and rounded, so an opacity of 0.75 gives 75.
        assertEquals(Math.round(line.opacity * 100), opacity.progress)
        // a tap at the right end of the width slider moves it to the widest stroke
        val bar = width.getChildAt(1).apply { assertTrue(isShown && this.width > 0) }
        val t = SystemClock.uptimeMillis()
        // DOWN and UP at the slider's last pixel column and vertical centre make a tap at its
        // right end.
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) bar.dispatchTouchEvent(MotionEvent.obtain(t, t, a, bar.width - 1f, bar.height / 2f, 0))
        val after = frame(preview(editor))
        // The stroke must grow by more than 4 pixels. The message shows the before and after
        // counts.
        assertTrue("${across(before)} -> ${across(after)}", across(after) > across(before) + 4)
        // The same midpoint colour before and after shows that widening left the colour and
        // opacity unchanged.
        assertEquals(before.getPixel(at.x.toInt(), at.y.toInt()), after.getPixel(at.x.toInt(), at.y.toInt()))
    }
}
