/*
 * Robolectric tests for stored offline areas: their details, their cache coverage, and the rename,
 * delete and update actions in the cached-areas list. Each test makes a server layer and a bulk
 * download over the same box, 2 x 2 tiles at zoom 2. It either writes tile files into the layer's
 * cache itself or lets the task service fetch them from a LocalTileServer. The list tests select
 * the newest area with selectFirstArea, then run actions on it through action(), which reads the
 * fragment's private action mode. TaskServiceSupport.waitFor polls the store, the files and the
 * task service until the work is done.
 */
package com.miberen.mapapp.layers

import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.dialog.NameInputDialog
import com.miberen.mapapp.CachedMapsListFragment
import com.miberen.mapapp.CachedMapsListFragmentActivity
import app.dialog.CheckboxDialog
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.layers.BulkDownloadStore
import app.layers.LayerManager
import app.track.BoundingBox
import com.miberen.mapapp.CacheCoverageFragmentActivity
import com.miberen.mapapp.CachedMapDetailsFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.StorageHelper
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
 * A stored offline area: its details, and from there how much of it is in the tile cache.
 */
@RunWith(RobolectricTestRunner::class)
class CachedAreasTest {

    @Test
    fun areaDetailsAndCoverage() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        TaskServiceSupport.useCacheRoot(ctx)
        val layerId = TestLayers.insertServerLayer(ctx, "http://127.0.0.1:1/osm/", "Area tiles", "areatiles")
        val layer = LayerManager.getInstance(ctx).getLayer(ctx, layerId)!!
        // a box of 2 x 2 tiles at zoom 2, one of them stored
        val bbox = BoundingBox(10.0, 10.0, -10.0, -10.0)
        // The two 2s are the zoom range that the details screen shows as "2 - 2".
        val id = BulkDownloadStore.get(ctx).insertBboxDownload(ctx, "Area", null, layer, bbox, 2, 2, 1f, 4, 1, 0, 0, 1000)
        val dir = StorageHelper.getTileCacheFile(ctx, layer)!!
        // The path is zoom/x/y.png, which makes one of the box's four tiles present in the cache,
        // so coverage is expected to read "1 of 4".
        File(dir, "2/1/1.png").apply { parentFile!!.mkdirs(); writeText("tile") }

        val details = Robolectric.buildActivity(CachedMapDetailsFragmentActivity::class.java,
            Intent(ctx, CachedMapDetailsFragmentActivity::class.java).putExtra("blk_id", id)).setup().get()
        assertEquals("Area", details.findViewById<TextView>(R.id.tv_name3).text.toString())
        assertEquals("2 - 2", details.findViewById<TextView>(R.id.tv_zoom_range).text.toString())

