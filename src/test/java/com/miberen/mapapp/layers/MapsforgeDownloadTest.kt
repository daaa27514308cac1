package com.miberen.mapapp.layers

import android.Manifest
import android.app.AlertDialog
import android.graphics.Color
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.BrowseDownloadableContentFragment
import com.miberen.mapapp.BrowseMapsforgeMapsFragmentActivity
import com.miberen.mapapp.LocalWebService
import com.miberen.mapapp.MiberenWebUtils
import com.miberen.mapapp.download.ADownloadService
import com.miberen.mapapp.map.mapScreenPixel
import com.miberen.mapapp.map.near
import com.miberen.mapapp.map.tileCentre
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * A Mapsforge map picked on the download page (its address from the web service's index) is
 * fetched by the download service into the Mapsforge folder, offered as a map layer and, once
 * added, drawn on the map screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapsforgeDownloadTest {

    private val service = LocalWebService()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MiberenWebUtils.KEY_SERVICE_BASE_URL, service.baseUrl).commit()
        TaskServiceSupport.useCacheRoot(app)
        TaskServiceSupport.onWifi(app)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() = service.close()

    /** Opens the download page, picks the link on it and confirms; the download service then fetches it. */
    private fun downloadFromThePage(link: String): BrowseMapsforgeMapsFragmentActivity {
        // the download page at the address the web service's index gives
        val activity = Robolectric.buildActivity(BrowseMapsforgeMapsFragmentActivity::class.java).setup().get()
        var page: BrowseDownloadableContentFragment? = null
        assertTrue("page shown", TaskServiceSupport.waitFor {
            page = activity.supportFragmentManager.fragments.filterIsInstance<BrowseDownloadableContentFragment>().firstOrNull(); page != null })
        val web = page!!.requireView() as WebView
        assertEquals("${service.baseUrl}/tiles/mf_idx/", shadowOf(web).lastLoadedUrl)

        // a link to a .map file is offered for download
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        assertTrue(TaskServiceSupport.waitFor { activity.supportFragmentManager.findFragmentByTag("dialog") != null })
        // the download service, bound by the download dialog as the app binds it
        val downloads = Robolectric.buildService(ADownloadService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            android.content.ComponentName(app, ADownloadService::class.java), downloads.onBind(null))
        val confirm = activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // the download service fetches it
        var start: android.content.Intent? = null
        assertTrue(TaskServiceSupport.waitFor { start = shadowOf(app).nextStartedService; start != null })
        assertEquals(ADownloadService::class.java.name, start!!.component!!.className)
        downloads.onStartCommand(start!!, 0, 1)
        return activity
    }

    @Test
    fun pickedMapIsDownloadedAddedAndDrawn() {
        val mapsDir = BrowseMapsforgeMapsFragmentActivity.getMapsforgeDir(app)
        downloadFromThePage("${service.baseUrl}/tiles/mf_idx/forest.map")
        val file = File(mapsDir, "forest.map")
        assertTrue("downloaded", TaskServiceSupport.waitFor(20_000) { file.isFile && file.length() > 0 })

        // the finished map is opened to be added as a layer, and the layer draws its forest
        var next: android.content.Intent? = null
        assertTrue(TaskServiceSupport.waitFor { next = shadowOf(app).nextStartedActivity; next != null })
        assertEquals(AddLocalRenderedMapActivity::class.java.name, next!!.component!!.className)
        assertEquals(file.absolutePath, next!!.getStringExtra("fpath"))
        val layer = TestLayers.addRenderedMap(app, next!!, "Downloaded forest")
        val forest = Color.parseColor("#8dc56c")
        val pixel = mapScreenPixel(app, layer.id, tileCentre(68, 120, 8), 8, forest)
        assertTrue(Integer.toHexString(pixel), near(pixel, forest))
    }

    @Test
    fun aMissingMapIsReportedAsFailedAndNotOpened() {
        // a link whose file the server no longer has (404)
        val activity = downloadFromThePage("${service.baseUrl}/get?file=gone.map")
        assertTrue("failure reported", TaskServiceSupport.waitFor {
            shadowOf(app).broadcastIntents.any { it.action == ADownloadService.ACTION_DOWNLOAD_FAILED } })
        assertTrue("the download page stays open", !activity.isFinishing)
        assertEquals("no map opened to be added", null, shadowOf(app).nextStartedActivity)
    }
}
