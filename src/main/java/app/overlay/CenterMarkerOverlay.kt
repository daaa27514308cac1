/*
 * Marks a chosen coordinate with a horizontal and a vertical grid line across the whole view,
 * crossing at its screen position, and a ring drawn twice, light then dark. Nothing is drawn until
 * setPosition has been called, either from the constructor when set is true or later by a caller.
 * Once a position is set, the marker stays visible.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R
import app.track.FloatPoint

class CenterMarkerOverlay(ctx: Context, set: Boolean = false, lat: Double = 0.0, lon: Double = 0.0) : MapOverlay() {

    private val centerPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#cc3333cc")
        isAntiAlias = true
    }
    private val gridPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#88888888")
        strokeWidth = 1f
    }
    private val lightColor = Color.parseColor("#ccffffff")
    private val darkColor = Color.parseColor("#cc000000")
    /**
     * Only setPosition changes this flag, so the marker cannot be hidden again after a position is
     * set.
     */
    private var visible = false

    private var lat = 0.0
    private var lon = 0.0

    private val centerPoint = FloatPoint()
    private var radius: Float
    private val outerStrokeWidth: Float
    private val innerStrokeWidth: Float

    init {
        val res = ctx.resources
        radius = res.getDimension(R.dimen.center_marker_radius)
        innerStrokeWidth = res.getDimension(R.dimen.center_marker_inner_stroke)
        outerStrokeWidth = res.getDimension(R.dimen.center_marker_outer_stroke)

        if (set) setPosition(lat, lon)
    }

    override fun draw(c: Canvas, mapView: MapView, matrix: Matrix?) {
        if (visible) {
            mapView.latLonToPixel(lat, lon, centerPoint, true)
            val view = mapView as View
            val w = view.width.toFloat()
            val h = view.height.toFloat()
            c.drawLine(0f, centerPoint.y, w, centerPoint.y, gridPaint)
            c.drawLine(centerPoint.x, 0f, centerPoint.x, h, gridPaint)

            // centerPaint is shared by both strokes, so its width and colour are reset before each
            // circle. The dark ring is drawn second at the same radius, so it covers the light one
            // where they overlap.
            centerPaint.strokeWidth = innerStrokeWidth
            centerPaint.color = lightColor
            c.drawCircle(centerPoint.x, centerPoint.y, radius, centerPaint)
            centerPaint.strokeWidth = outerStrokeWidth
            centerPaint.color = darkColor
            c.drawCircle(centerPoint.x, centerPoint.y, radius, centerPaint)
        }
    }

    fun setPosition(lat: Double, lon: Double) {
        this.lat = lat
        this.lon = lon
        this.visible = true
    }
}
