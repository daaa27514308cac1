/*
 * A straight segment between two geographic points, drawn as a single canvas line with the contour
 * paint of its style. The setters for stroke width, color and opacity write that paint.
 */
package app.geo2

import android.content.Context
import android.graphics.Canvas
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint
import com.miberen.mapapp.MapView
import org.json.JSONObject
import com.miberen.mapapp.R

/**
 * A line geometry.
 *
 */
class GdLine protected constructor() : Shape<Unit>(0), StyleProperties {

    private lateinit var drawConfig: PaintStyle

    override val center: GeoPoint get() = bounds

    override fun getTypeName(ctx: Context): String = ctx.getString(R.string.line)

    override fun draw(
        canvas: Canvas,
        mapView: MapView,
        mapBbox: BoundingBox,
        reuse: Unit,
        overrideDrawConfig: PaintStyle?
    ) {
        // Both ends are projected to screen pixels before drawing; the map bbox, the reuse
        // argument and the override style are not used here.
        mapView.geoToPixel(startPoint, screenStart)
        mapView.geoToPixel(endPoint, screenEnd)
        canvas.drawLine(screenStart.x, screenStart.y, screenEnd.x, screenEnd.y, drawConfig.paintContour)
    }

    private lateinit var startPoint: GeoPoint
    private lateinit var endPoint: GeoPoint
    private lateinit var screenStart: FloatPoint
    private lateinit var screenEnd: FloatPoint
    lateinit var bbox: BoundingBox
    private lateinit var bounds: GeoPoint

    override fun toGeoJson(): JSONObject {
        TODO("not implemented")
    }

    override fun setStrokeWidth2(value: Float) {
        drawConfig.paintContour.strokeWidth = value
    }

    override fun setColor2(value: Int) {
        drawConfig.paintContour.color = value
    }

    override fun setOpacity(value: Float) {
        // Opacity runs 0..1 and maps to alpha 0..255: 0.5 gives 127, because toInt truncates
        // 127.5, and the getter divides the alpha by 255 again.
        drawConfig.paintContour.alpha = (value * 255).toInt()
    }

    override val strokeWidth: Float get() = drawConfig.contourPaint.strokeWidth

    override val opacity: Float get() = drawConfig.contourPaint.alpha / 255f
}
