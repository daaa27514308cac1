/*
 * Draws a set of waypoints on a map as icons with optional short name labels, keeps track of one
 * focused waypoint and turns taps on drawn icons into focus changes. The waypoints list and the
 * drawInfos records are changed together by setWaypoints, addWaypoint, updateWaypoint,
 * removeWaypoints and clear. Each draw pass fills every record's screen point and iconDrawn flag,
 * and onTouchEvent reads those values later, so a tap can only hit icons that were placed in the
 * last frame. The focused waypoint is painted last, either as a highlighted icon or with a bubble
 * whose text is built from LabelConfig. saveState writes the waypoint ids, the hidden ids and the
 * focused waypoint to a Bundle, and a coroutine reloads them by id off the main thread.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.text.Layout
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.HaloLabelPainter
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.ui.TextLabel2
import com.miberen.mapapp.ui.TextOverlay
import app.layers.WaypointStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.track.BoundingBox
import app.track.BrowseItem
import app.track.FloatPoint
import app.track.Waypoint
import app.geo.GeoDistance
import app.geo.LocationFactory
import app.geo.Measure
import app.geo.StringUtils
import app.geo.UnitFormatter
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet

class WaypointOverlay(ctx: Context, textSize: Float) : MapOverlay() {

    private val appContext: Context = ctx.applicationContext

    /**
     * Counts every waypoint held, hidden ones included.
     */
    val size: Int
        get() = waypoints.size

    /**
     * Source list for drawing. The mutating methods below keep one DrawInfo in drawInfos for each
     * entry.
     */
    private val waypoints = ArrayList<Waypoint>()

    /**
     * Resolves and draws icons by waypoint index. It is used both for drawing and when DrawInfo
     * records are built.
     */
    private val iconCache = IconFactory(ctx)
    private var labelsEnabled = true

    // when set, labels that would overlap an already drawn label are skipped
    private val checkLabelOverlap = true

    /**
     * One render record per waypoint. draw, findDrawInfo and onTouchEvent lock this list, while
     * the mutating methods lock the overlay itself.
     */
    private val drawInfos = ArrayList<DrawInfo>()

    /**
     * Stored on every draw call. The restore coroutine uses it to ask for a redraw, so it stays
     * null until the first frame.
     */
    private var mapView: MapView? = null

    private val maxWidth: Int = ctx.resources.getDimensionPixelSize(R.dimen.wp_label_max_width)
    /**
     * Minimum hit width. hitTest widens narrower icon rectangles to this width, horizontally only.
     */
    private val minWidth: Float = ctx.resources.getDimension(R.dimen.wp_touch_min_width)

    /**
     * Selects which extra lines buildLabelText adds to the bubble text.
     */
    private var labelConfig: LabelConfig = LabelConfig()

    /**
     * Reused by computeAnchor on every frame instead of allocating a new object.
     */
    private val anchor = Anchor()
    /**
     * Checked at each stage of the restore coroutine; once it is true, loaded results are dropped.
     */
    private var restoring = false

    /**
     * Passed to the icon cache when icons are drawn.
     */
    private var scale = 1f

    private var focusedWaypoint: Waypoint? = null
    /**
     * Looked up once when focus changes and cached, so draw does not search for the focused
     * record.
     */
    private var focusedDrawInfo: DrawInfo? = null
    private var drawMode = DrawMode.Bubble

    /**
     * Set when ACTION_DOWN lands on an icon. It makes the following MOVE and UP events count as
     * consumed.
     */
    private var pressed = false
    private var disabled = false

    private val bubbleOffset: Float = ctx.resources.getDimension(R.dimen.wp_bubble_spacing)
    private val textPaint: Lazy<Paint> = lazy {
        val p = Paint()
        p.isAntiAlias = true
        p.textSize = ctx.resources.getDimension(R.dimen.wp_label_text_size)
        p
    }

    /**
     * Outline paint for the focus bubble, handed to the bubble view when that view is created.
     */
    private val bubbleStrokePaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(ctx, R.color.wp_bubble_stroke)
        strokeWidth = ctx.resources.getDimension(R.dimen.wp_bubble_stroke_width)
    }

    /**
     * Scratch objects shared by draw and hitTest. Their contents are only meaningful inside the
     * call that filled them.
     */
    private val tmpPoint = FloatPoint()
    private val tmpRect = RectF()
    /**
     * Refilled on every draw with the visible area and used to skip off-screen unfocused
     * waypoints.
     */
    private val viewport = BoundingBox()

    /**
     * Subtracted from the requested text size, so labels are smaller than the bubble text by this
     * amount.
     */
    private val labelTextSizeReduction: Float = ctx.resources.getDimension(R.dimen.wp_label_text_size_reduction)

    private val textLabel = HaloLabelPainter(ctx).apply {
        setTextColor(Color.parseColor("#ff333333"))
        setStrokeColor(Color.parseColor("#cceeeeee"))
        this.setTextSize(textSize - labelTextSizeReduction)
        setScriptMode(42)
    }

    /**
     * Created on first use. computeAnchor decides its vertical alignment on every frame, and arrow
     * length and corner radius both equal the bubble spacing, with half of it as text padding.
     */
    private val bubbleView: Lazy<TextLabel2> = lazy {
        TextLabel2(appContext,
                null,
                textSize,
                ContextCompat.getColor(ctx, R.color.wp_bubble_text),
                ContextCompat.getColor(ctx, R.color.wp_bubble_background),
                Layout.Alignment.ALIGN_CENTER,
                TextOverlay.HorizontalAlign.CENTER,
                TextOverlay.VerticalAlign.BOTTOM).apply {
            backgroundStyle = TextOverlay.ShapeType.RectWithArrow
            setOutlinePaint(bubbleStrokePaint)
            arrowLength = bubbleOffset
            cornerRadius = bubbleOffset
            textPadding = bubbleOffset / 2f
            setTrackBounds(true)
        }
    }

    private val distanceCalc: Lazy<GeoDistance> = lazy { GeoDistance() }
    private val coordFormatter: Lazy<CoordFormatter> = lazy { CoordFormatFactory.fromDefaultPreferences(appContext) }

    private val unitFormatter = Measure()

    /**
     * The icon is chosen by waypoint.index, not by id.
     */
    private fun drawIcon(canvas: Canvas, wp: Waypoint, pt: FloatPoint, isFocused: Boolean) {
        iconCache.drawById(canvas, wp.index, pt.x, pt.y, scale, isFocused)
    }

    /**
     * Draws the short label below the icon unless it would cover a label already drawn this frame.
     * Labels are handled in drawInfos order, so the earlier waypoint keeps its label.
     */
    private fun drawLabel(canvas: Canvas, drawInfo: DrawInfo, pt: FloatPoint, isFocused: Boolean) {
        val text = drawInfo.labelText ?: return

        val x = pt.x
        // Baseline sits below the icon by labelHeight plus 1.1 text heights. For example, pt.y
        // 200, labelHeight 30 and text size 20 give y = 252.
        val y = pt.y + drawInfo.labelHeight + textLabel.getTextSize() * 1.1f

        var draw = true

        if (checkLabelOverlap) {
            textLabel.measureText(text, drawInfo.textBounds)
            drawInfo.textBounds.offsetTo(x.toInt(), y.toInt())
            // Moves the measured rectangle so it is centred on x and ends at the baseline y; with
            // width 60 and height 20 at (100, 252), it spans 70..130 by 232..252.
            drawInfo.textBounds.offset(-drawInfo.textBounds.width() / 2, -drawInfo.textBounds.height())
            draw = !overlapsDrawn(drawInfo)
        }

        if (draw) {
            canvas.save()
            canvas.translate(x, y)

            textLabel.drawText(canvas, text, 0f, 0f)

            canvas.restore()
            // Only labels actually drawn reserve space for the overlap checks that follow.
            drawInfo.inView = true
        }
    }

    private fun getCoordFormatter(): CoordFormatter = coordFormatter.value

    fun getLabelConfig(): LabelConfig = labelConfig

    /**
     * Places the bubble above the icon when the waypoint is in the lowest quarter of the view, and
     * below it otherwise. With a view height of 800, any y above 600 picks TOP.
     */
    private fun computeAnchor(mapView: MapView, wp: Waypoint, wpPointF: FloatPoint, reuse: Anchor): Anchor {
        // Throws if the icon cache has no symbol for this index.
        val mapIcon = iconCache.getOrCreateSymbol(wp.index)!!

        reuse.placement = wpPointF.y.let {
            val bottomHalf = (mapView as View).height * 0.75
            it > bottomHalf
        }.let {
            if (it) {
                TextOverlay.VerticalAlign.TOP
            } else {
                TextOverlay.VerticalAlign.BOTTOM
            }
        }

        val yO = when (reuse.placement) {
            TextOverlay.VerticalAlign.BOTTOM -> {
                // Offset from the anchor to the icon's bottom edge. With anchorY 1 and height 40
                // this is 0, and the hot spot radius is then added.
                val bO = (1f - mapIcon.anchorY) * mapIcon.height
                bO + mapIcon.hotSpotRadius
            }
            TextOverlay.VerticalAlign.TOP -> {
                -mapIcon.anchorY * mapIcon.height
            }
            else -> 0f
        }

        reuse.x = wpPointF.x
        reuse.y = wpPointF.y + yO

        return reuse
    }

    fun getFocusedWaypoint(): Waypoint? = focusedWaypoint

    /**
     * Builds the bubble text as newline-separated lines: the name (or an ellipsis if it is blank),
     * the description, then altitude, distance, bearing and coordinates as LabelConfig enables
     * them.
     */
    private fun buildLabelText(wp: Waypoint): String {
        val sB = StringBuilder()
        val n = wp.name
        if (n.isBlank()) {
            sB.append("\u2026") // ellipsis
        } else {
            sB.append(n)
        }

        val desc = wp.description
        if (!desc.isNullOrBlank()) {
            sB.append("\n").append(desc)
        }

        // Altitude is shown only when the waypoint reports isValid.
        if (labelConfig.alt && wp.isValid) {
            sB.append("\n").append(appContext.getString(R.string.altitude)).append(": ")
            sB.append(UnitFormatter.formatAltitude(wp.altitude.toDouble(), unitFormatter).formatWithValue(appContext))
        }

        if (labelConfig.distance || labelConfig.bearing) {
            // If no current location is available, the distance and bearing lines are left out
            // without any placeholder.
            LocationFactory.getCurrentLocation(appContext)?.also { fromLoc ->
                if (labelConfig.distance) {
                    sB.append("\n").append(appContext.getString(R.string.distance)).append(": ")
                    val distance = getDistanceCalc().distance(wp.location, fromLoc)
                    sB.append(UnitFormatter.formatDistanceInUnit(distance, unitFormatter).formatWithValue(appContext))
                }

                if (labelConfig.bearing) {
                    sB.append("\n").append(appContext.getString(R.string.bearing)).append(": ")
                    // Bearing is measured from the current location to the waypoint, while
                    // distance above is measured from the waypoint to the location.
                    val bearing = getDistanceCalc().bearing(fromLoc, wp.location)
                    sB.append(UnitFormatter.formatBearing(bearing.toFloat(), unitFormatter).formatWithValue(appContext, Measure.Format.NORMAL))
                }
            }
        }

        if (labelConfig.coords) {
            sB.append("\n").append(getCoordFormatter().toString(wp.location))
        }

        return sB.toString()
    }

    private fun getBubbleView(): TextLabel2 = bubbleView.value

    private fun getDistanceCalc(): GeoDistance = distanceCalc.value

    /**
     * Matches by id rather than by object, so it still finds the record after the Waypoint
     * instance has been replaced.
     */
    private fun findDrawInfo(wp: Waypoint): DrawInfo? {
        synchronized(drawInfos) {
            return drawInfos.find { it.waypoint.id == wp.id }
        }
    }

    /**
     * A null id array becomes an empty one.
     */
    private fun toLongArray(waypoints: List<Waypoint>): LongArray = BrowseItem.toIdArray(waypoints) ?: LongArray(0)

    /**
     * Read-only view that follows later changes to the list.
     */
    fun getWaypoints(): List<Waypoint> = Collections.unmodifiableList(waypoints)

    /**
     * Records whose icon was placed during the current frame. It is cleared at the start of each
     * draw and searched for label overlap.
     */
    private val drawnInfos: HashSet<DrawInfo> = HashSet()

    /**
     * Ids skipped by draw and by isVisible. A restore replaces the whole list.
     */
    private var hiddenIds: MutableList<Long> = ArrayList()

    private fun overlapsDrawn(wpDrawInfo: DrawInfo): Boolean {
        if (drawnInfos.isEmpty()) {
            return false
        }

        // Only records with a drawn label take part. The candidate itself is added to drawnInfos
        // only after its label check, so it is never compared with itself.
        drawnInfos.filter { it.inView }.forEach { drawInfo ->
            wpDrawInfo.textBounds.also {
                if (drawInfo.textBounds.intersects(it.left, it.top, it.right, it.bottom)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Builds the icon rectangle so the icon's anchor sits at pt. If the icon is 20 wide and
     * minWidth is 48, each side grows by 14, giving 48; the height stays the same.
     */
    private fun hitTest(mapIcon: IconFactory.MapIcon, pt: FloatPoint, x: Float, y: Float): Boolean {
        tmpRect.set(pt.x, pt.y, pt.x + mapIcon.width, pt.y + mapIcon.height)
        tmpRect.offset(-(mapIcon.width * mapIcon.anchorX), -(mapIcon.height * mapIcon.anchorY))

        if (tmpRect.width() < minWidth) {
            val w = (minWidth - tmpRect.width()) / 2f
            tmpRect.inset(-w, 0f)
        }

        return tmpRect.contains(x, y)
    }

    /**
     * True only if the waypoint is in the list (compared by equals) and its id is not hidden.
     */
    fun isVisible(wp: Waypoint?): Boolean {
        return wp != null && waypoints.contains(wp) && !hiddenIds.contains(wp.id)
    }

    /**
     * Returns false for every event while disabled. A DOWN that misses all icons leaves the
     * current focus unchanged.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        if (disabled) return false

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (waypoints.isEmpty()) return false
                pressed = false

                synchronized(drawInfos) {
                    // The first record in list order whose drawn icon contains the touch point
                    // wins, even if several icons overlap.
                    drawInfos.forEach {
                        if (it.iconDrawn && hitTest(it.mapIcon, it.drawPoint, event.x, event.y)) {
                            pressed = true
                            setFocusedWaypoint(it.waypoint)
                            return true
                        }
                    }
                }
                return false
            }

            MotionEvent.ACTION_UP -> {
                return if (pressed) {
                    pressed = false
                    true
                } else {
                    false
                }
            }

            MotionEvent.ACTION_MOVE -> return pressed
        }

        return false
    }

    @Synchronized
    fun clear() {
        waypoints.clear()
        drawInfos.clear()
    }

    fun removeWaypoint(id: Long) {
        removeWaypoints(listOf(id))
    }

    /**
     * Removes waypoints and their records by id. An id of -1 never matches, so waypoints with that
     * id cannot be removed this way. Focus is not cleared.
     */
    fun removeWaypoints(toRemove: List<Long>) {
        if (waypoints.isEmpty() || toRemove.isEmpty()) return
        synchronized(this) {
            val waypointsToRemove = ArrayList<Waypoint>()
            for (wp in waypoints) {
                val id = wp.id
                if (id != -1L && toRemove.contains(id)) {
                    waypointsToRemove.add(wp)
                }
            }
            if (waypointsToRemove.isNotEmpty()) {
                waypoints.removeAll(waypointsToRemove)
            }

            val drawInfosToRemove = ArrayList<DrawInfo>()
            for (drawInfo in drawInfos) {
                val id = drawInfo.waypoint.id
                if (id != -1L && toRemove.contains(id)) {
                    drawInfosToRemove.add(drawInfo)
                }
            }
            if (drawInfosToRemove.isNotEmpty()) {
                drawInfos.removeAll(drawInfosToRemove.toSet())
            }
        }
    }

    /**
     * Affects labels of unfocused waypoints only; the focused one never gets a short label.
     */
    fun setLabelsEnabled(value: Boolean) {
        labelsEnabled = value
    }

    /**
     * Equality compares all four flags. Changing flags on the instance returned by getLabelConfig
     * and passing it back compares equal and returns early, so a new LabelConfig is needed to
     * rebuild the bubble text.
     */
    fun setLabelConfig(labelConfig: LabelConfig) {
        if (this.labelConfig == labelConfig) return
        this.labelConfig = labelConfig
        focusedWaypoint?.let {
            getBubbleView().setText(buildLabelText(it))
            focusedDrawInfo = findDrawInfo(it)
        }
    }

    fun setDrawMode(mode: DrawMode) {
        this.drawMode = mode
    }

    /**
     * Bubble text is built only in Bubble mode. If wp is not in this overlay, no record is found
     * and draw skips the focused rendering.
     */
    fun setFocusedWaypoint(wp: Waypoint?) {
        val drawInfo = if (wp != null) {
            if (drawMode == DrawMode.Bubble) {
                val txt = buildLabelText(wp)
                getBubbleView().setText(txt)
            }
            findDrawInfo(wp)
        } else null

        focusedDrawInfo = drawInfo
        focusedWaypoint = wp
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }

    /**
     * Creates the bubble view if it does not exist yet.
     */
    fun setTextSize(textsize: Float) {
        textLabel.setTextSize(textsize - labelTextSizeReduction)
        getBubbleView().setTextSize(textsize)
    }

    /**
     * Cancels any pending restore. restoreJob is shared by every instance, so attaching any
     * overlay cancels a restore started by another.
     */
    override fun onAttach() {
        restoreJob?.also {
            it.cancel()
            restoring = true
            restoreJob = null
        }
    }

    fun setDisabled(value: Boolean) {
        this.disabled = value
    }

    /**
     * Each hide adds an entry and each show removes one, so a waypoint hidden twice needs two
     * shows.
     */
    fun setVisible(wp: Waypoint?, visible: Boolean) {
        if (wp == null) return

        synchronized(hiddenIds) {
            if (!visible) {
                hiddenIds.add(wp.id)
            } else {
                hiddenIds.remove(wp.id)
            }
        }
    }

    @Synchronized
    fun setWaypoints(waypoints: List<Waypoint>) {
        this.waypoints.clear()
        this.waypoints.addAll(waypoints)

        drawInfos.clear()
        waypoints.forEach { drawInfos.add(DrawInfo(it, iconCache.getOrCreateSymbol(it.index)!!)) }
    }

    /**
     * Swaps in the new waypoint at the same position and refreshes its record's label and icon. If
     * the updated waypoint had focus, focus is cleared, so the old bubble text is never shown.
     */
    fun updateWaypoint(waypoint: Waypoint) {
        if (waypoints.isEmpty()) return

        synchronized(this) {
            val idx = waypoints.firstOrNull { it.id == waypoint.id }?.let { waypoints.indexOf(it) } ?: -1
            if (idx != -1) {
                waypoints[idx] = waypoint

                findDrawInfo(waypoint)?.let { drawInfo ->
                    iconCache.getOrCreateSymbol(waypoint.index)?.let { drawInfo.update(waypoint, it) }
                }
            }
        }

        focusedWaypoint?.also {
            if (it.id == waypoint.id) {
                clearFocus()
            }
        }

    }

    /**
     * Draws unfocused waypoints in list order first, with viewport culling and labels, then the
     * focused one on top.
     */
    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        this.mapView = mapView

        if (waypoints.isEmpty()) return

        mapView.getVisibleBoundingBox(viewport)
        viewport.normalize()

        drawnInfos.clear()

        val currentFWP = focusedWaypoint

        synchronized(this.drawInfos) {
            // render the unfocused waypoints
            drawInfos.forEach {
                // reset the 'inView' flag which is set to true if a label is being drawn
                it.inView = false
                it.iconDrawn = false
                val wID = it.waypoint.id
                // Hidden and focused waypoints are skipped here. The focused one is drawn after
                // the loop so it stays above the others.
                if (!hiddenIds.contains(wID) && (currentFWP == null || wID != currentFWP.id)) {
                    drawWaypoint(canvas, mapView, it, viewport, labelsEnabled, true, false)
                }
            }
        }

        // special rendering for the focused waypoint if it's not marked as hidden
        currentFWP?.takeIf { !hiddenIds.contains(it.id) }?.also { wpFocused ->
            val drawInfo = focusedDrawInfo
            if (drawInfo != null) {
                when (drawMode) {
                    // Focused mode draws the icon with the focused flag, with no label and no
                    // viewport check.
                    DrawMode.Focused -> {
                        // draw only the icon with the focused flag set, no label and no viewport check
                        drawWaypoint(canvas, mapView, drawInfo, viewport, false, false, true)
                    }
                    DrawMode.Bubble -> {
                        // Draws the icon without culling first; this also refreshes drawPoint,
                        // which computeAnchor reads next.
                        drawWaypoint(canvas, mapView, drawInfo, viewport, false, false, false)
                        val tv = getBubbleView()
                        val bubbleAnchor = computeAnchor(mapView, wpFocused, drawInfo.drawPoint, anchor)
                        tv.vAlign = bubbleAnchor.placement
                        tv.draw(canvas, bubbleAnchor.x, bubbleAnchor.y)
                    }
                }
            }
        }
    }

    /**
     * iconDrawn records whether the icon was placed in this frame, whether or not a label was
     * drawn. Hit testing uses that flag together with drawPoint.
     */
    private fun drawWaypoint(canvas: Canvas, mapView: MapView, drawInfo: DrawInfo, bbox: BoundingBox, doDrawLabel: Boolean, checkViewport: Boolean, focused: Boolean) {
        val geoPoint = drawInfo.waypoint.geoPoint
        var draw = true
        // Waypoints outside the visible area get iconDrawn false, which also makes them untappable
        // until the next frame.
        if (checkViewport && !bbox.containsPoint(geoPoint)) {
            draw = false
        } else {
            mapView.geoToPixel(geoPoint, tmpPoint)
            drawInfo.drawPoint.copyFrom(tmpPoint)

            // draw the icon
            drawIcon(canvas, drawInfo.waypoint, tmpPoint, focused)

            // draw the text
            if (doDrawLabel) {
                drawLabel(canvas, drawInfo, tmpPoint, focused)
            }

            // Added only when placed, so overlap checks consider on-screen labels only.
            drawnInfos.add(drawInfo)
        }

        drawInfo.iconDrawn = draw
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        // restoreWaypointsAsync clears this flag again before launching the coroutine.
        restoring = true
        restoreWaypointsAsync(appContext, savedInstanceState, key, this)
    }

    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        // When the list is empty nothing is written, so focus and hidden ids are not saved either.
        if (waypoints.isEmpty()) return
        outState.putLongArray(key, toLongArray(waypoints))

        focusedWaypoint?.let {
            // The focused waypoint is stored as a whole Parcelable, while the list is stored only
            // as ids.
            outState.putParcelable(buildKey(key, "focused"), it)
        }

        if (!hiddenIds.isEmpty()) {
            outState.putLongArray(buildKey(key, "hidden"), hiddenIds.toLongArray())
        }
    }

    @Synchronized
    fun addWaypoint(waypoint: Waypoint) {
        for (wp in waypoints) {
            if (wp.isSamePlace(waypoint)) {
                return
            }
        }

        waypoints.add(waypoint)
        drawInfos.add(DrawInfo(waypoint, iconCache.getOrCreateSymbol(waypoint.index)!!))
    }

    fun clearFocus() {
        if (focusedWaypoint != null) {
            setFocusedWaypoint(null)
        }
    }

    /**
     * Loads the saved ids and hidden ids on the IO dispatcher, then applies the waypoints, the
     * focus and a redraw on the main dispatcher. restoring is checked at each step so that an
     * onAttach during loading drops the results. The weak reference lets the overlay be collected
     * while loading runs.
     */
    private fun restoreWaypointsAsync(context: Context, bundle: Bundle, key: String, overlay: WaypointOverlay) {
        restoring = false
        restoreJob = CoroutineScope(Dispatchers.Main).launch {
            val wpStore = WaypointStore.getInstance(context)
            val overlayRef = WeakReference(overlay)
            val waypoints = withContext(Dispatchers.IO) {
                val wpList = ArrayList<Waypoint>()
                val ids = bundle.getLongArray(key)
                if (ids != null && ids.isNotEmpty()) {
                    val restoredWaypoints = wpStore.loadWaypoints(ids)
                    if (!restoredWaypoints.isNullOrEmpty()) {
                        val restoredOverlay = overlayRef.get()
                        if (restoredOverlay != null && !restoring) {
                            val hiddenIds = bundle.getLongArray(restoredOverlay.buildKey(key, "hidden"))
                            if (hiddenIds != null && hiddenIds.isNotEmpty()) {
                                // Hidden ids are replaced from the IO thread, and only when the
                                // saved array is non-empty.
                                restoredOverlay.hiddenIds = hiddenIds.toMutableList()
                            }
                            wpList.addAll(restoredWaypoints)
                        }
                    }
                }
                wpList
            }

            if (waypoints.isNotEmpty() && !restoring) {
                overlayRef.get()?.also { restoredOverlay ->
                    if (!restoring) {
                        restoredOverlay.setWaypoints(waypoints)
                        val focusedWP = bundle.getParcelable<Waypoint>(restoredOverlay.buildKey(key, "focused"))
                        focusedWP?.also { restoredOverlay.setFocusedWaypoint(it) }
                        restoredOverlay.mapView?.redrawWithOverlays()
                    }
                }
            }
        }
    }

    /**
     * Selects how the focused waypoint is painted: with a text bubble, or as a highlighted icon
     * only.
     */
    enum class DrawMode {
        Bubble,
        Focused
    }

    /**
     * Mutable set of flags for the bubble text. Equality and hash use all four flags, and only alt
     * starts as true.
     */
    class LabelConfig {
        var coords = false
        var alt: Boolean = true
        var bearing = false
        var distance = false

        override fun equals(other: Any?): Boolean {
            if (other == null || other !is LabelConfig) {
                return false
            }
            return alt == other.alt && coords == other.coords && bearing == other.bearing && distance == other.distance
        }

        override fun hashCode(): Int {
            var result = coords.hashCode()
            result = 31 * result + alt.hashCode()
            result = 31 * result + bearing.hashCode()
            result = 31 * result + distance.hashCode()
            return result
        }

        override fun toString(): String {
            return "alt: $alt, coords: $coords, bearing: $bearing, distance: $distance"
        }

    }

    /**
     * Bubble position and vertical alignment, filled by computeAnchor.
     */
    private class Anchor {
        var x: Float = 0f
        var y: Float = 0f
        var placement: TextOverlay.VerticalAlign = TextOverlay.VerticalAlign.BOTTOM
    }

    /**
     * Per-waypoint render state: short label, icon, last screen point and the per-frame flags used
     * for hit testing and label overlap.
     */
    internal class DrawInfo(wp: Waypoint, mapIcon: IconFactory.MapIcon) {

        var waypoint: Waypoint = wp
        var labelText: String? = null
        var mapIcon: IconFactory.MapIcon = mapIcon

        var iconDrawn: Boolean = false
        val drawPoint: FloatPoint by lazy { FloatPoint() }

        val textBounds: Rect by lazy { Rect() }
        var labelHeight: Float = 0f

        var inView: Boolean = false

        init {
            updateLabel()
        }

        /**
         * Label is the name passed through StringUtils.truncate with 16, or null when the name is
         * blank. labelHeight uses the same offset below the icon as computeAnchor's BOTTOM case.
         */
        private fun updateLabel() {
            val n = waypoint.name
            labelText = if (!n.isBlank()) {
                StringUtils.truncate(n, 16)
            } else {
                null
            }

            labelHeight = (1f - mapIcon.anchorY) * mapIcon.height + mapIcon.hotSpotRadius
        }

        fun update(wp: Waypoint, mapIcon: IconFactory.MapIcon) {
            waypoint = wp
            this.mapIcon = mapIcon

            updateLabel()
        }

    }

	/**
	 * Shared by all instances, so only one restore job is tracked at a time.
	 */
	companion object {
		private var restoreJob: Job? = null
	}

}
