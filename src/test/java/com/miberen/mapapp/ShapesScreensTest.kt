package com.miberen.mapapp

import android.content.Context
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import app.geo2.GeometryStore
import app.geo2.LineShape
import app.geo2.PointShape
import app.info.GeoJsonReader
import app.layers.ShapeStore
import app.track.GeoPoint
import com.miberen.mapapp.shapes.ShapeDetailsActivity
import com.miberen.mapapp.shapes.ShapeListFragmentActivity
import com.miberen.mapapp.view.InlineLabelAndValueView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShapesScreensTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }

    @Test
    fun storedShapesAreListedAndATapShowsTheirDetails() {
        val shapes = GeometryStore().apply {
            add(PointShape(ctx, 1, GeoPoint(47.5, 8.25)).apply { setTitle2("Hut") })
            add(LineShape(ctx, 2).apply { setTitle2("Trail"); addPoint(GeoPoint(47.5, 8.25)); addPoint(GeoPoint(47.6, 8.3)) })
        }
        val id = ShapeStore.get(ctx).insertCollection(shapes, "Valley", "two shapes")

        val list = Robolectric.buildActivity(ShapeListFragmentActivity::class.java).setup().get()
        val lv = list.findViewById<ListView>(android.R.id.list)
        waitFor { lv.adapter?.count == 1 }
        lv.performItemClick(lv.adapter.getView(0, null, lv), 0, id)
        val details = shadowOf(list).nextStartedActivity
        assertEquals(ShapeDetailsActivity::class.java.name, details.component!!.className)

        val act = Robolectric.buildActivity(ShapeDetailsActivity::class.java, details).setup().get()
        waitFor { act.findViewById<TextView>(R.id.tv_title) != null }
        assertEquals("Valley", act.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("two shapes", act.findViewById<TextView>(R.id.tv_desc).text.toString())
        assertEquals("1", act.findViewById<InlineLabelAndValueView>(R.id.info_count_paths).valueText.toString())
        assertEquals("0", act.findViewById<InlineLabelAndValueView>(R.id.info_count_polygons).valueText.toString())

        // the list's GeoJSON and KML actions export the stored collection through the store
        val store = ShapeStore.get(ctx)
        val kml = store.exportItems(ctx, ShareUtils.ExportFormat.KML, ctx.cacheDir, "Valley", longArrayOf(id))!!
        assertEquals("Valley.kml", kml.name)
        assertTrue(kml.readText().contains("<name>Trail</name>"))
        val json = store.exportItems(ctx, ShareUtils.ExportFormat.JSON, ctx.cacheDir, "Valley", longArrayOf(id))!!
        assertEquals(2, GeoJsonReader(ctx).parseString(ctx, json.readText()).allObjects.size)
    }
}
