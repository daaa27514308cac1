package com.miberen.mapapp.layers

import android.content.Intent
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
        val id = BulkDownloadStore.get(ctx).insertBboxDownload(ctx, "Area", null, layer, bbox, 2, 2, 1f, 4, 1, 0, 0, 1000)
        val dir = StorageHelper.getTileCacheFile(ctx, layer)!!
        File(dir, "2/1/1.png").apply { parentFile!!.mkdirs(); writeText("tile") }

        val details = Robolectric.buildActivity(CachedMapDetailsFragmentActivity::class.java,
            Intent(ctx, CachedMapDetailsFragmentActivity::class.java).putExtra("blk_id", id)).setup().get()
        assertEquals("Area", details.findViewById<TextView>(R.id.tv_name3).text.toString())
        assertEquals("2 - 2", details.findViewById<TextView>(R.id.tv_zoom_range).text.toString())

        // menu 1: coverage
        details.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(1))
        val open = shadowOf(details).nextStartedActivity
        assertEquals(CacheCoverageFragmentActivity::class.java.name, open.component!!.className)
        val coverage = Robolectric.buildActivity(CacheCoverageFragmentActivity::class.java, open).setup().get()
        val text = coverage.findViewById<TextView>(R.id.tv_coverage)
        assertTrue(TaskServiceSupport.waitFor { text.text.toString().contains("1 of 4") })
    }
}
