/*
 * Holds a polygon's outer ring in geographic coordinates plus holes built by calling startHole,
 * addLatLon and finishHole in that order. While a hole is open, each added vertex goes to the
 * hole's builder instead of the ring. The draw step projects the ring into the caller's Path and
 * subtracts each visible hole with Path.Op.DIFFERENCE. It then fills and strokes the result, and
 * while the shape is listed it caches the screen vertices used by hitTest's ray-casting test.
 * containsLatLon runs the same crossing test in degrees, getOrientation caches a shoelace sum, and
 * the GeoJSON export writes only the outer ring.
 */
package app.geo2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint
import app.track.GeoPoint2
import app.track.PolylineBuilder
import com.miberen.mapapp.MapView
import org.json.JSONArray
import org.json.JSONObject
import com.miberen.mapapp.R

/**
 * A geographic shape made up of straight lines. Straight lines between vertices. The vertex coordinates are
 * saved in geographic coordinates.
 */
class PolygonShape(id: Long, private val drawConfig: PaintStyle) : Shape<Path>(id), FillStyleProperties {

    /**
     * The outer ring only; hole vertices live in their PolylineBuilder.
     */
    private val points = ArrayList<GeoPoint>()
    /**
     * Non-null from startHole until finishHole accepts a non-empty hole.
     */
    private var currentHole: PolylineBuilder? = null
    private val holes = ArrayList<PolylineBuilder>()

    /**
     * Refilled in draw only while isListed is true, and read by hitTest.
     */
    private val screenPoints = ArrayList<PointF>()
    private val screenPoint = FloatPoint()

    /**
     * Reusable path (in screen coordinates) used to cut the holes out of the drawn polygon.
     */
    private var path: Path? = null
    /**
     * Filled from bounds on the first read of center, and nothing in this class clears it.
     */
    private var centroid: GeoPoint? = null
    val bounds = BoundingBox()

    /**
     * Counts outer vertices, and is used only to spot the first one for bounds.
     */
    private var pointCount = 0

    /**
     * NaN marks the shoelace sum as not yet computed.
     */
    private var area = Double.NaN

    constructor(ctx: Context, id: Long) : this(id, PolygonStyle(ctx))

    override fun toGeoJson(): JSONObject {
        val json = JSONObject()
        json.put("type", "Polygon")

        JSONArray().apply {
            // The single ring array nested inside coordinates; holes are not written.
            JSONArray().apply {
                points.forEach { geoPoint ->
                    JSONArray().apply {
                        put(geoPoint.longitude)
                        put(geoPoint.latitude)
                    }.also {
                        put(it)
                    }
                }
            }.also {
                put(it)
            }
        }.also {
            json.put("coordinates", it)
        }

        return json
    }

    /**
     * Add a vertex with the given coordinates.
     */
    fun addLatLon(lat: Double, lon: Double) {
        // While a hole is open, the vertex goes to its builder and the outer ring and bounds stay
        // unchanged.
        currentHole?.let { builder ->
            builder.addLatLon(lat, lon)
            return
        }

        points.add(GeoPoint(lat, lon))

        if (pointCount == 0) {
            bounds.set(lat, lon, lat, lon)
        } else {
            bounds.include(lat, lon)
        }

        pointCount++
    }

    fun addPoint(point: GeoPoint2) {
        addLatLon(point.latitude, point.longitude)
    }

    fun addPoints(points: List<GeoPoint2>) {
        points.forEach {
            addPoint(it)
        }
    }

    /**
     * Check if this polygon contains the lat/lon point.
     */
    fun containsLatLon(lat: Double, lon: Double): Boolean {
        // The bounds check rejects points outside the box without walking the edges.
        if (!bounds.contains(lat, lon)) return false

        var result = false
        val pointCount = points.size
        var j = pointCount - 1

        // Ray casting toggles result once for each edge whose latitude range straddles lat when
        // the point lies west of the edge's longitude at that latitude. Example: for the square
        // lat 0..2, lon 0..2 and the point (1, 1), the straddling edges sit at lon 0 and lon 2,
        // and only 1 < 2 holds, so it toggles once to true. Holes are not considered.
        for (i in 0 until pointCount) {
            // The straddle test ensures the two latitudes differ, so the division below never
            // divides by zero.
            if (points[i].latitude > lat !=
                    points[j].latitude > lat) {
                if (lon < (points[j].longitude - points[i].longitude) * (lat - points[i].latitude) /
                        (points[j].latitude - points[i].latitude) + points[i].longitude) {
                    result = !result
                }
            }
            j = i
        }

        return result
    }

    /**
     * Check if this polygon contains the given [PolygonShape].
     */
    fun containsPolygon(other: PolygonShape): Boolean {
        // Only the other polygon's vertices are tested, not its edges.
        other.points.forEach {
            if (!containsLatLon(it.latitude, it.longitude)) return false
        }

        return true
    }

    /**
     * Get whether or not the polygon's vertices are ordered clockwise or counterclockwise.
     */
    fun getOrientation(): Orientation {

        // The shoelace sum uses longitude as x and latitude as y. Example: (0,0), (0,1), (1,1) as
        // (lat, lon) gives 0 + 1 + 0 = 1, which is positive, so Counterclockwise. A sum of zero,
        // as for an empty or collinear ring, gives Clockwise.
        if (area.isNaN()) {
            area = 0.0

            val pointCount = points.size
            for (i in 0 until pointCount) {
                val first = points[i]
                // The last vertex pairs with the first to close the ring.
                val second = if (i < pointCount - 1) points[i + 1] else points.first()
                area += (first.longitude * second.latitude) - (second.longitude * first.latitude)
            }
        }

        return if (area > 0.0) {
            Orientation.Counterclockwise
        } else {
            Orientation.Clockwise
        }
    }

