/*
 * Holds the drawing settings for clustered map items of type T, reading the fill paint, marker
 * radius and the cluster and single colors from resources once at construction. ClusterOverlay
 * owns one instance and, depending on zoom, calls drawSingles or drawClusters each frame.
 * drawClusters reads the map's visible bounding box into a reused field.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import androidx.core.content.ContextCompat

import clustering.ClusterResult
import app.track.BoundingBox
import app.track.DoublePoint
import app.track.FloatPoint
import app.track.GeoPoint
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R

class ClusterManager<T>(
        private val ctx: Context,
        private val clusterSize: Int,
        private val clusteringThreshHold: Int,
        private val singleNodeDrawCallback: SingleNodeCallback<T>
) {

    /**
     * Declares no members; the object passed as singleNodeDrawCallback only has to implement it.
     */
    interface SingleNodeCallback<T>

    /**
     * Returns if clustering under the current configuration is allowed or not.
     */
    val isClusteringEnabled: Boolean
        get() = false

    private val geoPoint = GeoPoint()

    /**
     * Reused on each drawClusters call to receive the visible box without allocating per frame.
     */
    private val bounds = BoundingBox()
    private val scratchPointA = FloatPoint()
    private val scratchPointB = FloatPoint()
    private val scratchPointC = FloatPoint()
    private val scratchPointD = FloatPoint()
    private val scratchPointE = FloatPoint()
    private val markerRadius: Float
    private val paint: Paint
    private val clusterColor: Int
    private val singleColor: Int
    private val enabled: Boolean = true
    private val cellIndex = DoublePoint()

    init {
        paint = Paint().apply {
            isAntiAlias = true
            strokeWidth = ctx.resources.getDimension(R.dimen.cluster_stroke_width)
            color = Color.RED
            style = Paint.Style.FILL
        }
        // Radius and both colors come from resources, so they follow the device density and theme.
        markerRadius = ctx.resources.getDimension(R.dimen.cluster_marker_radius)
        clusterColor = ContextCompat.getColor(ctx, R.color.cluster)
        singleColor = ContextCompat.getColor(ctx, R.color.cluster_single)
    }

    fun drawSingles(canvas: Canvas, mapView: MapView) {
    }

    fun drawClusters(canvas: Canvas, mapView: MapView) {
        mapView.getVisibleBoundingBox(bounds)
    }

    fun clear(): ClusterResult<T>? = null
}
