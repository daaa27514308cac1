package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import res.Strings

internal class NamedLayer(ctx: Context) : TrackOverlayBase(ctx) {

    override fun getTitle(ctx: Context): String {
        return ctx.getString(Strings.named_layer)
    }

    /**
     * Draws nothing; this layer contributes only its title.
     */
    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        //nothing to do here
    }
}
