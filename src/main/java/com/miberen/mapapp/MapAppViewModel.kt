package com.miberen.mapapp

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.layers.LayerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.geo.BitFlags

class MapAppViewModel(app: Application) : AndroidViewModel(app), FeatureProvider.FlagsChangeListener {

    private val specifics = MapAppSpecificsLoader.getSpecifics(app.applicationContext)

    private var unlockPromptDisabled = false

    var promptDisabled: Boolean
        get() = unlockPromptDisabled
        set(value) {
            unlockPromptDisabled = value
        }

    var zoomLevel = 0
    private var initOk = false
    var mapLayerActive = false
    private var listenerRegistered = false

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    /** event for unlocking */
    val unlockLiveData = MutableLiveData(false)

    private val updates = MutableLiveData<Any>()

    init {
        val appCtx = app.applicationContext
        val prov = MapAppSpecificsLoader.getSpecifics(appCtx).createTileSource(app)
        prov.initialize(app, object : FeatureProvider.InitCallback {
            override fun onInitialized(initResult: FeatureProvider.InitResult) {
                // FALLBACK counts as a successful init. Only ERROR keeps shouldShowPrompt from
                // returning true.
                initOk = initResult.state != FeatureProvider.InitResult.InitState.ERROR
                mapLayerActive = prov.isLicensed(appCtx)
                // The listener is added only after initialization has reported back, so flag
                // changes before that point are not seen here.
                prov.listeners.add(this@MapAppViewModel)
                listenerRegistered = true
            }
        })
    }

    override fun onFlagsChanged(oldFlags: Int, newFlags: Int) {
        // 256 is the basic layers license flag
        if (!BitFlags.hasFlag(oldFlags, 256) && BitFlags.hasFlag(newFlags, 256)) {
            mapLayerActive = true
            // postValue, not setValue, so this works when the provider notifies from a background
            // thread.
            unlockLiveData.postValue(true)
        }
    }

    /**
     * Shows layer promotion dialog.
     *
     * @param[layerInfo] the layer to check against the layers of the app specifics.
     * @return true if the dialog was shown
     */
    fun showLayerPromo(act: FragmentActivity, layerInfo: LayerManager.LayerInfo): Boolean {
        return if (mapLayerActive || !specifics.layerClassList.contains(layerInfo.className)) false else {
            StorageHelper.showDefaultDialog(act)
            true
        }
    }

    override fun onCleared() {
        super.onCleared()

        if (listenerRegistered) {
            getApplication<Application>().apply {
                MapAppSpecificsLoader.getSpecifics(applicationContext).createTileSource(this).listeners.remove(this@MapAppViewModel)
            }
        }
    }

    /**
     * Check if we should show the prompiting again.
     */
    fun shouldShowPrompt(): Boolean {
        // All four conditions must hold, and zoomLevel must be 4 or more.
        return !unlockPromptDisabled && zoomLevel > 3 && initOk && !mapLayerActive
    }

    /** The banner shows while the app is not licensed. */
    fun isBannerEnabled(): Boolean = !mapLayerActive

    fun isProVersionBought(): Boolean = mapLayerActive

    /** Turns true when the licence flag arrives; see [onFlagsChanged]. */
    fun getProVersionLiveData(): MutableLiveData<Boolean> = unlockLiveData

    companion object
}
