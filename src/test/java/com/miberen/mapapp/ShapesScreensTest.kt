package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import app.geo2.GeometryStore
import app.geo2.LineShape
import app.geo2.PointShape
import app.info.ShapeListFragment2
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
import java.io.File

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
    fun storedShapesAreListedShownWithTheirDetailsAndExported() {
        com.miberen.mapapp.part7.freshFileProvider()
        val shapes = GeometryStore().apply {
            add(PointShape(ctx, 1, GeoPoint(47.5, 8.25)).apply { setTitle2("Hut") })
            add(LineShape(ctx, 2).apply { setTitle2("Trail"); addPoint(GeoPoint(47.5, 8.25)); addPoint(GeoPoint(47.6, 8.3)) })
        }
        val id = ShapeStore.get(ctx).insertCollection(shapes, "Valley", "two shapes")

        val list = Robolectric.buildActivity(ShapeListFragmentActivity::class.java).setup().get()
        val lv = list.findViewById<ListView>(android.R.id.list)
        waitFor { lv.adapter?.count == 1 }
        val frag = list.supportFragmentManager.fragments.filterIsInstance<ShapeListFragment2>().single()
        // a tap selects the collection; its action mode holds map, GeoJSON and KML
        fun action(menuId: Int) {
            lv.performItemClick(lv.adapter.getView(0, null, lv), 0, id)
            val mode = AbstractListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as ActionMode
            mode.menu.performIdentifierAction(menuId, 0)
        }

        action(1)
        val details = shadowOf(list).nextStartedActivity
        assertEquals(ShapeDetailsActivity::class.java.name, details.component!!.className)
        val act = Robolectric.buildActivity(ShapeDetailsActivity::class.java, details).setup().get()
        waitFor { act.findViewById<TextView>(R.id.tv_title) != null }
        assertEquals("Valley", act.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("two shapes", act.findViewById<TextView>(R.id.tv_desc).text.toString())
        assertEquals("1", act.findViewById<InlineLabelAndValueView>(R.id.info_count_paths).valueText.toString())
        assertEquals("0", act.findViewById<InlineLabelAndValueView>(R.id.info_count_polygons).valueText.toString())

        for ((menuId, name) in listOf(2 to "Valley.json", 3 to "Valley.kml")) {
            action(menuId)
            waitFor { shadowOf(list).peekNextStartedActivity() != null }
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(list).nextStartedActivity.action)
            val file = File(ctx.filesDir, "shared/$name")
            assertTrue(file.readText().contains("Trail"))
        }
    }
}
