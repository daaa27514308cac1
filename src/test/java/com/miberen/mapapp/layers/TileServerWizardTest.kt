package com.miberen.mapapp.layers

import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import app.layers.LayerManager
import com.miberen.mapapp.R
import com.miberen.mapapp.stub.LocalTileServer
import com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity2
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A tile server is added from its URL: a test tile is fetched, the preview shown, then the layer is
 * named and stored.
 */
@RunWith(RobolectricTestRunner::class)
class TileServerWizardTest {

    private val server = LocalTileServer()

    @Before
    fun setUp() {
        server.start()
        TaskServiceSupport.useCacheRoot(ApplicationProvider.getApplicationContext())
        TaskServiceSupport.onWifi(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun tileServerUrlIsTestedPreviewedAndStored() {
        val activity = Robolectric.buildActivity(AddTiledOnlineLayerFragmentActivity2::class.java).setup().get()
        TaskServiceSupport.waitFor { true }
        val pager = activity.findViewById<ViewPager2>(R.id.viewpager)
        val next = activity.findViewById<Button>(R.id.bt_process)

        // page 0: the URL; the first press fetches a test tile and shows the preview
        activity.findViewById<EditText>(R.id.et_base_url).setText("${server.baseUrl}/osm/")
        next.performClick()
        assertTrue("test tile fetched", TaskServiceSupport.waitFor { server.requests.any { it.startsWith("/osm/") } })
        assertTrue("preview shown", TaskServiceSupport.waitFor { activity.findViewById<android.view.View>(R.id.zoom_container).visibility == android.view.View.VISIBLE })

        // the second press moves on to the layer's name
        next.performClick()
        assertTrue(TaskServiceSupport.waitFor { pager.currentItem == 1 })
        activity.findViewById<EditText>(R.id.i2).setText("Local tiles")
        activity.findViewById<EditText>(R.id.k2).setText("localtiles")
        next.performClick()

        assertTrue("wizard finished", TaskServiceSupport.waitFor { activity.isFinishing })
        val stored = LayerManager.getInstance(activity).queryUserLayers(true, true).firstOrNull { it.label == "Local tiles" }
        assertNotNull("layer stored", stored)
    }
}
