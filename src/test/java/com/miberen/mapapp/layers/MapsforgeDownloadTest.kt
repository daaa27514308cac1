package com.miberen.mapapp.layers

import android.Manifest
import android.app.AlertDialog
import android.os.Bundle
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.BrowseDownloadableContentFragment
import com.miberen.mapapp.BrowseMapsforgeMapsFragmentActivity
import com.miberen.mapapp.download.ADownloadService
import com.miberen.mapapp.stub.LocalTileServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * A Mapsforge map picked on the download page is fetched by the download service into the
 * Mapsforge folder and then offered as a map layer.
 */
@RunWith(RobolectricTestRunner::class)
class MapsforgeDownloadTest {

    private val server = LocalTileServer()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        server.start()
        TaskServiceSupport.useCacheRoot(app)
        TaskServiceSupport.onWifi(app)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun pickedMapIsDownloadedAndOfferedAsLayer() {
        val mapsDir = BrowseMapsforgeMapsFragmentActivity.getMapsforgeDir(app)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // the page the download index points at, as BrowseMapsforgeMapsFragmentActivity opens it
        val page = BrowseDownloadableContentFragment().apply {
            arguments = Bundle().apply {
                putString("url", "${server.baseUrl}/maps/")
                putString("dl.dir", mapsDir.absolutePath)
                putString("dl.fext", ".map")
                putString("contentTypeId", "mapsforge")
            }
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()

        // a link to a .map file is offered for download
        val web = page.requireView() as WebView
        val mapUrl = "${server.baseUrl}/maps/8/133/90.map"
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, mapUrl))
        assertTrue(TaskServiceSupport.waitFor { activity.supportFragmentManager.findFragmentByTag("dialog") != null })
        // the download service, bound by the download dialog as the app binds it
        val service = Robolectric.buildService(ADownloadService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            android.content.ComponentName(app, ADownloadService::class.java), service.onBind(null))
        val confirm = activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // the download service fetches it
        var start: android.content.Intent? = null
        assertTrue(TaskServiceSupport.waitFor { start = shadowOf(app).nextStartedService; start != null })
        assertEquals(ADownloadService::class.java.name, start!!.component!!.className)
        service.onStartCommand(start!!, 0, 1)
        val file = File(mapsDir, "90.map")
        assertTrue("downloaded", TaskServiceSupport.waitFor(20_000) { file.isFile && file.length() > 0 })

        // and the finished map is opened to be added as a layer
        var next: android.content.Intent? = null
        assertTrue(TaskServiceSupport.waitFor { next = shadowOf(app).nextStartedActivity; next != null })
        assertEquals(AddLocalRenderedMapActivity::class.java.name, next!!.component!!.className)
        assertEquals(file.absolutePath, next!!.getStringExtra("fpath"))
    }
}
