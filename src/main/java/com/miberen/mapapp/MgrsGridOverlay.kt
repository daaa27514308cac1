package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix

/**
 * The MGRS grid. Its lines are those of the UTM grid, so drawing goes to a [UtmGridOverlay].
 */
class MgrsGridOverlay(ctx: Context) : TrackOverlayBase(ctx) {

    private val utmGrid = UtmGridOverlay(ctx)

    override fun setLineColor(color: Int) {
        utmGrid.setLineColor(color)
    }

    override fun setStrokeWidth(width: Float) {
        utmGrid.setStrokeWidth(width)
    }

    override fun getTitle(ctx: Context): String = ctx.getString(R.string.overlay_grid_mgrs)

    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        utmGrid.draw(canvas, mapView, matrix)
    }
}
