package com.miberen.mapapp.layers

import android.view.MenuItem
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
    fun deleteUnfinishedFilesRunsInTheTaskService() {
        val app = RuntimeEnvironment.getApplication()
        val root = TaskServiceSupport.useCacheRoot(app)
        val service = TaskServiceSupport.bindTaskService(app)
        val unfinished = File(root, "tilecache/osm/3/4/5.png_").apply { parentFile!!.mkdirs(); writeText("x") }
        val tile = File(root, "tilecache/osm/3/4/6.png").apply { writeText("x") }

        val activity = Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java).setup().get()
        TaskServiceSupport.waitFor { true }

        // menu 16: delete the files whose names end with "_"
        val handled = activity.onOptionsItemSelected(RoboMenuItem(16) as MenuItem)
        assertTrue(handled)
        assertTrue("task ran", TaskServiceSupport.waitFor { !unfinished.exists() })
        assertTrue(tile.exists())
        assertTrue("service idle again", TaskServiceSupport.waitFor { service.isIdle })
    }

    @Test
    fun clearingTheTileCacheReportsSuccess() {
        val app = RuntimeEnvironment.getApplication()
        val root = TaskServiceSupport.useCacheRoot(app)
        val tasks = TaskServiceSupport.bindTaskService(app)
        val tile = File(root, "tilecache/osm/1/0/0.png").apply { parentFile!!.mkdirs(); writeText("x") }
        var success: Boolean? = null
        tasks.registerCallback(object : ITaskCallback.TaskListener {
            override fun onTaskStarted(task: LongRunningTask) {}
            override fun onTaskProgress(taskId: String, progress: Long, max: Long, msg: CharSequence?) {}
            override fun onTaskFinished(taskId: String, msg: String, ok: Boolean) { success = ok }
        })

        val activity = Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java).setup().get()
        TaskServiceSupport.waitFor { true }
        // menu 14 asks to delete the tile cache; confirming deletes it in the task service
        activity.onOptionsItemSelected(RoboMenuItem(14) as MenuItem)
        assertTrue(TaskServiceSupport.waitFor { (activity as FragmentActivity).supportFragmentManager.findFragmentByTag("dialog") != null })
        activity.onPositive(134, null)

        assertTrue("task finished", TaskServiceSupport.waitFor { success != null })
        assertEquals(true, success)
        assertTrue(!tile.exists())
    }
}
