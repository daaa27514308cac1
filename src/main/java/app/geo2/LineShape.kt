/*
 * Keeps an open polyline as an ordered list of geographic vertices and grows a bounding box with
 * each one added. It exports the vertices as a GeoJSON LineString, and it draws them through
 * MapGeometry only when the shape is enabled and its box meets the viewport. A draw that puts the
 * shape on screen stores the map view and viewport box, and hitTest needs both. So hitTest answers
 * false until the first visible draw. The style setters change the contour paint held by
 * drawConfig.
 */
package app.geo2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import app.geo.MapGeometry
import app.track.BoundingBox
import app.track.GeoPoint
import app.track.GeoPoint2
import com.miberen.mapapp.MapView
import org.json.JSONArray
import org.json.JSONObject
import com.miberen.mapapp.R
import java.util.Collections

/**
 * A line shape.
 */
class LineShape(ctx: Context, id: Long, private val drawConfig: PaintStyle = PolylineStyle(ctx)) : Shape<Path>(id), StyleProperties {

    /**
     * Passed to isNearPolyline as the distance tolerance for a hit.
     */
    private val baseStrokeWidth = ctx.resources.getDimension(R.dimen.hit_tolerance)

    private val points = ArrayList<GeoPoint2>()
    /**
     * Widened by addLatLon and used in draw to skip drawing when off screen, and as the source of
     * center.
     */
    val bbox = BoundingBox()
    /**
     * Passed to bbox.getCenter on each read of center.
     */
    private val centerReuse = GeoPoint()

    private val renderer = MapGeometry()

    /**
     * Set only on the first visible draw, while lastMapBbox is replaced on every visible draw.
     */
    private var lastMapView: MapView? = null
    private var lastMapBbox: BoundingBox? = null

    override fun toGeoJson(): JSONObject {
        val json = JSONObject()
        json.put("type", "LineString")
        JSONArray().apply {
            points.forEach { geoPoint ->
                JSONArray().apply {
                    // GeoJSON positions put longitude before latitude.
                    put(geoPoint.longitude)
                    put(geoPoint.latitude)
                }.also { linePoint ->
                    put(linePoint)
                }
            }
        }.also { coordinates ->
            json.put("coordinates", coordinates)
        }

        return json
    }

    /**
     * Add a vertex with the given coordinates.
     */
    fun addLatLon(lat: Double, lon: Double) {
        points.add(GeoPoint(lat, lon))

        // The first vertex sets a zero-size box on itself, and each later vertex widens it.
        // Example: (lat 10, lon 20) gives set(10, 20, 10, 20), then (12, 18) gives north 12, east
        // 20, south 10, west 18.
        if (points.size == 1) {
            bbox.set(lat, lon, lat, lon)
        } else {
            bbox.set(
                    Math.max(bbox.north, lat),
                    Math.max(bbox.east, lon),
                    Math.min(bbox.south, lat),
                    Math.min(bbox.west, lon))
        }
    }

    fun addPoint(point: GeoPoint2) {
        addLatLon(point.latitude, point.longitude)
    }

    /**
     * Get the shapes bounding boundingbox.
     */
    fun getPoints(): List<GeoPoint2> {
        // A read-only view of the live list, so it also shows vertices added later.
        return Collections.unmodifiableList(points)
    }

    override fun draw(canvas: Canvas, mapView: MapView, mapBbox: BoundingBox, reuse: Path, overrideDrawConfig: PaintStyle?) {
        val visible: Boolean
        // isVisible records whether the latest draw put the shape on screen.
        if (isEnabled && bbox.intersects(mapBbox)) {

            // A clickable shape is drawn twice, highlight paint first and the normal contour on
            // top of it.
            if (isClickable) {
                // Draw a highlighted background for a selected shape
                renderer.drawPolylinePath(canvas, mapView, mapBbox, points,
                        drawConfig.paintContourHighlighted, null)
            }

            // Draw this shape
            renderer.drawPolylinePath(canvas, mapView, mapBbox, points,
                    drawConfig.paintContour, null)

            if (lastMapView == null) {
                lastMapView = mapView
            }
            lastMapBbox = mapBbox

            visible = true
        } else {
            visible = false
        }
        isVisible = visible
    }

    override fun hitTest(testX: Float, testY: Float): Boolean {
        val _lastMapView = lastMapView ?: return false
        val _lastMapBbox = lastMapBbox ?: return false

        return renderer.isNearPolyline(_lastMapView, _lastMapBbox, points,
                testX, testY, baseStrokeWidth)
    }

    override val center: GeoPoint
        get() = bbox.getCenter(centerReuse)

    override fun getTypeName(ctx: Context): String {
        return ctx.getString(R.string.path)
    }

    /**
     * Set the contour's stroke width as a multiple of the configured contour width.
     */
    override fun setStrokeWidth2(value: Float) {
        // Example: value 2 with contourWidth 3 gives a stroke of 6.
        drawConfig.paintContour.strokeWidth = value * drawConfig.contourWidth
    }

    override fun setColor2(value: Int) {
        drawConfig.paintContour.color = value
    }


    override fun setOpacity(value: Float) {
        // Maps 0..1 to a 0..255 alpha, truncating; 0.5 gives 127.
        drawConfig.paintContour.alpha = (value * 255f).toInt()
    }

    override val strokeWidth: Float get() {
        return drawConfig.contourPaint.strokeWidth / drawConfig.contourWidth
    }

    override val opacity: Float get() = drawConfig.contourPaint.alpha / 255f
}
