/*
 * Tests the WMS wizard, AddWMSLayerFragmentActivity2, against the local server. wizardOnLayerPage
 * types the capabilities URL and moves through the service info page to the layer page. Along the
 * way it checks that the process button's title fits on one line. save then fills in the name and
 * cache folder on page 3 and waits for the wizard to finish. One test picks a layer and stores it.
 * The other stores an EPSG:4326 layer, downloads an offline area of it, and checks that GetMap
 * asks for that CRS with a box in degrees.
 */
package com.miberen.mapapp.layers

import android.content.Intent
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.textfield.TextInputEditText
import com.miberen.mapapp.BulkDownloadProgressFragmentActivity
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.stub.LocalTileServer
import com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2
import app.layers.LayerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class WmsWizardTest {

    private val server = LocalTileServer()

    @Before
    fun start() {
        server.start()
        TaskServiceSupport.useCacheRoot(ApplicationProvider.getApplicationContext())
    }

    @After
    fun stop() = server.stop()

    /** The button shows its whole title (the page's) on one line. */
    private fun assertTitleShown(b: Button) {
        // Width is 0 until the button is laid out, so the measure below would mean nothing before
        // that.
        TaskServiceSupport.waitFor { b.width > 0 }
        // The title is measured as drawn, after any transformation such as all caps; with no
        // transformation method, the plain text is used.
        val title = b.transformationMethod?.getTransformation(b.text, b) ?: b.text
        // The title fits on one line only if its desired width is within the button's width minus
        // its left and right padding.
        assertTrue("$title in ${b.width} px", b.isShown && b.height > 0 &&
            android.text.Layout.getDesiredWidth(title, b.paint) <= b.width - b.totalPaddingLeft - b.totalPaddingRight)
    }

    /** The wizard on its layer page (2), after the capabilities URL (page 0) and the service info (page 1). */
    private fun wizardOnLayerPage(): AddWMSLayerFragmentActivity2 {
        // The activity is built and brought up to the resumed state before its pages are driven.
        val activity = Robolectric.buildActivity(AddWMSLayerFragmentActivity2::class.java).setup().get()
        TaskServiceSupport.waitFor { true }
        val pager = activity.findViewById<ViewPager2>(R.id.viewpager)
        val next = activity.findViewById<Button>(R.id.bt_process)
        assertTitleShown(next)
        activity.findViewById<TextInputEditText>(R.id.et_caps).setText("${server.baseUrl}/wms")
        next.performClick()
        assertTrue("service info page", TaskServiceSupport.waitFor { pager.currentItem == 1 })
        // The press on page 0 should have requested the capabilities from the URL.
        assertTrue(server.requests.any { it.contains("GetCapabilities") })
        assertEquals("Local test WMS", activity.findViewById<TextView>(R.id.tv_service_title).text.toString())
        assertTitleShown(next)
        next.performClick()
        // Page 2 lists the layers read from the capabilities.
        assertTrue("layer page", TaskServiceSupport.waitFor { pager.currentItem == 2 })
        return activity
    }

    /** Page 2 -> page 3: the layer's name and cache folder, then save. */
    private fun save(activity: AddWMSLayerFragmentActivity2, name: String, cacheName: String) {
        // From the layer page, the next press opens the layer settings page.
        activity.findViewById<Button>(R.id.bt_process).performClick()
        assertTrue("layer settings page", TaskServiceSupport.waitFor { activity.findViewById<ViewPager2>(R.id.viewpager).currentItem == 3 })
        activity.findViewById<TextInputEditText>(R.id.et_layer_name).setText(name)
        activity.findViewById<TextInputEditText>(R.id.et_cache_name).setText(cacheName)
        activity.findViewById<Button>(R.id.bt_process).performClick()
        assertTrue("wizard finished", TaskServiceSupport.waitFor { activity.isFinishing })
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // text measured as drawn
    fun wmsServerFromItsCapabilitiesBecomesALayer() {
        val activity = wizardOnLayerPage()
        // the layer list: pick the one layer
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview)
        assertTrue(TaskServiceSupport.waitFor { (list.adapter?.itemCount ?: 0) > 0 })
        // The list is measured and laid out by hand to 1000 by 1000 px so that a view holder
        // exists for position 0.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        save(activity, "Local WMS", "localwms")
        val stored = LayerManager.getInstance(activity).queryUserLayers(true, true).firstOrNull { it.label == "Local WMS" }
        assertNotNull("layer stored", stored)
    }

    @Test
    fun aWmsLayerInEpsg4326IsStoredAndItsTilesAreRequested() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        // A fresh cache root with StatFs stats set for it, and Wi-Fi, are set up here because this
        // test downloads tiles.
        ShadowStatFs.registerStats(TaskServiceSupport.useCacheRoot(ctx), 100_000, 50_000, 50_000)
        TaskServiceSupport.onWifi(ctx)
        val activity = wizardOnLayerPage()
        // the CRS page: EPSG:4326 instead of the first offered one; the first layer stays chosen
        val crs = activity.findViewById<Spinner>(R.id.spinner_map_projection)
        // Picks the position whose item equals EPSG:4326; first throws if the spinner does not
        // offer it.
        crs.setSelection((0 until crs.count).first { crs.getItemAtPosition(it) == "EPSG:4326" })
        save(activity, "WMS 4326", "wms4326")
        val stored = LayerManager.getInstance(ctx).queryUserLayers(true, true).first { it.label == "WMS 4326" }

        // its tiles, downloaded as an offline area, are asked for in EPSG:4326 with a box in degrees
        TaskServiceSupport.bindTaskService(ctx)
        val zoom = Robolectric.buildActivity(CacheMapSpecifyZoomActivity::class.java, Intent(ctx, CacheMapSpecifyZoomActivity::class.java)
            .putExtra("tcId", stored.id).putExtra("bboxString", "47.01;8.01;47.0;8.0").putExtra("zoomStart", 6)).setup().get()
        val download = zoom.findViewById<Button>(R.id.bt_action)
        assertTrue(TaskServiceSupport.waitFor { download.isEnabled })
        download.performClick()
        Robolectric.buildActivity(BulkDownloadProgressFragmentActivity::class.java, shadowOf(zoom).nextStartedActivity).setup()
        // Matches BBOX= followed by four comma-separated numbers, each with at most three integer
        // digits and an optional fraction, then &. For example, BBOX=8.0,47.0,8.01,47.01& matches,
        // while a coordinate such as 890555.9 has six integer digits and does not.
        val degrees = Regex("BBOX=(-?\\d{1,3}(\\.\\d+)?,){3}-?\\d{1,3}(\\.\\d+)?&")
        assertTrue("GetMap in EPSG:4326", TaskServiceSupport.waitFor(20_000) {
            // The request has to hold the GetMap call, the SRS, the chosen layer and a box in
            // degrees all at once.
            server.requests.any { it.contains("REQUEST=GetMap") && it.contains("SRS=EPSG:4326") && it.contains("LAYERS=plain") && degrees.containsMatchIn(it) }
        })
    }
}
