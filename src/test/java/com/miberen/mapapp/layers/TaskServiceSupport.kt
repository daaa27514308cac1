package com.miberen.mapapp.layers

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.preference.PreferenceManager
import app.lrt.IRemoteTaskService
import com.miberen.mapapp.lrt.LongRunningTaskService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

/**
 * Test helpers of the layers part: the task service bound as the app binds it, a cache root in a
 * temporary folder, and waiting for work done on the task thread.
 */
object TaskServiceSupport {

    /** Creates the task service and lets bindService hand out its binder. */
    fun bindTaskService(app: Application): IRemoteTaskService {
        val service = Robolectric.buildService(LongRunningTaskService::class.java).create().get()
        val binder = service.onBind(Intent(app, LongRunningTaskService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LongRunningTaskService::class.java), binder)
        return IRemoteTaskService.Stub.asInterface(binder)
    }

    /** Points the app's cache root at a fresh temporary folder. */
    fun useCacheRoot(app: Application): File {
        val root = File(System.getProperty("java.io.tmpdir"), "cacheroot-" + System.nanoTime()).apply { mkdirs() }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sdcard.cache.root", root.absolutePath).commit()
        return root
    }

    /** The device is online on Wi-Fi, as downloads require. */
    fun onWifi(ctx: Context) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper until [done] holds or the time is up. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }
}
