/*
 * Covers the system check screen and the cache root chooser under Robolectric. The first test
 * opens the checks from the options screen's menu with the network switched off, then polls until
 * every row reports no pending migration. It then inspects the rows, the Markdown report dialog
 * and the speed test opened on the cache root. The second test picks the first listed cache root
 * and checks that the choice is stored and the start screen is launched again.
 */
package com.miberen.mapapp

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.GridView
import org.robolectric.RuntimeEnvironment
import app.dialog.AlertDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class SystemCheckTest {

    /**
     * Runs everything queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun systemCheckListsEachResultAndTheMarkdownReport() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        // offline, so no check reaches a host on the net
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network info makes the device appear offline to ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null)

        // opened from the options' menu
        val options = Robolectric.buildActivity(V11OptionsActivity::class.java).setup().get()
        // The menu item is faked with RoboMenuItem, so only its id matters here.
        options.onOptionsItemSelected(RoboMenuItem(V11OptionsActivity.CODE_INTERNAL_SYSCHECKS))
        val intent = shadowOf(options).nextStartedActivity
        assertEquals(SystemCheckActivity::class.java.name, intent.component!!.className)

        val act = Robolectric.buildActivity(SystemCheckActivity::class.java, intent).setup().get()
        val grid = act.findViewById<GridView>(android.R.id.list)
        val end = System.currentTimeMillis() + 20_000
        // Checks are done once no row reports needsMigration(). An empty adapter also counts as
        // done, since all() is true on no items.
        fun done() = (0 until grid.adapter.count).all { !(grid.adapter.getItem(it) as CacheMigration).needsMigration() }
        // Polls for up to 20 seconds, draining the main looper between 20 ms sleeps.
        while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        idle()
        assertTrue("all checks ran", done())

        val checks = (0 until grid.adapter.count).map { grid.adapter.getItem(it) as AbstractCacheAction }
        val names = checks.map { it.label.getInternalName() }
        // The full name list is the failure message, which shows which check is missing.
        assertTrue(names.toString(), names.contains("Network") && names.contains("Cache Root Path") && names.contains("Location Access"))
        // offline: the network check fails and says why
        val network = checks.first { it.label.getInternalName() == "Network" }
        // Offline, the network check is not read-only and its description is the
        // no_network_connection string.
        assertTrue(!network.isReadOnly() && network.getDescription(act) == act.getString(R.string.no_network_connection))
        // each row shows its result
        val row = grid.adapter.getView(0, null, grid)
        // Once its result is in, row 0's ViewSwitcher shows child 1.
        assertEquals(1, (row.findViewById<View>(R.id.viewswitcher) as android.widget.ViewSwitcher).displayedChild)
        val rootRow = grid.adapter.getView(checks.indexOfFirst { it.label.getInternalName() == "Cache Root Path" }, null, grid)
        // The visible label, "Cache root", differs from the internal name used to find the row.
        assertEquals("Cache root", rootRow.findViewById<android.widget.TextView>(R.id.tv_label).text.toString())

        // the menu: run again (once the checks are done), the report and the speed test
        val menu = androidx.appcompat.view.menu.MenuBuilder(act).also { act.onCreateOptionsMenu(it); act.onPrepareOptionsMenu(it) }
        // Item 2, run again, is enabled only because every check has finished.
        assertTrue(menu.findItem(2).isEnabled)
        // the Markdown report names each check with its result
        act.onOptionsItemSelected(menu.findItem(3))
        idle()
        // The report is shown as the only AlertDialogFragment, with its Markdown text stored in
        // the "msg" argument.
        val report = act.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().single()
        val md = report.requireArguments().getString("msg")!!
        // The report opens with the heading "# <system_check string> Report", and each check
        // follows as "## <name> : <result>". The network line reads false while offline.
        assertTrue(md, md.startsWith("# " + act.getString(R.string.system_check) + " Report"))
        assertTrue(md, md.contains("## Network : false"))
        assertTrue(md, checks.all { md.contains("## " + it.label.getInternalName() + " : ") })

        // the menu's speed test opens on the cache root
        act.onOptionsItemSelected(menu.findItem(4))
        val speedTest = shadowOf(act).nextStartedActivity
        assertEquals(SDCardSpeedTestFragmentActivity::class.java.name, speedTest.component!!.className)
        // The speed test receives the cache root's path as the "pUri" extra.
        assertEquals(AppUtils.getCacheRootDir(act).absolutePath, speedTest.getParcelableExtra<android.net.Uri>("pUri")!!.path)
        val speeds = Robolectric.buildActivity(SDCardSpeedTestFragmentActivity::class.java, speedTest).setup().get()
        // Reads the text of the first view in the activity's content frame, where the speed
        // results appear.
        val text = { (speeds.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.widget.TextView).text.toString() }
        val until = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds until a read result shows, then requires both the write and
        // read lines.
        while (!text().contains("read:") && System.currentTimeMillis() < until) { idle(); Thread.sleep(20) }
        assertTrue(text(), text().contains("write:") && text().contains("read:"))
    }

    @Test
    fun theCacheRootIsChosenFromTheListAndTheStartRunsAgain() {
        val act = Robolectric.buildActivity(CacheRootSelectionActivity::class.java).setup().get()
        val list = act.findViewById<android.widget.ListView>(android.R.id.list)
        val end = System.currentTimeMillis() + 10_000
        // The list's adapter is set only after the roots are gathered, so the test polls for it.
        while (list.adapter == null && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        val first = list.adapter.getItem(0) as CacheDirectories.CacheDirInfo
        // each root shows its free space, number and unit
        val free = list.adapter.getView(0, null, list).findViewById<android.widget.TextView>(R.id.tv_free_space).text
        // Accepts digits with dots or commas, one space, then a unit, such as "12.5 GB".
        assertTrue(free.toString(), Regex("[\\d.,]+ \\S+").matches(free))
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        idle()
        val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(act)
        // Picking a root stores its absolute path under "sdcard.cache.root".
        assertEquals(first.file.absolutePath, prefs.getString("sdcard.cache.root", null))
        assertEquals(MapAppStartActivity2::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        // After storing the root, the screen restarts MapAppStartActivity2 and finishes itself.
        assertTrue(act.isFinishing)
    }
}
