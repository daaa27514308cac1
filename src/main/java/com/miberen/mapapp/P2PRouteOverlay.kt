/*
 * Draws one or more stored routes on a map view, along with a highlighted point, and records which
 * route's endpoint was touched. Routes come either from RouteStore by id (loadRoutes) or from a
 * point list (setSingleRoute). Each becomes a RouteData holding its points, bounding box, colour
 * and GeneralizedTrack objects prepared with this overlay as listener. draw() refreshes the
 * visible bounding box, draws each visible route's polyline, spaced circles and endpoint icons,
 * then the current point marker. The routes list is guarded by synchronizing on it. draw() stores
 * the map view so handleTouch can hit-test endpoints, and saveState/restoreState persist route ids
 * and the current point.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.os.Bundle
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.geo.ColorUtils2
import app.geo.GeneralizedTrack
import app.geo.MapGeometry
import app.layers.RouteStore
import app.overlay.MapOverlay
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint
import com.miberen.mapapp.ui.PathShapes
import kotlin.math.max
import kotlin.math.min

/**
 * The two icon categories pick the start and end markers; construction fails if the factory
 * returns no icon for either.
 */
class P2PRouteOverlay(
    ctx: Context,
    routeColor: Int,
    routeLineWidth: Float,
    trackIconStart: IconFactory.IconCategoryValue = IconFactory.IconCategoryValue.TrackStart,
    trackIconEnd: IconFactory.IconCategoryValue = IconFactory.IconCategoryValue.TrackEnd
) : MapOverlay(), GeneralizedTrack.Listener {

    /**
     * Hold the application context.
     */
    private val appContext: Context = ctx.applicationContext

    /**
     * linePaint strokes route polylines and has its colour switched per route while drawing;
     * fillPaint fills the direction circles and the current-point disc.
     */
    private val linePaint: Paint
    private val fillPaint: Paint
    private val labelPaint: Paint
    private val dashedPaint: Paint
    /**
     * Reused by setCurrentPoint to measure the label text without allocating.
     */
    private val textBounds = Rect()

    /** Cached route data. */
    private val routes = ArrayList<RouteData>()

    /** Reusable point cache for drawing. */
    private val pixelA = FloatPoint(0f, 0f)
    private val pixelB = FloatPoint(0f, 0f)

    /**
     * Reused for the dashed line between the current location and the current point.
     */
    private val path = Path()
    private val minCircleRadius: Float
    /**
     * Refreshed at the start of every draw(), so isPointHit tests against the view of the last
     * frame drawn.
     */
    private val viewBBox = BoundingBox()
    private val pathRenderer = MapGeometry()
    private var drawStartMarker: Boolean = true
    private var drawEndMarker: Boolean = true

    /** Last drawn point, used to keep the spacing between circles. */
    private val lastP = FloatPoint(0f, 0f)

    /**
     * Route colours in load order; slot 0 is overwritten with the constructor colour and by
     * setRouteColor, and paletteColor wraps larger indices.
     */
    private val palette: IntArray = ctx.resources.getIntArray(R.array.colorpalette_route)


    private val touchEnabled: Boolean = true
    /**
     * Set on ACTION_DOWN and kept so the following MOVE and UP events of the same gesture are
     * consumed.
     */
    private var touchHit: Boolean = false
    /**
     * Stays -1 until an endpoint of some route is touched.
     */
    var selectedRouteId: Long = -1L
        private set
    private val tmpRect = RectF()
    private val tmpPoint = FloatPoint(0f, 0f)
    /**
     * Half-width in pixels of the square around an endpoint that counts as a hit.
     */
    private val touchSlop = ctx.resources.getDimension(R.dimen.hitSlop)

    /** Icons for start. */
    private val trackIconStart: IconFactory.MapIcon

    /** Icons for end. */
    private val trackIconEnd: IconFactory.MapIcon

    /**
     * Null until the first draw(), so touches before that never hit.
     */
    private var lastMapView: MapView? = null

    /** Draw orientation marks for each point. */
    private var orientMarks: Boolean = false

    /** Point cache for orientation marks. */
    private val points = ArrayList<FloatPoint>()

    private var currentLocation: Location? = null

    /** Radius of the circle. */
    private var circleRadius: Float = 0f

    /** Minimum spacing (in pixels) between points. */
    private var minPointSpacing: Float = 0f

    /** The current GeoLocation marker. */
    private var currentPMarker: GeoPoint? = null

    /** Cached lable for the [currentPMarker]. */
    private var currentPMarkerLabel: String? = null

    /**
     * Half of the label's larger dimension; minCircleRadius is added to it to get the marker disc
     * radius.
     */
    private var labelBBCircleRadius = 0

    /**
     * Half the label height, added to the baseline so the text sits roughly on the disc centre.
     */
    private var labelTextYOffset = 0

    init {
        linePaint = Paint()

        fillPaint = Paint()

        labelPaint = Paint()
        labelPaint.isAntiAlias = true
        labelPaint.textSize = ctx.resources.getDimension(R.dimen.textSize)
        labelPaint.color = ContextCompat.getColor(ctx, R.color.labelColor)
        labelPaint.textAlign = Paint.Align.CENTER

        dashedPaint = Paint()

        minCircleRadius = ctx.resources.getDimension(R.dimen.minCircleRadius)

        val iconFactory = IconFactory(ctx)
        this.trackIconStart = iconFactory.getSymbol(trackIconStart)!!
        this.trackIconEnd = iconFactory.getSymbol(trackIconEnd)!!

        val res = ctx.resources

        // Route 0, setSingleRoute and drawOverlay all read slot 0, so they use this colour.
        palette[0] = routeColor

        linePaint.isAntiAlias = true
        linePaint.color = palette[0]
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = routeLineWidth
        linePaint.strokeCap = Paint.Cap.ROUND
        linePaint.strokeJoin = Paint.Join.ROUND
        linePaint.setShadowLayer(
            res.getDimension(R.dimen.shadowRadius),
            res.getDimension(R.dimen.shadowDx),
            res.getDimension(R.dimen.shadowDy),
            ContextCompat.getColor(ctx, R.color.shadowColor)
        )

        // The fill colour is derived from the route colour with complementColor and argument 174;
        // setRouteColor recomputes it the same way.
        fillPaint.color = ColorUtils2.instance.complementColor(palette[0], 174)
        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL

        dashedPaint.color = ContextCompat.getColor(ctx, R.color.dashedColor)
        dashedPaint.isAntiAlias = true
        dashedPaint.pathEffect = PathShapes.createDashEffect(res.getDimension(R.dimen.dashLength))

        // Radius becomes max(minCircleRadius, 0.95 × width); e.g. width 10 px with minimum 6 px
        // gives radius 9.5 px and spacing 19 px.
        updateCircleRadius(routeLineWidth)
    }

    /**
     * Wraps the index, e.g. with 8 palette colours route index 9 gets colour 1.
     */
    private fun paletteColor(index: Int) = palette[index % palette.size]

    private fun getRouteIdKey(prefix: String?): String {
        return super.buildKey(prefix, "routeId")
    }

    /**
     * Check if a touch on the given point is within the visible area and within the
     * `touchSlop` distance around the given point.
     */
    private fun isPointHit(p: GeoPoint, touchX: Float, touchY: Float): Boolean {
        // Rejects points outside the last drawn view, then grows a zero-size rect at the pixel
        // position by touchSlop on each side. E.g. a point at (100,200) with slop 12 accepts
        // touches in 88..112 × 188..212.
        val bbox = viewBBox
        if (!bbox.containsPoint(p)) return false

        val mapView = lastMapView ?: return false
        mapView.geoToPixel(p, tmpPoint)
        tmpRect.set(tmpPoint.x, tmpPoint.y, tmpPoint.x, tmpPoint.y)

        val offset = touchSlop
        tmpRect.inset(-offset, -offset)
        return tmpRect.contains(touchX, touchY)
    }

    private fun updateCircleRadius(lineWidth: Float) {
        val r = max(minCircleRadius, lineWidth * 0.95f)
        setCircleRadius(r)
        // A spacing of two radii keeps neighbouring circles from overlapping.
        minPointSpacing = 2 * circleRadius
    }

    private fun setCircleRadius(r: Float) {
        circleRadius = r
    }

    private fun drawCurrentPoint(c: Canvas, mapView: MapView) {
        val cp = this.currentPMarker ?: return

        // The dashed line needs a known location and a successful measureBetween, which supplies
        // the pixel endpoints in pixelA and pixelB.
        currentLocation?.let { l ->
            if (mapView.measureBetween(l.latitude, l.longitude, cp.latitude, cp.longitude, pixelA, pixelB, true)) {
                path.reset()
                path.moveTo(pixelA.x, pixelA.y)
                path.lineTo(pixelB.x, pixelB.y)
                c.drawPath(path, dashedPaint)
            }
        }

        if (viewBBox.containsPoint(cp)) {
            val prevStyle = linePaint.style
            linePaint.style = Paint.Style.FILL

            mapView.geoToPixel(cp, pixelA)
            // Disc radius is the label half-size plus minCircleRadius, so the centred label fits
            // with a margin.
            c.drawCircle(pixelA.x, pixelA.y, labelBBCircleRadius + minCircleRadius, fillPaint)
            currentPMarkerLabel?.let { label ->
                c.drawText(label, pixelA.x, pixelA.y + labelTextYOffset, labelPaint)
            }

            // restore paint
            linePaint.style = prevStyle
        }
    }

    /**
     * Draw the start- or end-marker.
     */
    private fun drawEndpointIcon(c: Canvas, mapView: MapView, bbox: BoundingBox, p: GeoPoint, icon: IconFactory.MapIcon) {
        if (bbox.containsPoint(p)) {
            mapView.geoToPixel(p, pixelA)
            icon.draw(c, pixelA.x, pixelA.y)
        }
    }

    /**
     * Draw the route's direction symbols.
     * @param c The canvas to draw on.
     * @param mapView The map view.
     * @param route The route to draw.
     * @param vBBox The current view's bounding box.
     */
    private fun drawRouteDirections(c: Canvas, mapView: MapView, route: RouteData, vBBox: BoundingBox) {
        // Nothing is drawn until the track has finished preparing.
        val pdg = route.primaryPdg ?: return
        if (!pdg.isReady) return

        val routePoints = pdg.pointsForZoom(mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale)
        val lastIdx = routePoints.size - 1
        val orientMarks = this.orientMarks
        if (orientMarks) points.clear()

        var first = true

        // Only visible points count. A point is used if it is the first visible one or lies more
        // than minPointSpacing from the last used point; with spacing 19 px, a point 15 px away is
        // skipped and lastP stays put.
        routePoints.forEachIndexed { i, p ->
            if (vBBox.containsPoint(p)) {
                mapView.geoToPixel(p, pixelA)

                if (first || (pathRenderer.distancePoints(lastP, pixelA) > minPointSpacing)) {
                    // With orientation marks on, used points are collected instead of drawn,
                    // except the route's last point, which still gets a circle.
                    if (orientMarks && (i != lastIdx)) {
                        points.add(FloatPoint(pixelA))
                    } else {
                        c.drawCircle(pixelA.x, pixelA.y, circleRadius, fillPaint)
                    }
                    lastP.copyFrom(pixelA)
                    first = false
                }
            }
        }
        // Consecutive collected points are passed in pairs, 0→1, 1→2 and so on, to
        // pathRenderer.bearing.
        if (orientMarks) {
            val iter = points.size - 1
            for (i in 0 until iter) {
                val startPT = points[i]
                val endPT = points[i + 1]
                pathRenderer.bearing(startPT, endPT)
            }
        }

        // Endpoint icons come after the circles, so they are drawn on top of them.
        if (drawStartMarker) {
            val first = routePoints.first()
            if (vBBox.containsPoint(first)) {
                drawEndpointIcon(c, mapView, vBBox, first, trackIconStart)
            }
        }

        if (drawEndMarker) {
            val last = routePoints.last()
            if (vBBox.containsPoint(last)) {
                drawEndpointIcon(c, mapView, vBBox, last, trackIconEnd)
            }
        }
    }

    /**
     * Renders the primary route.
     * @param c The canvas to render into.
     * @param mapView The map view.
     * @param route The route to render.
     * @param vBBox The current map view's bounding box.
     * @return `true` if the route got rendered, `false` otherwise.
     */
    private fun drawPrimaryPath(c: Canvas, mapView: MapView, route: RouteData, vBBox: BoundingBox): Boolean {
        // Draws the track built from the route's contour when it is ready and returns true; draw()
        // then skips drawSecondaryPath, which draws primaryPdg instead. Both set linePaint to the
        // route colour first.
        route.secondaryPdg?.also { pdg ->
            if (pdg.isReady) {
                linePaint.color = route.color
                val pts = pdg.pointsForZoom(mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale)
                pathRenderer.drawPolylinePath(c, mapView, vBBox, pts, linePaint, null)
                return true
            }
        }
        return false
    }

    private fun drawSecondaryPath(c: Canvas, mapView: MapView, route: RouteData, vBBox: BoundingBox) {
        route.primaryPdg?.also { pdg ->
            if (pdg.isReady) {
                linePaint.color = route.color
                val pts = pdg.pointsForZoom(mapView.zoomLevelAdjustedToESPGS3857, mapView.baseScale)
                pathRenderer.drawPolylinePath(c, mapView, vBBox, pts, linePaint, null)
            }
        }
    }

    /**
     * Returns the bundle key for the current location point.
     * @see saveState
     */
    private fun getCurrentPointKey(prefix: String?): String {
        return super.buildKey(prefix, "cPoint")
    }

    /**
     * Returns the 1-based position of p in the first route whose point list contains it (the third
     * point gives "3"), or "?" if no route contains it.
     */
    private fun getPointLabel(p: GeoPoint): String {
        synchronized(routes) {
            routes.forEach { route ->
                route.points?.let { points ->
                    val idx = points.indexOf(p)
                    if (idx != -1) {
                        return (idx + 1).toString()
                    }

                }
            }
        }
        return "?"
    }

    /**
     * @return The current list of route IDs. Empty list if no routes were set.
     */
    fun getRouteIds(): List<Long> {
        // The copy is made under the lock, so callers can iterate it without holding the lock.
        return ArrayList<Long>().apply {
            synchronized(routes) {
                routes.forEach { r -> this.add(r.routeId) }
            }
        }
    }

    fun isRouteVisible(routeId: Long): Boolean {
        synchronized(routes) {
            // An unknown id yields false.
            val r = routes.firstOrNull { it.routeId == routeId } ?: return false
            return r.visible
        }
    }

    /**
     * On ACTION_DOWN, tests each ready route's first and then last point in list order and selects
     * the first route hit. MOVE events are consumed while that hit lasts, and UP consumes it once
     * and clears it.
     */
    fun handleTouch(ev: MotionEvent): Boolean {
        if (!touchEnabled) return false
        if (routes.isEmpty()) return false

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                routes.forEach { r ->
                    val pdg = r.primaryPdg ?: return@forEach
                    if (!pdg.isReady) return@forEach

                    pdg.firstPoint?.also { p ->
                        touchHit = isPointHit(p, ev.x, ev.y)
                        if (touchHit) {
                            selectedRouteId = r.routeId
                            return true
                        }
                    }
                    pdg.lastPoint?.also { p ->
                        touchHit = isPointHit(p, ev.x, ev.y)
                        if (touchHit) {
                            selectedRouteId = r.routeId
                            return true
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                if (touchHit) {
                    touchHit = false
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> return touchHit
        }
        return false
    }

    @Synchronized
    fun removeRoutes(routeIds: List<Long>?) {
        routeIds ?: return
        if (routeIds.isEmpty()) return

        synchronized(routes) {
            // Matches are collected first and removed afterwards, so the list is not modified
            // while it is being iterated.
            val invRoutes = ArrayList<RouteData>()
            routes.forEach { route ->
                if (routeIds.contains(route.routeId)) {
                    invRoutes.add(route)
                }
            }

            this.routes.removeAll(invRoutes)
        }
    }

    fun setDrawEndMarker(draw: Boolean) {
        drawEndMarker = draw
    }

    fun setDrawStartMarker(draw: Boolean) {
        drawStartMarker = draw
    }

    /**
     * A null point clears the marker and label but leaves the old label metrics in place.
     */
    fun setCurrentPoint(p: GeoPoint?) {
        currentPMarker = p
        currentPMarkerLabel = p?.let { getPointLabel(it) }
        currentPMarkerLabel?.also { label ->
            labelPaint.getTextBounds(label, 0, label.length, textBounds)
            // shr 1 halves, e.g. a label 20 × 14 px gives offset 7 and radius max(10, 7) = 10.
            labelTextYOffset = textBounds.height() shr 1
            labelBBCircleRadius = max(textBounds.width() shr 1, labelTextYOffset)
        }
    }

    /**
     * Track readiness is polled through isReady while drawing, so nothing is needed here.
     */
    override fun onReady(pdg: GeneralizedTrack) {
    }

    /**
     * Only the stroke changes; circle radius and spacing keep the values set at construction.
     */
    fun setStrokeWidth(lw: Float) {
        linePaint.strokeWidth = lw
    }

    fun setCurrentLocation(loc: Location) {
        currentLocation = loc
    }

    /**
     * Replaces all routes with one route with id -1, the slot 0 colour and no contour. An empty
     * list gives a route with no box or track and returns null.
     */
    fun setSingleRoute(routePoints: ArrayList<GeoPoint>): BoundingBox? {
        synchronized(routes) {
            routes.clear()

            val color = palette[0]
            val routeData = RouteData(color)
            routeData.routeId = -1L
            routeData.points = routePoints
            routeData.pointCount = routePoints.size
            routeData.secondaryPoints = null
            routeData.bbox = if (routeData.pointCount > 0) BoundingBox.FACTORY.fromPoints(routePoints) else null

            routeData.primaryPdg = if (routeData.pointCount > 0) {
                GeneralizedTrack().also { pdg ->
                    pdg.prepare(routePoints, this@P2PRouteOverlay)
                }
            } else null

            routes.add(routeData)
            return routeData.bbox
        }
    }


    /**
     * The index is a palette slot, not a route id, and out-of-range slots are ignored. Slot 0 also
     * updates the first route and both paints, while other slots only affect routes loaded later.
     */
    fun setRouteColor(routeIdx: Int, newColor: Int) {
        if (routeIdx < 0 || routeIdx >= palette.size) return
        palette[routeIdx] = newColor
        if (routeIdx == 0) {
            if (routes.isNotEmpty()) routes[0].color = newColor
            linePaint.color = newColor
            fillPaint.color = ColorUtils2.instance.complementColor(newColor, 174)
        }
    }

    fun setRouteVisible(routeId: Long, visible: Boolean) {
        synchronized(routes) {
            routes.forEach { route ->
                if (route.routeId == routeId) {
                    route.visible = visible
                }
            }
        }
    }

    /**
     * Loads the given routes.
     *
     * @param routeIds The list of route IDs to load.
     * @return The bounding box of all loaded routes. Will be `null` if the input argument is `null` or
     * 0 length.
     */
    fun loadRoutes(routeIds: LongArray?): BoundingBox? {
        // Replaces the previous routes; route i gets paletteColor(i).
        if (routeIds == null || routeIds.isEmpty()) return null

        synchronized(routes) {
            routes.clear()
            val rs = RouteStore.get(appContext)
            var bbox: BoundingBox? = null

            routeIds.forEachIndexed { idx, routeId ->
                val routeData = RouteData(paletteColor(idx))
                routeData.routeId = routeId
                val routePoints = rs.getRoutePoints(routeId)
                routeData.points = routePoints
                // A route with no point list gets count 0, no bounding box and no primary track.
                routeData.pointCount = routePoints?.size ?: 0
                routeData.secondaryPoints = rs.getContour(routeId)
                routeData.bbox = routePoints?.let { BoundingBox.FACTORY.fromPoints(it) }

                routeData.primaryPdg = if (routeData.pointCount > 0) {
                    GeneralizedTrack().also { pdg ->
                        pdg.prepare(routePoints!!, this@P2PRouteOverlay)
                    }
                } else null
                // A contour track is built whenever the store returns a contour, even for a route
                // with no points.
                routeData.secondaryPdg = routeData.secondaryPoints?.let { pts ->
                    GeneralizedTrack().also { pdg ->
                        pdg.prepare(pts, this@P2PRouteOverlay)
                    }
                }

                routes.add(routeData)

                // The first route with a box starts the result, later boxes are merged into it
                // with union, and routes without a box are skipped.
                bbox = bbox?.also { box ->
                    routeData.bbox?.also { box.union(it) }
                } ?: routeData.bbox
            }

            return bbox
        }

    }

    val routeCount: Int
        get() = routes.size

    fun getRouteColor(routeId: Long): Int {
        synchronized(routes) {
            for (r in routes) {
                if (r.routeId == routeId) return r.color
            }
        }
        // Returned when no route has the id.
        return -1
    }

    override fun draw(c: Canvas, mapView: MapView, matrix: Matrix?) {
        if (routes.isEmpty()) return

        // Refreshed before drawing, since every culling check below and later touch tests use it.
        mapView.getVisibleBoundingBox(viewBBox)

        synchronized(routes) {
            val vBBox = viewBBox
            routes.forEach { route ->
                if (route.visible) {
                    if (!drawPrimaryPath(c, mapView, route, vBBox)) drawSecondaryPath(c, mapView, route, vBBox)
                    drawRouteDirections(c, mapView, route, vBBox)
                }
            }
        }

        // Drawn after all routes so the marker sits on top.
        drawCurrentPoint(c, mapView)

        // Kept for handleTouch, which converts endpoints to pixels with it.
        lastMapView = mapView
    }

    /**
     * Draws a map-independent preview: a zig-zag from the bottom-left to the top-right inset, with
     * circles at both bends. E.g. a 400×200 canvas gives centre (200,100), border 12.5 and d 50.
     */
    override fun drawOverlay(c: Canvas) {
        val cw = c.width
        val ch = c.height
        val cx = cw / 2f
        val cy = ch / 2f
        val border = min(cx, cy) / 8

        val d = min(cw, ch) / 4f
        // The current colour is saved and restored so the preview leaves no colour behind on
        // linePaint.
        val clr = linePaint.color
        linePaint.color = palette[0]
        c.drawLine(border, ch - border.toFloat(), cx - d, cy - d, linePaint)
        c.drawLine(cx - d, cy - d, cx + d, cy + d, linePaint)
        c.drawLine(cx + d, cy + d, cw - border.toFloat(), border.toFloat(), linePaint)
        c.drawCircle(cx - d, cy - d, circleRadius, fillPaint)
        c.drawCircle(cx + d, cy + d, circleRadius, fillPaint)
        linePaint.color = clr
    }

    /**
     * Route ids are written only when there are any; the current point is stored as a Parcelable.
     */
    override fun saveState(outState: Bundle, keyPrefix: String) {
        super.saveState(outState, keyPrefix)

        getRouteIds().also { ids ->
            if (ids.isNotEmpty()) {
                outState.putLongArray(getRouteIdKey(keyPrefix), ids.toLongArray())
            }
        }

        currentPMarker?.also { p -> outState.putParcelable(getCurrentPointKey(keyPrefix), p) }
    }

    /**
     * Routes are reloaded from the store, so colours follow id order again and every route becomes
     * visible.
     */
    override fun restoreState(ctx: Context, savedInstanceState: Bundle, keyPrefix: String) {
        super.restoreState(ctx, savedInstanceState, keyPrefix)

        getRouteIdKey(keyPrefix).also { key ->
            if (savedInstanceState.containsKey(key)) {
                val longArray = savedInstanceState.getLongArray(key)
                if (longArray?.isNotEmpty() == true) {
                    loadRoutes(longArray)
                }
            }
        }

        // Restored after the routes, so setCurrentPoint can find the point and compute its label.
        getCurrentPointKey(keyPrefix).also { key ->
            if (savedInstanceState.containsKey(key)) {
                val p = savedInstanceState.getParcelable<GeoPoint>(key)
                if (p != null) {
                    setCurrentPoint(p)
                }
            }
        }
    }

    /**
     * Per-route data; pointCount mirrors points.size, and a route is visible by default.
     */
    private class RouteData(var color: Int) {
        var routeId: Long = 0
        var points: ArrayList<GeoPoint>? = null
        var pointCount = 0
        var secondaryPoints: ArrayList<GeoPoint>? = null
        var bbox: BoundingBox? = null
        var primaryPdg: GeneralizedTrack? = null
        var secondaryPdg: GeneralizedTrack? = null
        var visible: Boolean = true
    }

    companion object Factory {
        /**
         * Reads the route colour and line width from the default shared preferences through
         * PrefsDefaults.
         */
        fun create(ctx: Context): P2PRouteOverlay {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val prefDefaults = PrefsDefaults.get(ctx)
            val routeColor = prefDefaults.getIntPref(prefs, "pref_route_style_color")
            val routeLW = PrefsDefaults.getRouteLineWidth(ctx, prefs)
            return P2PRouteOverlay(ctx, routeColor, routeLW)
        }
    }
}
