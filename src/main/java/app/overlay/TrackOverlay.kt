/*
 * Draws tracks as polylines on the map with start and end icons, and picks a track when a touch
 * lands near one of its end points. addTrack turns each segment of at least two points into a
 * TrackData and gives every held TrackData a GeneralizedTrack. When GeneralizedTrack calls
 * onReady, the segment is marked ready and the map view is asked to redraw. Until then, draw shows
 * the segment's precomputed points in a faded paint; afterwards it shows the points chosen for the
 * current zoom. trackIds, colorById and hiddenIds keep per-ID state across segments, and the map
 * view is known only after the first draw.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import app.geo.AppLog
import app.geo.GeneralizedTrack
import app.geo.MapGeometry
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint
import app.track.SegmentInfo
import app.track.Track
import app.track.TrackBoundsBuilder
import app.track.TrackPoint
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R
import java.util.Collections

class TrackOverlay(
    ctx: Context,
    trackIconStartType: IconFactory.IconCategoryValue,
    trackIconEndType: IconFactory.IconCategoryValue,
    defaultTrackColor: Int,
    strokeWidth: Float
) : MapOverlay() {

    /**
     * This is the fallback getTrackColor returns for IDs without a stored colour.
     */
    private val defaultColor = defaultTrackColor

    private val trackPaint = Paint().apply {
        color = defaultTrackColor
        this.strokeWidth = strokeWidth
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
        style = Paint.Style.STROKE
    }
    /**
     * This paint copies trackPaint at construction, so later width changes and the round join set
     * in init never reach it. It is used only for segments that are not yet ready.
     */
    private val fadedPaint = Paint(trackPaint).apply {
        alpha = 102
    }

    private val renderer = MapGeometry()

    private var showStartIcon = true
    private var showEndIcon = true
    /**
     * Holds one entry per drawable segment, so an ID held once in trackIds can appear here several
     * times; trackCount therefore counts segments.
     */
    private val tracks = ArrayList<TrackData>()
    private val trackIds = ArrayList<Long>()
    private val colorById = HashMap<Long, Int>()
    val trackCount: Int
        get() = tracks.size
    val trackIdCount: Int
        get() = trackIds.size
    /**
     * Used only by drawOverlay. setTrackColor updates it even for unknown IDs.
     */
    private var currentColor = defaultTrackColor
    private val scratchPoint = FloatPoint()

    /**
     * Refilled on every draw. hitTest reads whatever bounds the last draw left here.
     */
    private val visibleBounds = BoundingBox()
    private val enabled = true

    private val startIcon: IconFactory.MapIcon
    private val endIcon: IconFactory.MapIcon

    // manage hidden (not displayed) tracks.
    private val hiddenIds = HashSet<Long>()

    /**
     * Holds one segment and is its own GeneralizedTrack listener, so readiness is tracked per
     * segment.
     */
    private inner class TrackData(
        val trackId: Long,
        val points: ArrayList<TrackPoint>,
        var color: Int
    ) : GeneralizedTrack.Listener {
        var visible = true
        var segmentInfo: SegmentInfo? = null

        var ready = false
        // mapView is null before the first draw, so a segment that becomes ready earlier triggers
        // no redraw.
        override fun onReady(pdg: GeneralizedTrack) {
            ready = true
            mapView?.redrawWithOverlays()
        }

        var pdg: GeneralizedTrack? = null
    }

    private val path = Path()

    init {
        val iconFactory = IconFactory(ctx)
        // If the requested category yields no symbol, the default start symbol is used. The !!
        // throws if that is missing too.
        startIcon = iconFactory.getSymbol(trackIconStartType) ?: iconFactory.getSymbol(IconFactory.IconCategoryValue.TrackStart)!!
        endIcon = iconFactory.getSymbol(trackIconEndType) ?: iconFactory.getSymbol(IconFactory.IconCategoryValue.TrackEnd)!!
        // Set after fadedPaint was copied, so only trackPaint gets round joins.
        trackPaint.strokeJoin = Paint.Join.ROUND
    }

    /**
     * If true, touch events are handled.
     */
    private val pickable = true

    /**
     * The remembered tracks ids.
     */
    var savedTrackIds: LongArray? = null
        private set

    private var mapView: MapView? = null

    /**
     * -1 until the first hit. It keeps the last hit ID after the touch ends.
     */
    private var touchedTrackId = -1L

    /**
     * Get the ID of the touched track.
     */
    fun getTouchedTrackId() = touchedTrackId

    /**
     * A list of all track IDs.
     */
    fun getTrackIds() = if (trackIds.isNotEmpty()) Collections.unmodifiableList(trackIds) else null

    /**
     * Returns null rather than an empty array, so saveState then writes nothing.
     */
    private fun toTrackIdArray(): LongArray? {
        if (trackIds.isEmpty()) return null

        return LongArray(trackIds.size).apply {
            trackIds.forEachIndexed { index, l ->
                this[index] = l
            }
        }
    }

    private var touchActive = false
    private val hitRect = RectF()
    private val scratchScreenPoint = FloatPoint()
    private val hitSlop: Float = ctx.resources.getDimension(R.dimen.trackTouchSlop)

    private fun hitTest(tp: TrackPoint, x: Float, y: Float): Boolean {
        // Points outside the last visible bounds are rejected before projection.
        if (!visibleBounds.containsPoint(tp)) return false
        val mapView = this.mapView ?: return false
        mapView.geoToPixel(tp, scratchScreenPoint)
        hitRect.set(
            scratchScreenPoint.x,
            scratchScreenPoint.y,
            scratchScreenPoint.x,
            scratchScreenPoint.y
        )
        // The hit area is a square 2 * hitSlop wide, centred on the projected point. With the
        // point at (100, 200) and a slop of 12, it spans x 88..112 and y 188..212, so a touch at
        // (110, 205) hits.
        hitRect.inset(-hitSlop, -hitSlop)
        return hitRect.contains(x, y)
    }

    private fun drawTracks(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        if (tracks.isEmpty()) return

        var start: GeoPoint?
        var end: GeoPoint?

        try {
            // The bounds are fetched and normalized before any containment check in this frame.
            mapView.getVisibleBoundingBox(visibleBounds)
            visibleBounds.normalize()

            tracks.forEach { td ->
                if (!td.visible) return@forEach

                // A segment that is not ready is drawn as the faded preview when the builder
                // supplied segment info, and otherwise not at all.
                if (!td.ready) {
                    td.segmentInfo?.also { info ->
                        renderer.drawPolyline(
                            canvas,
                            mapView,
                            visibleBounds,
                            info.fdPoints,
                            fadedPaint,
                            null
                        )
                    }
                    return@forEach
                }

                val pdg = td.pdg ?: return@forEach

                start = pdg.firstPoint
                // An empty result for this zoom skips the segment's line and both icons.
                val pointsForZoom = pdg.pointsForZoom(
                    mapView.zoomLevelAdjustedToESPGS3857,
                    mapView.baseScale
                )
                if (pointsForZoom.isEmpty()) return@forEach

                drawTrack(
                    canvas,
                    visibleBounds,
                    mapView,
                    pointsForZoom,
                    td.color
                )

                // Icons are drawn per segment, so a track with several segments shows a start and
                // an end icon at each segment's ends.
                start?.also {
                    if (visibleBounds.containsPoint(it)) {
                        projectGeoPoint(mapView, it, matrix, scratchPoint)

                        if (showStartIcon) startIcon.drawAt(canvas, scratchPoint)
                    }
                }

                end = pdg.lastPoint
                end?.also {
                    if (visibleBounds.containsPoint(it)) {
                        projectGeoPoint(mapView, it, matrix, scratchPoint)

                        if (showEndIcon) endIcon.drawAt(canvas, scratchPoint)
                    }
                }
            }
        } catch (ex: Exception) {
            AppLog.logError(ex)
        }
    }

    private fun drawTrack(
        canvas: Canvas,
        bbox: BoundingBox,
        mapView: MapView,
        points: ArrayList<GeoPoint>,
        color: Int
    ) {
        // The colour is set each time because one paint is shared by every segment.
        trackPaint.color = color
        renderer.drawPolyline(canvas, mapView, bbox, points, trackPaint, null)
    }

    /**
     * Handle the touch event.
     *
     * @param event The touch event.
     * @return True if the event was handled and the start or end of a track was 'touched', false otherwise
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        if (!pickable) return false
        if (tracks.isEmpty()) return false

        when (event.action) {
            // Checks the first, then the last raw point of each ready, visible segment in list
            // order; the first hit wins and consumes the event.
            MotionEvent.ACTION_DOWN -> {
                synchronized(tracks) {
                    for (td in tracks) {
                        if (!td.ready || !td.visible) continue

                        touchActive = hitTest(td.points.first(), event.x, event.y)
                        if (touchActive) {
                            touchedTrackId = td.trackId
                            return true
                        }
                        touchActive = hitTest(td.points.last(), event.x, event.y)
                        if (touchActive) {
                            touchedTrackId = td.trackId
                            return true
                        }
                    }
                }
            }
            // An up event is consumed only when the matching down hit an end point, and it ends
            // the touch.
            MotionEvent.ACTION_UP -> {
                if (touchActive) {
                    touchActive = false
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Every move of a gesture that started on an end point is consumed.
                if (touchActive) return true
            }
        }

        return false
    }

    /**
     * Clears the overlay and removes all tracks.
     */
    @Synchronized
    fun clear() {
        // hiddenIds and savedTrackIds are left as they are.
        tracks.clear()
        trackIds.clear()
        colorById.clear()
    }

    /**
     * Add the track to the overlay.
     */
    @Synchronized
    fun addTrack(track: Track?, color: Int, builder: TrackBoundsBuilder? = null) {
        if (track == null) return
        if (track.pointCount < 2) return

        // A track without trackInfo uses -1, so only one such track can be held at a time.
        val trackId = track.trackInfo?.id ?: -1L

        // If the track-ID isn't unique, do not accept it.
        if (trackIds.contains(trackId)) return
        else trackIds.add(trackId)

        val segments = track.segments
        // The ID is registered before this check, so a track with no segments still blocks a later
        // add with that ID and is written by saveState.
        if (segments.isEmpty()) return

        colorById[trackId] = color

        // Builder segment infos are matched to track segments by index. Segments past the
        // builder's count get none.
        val segmentInfos = builder?.segments
        val segmentInfoCount = segmentInfos?.size ?: 0

        segments.forEachIndexed { index, trackSegment ->
            val pts = trackSegment.points ?: return@forEachIndexed
            // Skipped segments still advance index, which keeps the segment-info alignment by
            // original position.
            if (pts.size > 1) {
                val td = TrackData(
                    trackId,
                    pts,
                    color
                )

                if (index < segmentInfoCount) td.segmentInfo = segmentInfos?.get(index)
                tracks.add(td)
            }
        }

        // Every TrackData in the list, including those from earlier calls, gets a fresh
        // GeneralizedTrack, and its ready flag is left as it was.
        tracks.forEach {
            val pdg = GeneralizedTrack()
            pdg.prepareTrack(it.points, it)
            it.pdg = pdg
        }
    }

    /**
     * Set the stroke width for the track
     *
     * @param width the stroke width in pixel
     */
    fun setStrokeWidth(width: Float) {
        // Only trackPaint changes; the faded preview keeps its original width.
        trackPaint.strokeWidth = width
    }

    /**
     * Show/hide start icon
     *
     * @param visible If set to true, the start icon will be visible, otherwise hidden.
     */
    fun setStartIconVisible(visible: Boolean) {
        showStartIcon = visible
    }

    /**
     * Show/hide end icon
     *
     * @param visible If set to true, the end icon will be visible, otherwise hidden.
     */
    fun setEndIconVisible(visible: Boolean) {
        showEndIcon = visible
    }

    /**
     * Set the color for the track
     *
     * @param trackId The ID of the track
     * @param color The desired color value to set.
     */
    fun setTrackColor(trackId: Long, color: Int) {
        // currentColor changes even for an unknown id. colorById keeps the colour of known ids
        // current.
        currentColor = color
        if (trackIds.contains(trackId)) {
            colorById[trackId] = color
            // Recolours every segment of that ID.
            tracks.forEach {
                if (it.trackId == trackId) it.color = color
            }
        }
    }

    /**
     * Get the currently set color for the given track ID.
     */
    fun getTrackColor(trackId: Long): Int = colorById[trackId] ?: defaultColor

    /**
     * Set the hidden track IDs and remove the respective tracks.
     */
    @Synchronized
    fun setHiddenTracks(ids: LongArray?) {
        // A null or empty array leaves the previous hidden set untouched. Any other array replaces
        // the hidden set as a whole.
        ids ?: return
        if (ids.isEmpty()) return

        hiddenIds.clear()
        ids.forEach {
            // Dropping the ID from trackIds allows a later addTrack with the same ID to succeed.
            trackIds.remove(it)
            hiddenIds.add(it)
            colorById.remove(it)
        }
        // Matches are collected first and removed afterwards, so the list is not changed while it
        // is being iterated.
        val removeList = ArrayList<TrackData>()
        if (tracks.isNotEmpty()) {
            tracks.forEach {
                if (hiddenIds.contains(it.trackId)) {
                    removeList.add(it)
                }
            }
        }

        removeList.forEach { tracks.remove(it) }
    }

    /**
     * Show/hide the track with the given ID.
     *
     * @param id      The ID of the track.
     * @param visible If set to true, the respective track is visible, otherwise hidden.
     */
    fun setTrackVisible(id: Long, visible: Boolean) {
        // Applies to every segment of the ID.
        tracks.forEach {
            if (it.trackId == id) it.visible = visible
        }
    }

    /**
     * Is the track visible? (checks its first segment)
     */

    fun isTrackVisible(id: Long): Boolean {
        // Returns the flag of the first matching segment. An unknown ID gives false.
        tracks.forEach {
            if (it.trackId == id) return it.visible
        }
        return false
    }

    //------------------- Overlay --------------------------

    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        // Stored for hitTest and the onReady redraw.
        this.mapView = mapView
        drawTracks(canvas, mapView, matrix)
    }

    /**
     * Draw a zig-zag track symbol across the canvas.
     */
    override fun drawOverlay(canvas: Canvas) {
        val w = canvas.width
        val h = canvas.height
        val centerX = w / 2f
        val centerY = h / 2f
        // For a 400x200 canvas: centre (200, 100), height 12.5, offsetX 50. The zig-zag runs
        // (12.5, 187.5) → (150, 50) → (250, 150) → (387.5, 12.5).
        val height = Math.min(centerX, centerY) / 8f
        val offsetX = Math.min(w, h) / 4f

        // This leaves trackPaint's colour as currentColor until the next drawTrack sets it again.
        trackPaint.color = currentColor
        canvas.drawLine(height, h - height, centerX - offsetX, centerY - offsetX, trackPaint)
        canvas.drawLine(centerX - offsetX, centerY - offsetX, centerX + offsetX, centerY + offsetX, trackPaint)
        canvas.drawLine(centerX + offsetX, centerY + offsetX, w - height, height, trackPaint)
    }

    override fun saveState(outState: Bundle, key: String) {
        super.saveState(outState, key)
        // Only the ID list is saved.
        toTrackIdArray()?.apply { outState.putLongArray(key, this) }
    }

    /**
     * Only sets savedTrackIds; no track is re-added here.
     */
    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        super.restoreState(ctx, savedInstanceState, key)
        val ids = savedInstanceState.getLongArray(key)

        if (ids != null) {
            if (hiddenIds.isNotEmpty()) {
                // track IDs might be hidden -- make sure to not restore any such IDs
                val list = ArrayList<Long>()
                ids.forEach {
                    if (hiddenIds.contains(it).not()) {
                        list.add(it)
                    }
                }
                // If every saved ID is hidden, savedTrackIds keeps its previous value.
                if (list.size > 0) {
                    savedTrackIds = LongArray(list.size).apply {
                        list.forEachIndexed { index, l ->
                            this[index] = l
                        }
                    }
                }
            } else {
                savedTrackIds = ids
            }
        } else {
            savedTrackIds = null
        }
    }
}
