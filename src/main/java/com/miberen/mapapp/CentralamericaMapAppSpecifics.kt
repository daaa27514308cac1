/*
 * Supplies the app-specific pieces its base class asks for. These are the map activity class, the
 * base and overlay tile layer classes, the layer classes for file-based keys, a store URI, a
 * version number, and shared helper, ad and feature-provider objects. Most methods return fixed
 * values. The ad provider is built on first request and cached until release clears it. The
 * provider factory is created lazily on first access. The init block adds the hillshading
 * overlay's class name to layerClassNameList.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.net.Uri

import com.miberen.mapapp.R
import com.miberen.mapapp.AtlBingTileCacheInfo.BAerialTC
import com.miberen.mapapp.AtlBingTileCacheInfo.BRoadTC
import com.miberen.mapapp.AtlESRITileCacheInfo.ESSatTC
import com.miberen.mapapp.AtlESRITileCacheInfo.ESStreetTC
import com.miberen.mapapp.AtlESRITileCacheInfo.ESTopoTC
import com.miberen.mapapp.AtlGoogleTileCacheInfo.GRoadTC
import com.miberen.mapapp.AtlGoogleTileCacheInfo.GSatTC
import com.miberen.mapapp.AtlGoogleTileCacheInfo.GTerrTC
import com.miberen.mapapp.AtlTileCacheInfo.AtlContourLinesOverlay
import com.miberen.mapapp.AtlTileCacheInfo.AtlHillshadingOverlay
import com.miberen.mapapp.AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo
import com.miberen.mapapp.AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo
import com.miberen.mapapp.AtlTileCacheInfo.LandscapeTCInfo
import com.miberen.mapapp.AtlTileCacheInfo.OCMTCInfo
import com.miberen.mapapp.AtlTileCacheInfo.OpenTopoMapsTileCacheInfo
import com.miberen.mapapp.AtlTileCacheInfo.OutdoorsTCInfo
import com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo

import app.location.ExtendedProviderFactory

class CentralamericaMapAppSpecifics : AbstractReviewPrompt() {

    init {
        layerClassNameList.add(AtlHillshadingOverlay::class.java.name)

    }

    override fun createDataStore(ctx: Context): FieldFormatter = NativeProjTransformer()
    override fun getMapActivityClass(): Class<out TileMapActivity> {
        return CentralAmericaMapsActivity::class.java
    }

    /**
     * By default lazy initializes under a lock, so helper returns one shared instance.
     */
    private val lazyHelper by lazy { ExtendedProviderFactory() }
    override val helper: ExtendedProviderFactory
        get() = lazyHelper

    private var cachedAdView: AdMobProvider? = null

    /**
     * Returns the cached provider once one exists; otherwise it builds one from the adview layout
     * and the interstitial ad id string, then caches it.
     */
    override fun createSyncSettings(ctx: Context): AbstractBannerAd {
        if (cachedAdView != null) return cachedAdView as AdMobProvider

        synchronized(this) {
            val intId = ctx.getString(R.string.admob_id_interstitial)
            cachedAdView = AdMobProvider(ctx, R.layout.adview, intId)
            return cachedAdView as AdMobProvider
        }
    }

    override fun createTileSource(application: Application): FeatureProvider {
        // Returns the shared feature provider (ServerTileLayer) for the application.
        return ServerTileLayer.getInstance(application)
    }

    private val marketUri: Uri = Uri.parse("market://details?id=com.miberen.centralamerica.free")

    override fun getDataUri(): Uri {
        return marketUri
    }

    /**
     * Only these two keys map to a class; any other key gives null.
     */
    override fun findLayerClass(key: String): Class<out TiledMapLayer>? = when (key) {
        "tc.mpsfrg" -> MapsforgeTileCacheInfo::class.java
        "tc.mbtiles" -> MBTilesTCInfo::class.java
        else -> null
    }

    override fun getVersion(): Int {
        return  14
    }


    /**
     * Fifteen base layer classes, returned as the same array on every call.
     */
    private val tileCacheLayers: Array<Class<out TiledMapLayer>> = arrayOf(
        CentralAmericaTopoTileCacheInfo::class.java,
        HispaniolaTopoTileCacheInfo::class.java,
        AtlOSMMapnikTileCacheInfo::class.java,
        OpenTopoMapsTileCacheInfo::class.java,
        OCMTCInfo::class.java,
        OutdoorsTCInfo::class.java,
        LandscapeTCInfo::class.java,
        ESTopoTC::class.java,
        ESStreetTC::class.java,
        ESSatTC::class.java,
        BRoadTC::class.java,
        BAerialTC::class.java,
        GRoadTC::class.java,
        GTerrTC::class.java,
        GSatTC::class.java
    )

    override fun getLayerClasses(): Array<Class<out TiledMapLayer>> {
        return tileCacheLayers
    }

    override fun release() {
        super.release()
        // Dropping the cached provider makes the next createSyncSettings call build a new one.
        if (cachedAdView != null)
            cachedAdView = null

    }

    /**
     * The three overlay classes; hillshading is also the one registered in init.
     */
    private val overlayLayers: Array<Class<out TiledMapLayer>> = arrayOf(
        AtlHillshadingOverlay::class.java,
        AtlContourLinesOverlay::class.java,
        AtlOpenSeaMapTiledOverlayCacheInfo::class.java
    )

    override fun getBundledLayerClasses(): Array<Class<out TiledMapLayer>> {
        return overlayLayers
    }
}
