/*
 * Draws waypoints on the map through a ClusterManager, which it builds with the cluster_size
 * dimension in pixels, a threshold of 10 and itself as the single-node callback. Each draw returns
 * early unless the overlay is visible and the manager reports clustering enabled. Otherwise it
 * clears the visible list, asks for single markers above the zoom threshold or clusters at or
 * below it, and finally draws the selected waypoint's marker and label on top. Markers come from
 * IconFactory by waypoint index and labels from a HaloLabelPainter.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF

import clustering.ClusterResult
import app.geo.GeoDistance
import app.track.FloatPoint
import app.track.GeoPoint
import app.track.Waypoint
import com.miberen.mapapp.HaloLabelPainter
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R

import java.util.ArrayList
import java.util.Comparator
import kotlin.math.roundToInt

/**
 * An overlay to draw waypoints with clustering.
 */
class ClusterOverlay(
        ctx: Context,
        textSize: Float
) : MapOverlay(), ClusterManager.SingleNodeCallback<Waypoint> {

    override fun getTitle(ctx: Context) = ClusterOverlay::class.java.name


    private val clusterer = ClusterManager<Waypoint>(ctx,
            ctx.resources.getDimensionPixelSize(R.dimen.cluster_size),
            10,
            this)

    /**
     * Zoom levels strictly above this show singles: at zoom 11 drawSingles runs, at zoom 10
     * drawClusters.
     */
    private val zoomThreshold = 10

    private val markerRenderer = IconFactory(ctx)
    private val textRenderer: HaloLabelPainter

    private val textOffset = ctx.resources.getDimension(R.dimen.label_text_offset)
    private val gapPx = ctx.resources.getDimension(R.dimen.marker_gap)

    private var mapView: MapView? = null
    private var selectedItem: Waypoint? = null

    /** factor to scale the sprites */
    private var scale: Float = 1f

    init {
        textRenderer = HaloLabelPainter(ctx)
        textRenderer.setTextColor(Color.parseColor("#ff333333"))
        textRenderer.setStrokeColor(Color.parseColor("#cceeeeee"))
        // Label text is drawn smaller than textSize by the label_text_offset dimension.
        textRenderer.setTextSize(textSize - textOffset)
        textRenderer.setScriptMode(42)
    }

    private fun drawMarker(canvas: Canvas, poi: Waypoint, markerPos: FloatPoint, isSelected: Boolean) {
        markerRenderer.drawById(canvas, poi.index, markerPos.x, markerPos.y, scale, isSelected)
    }

    private fun drawLabel(canvas: Canvas, poi: Waypoint, markerPos: FloatPoint, isSelected: Boolean) {
        val label = poi.name
        if (!label.isBlank()) {
            // The non-null assertion requires the factory to yield a symbol for every waypoint
            // index that reaches here.
            val icon = markerRenderer.getOrCreateSymbol(poi.index)!!
            // The label drops below the part of the icon under its anchor plus the hotspot radius;
            // with anchorY 0.5, height 40 and radius 4 that is 24 px, and a text size of 20 adds
            // 22 more.
            val yTxtOffset = ((1f - icon.anchorY) * icon.height + icon.hotSpotRadius)
            val x = markerPos.x
            val y = markerPos.y + yTxtOffset + textRenderer.getTextSize() * 1.1f

            // Translating inside save and restore lets the painter draw at the origin while
            // leaving the canvas transform unchanged for later drawing.
            canvas.save()
            canvas.translate(x, y)
            textRenderer.drawText(canvas, label, 0f, 0f)
            canvas.restore()
        }
    }


    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        if (!isVisible || !clusterer.isClusteringEnabled) {
            return
        }
        this.mapView = mapView

        visibleItems.clear()
        if (mapView.zoomLevel > zoomThreshold) {
            clusterer.drawSingles(canvas, mapView)
        } else {
            clusterer.drawClusters(canvas, mapView)
        }

        if (selectedItem != null) {
            mapView.geoToPixel(selectedItem!!, scratchPoint)
            drawMarker(canvas, selectedItem!!, scratchPoint, true)
            drawLabel(canvas, selectedItem!!, scratchPoint, true)
        }
    }

    fun clearClusters(): ClusterResult<Waypoint>? {
        clusterer.clear()
        return null
    }

    private class ProximityComparator : Comparator<Waypoint> {

        private val scratchGeo = GeoPoint()
        private val distanceCalc = GeoDistance()

        override fun compare(n0: Waypoint, n1: Waypoint): Int {
            // The difference of distances is rounded, so waypoints whose distances to scratchGeo
            // differ by less than half a unit compare as equal.
            return (distanceCalc.distance(n0, scratchGeo) - distanceCalc.distance(n1, scratchGeo)).roundToInt()
        }
    }

    private val scratchPoint = FloatPoint()
    private val visibleItems = ArrayList<Waypoint>()
    private val scratchGeo = GeoPoint()
    private val screenPoint = FloatPoint()

    private val bounds = RectF()
    private val proximityComparator = ProximityComparator()

}
