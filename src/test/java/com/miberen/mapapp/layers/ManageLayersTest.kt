/*
 * Exercises the layer list and layer details screens against the cache root set by
 * TaskServiceSupport, with layers inserted through TestLayers. Deletions started from menus or
 * dialogs run in the task service and finish after the click. For that reason several tests bind
 * the service first and later poll its isIdle. Dialogs are found in the fragment manager under the
 * tag "dialog" and confirmed through their positive button. The list tests read the RecyclerView's
 * rows and apply the filter dialog's options to check which layers remain.
 */
package com.miberen.mapapp.layers

import android.app.AlertDialog
import android.content.Intent
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.layers.LayerManager
import com.miberen.mapapp.ManageLayerDetailsFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.StorageHelper
import org.robolectric.Shadows.shadowOf
import androidx.fragment.app.FragmentActivity
import app.lrt.ITaskCallback
import app.lrt.LongRunningTask
import com.miberen.mapapp.ManageLayersListFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ManageLayersTest {

    @Test
    fun layerDetailsShowTheCacheAndClearingEmptiesIt() {
        val app = RuntimeEnvironment.getApplication()
        TaskServiceSupport.useCacheRoot(app)
        // The returned service handle is polled at the end, so the test waits for the whole delete
        // and not only its start.
        val tasks = TaskServiceSupport.bindTaskService(app)
        val layerId = TestLayers.insertServerLayer(app, "http://127.0.0.1:1/osm/", "Cached tiles", "cachedtiles")
        val layer = LayerManager.getInstance(app).getLayer(app, layerId)!!
        // The details screen is expected to count tiles in this folder. The three files written
        // under 5/10 give the count of 3 checked below.
        val cacheDir = StorageHelper.getTileCacheFile(app, layer)!!
        for (y in 0..2) File(cacheDir, "5/10/$y.png").apply { parentFile!!.mkdirs(); writeText("tile") }

        // the list opens the details of the layer named in the intent
        val list = Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java,
            Intent(app, ManageLayersListFragmentActivity::class.java).putExtra("layerId", layerId)).setup().get()
        // Given a layerId extra, the list screen starts the details screen during setup, and
        // nextStartedActivity takes that intent.
        val open = shadowOf(list).nextStartedActivity
        assertEquals(ManageLayerDetailsFragmentActivity::class.java.name, open.component!!.className)
        val details = Robolectric.buildActivity(ManageLayerDetailsFragmentActivity::class.java, open).setup().get()

        val count = details.findViewById<TextView>(R.id.tv_tilecount)
        // The count appears only after the cache has been counted, so the text is polled rather
        // than read once.
        assertTrue("cache counted", TaskServiceSupport.waitFor { count.text.toString().contains("3") })
        assertEquals("Cached tiles", details.findViewById<TextView>(R.id.tv_layer_name).text.toString())

        // clear the cache: confirm, then the task service deletes the tiles
        details.findViewById<Button>(R.id.bt_delete).performClick()
        TaskServiceSupport.waitFor { true }
        // The cast needs the fragment tagged "dialog" to be a DialogFragment, which holds only
        // once the delete button's dialog is showing.
        val confirm = details.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Both conditions must hold together: the tile gone and the service idle, so the delete
        // has run to its end.
        assertTrue("tiles deleted", TaskServiceSupport.waitFor { !File(cacheDir, "5/10/0.png").exists() && tasks.isIdle })
    }

    @Test
    fun deleteUnfinishedFilesRunsInTheTaskService() {
        val app = RuntimeEnvironment.getApplication()
        // useCacheRoot returns the root the app uses, so files placed under it are the ones the
        // menu action sees.
        val root = TaskServiceSupport.useCacheRoot(app)
        val service = TaskServiceSupport.bindTaskService(app)
        // The trailing underscore marks the file as unfinished. Its sibling 6.png has no
        // underscore and must survive the delete.
        val unfinished = File(root, "tilecache/osm/3/4/5.png_").apply { parentFile!!.mkdirs(); writeText("x") }
        val tile = File(root, "tilecache/osm/3/4/6.png").apply { writeText("x") }

        val activity = Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java).setup().get()
        TaskServiceSupport.waitFor { true }

        // menu 16: delete the files whose names end with "_"
        val handled = activity.onOptionsItemSelected(RoboMenuItem(16) as MenuItem)
        assertTrue(handled)
        assertTrue("task ran", TaskServiceSupport.waitFor { !unfinished.exists() })
        // Checked only after the unfinished file is gone, so it shows the task ran and still left
        // complete tiles alone.
        assertTrue(tile.exists())
        assertTrue("service idle again", TaskServiceSupport.waitFor { service.isIdle })
    }

    @Test
    fun clearingTheTileCacheReportsSuccess() {
        val app = RuntimeEnvironment.getApplication()
        val root = TaskServiceSupport.useCacheRoot(app)
        val tasks = TaskServiceSupport.bindTaskService(app)
        val tile = File(root, "tilecache/osm/1/0/0.png").apply { parentFile!!.mkdirs(); writeText("x") }
        // Set from onTaskFinished; null means no task has finished yet, which the wait below
        // relies on.
        var success: Boolean? = null
        // Registered before the menu action, so the report from the cache deletion cannot be
        // missed.
        tasks.registerCallback(object : ITaskCallback.TaskListener {
            override fun onTaskStarted(task: LongRunningTask) {}
            override fun onTaskProgress(taskId: String, progress: Long, max: Long, msg: CharSequence?) {}
            override fun onTaskFinished(taskId: String, msg: String, ok: Boolean) { success = ok }
        })

        val activity = Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java).setup().get()
        TaskServiceSupport.waitFor { true }
        // menu 14 asks to delete the tile cache; confirming deletes it in the task service
        activity.onOptionsItemSelected(RoboMenuItem(14) as MenuItem)
        // The confirm dialog has to be showing before the activity's positive callback is called.
        assertTrue(TaskServiceSupport.waitFor { (activity as FragmentActivity).supportFragmentManager.findFragmentByTag("dialog") != null })
        // Calls the activity's positive-answer callback directly instead of clicking a dialog
        // button.
        activity.onPositive(134, null)

        assertTrue("task finished", TaskServiceSupport.waitFor { success != null })
        assertEquals(true, success)
        // The finished task must both report success and have removed the tile.
        assertTrue(!tile.exists())
    }

    @Test
    fun aUserLayerIsSwitchedRenamedAndDeletedFromItsDetails() {
        val app = RuntimeEnvironment.getApplication()
        TaskServiceSupport.useCacheRoot(app)
        TaskServiceSupport.bindTaskService(app)
        val layerId = TestLayers.insertServerLayer(app, "http://127.0.0.1:1/osm/", "Old name", "oldname")
        val lm = LayerManager.getInstance(app)
        // Opened straight from an intent with the layerId extra, without going through the list
        // screen.
        val details = Robolectric.buildActivity(ManageLayerDetailsFragmentActivity::class.java,
            Intent(app, ManageLayerDetailsFragmentActivity::class.java).putExtra("layerId", layerId)).setup().get()
        TaskServiceSupport.waitFor { true }

        // the cache folder opens in the file browser
        details.findViewById<TextView>(R.id.tv_layer_dir).performClick()
        val browse = shadowOf(details).nextStartedActivity
        assertEquals(com.miberen.mapapp.util.FileBrowseActivity::class.java.name, browse.component!!.className)
        // start.dir is the folder the file browser opens in; it must equal the layer's tile cache
        // path as StorageHelper works it out.
        assertEquals(StorageHelper.getTileCacheFile(app, lm.getLayer(app, layerId)!!)!!.absolutePath, browse.getStringExtra("start.dir"))

        // overlay switch
        details.findViewById<android.widget.CompoundButton>(R.id.switch_as_overlay).isChecked = true
        assertTrue(lm.getLayerInfo(layerId)!!.isOverlay)

        // menu 1: rename
        details.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(1))
        TaskServiceSupport.waitFor { true }
        val rename = details.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        // et_name sits in the dialog's own view, and dialog is only set once the fragment is
        // shown, so the wait above is needed.
        rename.dialog!!.findViewById<android.widget.EditText>(R.id.et_name).setText("New name")
        (rename.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TaskServiceSupport.waitFor { true }
        assertEquals("New name", lm.getLayerInfo(layerId)!!.label)
        // Both the stored label and the title on screen are checked, so the screen must refresh
        // after the rename.
        assertEquals("New name", details.findViewById<TextView>(R.id.tv_layer_name).text.toString())

        // menu 0: delete, confirmed
        details.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(0))
        TaskServiceSupport.waitFor { true }
        val confirm = details.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The delete counts as done when the layer manager no longer finds the id and the details
        // screen is closing.
        assertTrue("layer deleted", TaskServiceSupport.waitFor { lm.getLayerInfo(layerId) == null && details.isFinishing })
    }

    @Test
    fun storageInfoShowsTheCacheRoot() {
        val app = RuntimeEnvironment.getApplication()
        val root = TaskServiceSupport.useCacheRoot(app)
        val activity = Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java).setup().get()
        TaskServiceSupport.waitFor { true }
        // menu 12: storage info
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(12) as MenuItem))
        // The storage info dialog is reached through ShadowDialog.getLatestDialog, which returns
        // the dialog shown last.
        assertTrue(TaskServiceSupport.waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true })
        val dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // The path shown must be exactly the cache root that useCacheRoot set.
        assertEquals(root.absolutePath, dlg.findViewById<TextView>(R.id.tv_path).text.toString())
    }

    @Test
    fun theFilterKeepsOnlyTheUsersOwnLayers() {
        val app = RuntimeEnvironment.getApplication()
        TaskServiceSupport.useCacheRoot(app)
        TestLayers.insertServerLayer(app, "http://127.0.0.1:1/osm/", "Mine", "mine")
        val lm = LayerManager.getInstance(app)
        // Counts the user-defined layers in the store, the inserted one plus any others, so the
        // filtered list can be compared without knowing that number in advance.
        val own = lm.queryLayerInfos("user_defined=?", arrayOf("1")).size
        val activity = Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java).setup().get()
        val rows = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerview)
        // More rows than user-defined layers means the built-in layers are listed too, which is
        // the state the filter then changes.
        assertTrue(TaskServiceSupport.waitFor { (rows.adapter?.itemCount ?: 0) > own })
        // each row names its kind: the user's own layer, the ones the app brings built in
        @Suppress("UNCHECKED_CAST")
        val adapter = rows.adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>
        // Binds each position into a fresh view holder instead of reading on-screen children, so
        // rows out of view are included. Each label maps to its type text, and if two rows share a
        // label the later one wins.
        val kinds = (0 until adapter.itemCount).associate { i ->
            val row = adapter.createViewHolder(rows, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
            row.findViewById<TextView>(R.id.tv_label).text.toString() to row.findViewById<TextView>(R.id.tv_type).text.toString()
        }
        assertEquals("User defined layer", kinds["Mine"])
        assertTrue(kinds.toString(), "Builtin layer" in kinds.values)

        // menu 10: the filter; option 2 hides the built-in layers
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(10) as MenuItem))
        TaskServiceSupport.waitFor { true }
        val dlg = (activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog
        // Marks the third option as checked, as a tap would, before the positive button confirms
        // it.
        dlg.listView.setItemChecked(2, true)
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After filtering, the row count must equal exactly the user-defined count from the query.
        assertTrue("filtered", TaskServiceSupport.waitFor { rows.adapter?.itemCount == own })
        assertTrue(activity.findViewById<TextView>(R.id.tv_filter).text.contains(app.getString(R.string.user_defined_layer)))
    }

    @Test
    fun theHiddenLayersFilterLeavesOutTheHiddenLayers() {
        val app = RuntimeEnvironment.getApplication()
        TaskServiceSupport.useCacheRoot(app)
        TestLayers.insertServerLayer(app, "http://127.0.0.1:1/osm/", "Visible", "visible")
        // insertServerLayer returns the new id, which goes straight to setLayerEnabled(false) to
        // hide that layer.
        LayerManager.getInstance(app).setLayerEnabled(TestLayers.insertServerLayer(app, "http://127.0.0.1:1/osm/", "Hidden", "hidden"), false)
        val activity = Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java).setup().get()
        val rows = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerview)
        // Scrolls to the last row, then reads labels only from the attached child views that are
        // shown, so rows not laid out are not counted.
        fun shown(): List<String> {
            // With no adapter yet, itemCount falls back to 1, so the scroll goes to position 0 and
            // not -1.
            rows.scrollToPosition((rows.adapter?.itemCount ?: 1) - 1)
            return (0 until rows.childCount).map { rows.getChildAt(it) }.filter { it.isShown }
                .map { it.findViewById<TextView>(R.id.tv_label).text.toString() }
        }
        assertTrue(TaskServiceSupport.waitFor { shown().containsAll(listOf("Visible", "Hidden")) })

        // menu 10: the filter; option 1 leaves out the hidden layers
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(10) as MenuItem))
        TaskServiceSupport.waitFor { true }
        val dlg = (activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog
        dlg.listView.setItemChecked(1, true)
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Each call to shown() scrolls and reads the rows again, so both checks see the list after
        // filtering.
        assertTrue(TaskServiceSupport.waitFor { "Visible" in shown() && "Hidden" !in shown() })
    }
}
