/*
 * Drives the compare screen under Robolectric. Two server layers are inserted, and the compare
 * screen is opened through the layer list's options menu. The pick helper finds each layer by id
 * in the expandable list, scrolls its group header into view and clicks the child. The base-layer
 * and overlay buttons decide which slot the next pick fills, so each pick has to come after its
 * button click. The map view's tiledMapLayer and tiledOverlay are then checked by id. Last, an
 * MBTiles layer with 512 px tiles is picked as base, and the test checks its tile size and that
 * the zoom lies within its levels.
 */
package com.miberen.mapapp.layers

import android.view.MenuItem
import android.widget.Button
import android.widget.ExpandableListView
import androidx.test.core.app.ApplicationProvider
import app.layers.LayerManager
import com.miberen.mapapp.CompareMapsActivity
import com.miberen.mapapp.LayersExpandableListAdapter
import com.miberen.mapapp.ManageLayersListFragmentActivity
import com.miberen.mapapp.map.mbtilesFile
import mbtiles.MBTilesMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.io.File

/**
 * Two layers compared: opened from the layer list's menu, one picked as base, the other as overlay.
 */
@RunWith(RobolectricTestRunner::class)
class CompareLayersTest {

    /**
     * A getter, so each use asks ApplicationProvider for the context instead of keeping one in a
     * field.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** Clicks the list entry of [layerId] as a user taps it; returns its group's header as shown. */
    private fun pick(activity: CompareMapsActivity, layerId: Long): String {
        val list = activity.findViewById<ExpandableListView>(android.R.id.list)
        // The adapter is set only after the compare screen has loaded its layers; without this
        // wait the cast below could meet null.
        assertTrue(TaskServiceSupport.waitFor { list.expandableListAdapter != null })
        val adapter = list.expandableListAdapter as LayersExpandableListAdapter
        // Scans every group and child in order and acts on the first child whose id matches, so a
        // layer listed in two groups is clicked in the first.
        for (g in 0 until adapter.groupCount) for (c in 0 until adapter.getChildrenCount(g)) {
            if (adapter.getChild(g, c).id == layerId) {
                val flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c))
                val groupAt = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g))
                // Selecting the group's flat position scrolls its header into view. getChildAt
                // counts from the first visible row, so a group at flat position 7 with
                // firstVisiblePosition 5 is child 2.
                list.setSelection(groupAt)
                TaskServiceSupport.waitFor { !list.isLayoutRequested }
                val header = list.getChildAt(groupAt - list.firstVisiblePosition).findViewById<android.widget.TextView>(com.miberen.mapapp.R.id.textview)
                // Makes sure the header is laid out and visible, so the returned text is what a
                // user would see.
                assertTrue(header.isShown && header.width > 0)
                // Clicks by flat position, which the list maps back to this group and child for
                // its child click handling.
                list.performItemClick(null, flat, 0)
                return header.text.toString()
            }
        }
        // Reached only when no group has a child with this id.
        throw AssertionError("layer $layerId not listed")
    }

    @Test
    fun twoLayersAreComparedAsBaseAndOverlay() {
        TaskServiceSupport.useCacheRoot(app)
        TaskServiceSupport.onWifi(app)
        val a = TestLayers.insertServerLayer(app, "http://127.0.0.1:1/a/", "Layer A", "layera")
        val b = TestLayers.insertServerLayer(app, "http://127.0.0.1:1/b/", "Layer B", "layerb")

        val layers = Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java).setup().get()
        TaskServiceSupport.waitFor { true }
        // menu 20: compare maps
        assertTrue(layers.onOptionsItemSelected(RoboMenuItem(20) as MenuItem))
        // nextStartedActivity pops the intent the menu action started, and that intent is passed
        // on so the compare screen gets the same extras.
        val open = shadowOf(layers).nextStartedActivity
        assertEquals(CompareMapsActivity::class.java.name, open.component!!.className)
        val compare = Robolectric.buildActivity(CompareMapsActivity::class.java, open).setup().get()

        // layers of one's own are listed under "User layers"
        assertEquals("User layers", pick(compare, a))
        // After the overlay button, the next pick is expected to fill the overlay slot, as the
        // assertions on layer b show.
        compare.findViewById<Button>(com.miberen.mapapp.R.id.bt_overlay).performClick()
        TaskServiceSupport.waitFor { true }
        pick(compare, b)

        assertEquals(a, compare.getMapView().tiledMapLayer!!.layerId)
        assertEquals(b, compare.getMapView().tiledOverlay!!.layerId)

        // an MBTiles base of 512 px tiles, stored as the MBTiles wizard stores it: the zoom stays within its levels
        val file = File(app.filesDir, "hills.mbtiles")
        // Zooms 0 to 14 over the whole world; the extra metadata row sets tilesize, which the
        // assertions below expect to reach the tiled layer as 512.
        mbtilesFile(file, "hills", 0, 14, "-180,-85,180,85").apply { execSQL("INSERT INTO metadata VALUES ('tilesize', '512')") }.close()
        val hills = LayerManager.getInstance(app).addMbTilesLayer(file, "Hills", MBTilesMetadata(file))!!
        compare.findViewById<Button>(com.miberen.mapapp.R.id.bt_base_layer).performClick()
        TaskServiceSupport.waitFor { true }
        pick(compare, hills.id)
        val map = compare.getMapView()
        assertEquals(512, map.tiledMapLayer!!.tileSize)
        assertTrue("zoom ${map.zoomLevel}", map.zoomLevel in hills.minZoom..hills.maxZoom)
    }
}
