package com.miberen.mapapp.layers

import android.content.Context
import android.content.Intent
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText
import app.layers.LayerManager
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.fakes.RoboMenuItem
import de.miberen.tilemapview.tcs.CustomTileCacheInfo

/** Layers for the tests, stored the way the app stores them. */
object TestLayers {

    /** A tile server layer (osm scheme, .png tiles) as the tile-server wizard inserts it. */
    fun insertServerLayer(ctx: Context, baseUrl: String, label: String, cacheName: String): Long {
        val tc = CustomTileCacheInfo()
        tc.initialize(ctx, CustomTileCacheInfo.TileCacheParams("osm", baseUrl, null, label, cacheName, ".png",
            null, 0, 18, 256, true, false), null)
        return LayerManager.getInstance(ctx).insertTileCacheLayer(ctx, tc, true, false, null)!!.id
    }

    /**
     * Opens AddLocalRenderedMapActivity with the [intent] the app starts it with, waits for the map
     * to be read, turns the device if [rotated], lets [configure] set up the screen and saves it under
     * [label] with its save item; returns the stored layer.
     */
    fun addRenderedMap(ctx: Context, intent: Intent, label: String, rotated: Boolean = false,
                       configure: (AddLocalRenderedMapActivity) -> Unit = {}): LayerManager.LayerInfo {
        val screen = Robolectric.buildActivity(AddLocalRenderedMapActivity::class.java, intent).setup()
        var add = screen.get()
        assertTrue("map read", TaskServiceSupport.waitFor { add.findViewById<EditText>(R.id.et_min_zoom).text.isNotEmpty() })
        if (rotated) {
            // the recreated screen reads the map again and shows its render settings once
            add = screen.recreate().get()
            val settings = add.findViewById<ViewGroup>(R.id.group_render_config)
            assertTrue("settings shown", TaskServiceSupport.waitFor { settings.childCount > 0 && settings.getChildAt(0).isShown })
            assertFalse("settings shown twice", TaskServiceSupport.waitFor(1_000) { settings.childCount > 1 })
        }
        configure(add)
        add.findViewById<EditText>(R.id.et_label).setText(label)
        add.onOptionsItemSelected(RoboMenuItem(1) as MenuItem)
        assertTrue("saved", TaskServiceSupport.waitFor { add.isFinishing })
        return LayerManager.getInstance(ctx).queryUserLayers(false, true).first { it.label == label }
    }
}
