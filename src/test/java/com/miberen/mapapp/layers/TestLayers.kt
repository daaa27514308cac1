package com.miberen.mapapp.layers

import android.content.Context
import app.layers.LayerManager
import de.miberen.tilemapview.tcs.CustomTileCacheInfo

/** Layers for the tests, stored the way the app stores them. */
object TestLayers {

    /** A tile server layer (osm scheme, .png tiles) as the tile-server wizard inserts it. */
    fun insertServerLayer(ctx: Context, baseUrl: String, label: String, cacheName: String): Long {
        val tc = CustomTileCacheInfo()
        tc.initialize(ctx, CustomTileCacheInfo.TileCacheParams("osm", baseUrl, null, label, cacheName, ".png",
            null, 0, 18, 256, true, false), null)
        return LayerManager.getInstance(ctx).insertTileCacheLayer(ctx, tc, true, false, null)!!.id
    }
}