    /**
     * Get the list of vertices.
     */
    fun getPoints(): ArrayList<GeoPoint> {
        // Returns the backing list itself, so additions made through it skip the bounds update.
        return points
    }

    /**
     * Start a new hole.
     */
    fun startHole() {
        // path is created only here, and holes only grow through finishHole after startHole, so
        // path is non-null whenever holes is non-empty.
        currentHole = PolylineBuilder()
        path = Path()
    }

    /**
     * Finish the current hole.
     */
    fun finishHole() {
        currentHole?.let { _currentHole ->
            if (_currentHole.points.isNotEmpty()) {
                holes.add(_currentHole)
                currentHole = null
            }
        }
    }

    /**
     * Draw the polygon with its holes cut out.
     */
    override fun draw(canvas: Canvas, mapView: MapView, mapBbox: BoundingBox, reuse: Path, overrideDrawConfig: PaintStyle?) {
        if (isEnabled && points.isNotEmpty() && bounds.intersects(mapBbox)) {

            // The override paint draws the shape, but hole cutting below is gated on this shape's
            // own drawConfig.
            val usePaintStyle: PaintStyle = overrideDrawConfig ?: drawConfig

            val numOfPts = points.size
            reuse.reset()

            var p = points.first()
            mapView.latLonToPixel(p.latitude, p.longitude, screenPoint, true)
            reuse.moveTo(screenPoint.x, screenPoint.y)

            // When the shape is not listed, screenPoints keeps the vertices from the last listed
            // draw, or stays empty.
            if (isListed) {
                screenPoints.clear()
                screenPoints.add(PointF(screenPoint.x.toFloat(), screenPoint.y.toFloat()))
            }

            for (i in 1 until numOfPts) {
                p = points[i]

                mapView.latLonToPixel(p.latitude, p.longitude, screenPoint,
                        true)
                reuse.lineTo(screenPoint.x, screenPoint.y)

                if (isListed) {
                    screenPoints.add(PointF(screenPoint.x.toFloat(), screenPoint.y.toFloat()))
                }
            }

            // Close the path
            reuse.close()

            // Cut out holes (if any)
            if (drawConfig.visible && holes.isNotEmpty()) {
                val mpp = mapView.metersPerPixel

                holes.forEach { hole ->
                    if (hole.bounds.intersects(mapBbox) && hole.bounds.getDiagonalMeters() > mpp) {
                        val _path = this.path!!
                        _path.reset()

                        hole.points.forEachIndexed { i, pt ->
                            mapView.latLonToPixel(pt.latitude, pt.longitude, screenPoint, true)
                            if (i == 0) {
                                _path.moveTo(screenPoint.x, screenPoint.y)
                            } else {
                                _path.lineTo(screenPoint.x, screenPoint.y)
                            }
                        }
                        _path.close()

                        // Remove the hole from the current path
                        reuse.op(_path, Path.Op.DIFFERENCE)
                    }
                }
            }

            // Draw the polygon
            usePaintStyle.paintFill?.let {
                canvas.drawPath(reuse, it)

            }
            canvas.drawPath(reuse,
                    if (isClickable) usePaintStyle.paintContourHighlighted else usePaintStyle.paintContour)

            isVisible = true
        } else {
            isVisible = false
        }
    }

    /**
     * The same crossing test as containsLatLon, run on the cached screen vertices; with no cached
     * vertices it returns false.
     */
    override fun hitTest(testX: Float, testY: Float): Boolean {
        var result = false
        val pointCount = screenPoints.size

        var j = pointCount - 1
        for (i in 0 until pointCount) {
            if (screenPoints[i].y > testY != screenPoints[j].y > testY) {
                if (testX < (screenPoints[j].x - screenPoints[i].x) * (testY - screenPoints[i].y) /
                        (screenPoints[j].y - screenPoints[i].y) + screenPoints[i].x) {
                    result = !result
                }
            }
            j = i
        }

        return result
    }


    override val center: GeoPoint get() {
        return centroid ?: (bounds.getCenter().apply { centroid = this })
    }

    override fun toString(): String {
        return StringBuilder("Polygon: Orientation ").apply {
            when (getOrientation()) {
                Orientation.Clockwise -> append("Clockwise")
                Orientation.Counterclockwise -> append("Counterclockwise")
            }

        }.toString()
    }

    override fun getTypeName(ctx: Context): String {
        return ctx.getString(R.string.polygon)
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
        drawConfig.paintContour.alpha = (value * 255f).toInt()
    }

    override val strokeWidth: Float get() {
        return drawConfig.contourPaint.strokeWidth / drawConfig.contourWidth
    }

    override val opacity: Float get() = drawConfig.contourPaint.alpha / 255f


    override fun setFillOpacity(value: Float) {
        // Does nothing when drawConfig has no fill paint.
        drawConfig.paintFill?.alpha = (value * 255).toInt()
    }

    override fun setFillColor(value: Int) {
        drawConfig.paintFill?.color = value
    }


    override fun getFillOpacity(): Float {
        // Without a fill paint it reports full opacity.
        return drawConfig.paintFill?.let { it.alpha / 255f } ?: 1f
    }

    enum class Orientation {

        /**
         * Vertices are ordered clockwise(CW turning).
         */
        Clockwise,

        /**
         * Vertices are ordered counterclockwise(CCW turning).
         */
        Counterclockwise
    }
}
