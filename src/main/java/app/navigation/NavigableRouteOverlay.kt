/*
 * Draws a navigation route on the map canvas, with debug details on top. Each draw call first
 * copies the visible area into viewportFilter. It then skips segments whose cached bounds miss the
 * view, and line pieces that miss it inside drawn segments. Route lines are stroked twice, first
 * with a casing and then with a line or highlight paint, followed by the start and end markers.
 * drawDetails then outlines each visible segment's bounds, marks progress and points, and prints
 * how many it outlined. The screen-point fields are reused scratch space, so every projection
 * overwrites the one before it.
 */
package app.navigation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import app.geo.GeoMath
import app.geo.MapGeometry
import app.overlay.MapOverlay
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint2
import com.miberen.mapapp.R
import com.miberen.mapapp.MapView
import navigation.NavigableRoute

class NavigableRouteOverlay(ctx: Context) : MapOverlay() {
    /**
     * The route to draw; while it is null, draw returns at once and nothing is painted.
     */
    var route: NavigableRoute? = null
    /**
     * An extra point that drawDetails marks in yellow, separate from the route's own destination.
     */
    var destination: GeoPoint2? = null
    /**
     * Refilled with the visible map area at the start of every draw; every intersection and
     * containment test reads it, so it must be updated before any of them.
     */
    private val viewportFilter = BoundingBox()
    private val linePaint = Paint()
    private val highlightPaint = Paint()
    private val casingPaint = Paint()
    private val segmentRenderer: MapGeometry = MapGeometry()
    private val segmentJoiner = GeoMath()
    private val markerPaint = Paint()
    private val endpointRadius = ctx.resources.getDimension(R.dimen.p)
    private val startMarkerColor = Color.GREEN
    private val endMarkerColor = Color.RED
    /**
     * Shared output for geoToPixel in markers and details; each use reads x and y before the next
     * projection overwrites them.
     */
    private val scratchPoint = FloatPoint(0f, 0f)
    /**
     * Screen position of the last drawn point in drawSegmentPath, carried between loop steps so
     * each point is projected once while the path stays in view.
     */
    private val previousScreenPoint = FloatPoint(0f, 0f)
    private val currentScreenPoint = FloatPoint(0f, 0f)
    private val normalSegmentPaint = Paint()
    private val activeSegmentPaint = Paint()
    private val textPaint = Paint()
    private val distancePaint = Paint()
    private val waypointFillPaint = Paint()
    private val waypointRadius = ctx.resources.getDimension(R.dimen.s)

    private fun drawDetails(canvas: Canvas, mapView: MapView, navRoute: NavigableRoute) {
        // Counts only segments whose bounds meet the view, so the printed number changes as the
        // map pans.
        var drawnSegments = 0
        for (segment in navRoute.segments) {
            if (viewportFilter.intersects(boundsOf(segment))) {
                // The current segment is matched by identity, not by equals, and only that segment
                // gets the active paint.
                segmentRenderer.drawBoundingBox(
                        canvas,
                        mapView,
                        boundsOf(segment),
                        if (navRoute.currentSegment !== segment) normalSegmentPaint else activeSegmentPaint
                )
                drawnSegments += 1
            }
        }

        navRoute.currentProgress?.also {
            // The start coordinates are copied into locals because projecting the end writes into
            // the same scratchPoint.
            mapView.geoToPixel(it.start, scratchPoint)
            val startX = scratchPoint.x
            val startY = scratchPoint.y

            mapView.geoToPixel(it.end, scratchPoint)
            canvas.drawLine(startX, startY, scratchPoint.x, scratchPoint.y, distancePaint)
        }
        drawPointMarker(canvas, mapView, navRoute.currentPoint, Color.MAGENTA)
        drawPointMarker(canvas, mapView, destination, Color.YELLOW)
        drawPointMarker(canvas, mapView, navRoute.destination, Color.CYAN)

        // The baseline sits 42 pixels above the view's bottom edge; for a view 1000 pixels high,
        // the text is drawn at y 958.
        val textY = (mapView as View).height - 32f - 10f
        canvas.drawText("Drawn Segments: $drawnSegments", 32f, textY, textPaint)
    }

    /**
     * Cache for boundsOf, keyed by segment and filled on the first lookup of each one.
     */
    private val segmentBounds = HashMap<RouteSegment, BoundingBox>()

    /** The bounding box of the segment's points, computed once per segment. */
    private fun boundsOf(segment: RouteSegment): BoundingBox = segmentBounds.getOrPut(segment) {
        val b = BoundingBox()
        // The first point seeds a box of zero size; each later point widens it.
        segment.points.forEachIndexed { i, p ->
            if (i == 0) b.set(p.latitude, p.longitude, p.latitude, p.longitude) else b.include(p.latitude, p.longitude)
        }
        b
    }

    /**
     * Does nothing for a null point; otherwise it sets the shared fill paint's color on each call,
     * so no color carries over between markers.
     */
    private fun drawPointMarker(canvas: Canvas, mapView: MapView, point: GeoPoint2?, color: Int) {
        if (point == null) {
            return
        }
        mapView.geoToPixel(point, scratchPoint)
        waypointFillPaint.color = color
        canvas.drawCircle(scratchPoint.x, scratchPoint.y, waypointRadius, waypointFillPaint)
    }

