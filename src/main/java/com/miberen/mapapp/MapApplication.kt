/*
 * Sets up app-wide behavior at startup and listens for download results. On tablets the theme
 * follows the stored preference and is re-applied whenever "app_theme" changes. On other devices
 * night mode is forced off. A local broadcast receiver handles completed downloads: if the extras
 * mark one as mapsforge, it is resolved to a local file path and opened in
 * AddLocalRenderedMapActivity. On termination the app-specific resources from
 * MapAppSpecificsLoader are released.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri

import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import app.geo.AppLog
import app.geo.FileUtils
import app.geo.ThemeHelper

import java.io.File

open class MapApplication : Application(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate() {
        super.onCreate()

        val context = applicationContext

        if (ThemeHelper.isTablet(context)) {
            val settings = PreferenceManager.getDefaultSharedPreferences(this)
            ThemeHelper.applyThemePreference(settings)
            // The change listener is registered only on tablets, so phones never react to later
            // theme preference changes.
            settings.registerOnSharedPreferenceChangeListener(this)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(DownloadReceiver(), IntentFilter().apply {
            addAction("ADOWNLOAD_COMPLETE")
            addAction("ADOWNLOAD_FAILED")
        })
    }

    override fun onTerminate() {
        val context: Context = applicationContext
        MapAppSpecificsLoader.getSpecifics(context).release()
        super.onTerminate()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            "app_theme" -> ThemeHelper.applyThemePreference(sharedPreferences)
        }
    }

    @Suppress("DEPRECATION")
    private inner class DownloadReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // A failed download is received but ignored, and any other action falls through with
            // no effect.
            when (intent.action) {
                "ADOWNLOAD_FAILED" -> {
                }
                "ADOWNLOAD_COMPLETE" -> {
                    handleMapsforgeIntent(intent)
                }
            }
        }

    }

    /**
     * Check if the intent carries a Mapsforge download and open it.
     *
     * @param intent The intent to check.
     * @return True, if it's a Mapsforge related intent.
     */
    protected open fun handleMapsforgeIntent(intent: Intent): Boolean {
        // Returns false when the intent has no extras or the content type is anything other than
        // "mapsforge"; true means an open was attempted, not that it succeeded.
        return intent.extras?.let { extras ->
            if ("mapsforge" == extras.getString("contentTypeId")) {
                val uri = Uri.parse(extras.getString("uriString"))
                openLocalFile(this, uri)
                true
            } else {
                false
            }
        } ?: false
    }

    /**
     * Open a downloaded file from mapsforge.
     *
     * @param uri The uri of the file to open.
     */
    private fun openLocalFile(context: Context, uri: Uri) {
        val localFileName = FileUtils.getPathFromUri(context, uri)
        AppLog.i("localFileName: $localFileName")
        if (localFileName != null) {
            val f = File(localFileName)
            // If the path resolves but no file exists there, nothing is opened and nothing is
            // logged.
            if (f.exists()) {
                val intent = Intent(context, AddLocalRenderedMapActivity::class.java)
                intent.putExtra("tc_classname", "com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo")
                intent.putExtra("fpath", f.absolutePath)
                // This flag is needed because the activity is started from the application context
                // rather than from an activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        } else {
            AppLog.d("Unable to get the local path!!!")
        }
    }

    companion object
}
