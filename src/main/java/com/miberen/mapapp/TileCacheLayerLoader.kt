/*
 * Loads the tiled layer identified by layerInfo.id with the given config through the activity's
 * LayerManager, and the result may be null.
 */
package com.miberen.mapapp

import app.layers.LayerManager

internal fun TileCacheLayerLoader(
    activity: TileMapActivity,
    layerInfo: LayerManager.LayerInfo,
    config: LayerConfig
): TiledMapLayer? {
    val layerManager = LayerManager.get(activity)
    return layerManager.loadLayer(activity, layerInfo.id, config)
}
