/*
 * Bing tile cache info: the Bing tile source is built only when onTileServerResolved runs with a
 * non-null baseUrl, and until then buildTileUrl returns null. The nested road and aerial classes
 * fix the label, cache name, file extension, maximum zoom 19 and id.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.geo.AppLog

/**
 * BingMaps tile cache info class
 *
 */
open class AtlBingTileCacheInfo(labelResId: Int, localCacheName: String, imgFileExt: String, maxZoomLevel: Int, atlId: String, private val appendLangAttr: Boolean) : AtlTileCacheInfo(labelResId, localCacheName, imgFileExt, maxZoomLevel, false, atlId) {
    /**
     * Null until the server is resolved; each later resolution with a base URL replaces it.
     */
    private var bingTileSource: BaseTileSource.BingTileSource? = null

    override fun buildTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return bingTileSource?.getTileUrl(tx, ty, zoomLevel)
    }

    override fun onTileServerResolved() {
        // A null base URL is only logged and leaves any earlier source in place.
        baseUrl?.let { url ->
            bingTileSource = BaseTileSource.BingTileSource(url, config.resolvedSuffix, true)
        } ?: AppLog.d("AtlBingTileCacheInfo: baseURL is null !!!")
    }


    class BRoadTC : AtlBingTileCacheInfo(R.string.layername_bing_road, "ve_road", ".png", 19, "brd", true)

    class BAerialTC : AtlBingTileCacheInfo(R.string.layername_bing_aerial, "ve_aerial", ".jpg", 19, "baerl", true)

    override fun createInfoView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View? {
        return inflater.inflate(R.layout.tiledl_config_mapid_bing, container, false)
    }

}
