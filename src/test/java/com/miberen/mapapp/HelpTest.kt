package com.miberen.mapapp

import android.content.Intent
import android.os.Looper
import android.view.MenuItem
import android.webkit.WebView
import android.widget.ExpandableListView
import android.widget.SearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HelpTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun helpOpensThePageAtItsAnchorWithIndexSearchFontSizeAndPrint() {
        val intent = Intent().putExtra("helpAnchorId", "tracking")
        val controller = Robolectric.buildActivity(HelpActivity::class.java, intent).setup()
        val act = controller.get()
        idle()
        val web = act.findViewById<WebView>(R.id.webview)
        assertEquals("file:///android_asset/help/help.html#tracking", shadowOf(web).lastLoadedUrl)

        // the index: one group per chapter, a tap on an entry opens its section
        val index = act.findViewById<ExpandableListView>(R.id.index_list)
        assertEquals(3, index.expandableListAdapter.groupCount)
        act.onChildClick(index, index, 0, 0, 0)
        assertEquals("file:///android_asset/help/help.html#layers", shadowOf(web).lastLoadedUrl)

        val menu = shadowOf(act).optionsMenu
        // the font control in the action bar fits it, beside the title
        val inc = act.findViewById<android.view.View>(R.id.bt_font_inc)
        val at = IntArray(2).also { inc.getLocationInWindow(it) }
        val bar = act.findViewById<androidx.appcompat.widget.Toolbar>(androidx.appcompat.R.id.action_bar)
        val title = (0 until bar.childCount).map { bar.getChildAt(it) }.filterIsInstance<android.widget.TextView>().single()
        assertTrue(inc.isShown && inc.width > 0 && at[0] + inc.width <= act.window.decorView.width && title.isShown && title.width > 0)
        // its image is drawn inside the button, not over the size beside it
        val image = android.graphics.RectF((inc as android.widget.ImageView).drawable.bounds).also { inc.imageMatrix.mapRect(it) }
        assertTrue(image.toString(), image.left >= 0 && image.right <= inc.width + 0.5f)
        // search: the query is searched in the page
        val search = menu.findItem(3)
        act.onOptionsItemSelected(search)
        (search.actionView as SearchView).setQuery("Waypoints", true)
        assertTrue(search.isActionViewExpanded)

        // font size: one step larger is stored for the next visit
        val font: MenuItem = menu.findItem(2)
        val control = androidx.core.view.MenuItemCompat.getActionProvider(font)!!.onCreateActionView()
        val base = web.settings.defaultFontSize
        control.findViewById<android.view.View>(R.id.bt_font_inc).performClick()
        assertEquals(base + base / 4, web.settings.defaultFontSize)
        controller.pause()
        assertEquals(1, act.getPreferences(android.content.Context.MODE_PRIVATE).getInt("ft.sz_n", 0))

        // print: the help PDF is handed to the print service
        act.onOptionsItemSelected(menu.findItem(4))
        val pdf = File(act.cacheDir, "help.pdf")
        val end = System.currentTimeMillis() + 5_000
        // the copy runs on a worker thread, so the file can exist before its first bytes are written
        while (pdf.length() < 5 && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        assertTrue(pdf.length() > 0 && String(pdf.readBytes(), 0, 5, Charsets.US_ASCII) == "%PDF-")
    }

    @Test
    fun softwareLicencesAndMapLegend() {
        val licences = Robolectric.buildActivity(SoftwareLicensesFragmentActivity::class.java).setup().get()
        idle()
        val lw = licences.supportFragmentManager.fragments.filterIsInstance<AssetHtmlFragment>().single().requireView().findViewById<WebView>(R.id.webview)
        assertEquals("file:///android_asset/software_licenses.html", shadowOf(lw).lastLoadedUrl)
        licences.assets.open("software_licenses.html").close()

        val legend = Robolectric.buildActivity(MapLegendWebviewActivity::class.java).setup().get()
        assertEquals("file:///android_asset/legend.html", shadowOf(legend.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
