/*
 * Draws a live track on the map from location fixes and stored track points. Fixes from onLocation
 * collect in the raw trackPoints buffer. Past 100 points they are handed to a GeneralizedTrack,
 * and onReady installs the result as trackData and trims the buffer to its last point so new fixes
 * continue from there. draw renders the raw buffer, then the generalized points for the current
 * zoom, then the position marker, and, once paused, the stored track through a lazily created
 * TrackOverlay. fetchTrackDataAsync preloads points from TrackRepository on a background thread,
 * and updateForPause swaps live drawing for the stored segments.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import app.geo.AppLog
import app.geo.GeneralizedTrack
import app.geo.GeoMath
import app.layers.TrackRepository
import app.overlay.TrackOverlay
import app.track.Track
import app.track.BoundingBox
import app.track.GeoPoint
import app.track.Orientation
import app.track.FloatPoint

/**
 * Combines a location source, which receives fixes through onLocation, with the GeneralizedTrack
 * listener that reports finished generalizations through onReady.
 */
class LiveTrackOverlay2(
    ctx: Context,
    linecolor: Int,
    strokeWidth: Float,
    trackIconStart: IconFactory.IconCategoryValue
) : AbstractLocationSource(ctx), GeneralizedTrack.Listener {

    /**
     * Built on first use, so no TrackOverlay exists until fetchTrackDataAsync finds segments or
     * updateForPause runs.
     */
    private val trackDrawerLazy = lazy {
        TrackOverlay(
            appContext,
            IconFactory.IconCategoryValue.TrackSegmentStart,
            IconFactory.IconCategoryValue.TrackSegmentEnd,
            linecolor,
            strokeWidth
        )
    }

    private val trackDrawer: TrackOverlay
            by trackDrawerLazy

    /**
     * Marker position: set by the first fix while null, by the last loaded point, and cleared on
     * pause.
     */
    private var currentPoint: GeoPoint? = null

    private var trackData: GeneralizedTrack? = null
    private var paused = false
    /**
     * Raw points that are not yet generalized; drawing and onReady lock on this list.
     */
    private val trackPoints = ArrayList<GeoPoint>()
    private val segmentFilter = GeoMath()
    /**
     * endPoint and startPoint are reused projection buffers, shared by segment drawing and the
     * marker in draw, so nothing is allocated per frame.
     */
    private val endPoint = FloatPoint()
    private val visibleBounds = BoundingBox()
    private val startPoint = FloatPoint()
    private val paint = Paint()
    private var markerIcon: IconFactory.MapIcon? = null

    init {
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.color = linecolor
        paint.strokeWidth = strokeWidth
        paint.strokeCap = Paint.Cap.ROUND

        markerIcon = IconFactory(ctx).getSymbol(trackIconStart)
    }

    private fun drawTrackData(
        canvas: Canvas,
        mapView: MapView,
        visibleBounds: BoundingBox,
        zoomLevel: Int
    ) {
        // Nothing is drawn until a generalized track exists and reports ready, and it is skipped
        // when its bounds are null or miss the visible area.
        val pdg = trackData ?: return
        if (!pdg.isReady) return
        pdg.bounds?.also { tbounds ->
            if (visibleBounds.intersects(tbounds)) {
                // Locking pdg makes onReady wait before replacing this track while it is being
                // drawn; the point list is locked as well during drawing.
                synchronized(pdg) {
                    val points = pdg.pointsForZoom(zoomLevel, mapView.baseScale)
                    synchronized(points) {
                        drawSegments(canvas, mapView, visibleBounds, points)
                    }
                }
            }
        }
    }

    private fun drawPoints(canvas: Canvas, mapView: MapView, visibleBounds: BoundingBox) {
        synchronized(trackPoints) {
            drawSegments(canvas, mapView, visibleBounds, trackPoints)
        }
    }

    private fun drawSegments(
        canvas: Canvas,
        mapView: MapView,
        visibleBounds: BoundingBox,
        points: ArrayList<GeoPoint>
    ) {
        // Fewer than two points form no segment, so nothing is drawn.
        synchronized(points) {
            val numPoints = points.size
            if (numPoints < 2) {
                return@synchronized
            }

            // startPoint holds the projected start of the next segment, so a drawn segment only
            // has to project its end.
            var left = points[0]
            mapView.geoToPixel(left, startPoint)

            var last: GeoPoint
            var lastVisible = true
            for (i in 1 until numPoints) {
                last = points[i]

                // Segments fully outside the visible box are skipped; after a skip, startPoint
                // still holds the end of the last drawn segment, so the start of the next visible
                // segment is projected again.
                if (segmentFilter.segmentIntersects(left, last, visibleBounds)) {
                    if (!lastVisible) {
                        mapView.geoToPixel(left, startPoint)
                    }
                    mapView.geoToPixel(last, endPoint)
                    canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint)
                    // The end becomes the next start, e.g. for visible points A, B, C, each point
                    // is projected exactly once.
                    startPoint.copyFrom(endPoint)
                } else {
                    lastVisible = false
                }
                left = last
            }
        }
    }

    private fun flushPoints() {
        // Builds a new generalization from the previous trackData and the raw buffer, with this
        // overlay as the listener whose onReady handles the result.
        val pdg = GeneralizedTrack(trackData, true)
        pdg.prepare(trackPoints, this)
    }

    fun fetchTrackDataAsync() {
        AppLog.logMessage("LiveTrackOverlay2#fetchTrackdataAsynchron")

        // While disabled, onLocation drops fixes; the finally block re-enables even if loading
        // throws.
        isEnabled = false

        object : Thread() {

            override fun run() {
                try {
                    val tm = TrackRepository.get(appContext)
                    val trackPoints: ArrayList<GeoPoint>?

                    val currentTrk: Track? = tm.loadTrack(64558L)?.takeIf { it.hasSegments() }
                    if (currentTrk != null) {
                        trackDrawer.clear()
                        trackDrawer.addTrack(currentTrk, paint.color)

                        // With segments, the stored track is drawn by trackDrawer, and only points
                        // with an _id above the last segment stop id are loaded for the live
                        // track.
                        val lastSegId = tm.lastSegmentStopId(64558L)
                        AppLog.logMessage("tp seg max id: $lastSegId")
                        trackPoints = tm.queryTrackPoints(
                            "track_id=? AND _id>?",
                            arrayOf("64558", lastSegId.toString()),
                            null
                        )?.mapTo(ArrayList<GeoPoint>()) { p -> GeoPoint(p.latitude, p.longitude) }
                    } else {
                        trackPoints = tm.getTrackPoints(64558L)?.mapTo(ArrayList<GeoPoint>()) { p -> GeoPoint(p.latitude, p.longitude) }
                    }
                    if (trackPoints != null) {
                        val pdg = GeneralizedTrack()
                        pdg.prepare(trackPoints, this@LiveTrackOverlay2)
                        // A single loaded point leaves currentPoint unchanged.
                        if (trackPoints.size > 1) {
                            currentPoint = trackPoints.last()
                        }
                    }
                } finally {
                    isEnabled = true
                }
            }
        }.start()
    }

    /**
     * The list must not be empty, because last() throws NoSuchElementException on an empty list.
     */
    fun setTrackPoints(trackPoints: List<GeoPoint>) {
        this.trackPoints.clear()
        this.trackPoints.addAll(trackPoints)
        currentPoint = trackPoints.last()
    }

    /**
     * Only a track with segments switches to paused mode: the stored track is reloaded into
     * trackDrawer, and the raw buffer, marker and trackData are cleared, so draw then relies on
     * the stored segments.
     */
    fun updateForPause() {
        AppLog.logMessage("LiveTRackOverlay2#updateForTrackPaused")
        val tm = TrackRepository.get(appContext)
        tm.loadTrack(64558L)?.also {
            if (it.hasSegments()) {
                trackDrawer.clear()
                trackDrawer.addTrack(it, paint.color)
                paused = true
                trackPoints.clear()
                currentPoint = null
                trackData = null
            }
        }
    }

    override fun onReady(pdg: GeneralizedTrack) {
        // After generalizing, only the last point stays in the raw buffer. This joins new fixes to
        // the end of the generalized track and lets them accumulate towards the next flush.
        synchronized(trackPoints) {
            trackPoints.clear()
            pdg.pointsForZoom(0, 1f).apply {
                if (isNotEmpty()) {
                    trackPoints.add(0, this.last())
                }
            }
        }

        // Replacing under the old track's lock waits for any drawTrackData still holding it, so a
        // draw already in progress finishes on the old track.
        trackData?.apply {
            synchronized(this) { trackData = pdg }
        } ?: run {
            trackData = pdg
        }
    }

    /**
     * The order sets the layering: raw points, then the generalized track, then the marker (only
     * when isActive and visible), then the paused stored track on top.
     */
    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        mapView.getVisibleBoundingBox(visibleBounds)
        drawPoints(canvas, mapView, visibleBounds)
        drawTrackData(canvas, mapView, visibleBounds, mapView.zoomLevelAdjustedToESPGS3857)

        if (isActive) {
            currentPoint?.also {
                if (visibleBounds.containsPoint(it)) {
                    mapView.geoToPixel(it, endPoint)
                    markerIcon?.drawAt(canvas, endPoint)
                }
            }
        }
        if (paused) {
            trackDrawer.draw(canvas, mapView, matrix)
        }
    }

    override fun drawOverlay(canvas: Canvas) {
        val width = canvas.width
        val height = canvas.height
        val hCenter = width / 2f
        val vCenter = height / 2f
        // For an 800x600 canvas, len is 37.5 and farFromCenter is 150, so the lines run from
        // (37.5, 562.5) to (250, 150) to (550, 450) to (762.5, 37.5).
        val len = Math.min(hCenter, vCenter) / 8f

        val farFromCenter = Math.min(width, height) / 4f

        // zigzag line from the bottom left to the top right corner
        canvas.drawLine(len, height - len, hCenter - farFromCenter, vCenter - farFromCenter, paint)
        canvas.drawLine(
            hCenter - farFromCenter,
            vCenter - farFromCenter,
            hCenter + farFromCenter,
            vCenter + farFromCenter,
            paint
        )
        canvas.drawLine(
            hCenter + farFromCenter,
            vCenter + farFromCenter,
            width - len,
            len,
            paint
        )
    }

    override fun onLocation(loc: Location, orientation: Orientation?, fixed: Boolean) {
        // Fixes that arrive while fetchTrackDataAsync is loading are dropped, not queued.
        if (!isEnabled) return

        // Only fixed locations are recorded; adding the 101st point to an empty-started buffer
        // triggers a generalization.
        if (fixed) {
            val p = GeoPoint(loc.latitude, loc.longitude)
            if (currentPoint == null) {
                currentPoint = p
            }
            trackPoints.add(p)
            if (trackPoints.size > 100) {
                flushPoints()
            }
        }
    }

    override fun onStatusChanged(color: Int) {
        // Changes only the live line color; the stored track picks up paint.color the next time it
        // is reloaded into trackDrawer.
        paint.color = color
    }

    override fun onBearingChanged(lineWidth: Float) {
        // Sets only the live line width; trackDrawer keeps the strokeWidth it was built with.
        paint.strokeWidth = lineWidth
    }

}
