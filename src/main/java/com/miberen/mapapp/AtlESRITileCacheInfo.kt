/*
 * ESRI tile cache info: onTileServerResolved builds the tile source from the resolved base URL
 * through TileSourceFactory, and buildTileUrl returns null until then. The three nested classes
 * fix the topo, satellite and street layers with maximum zoom 19.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * ESRI cache info
 *
 */
open class AtlESRITileCacheInfo(labelResId: Int, localCacheName: String, imgFileExt: String, maxAccessedZoomLevel: Int, atlId: String) : AtlTileCacheInfo(labelResId, localCacheName, imgFileExt, maxAccessedZoomLevel, true, atlId) {

    override fun buildTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return tileSource?.getTileUrl(tx, ty, zoomLevel)
    }

    override fun onTileServerResolved() {
        // If baseUrl is null, the current tileSource is kept instead of being cleared.
        baseUrl?.let {
            tileSource = TileSourceFactory.createTileSource("zyx", it)
        }
    }

    override fun createInfoView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.tiledl_config_mapid_esri, container, false)
    }

    // ********** nested classes **************

    class ESTopoTC : AtlESRITileCacheInfo(R.string.layername_esri_topo, "esriTopo", ".png", 19, "es_top")

    class ESSatTC : AtlESRITileCacheInfo(R.string.layername_esri_satellite, "esriAerial", ".jpg", 19, "es_sat")

    class ESStreetTC : AtlESRITileCacheInfo(R.string.layername_esri_street, "esriStreet", ".jpeg", 19, "es_str")

}
