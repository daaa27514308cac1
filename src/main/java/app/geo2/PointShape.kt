/*
 * Draws one geographic point as a circle whose radius is scaled by the marker size. An optional
 * fill hotspot sits beneath the circle, and an icon is added when the label parses as a
 * non-negative integer symbol id. The draw step projects the center into screenPoint, and hitTest
 * later reads that stored pixel position. setMarkerColor splits one color between the fill and the
 * contour. The point exports as a GeoJSON Point.
 */
package app.geo2

import android.content.Context
import android.graphics.Canvas
import app.geo.AppLog
import app.geo.ColorUtils2
import app.geo.MapGeometry
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint
import com.miberen.mapapp.MapView
import com.miberen.mapapp.IconFactory
import org.json.JSONArray
import org.json.JSONObject
import com.miberen.mapapp.R
import org.apache.commons.lang3.StringUtils

/**
 * A geographic point represented as circle with an optional marker icon.
 */
class PointShape(ctx: Context, id: Long, centerPoint: GeoPoint,
                 private val drawConfig: RadiusDrawConfig = LightStyle(ctx)) : Shape<Unit>(id), MarkerProperties {

    /**
     * Its own instance, filled from centerPoint in init.
     */
    override val center = GeoPoint()

    private val renderer = MapGeometry()

    private val markerRenderer = IconFactory(ctx)

    /**
     * Written by draw and read by hitTest, so hits are tested against the position from the last
     * draw.
     */
    private val screenPoint = FloatPoint()
    private var size = MarkerProperties.Size.Medium
    private var label = ""

    private fun getMarkerIcon(): IconFactory.MapIcon? {
        // A blank label gives no icon. A non-numeric label throws inside the try, is logged, and
        // also gives no icon. Negative ids give no icon either.
        if (!label.isBlank()) {
            try {
                val symbolId = label.toInt()
                if (symbolId >= 0) {
                    return markerRenderer.getOrCreateSymbol(symbolId)
                }
            } catch (e: Exception) {
                AppLog.logError(e)
            }
        }

        return null
    }

    /**
     * Example: radius 10 drawn Large has a radius of 20, and drawn Small has 7.1.
     */
    private fun getSizeScale(): Float {
        return when (size) {
            MarkerProperties.Size.Small -> .71f
            MarkerProperties.Size.Large -> 2f
            else -> 1f
        }
    }

    init {
        center.set(centerPoint)
    }


    override fun toGeoJson(): JSONObject {
        val json = JSONObject()
        json.put("type", "Point")

        JSONArray().apply {
            put(center.longitude)
            put(center.latitude)
        }.also {
            json.put("coordinates", it)
        }

        return json
    }

    override fun draw(canvas: Canvas, mapView: MapView, mapBbox: BoundingBox, reuse: Unit, overrideDrawConfig: PaintStyle?) {
        val visible: Boolean

        // Visibility depends only on the center being inside the viewport, so a circle whose
        // center is just off screen is not drawn.
        if (isEnabled && mapBbox.containsPoint(center)) {
            val sizeScale = getSizeScale()
            val curRadius = drawConfig.radius * sizeScale

            // Calculate the position in pixel coordinates
            mapView.geoToPixel(center, screenPoint)

            // Draw the hotspot
            drawConfig.paintFill?.let { hotspotPaint ->
                canvas.drawCircle(screenPoint.x.toFloat(), screenPoint.y.toFloat(),
                        curRadius, hotspotPaint)
            }

            // Draw the point circle
            canvas.drawCircle(screenPoint.x.toFloat(), screenPoint.y.toFloat(),
                    curRadius,
                    if (isClickable) drawConfig.paintContourHighlighted else drawConfig.paintContour)

            // draw marker icon if available
            getMarkerIcon()?.drawAt(canvas, screenPoint, sizeScale, isClickable)

            visible = true
        } else {
            visible = false
        }
        isVisible = visible
    }

    fun getSize(): MarkerProperties.Size {
        return size
    }

    fun getLabel(): String {
        return label
    }

    override fun setSize(_size: MarkerProperties.Size) {
        this.size = _size
    }

    /**
     * With a fill paint, the fill takes the color at a fixed alpha and the contour takes its
     * complement. Without a fill paint, the contour takes the color itself.
     */
    override fun setMarkerColor(color: Int) {
        drawConfig.paintFill?.let { hotspotPaint ->
            hotspotPaint.color = color
            hotspotPaint.alpha = 196
            drawConfig.paintContour.color = ColorUtils2.instance.complementColor(color)
        } ?: run {
            drawConfig.paintContour.color = color
        }
    }

    /**
     * The title becomes the label, which getMarkerIcon parses as the symbol id.
     */
    override fun setTitle(title: String) {
        this.label = title
    }

    override fun hitTest(testX: Float, testY: Float): Boolean {
        // False whenever the last draw left the point off screen.
        return isVisible && renderer.distance(screenPoint.x.toDouble(), screenPoint.y.toDouble(),
                testX.toDouble(), testY.toDouble()) < drawConfig.radius
    }

    override fun getTypeName(ctx: Context): String {
        return ctx.getString(R.string.point)
    }
}
