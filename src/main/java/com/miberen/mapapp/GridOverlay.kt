package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix

/**
 * Grid overlay.
 *
 * @param ctx the [Context]
 * @param projectionRegistry the [ProjTransformer] instance
 * @param gridProjType the grid projection type.
 */
class GridOverlay(
    ctx: Context,
    private val projectionRegistry: ProjTransformer,
    private var gridProjType: Int
) : TrackOverlayBase(ctx) {


    /**
     * For now do nothing.
     *
     * @param[canvas] the Canvas
     * @param[mapView] the MapView
     * @param[matrix] the Matrix
     */
    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {}
}
