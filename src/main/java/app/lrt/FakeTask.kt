/*
 * Simulates a long running task: it counts from 0 to total in steps of increment and sleeps
 * sleepMillis before each step. It carries a one-shot PendingIntent that opens
 * CachedMapsListFragmentActivity.
 */
package app.lrt

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.geo.DeviceUtils
import com.miberen.mapapp.CachedMapsListFragmentActivity

class FakeTask(
        startingActivity: Activity, private val total: Int = 50000,
        private val increment: Int = 1000, private val sleepMillis: Int = 1000
) : LongRunningTask(startingActivity, "com.miberen.mapapp.lrt.FakeTask") {

    init {
        val ctx = startingActivity.applicationContext
        val intent = Intent(ctx, CachedMapsListFragmentActivity::class.java)
        pendingIntent = PendingIntent.getActivity(ctx, 0, intent, DeviceUtils.addImmutableFlag(PendingIntent.FLAG_ONE_SHOT))
    }

    override fun run() {
        isRunning = true
        taskService.setTaskMax(this, total.toLong())

        var i = 0
        while (i < total) {
            if (isCancelled) {
                break
            }
            SystemClock.sleep(sleepMillis.toLong())
            val msg = "Fake $i von $total ..."
            // Progress shows i before the step, so with the defaults the last report is 49000 of
            // 50000.
            taskService.reportProgress(this, i.toLong(), msg)
            i += increment
        }
        // Success needs i to land exactly on total. With 50000 in steps of 1000 it does; after a
        // cancel, i is smaller and the result is false.
        val success = i == total
        taskService.finishTaskWithMessage(this, if (success) "Fake finished!" else "Fake stopped.", success)
        isRunning = false
    }

    override fun getDescription(ctx: Context): String {
        return "A Fake..."
    }

    companion object {}

}