        // menu 1: coverage
        details.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(1))
        // The coverage screen is started with an intent; the test takes that intent and builds the
        // activity from it, so the area's id reaches the screen.
        val open = shadowOf(details).nextStartedActivity
        assertEquals(CacheCoverageFragmentActivity::class.java.name, open.component!!.className)
        val coverage = Robolectric.buildActivity(CacheCoverageFragmentActivity::class.java, open).setup().get()
        val text = coverage.findViewById<TextView>(R.id.tv_coverage)
        // waitFor returns whether the condition became true, and the assertion fails if it never
        // does.
        assertTrue(TaskServiceSupport.waitFor { text.text.toString().contains("1 of 4") })
    }

    /** Opens the cached-areas list and selects its first (newest) area with a tap, which starts the action bar. */
    private fun selectFirstArea(): CachedMapsListFragment {
        val activity = Robolectric.buildActivity(CachedMapsListFragmentActivity::class.java).setup().get()
        val list = activity.supportFragmentManager.fragments.filterIsInstance<CachedMapsListFragment>().first()
        val rows = list.requireView().findViewById<RecyclerView>(android.R.id.list)
        assertTrue(TaskServiceSupport.waitFor { (rows.adapter?.itemCount ?: 0) >= 1 })
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The result is ignored; the condition is already true, so this call only lets work queued
        // by the tap run before the list is returned.
        TaskServiceSupport.waitFor { true }
        return list
    }

    /** Runs the list's action [itemId] on the selected area, as a tap in the action bar does. */
    private fun action(list: CachedMapsListFragment, itemId: Int) {
        // actionMode is private to CachedMapsListFragment and is read by reflection; it is set
        // only after selectFirstArea's tap.
        val f = CachedMapsListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }
        val mode = f.get(list) as androidx.appcompat.view.ActionMode
        // performIdentifierAction returns false if the menu has no item with that id, so the
        // assertion catches a wrong action number.
        assertTrue((mode.menu as androidx.appcompat.view.menu.MenuBuilder).performIdentifierAction(itemId, 0))
        TaskServiceSupport.waitFor { true }
    }

    @Test
    fun areaIsRenamedAndDeletedWithItsTilesFromTheList() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        TaskServiceSupport.useCacheRoot(ctx)
        // The returned task service handle is kept so the delete check can also wait for
        // tasks.isIdle.
        val tasks = TaskServiceSupport.bindTaskService(ctx)
        val layerId = TestLayers.insertServerLayer(ctx, "http://127.0.0.1:1/osm/", "Area tiles", "areatiles")
        val layer = LayerManager.getInstance(ctx).getLayer(ctx, layerId)!!
        val store = BulkDownloadStore.get(ctx)
        val id = store.insertBboxDownload(ctx, "Area", null, layer, BoundingBox(10.0, 10.0, -10.0, -10.0), 2, 2, 1f, 4, 1, 0, 0, 1000)
        // The tile file is kept so the delete check below can confirm that it was removed from
        // disk.
        val tile = File(StorageHelper.getTileCacheFile(ctx, layer)!!, "2/1/1.png").apply { parentFile!!.mkdirs(); writeText("tile") }

        // newest first: the area inserted here is the first row
        val list = selectFirstArea()
        val activity = list.requireActivity()

        // action 3: rename
        action(list, 3)
        val rename = activity.supportFragmentManager.fragments.filterIsInstance<NameInputDialog>().first()
        rename.dialog!!.findViewById<EditText>(R.id.et_name).setText("Renamed")
        (rename.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TaskServiceSupport.waitFor { store.getDownload(id)?.name == "Renamed" })

        // action 1: delete, with its tiles
        action(list, 1)
        val confirm = activity.supportFragmentManager.fragments.filterIsInstance<CheckboxDialog>().first()
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The check requires the store row and the tile file to be gone, and the task service to
        // be idle, so deleting the tiles has finished as well.
        assertTrue("area deleted", TaskServiceSupport.waitFor { store.getDownload(id) == null && !tile.exists() && tasks.isIdle })
    }

    @Test
    fun downloadedAreaTilesAreTheLayersCacheAndGoWithTheArea() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The cache root returned by useCacheRoot is registered with block counts, so the
        // downloads see free space on it.
        org.robolectric.shadows.ShadowStatFs.registerStats(TaskServiceSupport.useCacheRoot(ctx), 100_000, 50_000, 50_000)
        TaskServiceSupport.onWifi(ctx)
        val tasks = TaskServiceSupport.bindTaskService(ctx)
        // The server is stopped in the finally block, so it stops even when an assertion fails.
        val server = com.miberen.mapapp.stub.LocalTileServer().start()
        try {
            val layerId = TestLayers.insertServerLayer(ctx, server.baseUrl + "/osm/", "Area tiles", "areatiles")
            val layer = LayerManager.getInstance(ctx).getLayer(ctx, layerId)!!
            val store = BulkDownloadStore.get(ctx)
            // 2 x 2 tiles at zoom 2, downloaded in the task service
            val id = store.insertBboxDownload(ctx, "Area", null, layer, BoundingBox(10.0, 10.0, -10.0, -10.0), 2, 2, 1f, 4, 0, 0, 0, 0)
            // Opening the progress screen with the area's id under "toRestart_blDlInfoId" is what
            // starts the download here.
            Robolectric.buildActivity(com.miberen.mapapp.BulkDownloadProgressFragmentActivity::class.java,
                Intent(ctx, com.miberen.mapapp.BulkDownloadProgressFragmentActivity::class.java).putExtra("toRestart_blDlInfoId", id)).setup()
            // This is the longest wait in the file, 20000, because all four tiles are fetched from
            // the local server before the count reaches 4.
            assertTrue("downloaded", TaskServiceSupport.waitFor(20_000) { store.getDownload(id)!!.filesDownloaded == 4L && tasks.isIdle })

            // the layer's details and the area's coverage count them
            val details = Robolectric.buildActivity(com.miberen.mapapp.ManageLayerDetailsFragmentActivity::class.java,
                Intent(ctx, com.miberen.mapapp.ManageLayerDetailsFragmentActivity::class.java).putExtra("layerId", layerId)).setup().get()
            // 4 tiles and the .nomedia files of the 4 folders the downloads made
            assertTrue("cache counted", TaskServiceSupport.waitFor { details.findViewById<TextView>(R.id.tv_tilecount).text.toString() == "8" })
            val coverage = Robolectric.buildActivity(CacheCoverageFragmentActivity::class.java,
                Intent(ctx, CacheCoverageFragmentActivity::class.java).putExtra("_id", id)).setup().get()
            // All four tiles of the box are now in the layer's cache, so coverage reads "4 of 4",
            // where the first test's single file gave "1 of 4".
            assertTrue(TaskServiceSupport.waitFor { coverage.findViewById<TextView>(R.id.tv_coverage).text.toString().contains("4 of 4") })

            // deleting the area with its tiles from the list removes them
            val list = selectFirstArea()
            val activity = list.requireActivity()
            action(list, 1)
            val confirm = activity.supportFragmentManager.fragments.filterIsInstance<CheckboxDialog>().first()
            (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The cache directory is looked up again here and walked for any remaining .png file,
            // so a tile left in any subfolder fails the check.
            val cacheDir = StorageHelper.getTileCacheFile(ctx, layer)!!
            assertTrue("tiles deleted", TaskServiceSupport.waitFor {
                store.getDownload(id) == null && cacheDir.walk().none { it.name.endsWith(".png") } && tasks.isIdle })
        } finally {
            server.stop()
        }
    }

    @Test
    fun areaIsUpdatedFromTheTilesInTheCache() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        org.robolectric.shadows.ShadowStatFs.registerStats(TaskServiceSupport.useCacheRoot(ctx), 100_000, 50_000, 50_000)
        val tasks = TaskServiceSupport.bindTaskService(ctx)
        val layerId = TestLayers.insertServerLayer(ctx, "http://127.0.0.1:1/osm/", "Area tiles", "areatiles")
        val layer = LayerManager.getInstance(ctx).getLayer(ctx, layerId)!!
        val store = BulkDownloadStore.get(ctx)
        // 2 x 2 tiles at zoom 2, stored as empty; two of them are where downloads put them
        val id = store.insertBboxDownload(ctx, "Area", null, layer, BoundingBox(10.0, 10.0, -10.0, -10.0), 2, 2, 1f, 4, 0, 0, 0, 0)
        // Two tiles, with x of 1 and 2 and both other arguments fixed, are written at the paths
        // the layer itself gives. They are created under the cache root, where the update is
        // expected to find them.
        for (x in 1..2L) File(StorageHelper.getCacheRootDir(ctx), layer.getTileLocalPath(x, 1, 2)!!).apply { parentFile!!.mkdirs(); writeText("tile") }

        val list = selectFirstArea()

        // action 7: update the area's tile counts in the task service
        action(list, 7)
        // Two of the four tiles exist, so the update is expected to record filesExisting as 2.
        assertTrue("area updated", TaskServiceSupport.waitFor { store.getDownload(id)?.filesExisting == 2L && tasks.isIdle })
        // Each written file holds the four characters "tile", so a size above zero shows that the
        // update added up the files' sizes too.
        assertTrue(store.getDownload(id)!!.sizeBytes > 0)
    }
}

