/*
 * Adds a MapView extension that forwards to init, passing the start point's latitude and longitude
 * as separate arguments.
 */
package com.miberen.mapapp

import android.content.Context
import app.track.GeoPoint2
import java.io.File

fun MapView.requestTiles(
    ctx: Context,
    cacheRoot: File,
    layer: TiledMapLayer?,
    callback: TileMapViewCallback,
    startPoint: GeoPoint2,
    zoomLevel: Int
) = init(ctx, cacheRoot, layer, callback, startPoint.latitude, startPoint.longitude, zoomLevel)
