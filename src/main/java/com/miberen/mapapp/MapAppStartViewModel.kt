/*
 * Runs the app's start sequence off the main thread and reports on it through LiveData. Creating
 * the view model counts the launch and fills in preference defaults. startInitialization then
 * works on the IO dispatcher: it checks the cache root, prepares extra tile sources, sets a
 * first-run map scale, loads the layer holder and data store, and starts the tracking service.
 * Progress values from 1 to 9 are posted on the main thread along the way. startStatus stays
 * AboutToStart until the sequence ends and its result is posted.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Intent
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layers.LayerManager
import app.geo.AppLog
import app.geo.FileUtils
import app.geo.PrefsHelper
import kotlin.math.max

/**
 * Does the final initialization of the app on start.
 */
internal class MapAppStartViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Ok stays unless the cache check changes it. ErrorCacheDirNotWritable ends the sequence at
     * once, while WarningLowMemory lets the remaining steps run.
     */
    enum class StartStatus {
        Ok,
        WarningLowMemory,
        ErrorCacheDirNotWritable,
        AboutToStart
    }

    private val repository = MapAppSpecificsLoader.getSpecifics(app.applicationContext)

    private val prefs = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)

    private var layerId = 0L

    /**
     * progress and message are only written from the main thread, through publishProgress, so
     * observers can read them there.
     */
    val progress = MutableLiveData(0)
    val message = MutableLiveData("")
    val startStatus = MutableLiveData(StartStatus.AboutToStart)

    init {
        // The counter under "app_sc" goes up by one each time this view model is created. apply()
        // writes it in the background.
        val launchCount = prefs.getInt("app_sc", 0)
        val editor = prefs.edit()
        editor.putInt("app_sc", launchCount + 1)
        editor.apply()

        val ctx = getApplication<Application>().applicationContext

        // With readAgain false, Android's setDefaultValues applies the XML defaults only if it has
        // never done so before, so values the user changed are kept.
        PreferenceManager.setDefaultValues(ctx, R.xml.preferences, false)
        PrefsHelper.initDefaults(ctx, R.xml.simple_prefs_c, false)
        PrefsHelper.initDefaults(ctx, R.xml.track_style_prefs, false)
        PrefsHelper.initDefaults(ctx, R.xml.map_waypoints_prefs, false)
        PrefsHelper.initDefaults(ctx, R.xml.route_style_preferences, false)
        PrefsHelper.initDefaults(ctx, R.xml.units_formats_prefs, false)
        PrefsHelper.initDefaults(ctx, R.xml.tablet_options, false)
        PrefsHelper.initDefaults(ctx, R.xml.location_provider_prefs, false)
        PrefsHelper.initDefaults(ctx, R.xml.simple_prefs, false)
        PrefsHelper.initDefaults(ctx, R.xml.guided_nav_prefs, false)
        PrefsHelper.initDefaults(ctx, R.xml.locale_prefs, false)
        PrefsHelper.initDefaults(ctx, R.xml.locate_me_prefs, false)

        PrefsDefaults.getInstance(ctx).setDefaultsIfNeeded(ctx, prefs, false)
    }

    /**
     * Switches to the main dispatcher because LiveData.value must be set on the main thread. Only
     * step 1 sets the start message text.
     */
    private suspend fun publishProgress(p: Int) {
        withContext(Dispatchers.Main) {
            progress.value = p
            val ctx = getApplication<Application>().applicationContext

            if (p == 1) {
                message.value = ctx.getString(R.string.startupProgressMessage)
            }
        }
    }

    var initialized = false

    var resultHandled = false

    private var recoveryMode = false

    private var licenseCheckNeeded = false

    fun setRecoveryMode(recovery: Boolean) {
        recoveryMode = recovery
    }

    fun isRecoveryMode() = recoveryMode

    fun setLicenseCheckNeeded(needed: Boolean) {
        licenseCheckNeeded = needed
    }

    /**
     * A start on which the licence terms are still to be accepted is the first start.
     */
    fun isFirstStart() = licenseCheckNeeded

    /**
     * Suspension point between the start steps; does no extra work here.
     */
    private suspend fun awaitPlaceholder() {
    }

    /**
     * The work runs inside withContext(Dispatchers.IO), and its result is handed back to the
     * coroutine on the main dispatcher.
     */
    fun startInitialization() {
        viewModelScope.launch(Dispatchers.Main) {
            val startStatus = withContext(Dispatchers.IO) {
                var startStatus = StartStatus.Ok

                try {
                    publishProgress(1)
                    publishProgress(3)

                    awaitPlaceholder()

                    val ctx = getApplication<Application>().applicationContext

                    val cacheRoot = AppUtils.getCacheRootDir(ctx)
                    if (!FileUtils.canWriteToDirectory(cacheRoot)) {
                        startStatus = StartStatus.ErrorCacheDirNotWritable
                        return@withContext startStatus
                    } else if (cacheRoot.exists() && FileUtils.getAvailableBytesAt(cacheRoot) < 1048576L) {
                        startStatus = StartStatus.WarningLowMemory
                    }

                    val loaders = repository.createExtraTileSources(getApplication())
                    if (loaders != null && loaders.isNotEmpty()) {
                        for (l in loaders) {
                            l.initCacheDir(ctx, cacheRoot)
                        }
                    }

                    // The flag makes this run only once. If densityDpi is 0, the flag stays false
                    // and the step is tried again on the next start. For example, 480 dpi gives a
                    // factor of 480 / 160 = 3.0.
                    if (!prefs.getBoolean("bs.inited", false)) {
                        val dpi = ctx.resources.configuration.densityDpi
                        if (dpi != 0) {
                            val baseScale = AppUtils.getBaseScale(dpi / 160f, 2)
                            prefs.edit {
                                putFloat("map.scale", baseScale)
                                putBoolean("bs.inited", true)
                            }
                        }
                    }

                    awaitPlaceholder()
                    publishProgress(4)

                    // The default of -1 means no stored id, and max clamps that, or any other
                    // negative value, to 0.
                    layerId = max(0L, prefs.getLong("map.layer.id", -1L))
                    LayerManager.holder.get(ctx)

                    publishProgress(5)

                    repository.getDataStore(ctx)
                    awaitPlaceholder()

                    publishProgress(7)

                    ctx.startService(Intent(ctx, TrackingService::class.java))

                    awaitPlaceholder()

                    publishProgress(9)
                } catch (e: Exception) {
                    AppLog.logError(e)
                }

                startStatus
            }

            // The this@ label is needed because the local startStatus hides the LiveData property
            // of the same name.
            this@MapAppStartViewModel.startStatus.value = startStatus
        }
    }

}
