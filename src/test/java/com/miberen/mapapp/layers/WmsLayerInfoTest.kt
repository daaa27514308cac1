/*
 * Tests WmsCapsInfoDialogFragment. It is shown with a capabilities URL on the local server and the
 * layer name plain, then waits until the layer title read from GetCapabilities appears. The
 * service title and the logged GetCapabilities request are checked after that.
 */
package com.miberen.mapapp.layers

import android.app.Application
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.wms.WmsCapsInfoDialogFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.stub.LocalTileServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The details of a WMS layer, as the layer legend's details button shows them: read from the
 * server's GetCapabilities.
 */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class WmsLayerInfoTest {

    @Test
    fun layerDetailsComeFromTheCapabilities() {
        // start returns the server itself, so it can be started and kept in one line.
        val server = LocalTileServer().start()
        try {
            val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            val dlg = WmsCapsInfoDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("capsUrl", "${server.baseUrl}/wms")
                    putSerializable("layerId", "plain")
                }
            }
            dlg.show(activity.supportFragmentManager, "dialog")

            // The view and its text are read through safe calls, so the check gives null while the
            // dialog's view does not exist yet.
            val title = { dlg.view?.findViewById<TextView>(R.id.tv_layer_title)?.text?.toString() }
            assertTrue(TaskServiceSupport.waitFor { title() == "Plain tiles" })
            assertEquals("Local test WMS", dlg.requireView().findViewById<TextView>(R.id.tv_service_title).text.toString())
            assertTrue(server.requests.any { it.contains("Request=GetCapabilities") })
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop()
        }
    }
}
