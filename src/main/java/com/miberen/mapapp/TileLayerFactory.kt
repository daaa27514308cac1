package com.miberen.mapapp

import android.content.Context
import app.layers.BulkDownloadStore
import app.layers.LayerManager

/**
 * Helper functions to create tile layers.
 */
object TileLayerFactory {

    /**
     * Create a `TiledMapLayer` instance based on the given `BulkDownloadInfo` info.
     *
     * @param ctx The context
     * @param blkDlInfo The [BulkDownloadStore.BulkDownloadInfo] containing the layer info.
     * @return A `TiledMapLayer` instance or `null`, if layer hasn't been found.
     */
    fun createLayer(ctx: Context, blkDlInfo: BulkDownloadStore.BulkDownloadInfo): TiledMapLayer? {
        // A layer known by id is preferred. Otherwise it is instantiated from its class name, and
        // a null class name yields null.
        val tcLayer = LayerManager.getInstance(ctx).getLayer(ctx, blkDlInfo.tcId)
        if (tcLayer != null) {
            return tcLayer
        } else {
            blkDlInfo.tcClassName?.let {
                // Throws ClassNotFoundException for an unknown name. That exception is not caught
                // here.
                val c = Class.forName(it)
                return MapAppSpecificsLoader.getSpecifics(ctx).instantiateLayer(c as Class<TiledMapLayer>)
            }
        }
        return null
    }
}
