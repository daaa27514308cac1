package com.miberen.mapapp.layers

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.textfield.TextInputEditText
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

    @Test
    fun wmsServerFromItsCapabilitiesBecomesALayer() {
        val activity = Robolectric.buildActivity(AddWMSLayerFragmentActivity2::class.java).setup().get()
        TaskServiceSupport.waitFor { true }
        val pager = activity.findViewById<ViewPager2>(R.id.viewpager)
        val next = activity.findViewById<Button>(R.id.bt_process)

        // page 0: the capabilities URL
        activity.findViewById<TextInputEditText>(R.id.et_caps).setText("${server.baseUrl}/wms")
        next.performClick()
        assertTrue("service info page", TaskServiceSupport.waitFor { pager.currentItem == 1 })
        assertTrue(server.requests.any { it.contains("GetCapabilities") })
        assertEquals("Local test WMS", activity.findViewById<TextView>(R.id.tv_service_title).text.toString())

        // page 1 -> page 2: the layer list; pick the one layer
        next.performClick()
        assertTrue("layer page", TaskServiceSupport.waitFor { pager.currentItem == 2 })
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview)
        assertTrue(TaskServiceSupport.waitFor { (list.adapter?.itemCount ?: 0) > 0 })
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        // page 2 -> page 3: name and cache folder, then save
        next.performClick()
        assertTrue("layer settings page", TaskServiceSupport.waitFor { pager.currentItem == 3 })
        activity.findViewById<TextInputEditText>(R.id.et_layer_name).setText("Local WMS")
        activity.findViewById<TextInputEditText>(R.id.et_cache_name).setText("localwms")
        next.performClick()

        assertTrue("wizard finished", TaskServiceSupport.waitFor { activity.isFinishing })
        val stored = LayerManager.getInstance(activity).queryUserLayers(true, true).firstOrNull { it.label == "Local WMS" }
        assertNotNull("layer stored", stored)
    }
}
