/*
 * Draws a stored polyline of GeoPoints, passing the map's current visible box to the renderer, and
 * then draws a vector layer with at most one shape on top of it. Nothing is drawn until
 * setSegments has been called.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.geo.MapGeometry
import app.geo2.GeometryStore
import app.geo2.Shape
import app.overlay.MapOverlay
import app.overlay.VectorOverlay
import app.track.BoundingBox
import app.track.GeoPoint

/**
 * A map overlay to display a line together with a set of geometry objects.
 */
class SegmentOverlay(ctx: Context) : MapOverlay() {

    private var segments: ArrayList<GeoPoint>? = null

    private val paint: Paint = Paint().apply {
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(R.dimen.stroke_width)
        color = ContextCompat.getColor(ctx, R.color.segment_line)
    }

    private val renderer = MapGeometry()

    /**
     * Reused on every draw and refilled with the current visible area before the line is drawn.
     */
    private val viewport = BoundingBox()

    private val overlayLayer = VectorOverlay(ctx)

    private val gdObjects = GeometryStore()

    init {
        overlayLayer.setFeatures(gdObjects)
    }

    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        val segs = segments ?: return
        mapView.getVisibleBoundingBox(viewport)
        renderer.drawPolyline(canvas, mapView, viewport, segs, paint, null)
        overlayLayer.draw(canvas, mapView, matrix)
    }

    /**
     * Clears the store first, so each call replaces the previous shape instead of adding to it.
     */
    fun addGdObject(gdObject: Shape<*>) {
        gdObjects.clear()
        gdObjects.add(gdObject)
    }

    /**
     * Sets the line to draw onto the canvas.
     *
     * @param segmentPoints The line.
     */
    fun setSegments(segmentPoints: ArrayList<GeoPoint>) {
        // Keeps the caller's list itself, so later changes to it show on the next draw.
        segments = segmentPoints
    }
}
