/*
 * Tests the tile-server wizard, AddTiledOnlineLayerFragmentActivity2, against local stub servers.
 * In one path the URL is typed in: the first press of the process button fetches a test tile and
 * shows a preview, and the second press moves the pager to the naming page. That page's cache
 * checkbox toggles the cache name field, and the third press stores the layer. In the other path,
 * the server comes from a list served by a local web service, and picking an entry fills in its
 * URL and fetches its test tile.
 */
package com.miberen.mapapp.layers

import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import androidx.core.view.children
import android.widget.ListView
import androidx.preference.PreferenceManager
import app.dialog.ItemPickerDialog
import com.miberen.mapapp.LocalWebService
import com.miberen.mapapp.MiberenWebUtils
import org.junit.Assert.assertEquals
import org.robolectric.fakes.RoboMenuItem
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

    /**
     * A new server for each test, started in setUp and stopped in tearDown.
     */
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
        // The condition is already true, so this idles the main looper once and returns, letting
        // the pages set up after the activity starts.
        TaskServiceSupport.waitFor { true }
        val pager = activity.findViewById<ViewPager2>(R.id.viewpager)
        val next = activity.findViewById<Button>(R.id.bt_process)

        // page 0: the URL; the first press fetches a test tile and shows the preview
        activity.findViewById<EditText>(R.id.et_base_url).setText("${server.baseUrl}/osm/")
        next.performClick()
        // A request under /osm/ shows the test tile was fetched from the typed URL.
        assertTrue("test tile fetched", TaskServiceSupport.waitFor { server.requests.any { it.startsWith("/osm/") } })
        assertTrue("preview shown", TaskServiceSupport.waitFor { activity.findViewById<android.view.View>(R.id.zoom_container).visibility == android.view.View.VISIBLE })

        // the second press moves on to the layer's name
        next.performClick()
        // The pager's second page, index 1, holds the layer's name fields.
        assertTrue(TaskServiceSupport.waitFor { pager.currentItem == 1 })
        // unchecking "Cache tiles" disables the cache name; checking it again enables it
        val cacheName = activity.findViewById<EditText>(R.id.k2)
        // The checkbox is found by its text among the cache name field's siblings; first throws if
        // there is no such box.
        val cachable = (cacheName.parent as android.view.ViewGroup).children.first { it is CheckBox && it.text == "Cache tiles" } as CheckBox
        // The defaults are checked before any click: caching on and the cache name field shown and
        // enabled.
        assertTrue(cachable.isShown && cachable.isChecked && cacheName.isShown && cacheName.isEnabled)
        cachable.performClick()
        assertTrue("cache name disabled", TaskServiceSupport.waitFor { !cacheName.isEnabled })
        // Unchecking only disables the field; it stays on screen.
        assertTrue(cacheName.isShown)
        cachable.performClick()
        assertTrue("cache name enabled again", TaskServiceSupport.waitFor { cacheName.isEnabled })
        // i2 takes the label the stored layer is later looked up by, and k2 the cache name.
        activity.findViewById<EditText>(R.id.i2).setText("Local tiles")
        activity.findViewById<EditText>(R.id.k2).setText("localtiles")
        next.performClick()

        assertTrue("wizard finished", TaskServiceSupport.waitFor { activity.isFinishing })
        // The layer is found by its label among the stored user layers.
        val stored = LayerManager.getInstance(activity).queryUserLayers(true, true).firstOrNull { it.label == "Local tiles" }
        assertNotNull("layer stored", stored)
    }

    @Test
    fun aServerIsPickedFromTheListOfTheWebService() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        // use closes the local web service when the block ends, even if an assertion fails.
        LocalWebService().use { service ->
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(MiberenWebUtils.KEY_SERVICE_BASE_URL, service.baseUrl).commit()
            val activity = Robolectric.buildActivity(AddTiledOnlineLayerFragmentActivity2::class.java).setup().get()
            TaskServiceSupport.waitFor { true }

            // menu 1: load the server list, then pick its first server
            assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(1)))
            // The list is shown in an ItemPickerDialog under the tag dialog.
            assertTrue("list shown", TaskServiceSupport.waitFor { activity.supportFragmentManager.findFragmentByTag("dialog") is ItemPickerDialog })
            val list = (activity.supportFragmentManager.findFragmentByTag("dialog") as ItemPickerDialog).dialog!!.findViewById<ListView>(R.id.listview)
            assertEquals("Local tiles", list.adapter.getItem(0))
            // A click on position 0 picks the first server, Local tiles.
            list.performItemClick(null, 0, 0)

            // The picked entry's URL is the local service's base URL plus /tiles/local/.
            assertTrue("server applied", TaskServiceSupport.waitFor { activity.findViewById<EditText>(R.id.et_base_url).text.toString() == "${service.baseUrl}/tiles/local/" })
            assertTrue("its test tile fetched", TaskServiceSupport.waitFor { service.requests.any { it.startsWith("/tiles/local/") } })
        }
    }
}