    private fun drawSegmentPath(canvas: Canvas, mapView: MapView, points: List<RoutePoint>) {
        val pointsCount = points.size
        // Precondition: points must not be empty, because first() throws on an empty list; a
        // single point is projected but draws nothing.
        var previousPoint = points.first()
        mapView.geoToPixel(previousPoint, previousScreenPoint)
        // False once any piece has been skipped, meaning previousScreenPoint may no longer hold
        // previousPoint's projection.
        var joined = true
        for (index in 1 until pointsCount) {
            val currentPoint = points[index]
            // Pieces whose line misses the viewport are skipped. For example, with points A, B, C,
            // D and only B to C off screen, A to B is drawn, B to C is skipped, and C to D starts
            // by projecting C again.
            if (!segmentJoiner.segmentIntersects(previousPoint, currentPoint, viewportFilter)) {
                joined = false
            } else {
                if (!joined) {
                    mapView.geoToPixel(previousPoint, previousScreenPoint)
                }
                mapView.geoToPixel(currentPoint, currentScreenPoint)
                // The casing is drawn first so the line painted next lies over it.
                canvas.drawLine(
                        previousScreenPoint.x,
                        previousScreenPoint.y,
                        currentScreenPoint.x,
                        currentScreenPoint.y,
                        casingPaint
                )
                canvas.drawLine(
                        previousScreenPoint.x,
                        previousScreenPoint.y,
                        currentScreenPoint.x,
                        currentScreenPoint.y,
                        if (currentPoint.selected) highlightPaint else linePaint
                )
                // The end point becomes the next piece's start, which saves a projection.
                previousScreenPoint.copyFrom(currentScreenPoint)
            }
            // Advances even for skipped pieces, so the next visible piece knows which point to
            // project again.
            previousPoint = currentPoint
        }
    }

    override fun getTitle(ctx: Context): String = "NavigableRouteOverlay"

    override fun draw(c: Canvas, mapView: MapView, matrix: Matrix?) {
        // Read once into a local, because a mutable property cannot be smart-cast to non-null for
        // the rest of the call.
        val navRoute = route ?: return
        // Must run before the boundsOf tests below and in drawDetails, which all read
        // viewportFilter.
        mapView.getVisibleBoundingBox(viewportFilter)
        for (segment in navRoute.segments) {
            if (viewportFilter.intersects(boundsOf(segment))) {
                drawSegmentPath(c, mapView, segment.points)
            }
        }
        val firstPos = navRoute.firstPoint
        // The start marker is drawn only when the first point lies inside the view; the end point
        // may be null and is checked before its containment test.
        if (viewportFilter.containsPoint(firstPos)) {
            mapView.geoToPixel(firstPos, scratchPoint)
            markerPaint.color = startMarkerColor
            c.drawCircle(scratchPoint.x, scratchPoint.y, endpointRadius, markerPaint)
        }
        val lastPos = navRoute.lastPoint
        if (lastPos != null && viewportFilter.containsPoint(lastPos)) {
            mapView.geoToPixel(lastPos, scratchPoint)
            markerPaint.color = endMarkerColor
            c.drawCircle(scratchPoint.x, scratchPoint.y, endpointRadius, markerPaint)
        }
        // Details are drawn last, so they sit over the route lines and markers.
        drawDetails(c, mapView, navRoute)
    }

    init {
        linePaint.isAntiAlias = true
        linePaint.strokeWidth = ctx.resources.getDimension(R.dimen.n)
        linePaint.style = Paint.Style.STROKE
        linePaint.color = Color.BLUE

        // set copies every attribute of linePaint, so it must come after linePaint is configured;
        // after it, only the color differs.
        highlightPaint.set(linePaint)
        highlightPaint.color = Color.YELLOW

        casingPaint.isAntiAlias = true
        casingPaint.strokeWidth = ctx.resources.getDimension(R.dimen.s)
        casingPaint.style = Paint.Style.FILL
        casingPaint.color = Color.WHITE

        markerPaint.isAntiAlias = true
        markerPaint.style = Paint.Style.FILL_AND_STROKE

        normalSegmentPaint.isAntiAlias = true
        normalSegmentPaint.style = Paint.Style.STROKE
        normalSegmentPaint.strokeWidth = ctx.resources.getDimension(R.dimen.b)
        normalSegmentPaint.color = Color.parseColor("#99cc3333")

        activeSegmentPaint.isAntiAlias = true
        activeSegmentPaint.style = Paint.Style.STROKE
        activeSegmentPaint.strokeWidth = ctx.resources.getDimension(R.dimen.f)
        activeSegmentPaint.color = Color.YELLOW

        textPaint.isAntiAlias = true
        textPaint.color = Color.RED
        textPaint.textSize = ctx.resources.getDimension(R.dimen.e0)

        // No style is set, so this paint keeps the default; it is used only for the progress line.
        distancePaint.isAntiAlias = true
        distancePaint.strokeWidth = ctx.resources.getDimension(R.dimen.f)
        distancePaint.color = Color.MAGENTA

        // The color is left unset here because drawPointMarker assigns it before each circle.
        waypointFillPaint.style = Paint.Style.FILL_AND_STROKE
    }
}
