/*
 * Draws a list of geographic points as a polyline with a filled dot at each vertex. setPoints
 * swaps the list in, and each draw projects every point to pixels through the MapView.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.track.FloatPoint
import app.track.LatLon
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R

class PointsOverlay(ctx: Context) : MapOverlay() {

    private var points: List<LatLon>? = null

    private val strokePaint = Paint().apply {
        this.isAntiAlias = true
        this.color = ContextCompat.getColor(ctx, R.color.path_line)
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(R.dimen.stroke_width)
    }

    private val fillPaint = Paint().apply {
        color = ContextCompat.getColor(ctx, R.color.point_fill)
    }

    private val pointRadius = ctx.resources.getDimension(R.dimen.point_radius)

    private var lastPoint = FloatPoint(0f, 0f)

    private val tmpPoint = FloatPoint(0f, 0f)

    override fun draw(c: Canvas, mapView: MapView, matrix: Matrix?) {
        if (points.isNullOrEmpty()) return

        var index = 0
        for (p in points!!) {
            mapView.geoToPixel(p, tmpPoint)
            c.drawCircle(tmpPoint.x, tmpPoint.y, pointRadius, fillPaint)
            // index++ > 0 is false only for the first point, so n points give n circles and n − 1
            // segments. lastPoint is copied from tmpPoint, not aliased, because tmpPoint is
            // overwritten on each pass.
            if (index++ > 0) {
                c.drawLine(lastPoint.x, lastPoint.y, tmpPoint.x, tmpPoint.y, strokePaint)
            }
            lastPoint.copyFrom(tmpPoint)
        }
    }

    fun setPoints(points: List<LatLon>?) {
        this.points = points
    }
}
