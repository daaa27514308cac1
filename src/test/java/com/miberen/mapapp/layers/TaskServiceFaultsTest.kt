package com.miberen.mapapp.layers

import android.app.Activity
import android.app.Application
import android.content.Context
import app.lrt.LongRunningTask
import app.lrt.LongRunningTaskClient
import com.miberen.mapapp.prefs.V11CacheMapPreferenceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// A plain Application: the fault lies in the task service and its client alone.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class TaskServiceFaultsTest {

    /** A task that runs until released. */
    class HeldTask(activity: Activity) : LongRunningTask(activity) {
        val release = CountDownLatch(1)
        override fun run() {
            release.await(10, TimeUnit.SECONDS)
            taskService.finishTaskWithMessage(this, "done", true)
        }

        override fun getDescription(ctx: Context) = "held"
    }

    @Test
    fun aSecondTaskWaitsWhileOneRuns() {
        val tasks = TaskServiceSupport.bindTaskService(RuntimeEnvironment.getApplication())
        // the cache map settings screen stands in for any screen that starts tasks
        val activity = Robolectric.buildActivity(V11CacheMapPreferenceActivity::class.java).setup().get()
        var connected = false
        val client = LongRunningTaskClient(activity, null, object : LongRunningTaskClient.ConnectionCallback {
            override fun onConnected() { connected = true }
        })
        assertTrue(TaskServiceSupport.waitFor { connected })

        val first = HeldTask(activity)
        assertEquals(1, client.runWithMessage(activity, activity.supportFragmentManager, first))
        assertTrue(TaskServiceSupport.waitFor { !tasks.isIdle })

        // the second one is not started; the user is told to wait
        assertEquals(-1, client.runWithMessage(activity, activity.supportFragmentManager, HeldTask(activity)))
        TaskServiceSupport.waitFor { true }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("dialog"))

        first.release.countDown()
        assertTrue("idle again", TaskServiceSupport.waitFor { tasks.isIdle })
    }
}
