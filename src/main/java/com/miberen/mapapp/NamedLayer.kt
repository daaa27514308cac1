/*
 * Overlay that only supplies a localized title; its draw does nothing, so it renders nothing on
 * the map.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix

internal class NamedLayer(ctx: Context) : TrackOverlayBase(ctx) {

    override fun getTitle(ctx: Context): String {
        return ctx.getString(R.string.named_layer)
    }

    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        //nothing to do here
    }
}
