/*
 * Draws an editable route of geo points on a map and turns taps and drags into undoable edits.
 * Each edit (add, delete, move, clear or reverse) is an EditCommand subclass handed to the
 * UndoManager. The execute and onStop bodies change the shared routePoints list, keep routeLength
 * in step and redraw through the MapViewProvider. A drag takes two calls: selectPointAt picks a
 * point and records the touch start, then handleDrag shifts its drawn position and, on release,
 * commits a MovePointCommand. setMapViewProvider must be called before any command runs, because
 * commands fetch the map view from it.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.TextOverlay
import app.track.BoundingBox
import app.track.GeoPoint
import app.track.FloatPoint
import app.track.Vector2
import placement.HitTester
import app.geo.BaseTask
import app.geo.GeneralizedTrack
import app.geo.GeoDistance
import app.geo.GeoMath
import app.geo.MapGeometry
import app.geo.RouteActionSource
import app.geo.UndoManager
import java.util.Collections
import kotlin.math.min

/**
 * The editing flag gates every touch entry point: when it is false, selectPointAt, handleTap and
 * handleDrag all return false and change nothing. routeColor and routeLineWidth style only the
 * route line and its shadow.
 */
class RouteEditOverlay(
    ctx: Context, routeColor: Int, routeLineWidth: Float, spotView: ImageView,
    private val editing: Boolean
) : MapSpotItem(ctx, spotView), GeneralizedTrack.Listener {

    private var routeVersion: Long = -1L
    /**
     * List order is route order. Labels, movePointIndex and MovePointCommand's index all refer to
     * positions in this list.
     */
    val routePoints = ArrayList<GeoPoint>()

    private val spotRadius: Float
    /**
     * Scratch buffer shared by drawPoints and selectPointAt for projected positions, so its value
     * only holds until the next projection.
     */
    private val screenPoint = FloatPoint()
    private val touchPoint = GeoPoint()
    /**
     * -1 means no point is being dragged. Otherwise it is the index of the dragged point, whose
     * spot and connecting segments are drawn shifted by dragOffsetX/Y.
     */
    private var movePointIndex = -1
    /**
     * Pixel position where the drag started, recorded by selectPointAt. ACTION_MOVE subtracts it
     * from the current touch to get the drag offset.
     */
    private var touchStartX = 0
    private var touchStartY = 0
    private var dragOffsetX = 0
    private var dragOffsetY = 0
    private val history: UndoManager
    private var mapViewProvider: MapViewProvider? = null
    private val hitTester = HitTester()
    private val labelOffset = FloatPoint()
    private val normalColor: Int
    private val selectedColor: Int
    private val lineEndPoint = FloatPoint()
    private val lineWidth: Float
    private val viewBounds = BoundingBox()
    private val segmentTester = GeoMath()
    private val routePaint: Paint
    private val routeShadowPaint: Paint
    private val spotPaint: Paint
    private val spotShadowPaint: Paint
    private val contourModel = GeneralizedTrack()
    private val distanceCalc = GeoDistance()
    /**
     * Screen position of the previous vertex in drawRouteLines, carried forward so each visible
     * vertex is projected only once.
     */
    private val lastScreenPoint = FloatPoint()
    private val prevVector = Vector2()
    private val nextVector = Vector2()
    private val nextScreenPoint = FloatPoint()
    /**
     * Set when a point is picked or dropped, and kept after the drag ends. drawPoints highlights
     * it and deleteSelectedPoint removes it.
     */
    private var selectedPoint: GeoPoint? = null
    private val distanceComparator = DistanceComparator()
    private var movingPoint = false
    /**
     * Keyed by list index, not by point, so after an insert or delete a cached label serves
     * whichever point now holds that index. getPointLabel resets its text on every call.
     */
    private val labelCache = HashMap<Int, TextLabel>()
    private val outlinePaint: Paint
    private val highlightPaint: Paint
    private val labelPaint: TextPaint
    private var contour: List<GeoPoint>? = null
    private val contourRenderer = MapGeometry()
    /**
     * Background color for point labels.
     */
    private val overlayColor = Color.parseColor("#88505BDA")
    private val maxLabelWidth: Float
    private var hasContour = false
    /**
     * Distance from a point's centre to the near edge of its label: the spot radius plus the text
     * padding.
     */
    private val labelOffsetDistance: Float
    private var routeLength = 0.0
    /**
     * Set to false once the contour model reports ready, so the raw polyline gives way to the
     * contour. setContour(null) sets it back to true.
     */
    private var routeVisible = true
    private val hitSlop: Int
    /**
     * Remembered on each draw so onReady, which receives no view, can still trigger a redraw.
     */
    private var lastMapView: MapView? = null

    init {
        val appCtx = ctx.applicationContext
        // The application context is kept for the getString calls in command descriptions and for
        // building labels.
        context = appCtx

        val res = ctx.resources
        val shadowColor = Color.parseColor("#88000000")
        normalColor = ContextCompat.getColor(ctx, R.color.accent)
        selectedColor = ContextCompat.getColor(ctx, R.color.selection)
        maxLabelWidth = res.getDimension(R.dimen.route_edit_label_max_width)

        lineWidth = res.getDimension(R.dimen.route_item_line_width_conf)

        routePaint = Paint().apply {
            color = routeColor
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = routeLineWidth
            strokeCap = Paint.Cap.ROUND
        }

        // The shadow copies the route paint with a darker color and a stroke 2 wider. It is drawn
        // first, so it shows as a thin outline around the line.
        routeShadowPaint = Paint(routePaint).apply {
            color = shadowColor
            strokeWidth = routeLineWidth + 2f
        }

        spotPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = normalColor
            strokeWidth = lineWidth
        }

        spotShadowPaint = Paint(spotPaint).apply {
            color = shadowColor
            strokeWidth = lineWidth + 2f
        }

        spotRadius = res.getDimension(R.dimen.map_spot_radius)

        // A spot radius of 10 with padding 6 puts each label 16 away from its point's centre.
        labelOffsetDistance = spotRadius + res.getDimensionPixelSize(R.dimen.route_edit_label_text_padding)

        hitSlop = res.getDimensionPixelSize(R.dimen.route_edit_route_hit_tolerance)

        history = UndoManager(
            ctx.getString(R.string.undo_hist_desc_route_edit),
            ctx.getString(R.string.no_rotue_to_edit)
        )

        outlinePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = ctx.resources.getDimension(R.dimen.route_item_outline_conf)
            color = ContextCompat.getColor(ctx, R.color.colorAccentLight)
        }
        highlightPaint = Paint(outlinePaint).apply {
            strokeWidth = ctx.resources.getDimension(R.dimen.route_item_line_width_conf)
            color = Color.WHITE
        }

        labelPaint = TextPaint().apply {
            textSize = ctx.resources.getDimension(R.dimen.route_edit_label_text_size)
            isAntiAlias = true
        }
    }

    /**
     * Supplies the current map view to commands, which look it up each time they redraw rather
     * than keeping the view they were built with.
     */
    interface MapViewProvider {
        fun getMapView(): MapView
    }

    fun setMapViewProvider(cb: MapViewProvider) {
        mapViewProvider = cb
    }

    private fun drawSpotCircle(canvas: Canvas, x: Float, y: Float, radius: Float) {
        canvas.drawCircle(x, y, radius, spotShadowPaint)
        canvas.drawCircle(x, y, radius, spotPaint)
    }

    /**
     * Draws only segments that cross mapBounds, each as the shadow followed by the line. After a
     * skipped segment, prevIstVisible is false, so the start point is projected again instead of
     * reusing a stale lastScreenPoint.
     */
    private fun drawRouteLines(
        canvas: Canvas,
        mapView: MapView,
        mapBounds: BoundingBox,
        matrix: Matrix?
    ) {
        // Fewer than two points form no segment.
        if (routePoints.size < 2) return
        val pts = routePoints
        var prevIstVisible = true
        var prev = pts[0]
        projectGeoPoint(mapView, prev, matrix, lastScreenPoint)
        // The dragged first vertex is shifted so its segments follow the finger.
        if (movePointIndex == 0) {
            lastScreenPoint.x = lastScreenPoint.x + dragOffsetX
            lastScreenPoint.y = lastScreenPoint.y + dragOffsetY
        }

        for ((idx, point) in pts.withIndex()) {

            // On the first pass, prev and point are both pts[0]. That gives either a zero-length
            // line or marks the start as not visible.
            if (segmentTester.segmentIntersects(prev, point, mapBounds)) {
                if (!prevIstVisible)
                    projectGeoPoint(mapView, prev, matrix, lastScreenPoint)

                projectGeoPoint(mapView, point, matrix, lineEndPoint)
                // The end of a segment that meets the dragged vertex is shifted by the same offset
                // as its spot.
                if (idx == movePointIndex) {
                    lineEndPoint.x = lineEndPoint.x + dragOffsetX
                    lineEndPoint.y = lineEndPoint.y + dragOffsetY
                }
                canvas.drawLine(lastScreenPoint.x, lastScreenPoint.y, lineEndPoint.x, lineEndPoint.y, routeShadowPaint)
                canvas.drawLine(lastScreenPoint.x, lastScreenPoint.y, lineEndPoint.x, lineEndPoint.y, routePaint)
                lastScreenPoint.x = lineEndPoint.x
                lastScreenPoint.y = lineEndPoint.y
                prevIstVisible = true
            } else {
                prevIstVisible = false
            }

            prev = point
        }
    }

    /**
     * Projects each point, draws its spot and places its label on a side that hitTester chooses
     * from the neighbouring points. The dragged point gets only a slightly larger spot in the
     * selection color and no label. prevPoint still records that point's unshifted position for
     * the next label.
     */
    private fun drawPoints(canvas: Canvas, mapView: MapView, matrix: Matrix?) {

        val pointCount = routePoints.size
        if (pointCount < 1) return

        var prevPoint: FloatPoint? = null
        routePoints.forEachIndexed { idx, gp ->
            projectGeoPoint(mapView, gp, matrix, screenPoint)
            // The label is fetched even for the dragged point, so the cache entry for its index is
            // kept up to date.
            val label = getPointLabel(gp, idx)

            if (idx == movePointIndex) {
                spotPaint.color = selectedColor
                drawSpotCircle(
                    canvas,
                    screenPoint.x + dragOffsetX,
                    screenPoint.y + dragOffsetY,
                    spotRadius + 1
                )
            } else {
                if (selectedPoint != null && selectedPoint == gp) {
                    spotPaint.color = selectedColor
                    // The selected point's label takes the white highlight stroke and bold type.
                    // All other labels get the accent outline and regular type.
                    label.paint.set(highlightPaint)
                    label.paint.typeface = Typeface.DEFAULT_BOLD
                } else {
                    spotPaint.color = normalColor
                    label.paint.set(outlinePaint)
                    label.paint.typeface = Typeface.DEFAULT
                }

                drawSpotCircle(canvas, screenPoint.x, screenPoint.y, spotRadius)


                // True for every index except the last.
                val hasNextPoint = (pointCount > 1 && idx < pointCount - 1)
                if (hasNextPoint) {
                    val nextPoint = routePoints[idx + 1]
                    // The next point's pixel position is passed to alignmentFor as the following
                    // neighbour.
                    mapView.geoToPixel(nextPoint, nextScreenPoint)
                    nextVector.set(nextScreenPoint.x, nextScreenPoint.y)
                }

                // prevVector and nextVector are reused buffers. A null argument tells alignmentFor
                // that there is no neighbour on that side, which is the case for the first and
                // last points.
                val fromVec = prevPoint?.let { prevVector.set(it.x, it.y) }
                val toVec = if (hasNextPoint) nextVector else null
                val alignment = hitTester.alignmentFor(screenPoint, fromVec, toVec)
                computeLabelOffset(alignment, label, labelOffset)

                label.draw(
                    canvas,
                    screenPoint.x + labelOffset.x,
                    screenPoint.y + labelOffset.y
                )
            }


            // prevPoint is allocated once on the first pass, then overwritten on each pass with
            // this point's screen position.
            if (prevPoint == null)
                prevPoint = FloatPoint()
            prevPoint!!.copyFrom(screenPoint)
        }
    }

    private fun runCommand(command: RouteActionSource) {
        history.execute(command)
    }

    fun undo(): Boolean {
        return history.undo()
    }

    fun redo(): Boolean {
        return history.redo()
    }

    fun canUndo(): Boolean {
        return history.canUndo
    }

    fun canRedo(): Boolean {
        return history.canRedo
    }

    /**
     * Reports whether the UndoManager holds any history.
     */
    fun hasChanges(): Boolean {
        return history.hasHistory()
    }

    /**
     * Builds a 1-based number, so index 0 gives "1". With a non-empty "label" extra it becomes "1:
     * " plus that text, cut to maxLabelWidth with an ending ellipsis as measured with labelPaint.
     * A bare number is never shortened.
     */
    private fun labelFor(gPoint: GeoPoint, index: Int): String {
        val sb = StringBuilder((index + 1).toString())
        val label = gPoint.getExtra("label")
        if (!label.isNullOrEmpty()) {
            sb.append(": $label")
            return TextUtils.ellipsize(sb.toString(), labelPaint, maxLabelWidth, TextUtils.TruncateAt.END)
                .toString()
        }

        return sb.toString()
    }

    /**
     * execute records the point's index before removing it, so onStop can reinsert it at the same
     * position. If the point is not in the list, both methods do nothing.
     */
    private inner class DeletePointCommand(mapView: MapView, private val point: GeoPoint) :
        EditCommand(mapView) {
        private var removedIndex = -1
        override fun execute() {
            removedIndex = routePoints.indexOf(point)
            if (removedIndex != -1) {
                routePoints.remove(point)
                updateLength()
                refreshMap()
            }
        }

        override fun onStop() {
            if (removedIndex != -1) {
                routePoints.add(removedIndex, point)
                updateLength()
                refreshMap()
            }
        }

        override val description: String
            get() = context.getString(R.string.delete_route_point)

    }

    private fun updateLength() {
        routeLength = GeoMath.pathLength(routePoints)
    }

    /**
     * visibleBounds is the map view's size at construction time, minus a 64-pixel band at the top
     * and bottom. The cast means the MapView must be a View.
     */
    abstract inner class EditCommand(mapView: MapView) : BaseTask() {
        private val visibleBounds = RectF(
            0f,
            64f,
            (mapView as View).width.toFloat(),
            (mapView.height - 64).toFloat()
        )
        private val tempPoint = FloatPoint()

        /**
         * Recenters the map only when the point's pixel position falls outside visibleBounds, so a
         * point already in view does not move the map.
         */
        fun centerOn(gPoint: GeoPoint) {
            val mapView = getMapView()
            mapView.geoToPixel(gPoint, tempPoint)
            if (!visibleBounds.contains(
                    tempPoint.x,
                    tempPoint.y
                )
            ) {
                mapView.setMapCenter(gPoint)
            }
        }

        protected fun refreshMap() {
            getMapView().redrawWithOverlays()
        }

        /**
         * Throws if setMapViewProvider has not been called, which makes every refreshMap and
         * centerOn depend on that call.
         */
        protected fun getMapView(): MapView {
            val provider = mapViewProvider ?: throw IllegalStateException("No callback set!!")
            return provider.getMapView()
        }
    }

    /**
     * execute swaps endPoint in at index and keeps the point it displaced in startPoint. onStop
     * swaps it back. Example: [A,B,C] with index 1 and endPoint B2: the add gives [A,B2,B,C], then
     * removeAt(2) drops B, leaving [A,B2,C]. index must lie within 0 until size, or removeAt
     * throws.
     */
    private inner class MovePointCommand(
        mapView: MapView,
        private val index: Int,
        private val endPoint: GeoPoint
    ) : EditCommand(mapView) {
        private var startPoint: GeoPoint? = null
        override fun execute() {
            routePoints.add(index, endPoint)
            startPoint = routePoints.removeAt(index + 1)
            routeLength = GeoMath.pathLength(routePoints)
            refreshMap()
        }

        override fun onStop() {
            // If execute never ran there is nothing to restore.
            if (startPoint == null) return
            routePoints.add(index, startPoint!!)
            routePoints.removeAt(index + 1)
            routeLength = GeoMath.pathLength(routePoints)
            refreshMap()
        }

        override val description: String
            get() = context.getString(R.string.move)

    }

    /**
     * Always appends at the end of the route. routeLength grows by the new last leg instead of
     * being recomputed for the whole path. onStart makes the same append as execute, and
     * additionally recenters on the point.
     */
    inner class AddPointCommand(mapView: MapView, private val point: GeoPoint) :
        EditCommand(mapView) {
        override fun execute() {
            applyAdd()
            refreshMap()
        }

        override fun onStart() {
            applyAdd()
            centerOn(point)
            refreshMap()
        }

        override fun onStop() {
            // This is the size before removal. Once the point is removed, index oldSize - 2 is the
            // new last point. For example, size 3 leaves two points, and prev is at index 1.
            val oldSize = routePoints.size
            routePoints.remove(point)
            if (oldSize > 1) {
                val prev = routePoints[oldSize - 2]
                // Subtracts the removed last leg, mirroring applyAdd. For example, legs of 5 and 3
                // total 8, and removing the last point leaves 5.
                routeLength -= distanceCalc.distance(point, prev)
                centerOn(prev)
            } else {
                routeLength = 0.0
            }
            refreshMap()
        }

        override val description: String
            get() = context.getString(R.string.add_route_point)

        /**
         * Only the leg from the previous last point to the new one is added. The first point of a
         * route adds no length.
         */
        private fun applyAdd() {
            routePoints.add(point)
            val size = routePoints.size
            if (size > 1) {
                routeLength += distanceCalc.distance(point, routePoints[size - 2])
            }
        }
    }

    // alignment flags: 2 = above, 4 = right, 16 = left, anything else = below
    private fun computeLabelOffset(alignment: Int, label: TextLabel, offset: FloatPoint) {
        // The offset runs from the point's centre to the label's centre: the gap plus half the
        // label's width or height on the chosen side. For example, a gap of 20 with a 60×24 label
        // and alignment 4 gives (50, 0).
        val halfW = label.bounds.width() / 2f
        val halfH = label.bounds.height() / 2f
        when (alignment) {
            2 -> {
                offset.x = 0f
                offset.y = -(labelOffsetDistance + halfH)
            }

            16 -> {
                offset.x = -(labelOffsetDistance + halfW)
                offset.y = 0f
            }

            4 -> {
                offset.x = labelOffsetDistance + halfW
                offset.y = 0f
            }

            else -> {
                offset.x = 0f
                offset.y = labelOffsetDistance + halfH
            }
        }
    }

    /**
     * Creates one TextLabel per index on first use, then refreshes its text and shape on every
     * call. A label shorter than three characters, such as "12", gets a circle; a longer one gets
     * a rounded rectangle.
     */
    private fun getPointLabel(gp: GeoPoint, index: Int): TextLabel {
        var result = labelCache[index]
        if (result == null) {
            result = TextLabel(
                context, null,
                labelPaint.textSize,
                ContextCompat.getColor(context, android.R.color.white),
                overlayColor
            )
            result.backgroundStyle = TextOverlay.ShapeType.Circle
            result.textPadding = context.resources.getDimension(R.dimen.route_edit_label_text_padding)

            labelCache[index] = result
        }

        val label = labelFor(gp, index)
        result.backgroundStyle = if (label.length < 3) TextOverlay.ShapeType.Circle else TextOverlay.ShapeType.RoundedRect
        result.setText(label)
        return result
    }

    /**
     * Returns false without queuing a command when nothing is selected or the selected point is no
     * longer in the route.
     */
    fun deleteSelectedPoint(mapView: MapView): Boolean {
        if (selectedPoint != null && routePoints.contains(selectedPoint)) {
            runCommand(DeletePointCommand(mapView, selectedPoint!!))
            return true
        }
        return false
    }

    fun clearRoute(mapView: MapView) {
        runCommand(ClearRouteCommand(mapView))
    }

    /**
     * execute snapshots the list into savedRoute, clears it and drops the contour. onStop restores
     * only the points and the length.
     */
    private inner class ClearRouteCommand(mapView: MapView) : EditCommand(mapView) {
        private val savedRoute = ArrayList<GeoPoint>()
        override fun execute() {
            // savedRoute is emptied first, so running execute again keeps a single copy.
            savedRoute.clear()
            savedRoute.addAll(routePoints)
            routePoints.clear()
            routeLength = 0.0
            setContour(null)
            refreshMap()
        }

        override fun onStop() {
            synchronized(routePoints) {
                routePoints.clear()
                routePoints.addAll(savedRoute)
            }
            updateLength()
            refreshMap()
        }

        override val description: String
            get() = context.getString(R.string.clear_route)

    }

    /**
     * Looks only at points inside the visible box, sorted nearest-first to the touched geo
     * position. It takes the first whose pixel is within hitSlop of the touch on both axes, so
     * among overlapping points the geographically closest wins. A hit starts a drag; a miss clears
     * movePointIndex but keeps selectedPoint.
     */
    fun selectPointAt(x: Float, y: Float, mapView: MapView): Boolean {
        if (editing && routePoints.isNotEmpty()) {
            mapView.getVisibleBoundingBox(viewBounds)
            val points = ArrayList<GeoPoint>()
            routePoints.forEach {
                if (viewBounds.containsPoint(it)) {
                    points += it
                }
            }

            mapView.screenToMapPoint(x, y, touchPoint)
            distanceComparator.lat = touchPoint.latitude
            distanceComparator.lon = touchPoint.longitude
            Collections.sort(points, distanceComparator)

            for (p in points) {
                mapView.geoToPixel(p, screenPoint)
                val touchBounds = RectF(
                    screenPoint.x,
                    screenPoint.y,
                    screenPoint.x,
                    screenPoint.y
                )
                // Insetting a zero-size rect by -hitSlop makes a square 2×hitSlop wide. With a
                // hitSlop of 24, touches up to 24 pixels away on each axis count as hits.
                touchBounds.inset(-hitSlop.toFloat(), -hitSlop.toFloat())

                if (touchBounds.contains(x, y)) {
                    // indexOf finds the first equal entry in the list, which is the index the drag
                    // will move.
                    movePointIndex = routePoints.indexOf(p)
                    touchStartX = x.toInt()
                    touchStartY = y.toInt()
                    selectedPoint = p
                    movingPoint = true
                    setSpotVisible(true)
                    drawSpot(mapView, touchStartX, touchStartY)
                    mapView.invalidate()
                    return true
                }
            }
            movePointIndex = -1
        }
        return false
    }

    /**
     * Appends a point where the user tapped. The tap is reported as handled even when the position
     * gives no map point and nothing is added.
     */
    fun handleTap(event: MotionEvent, mapView: MapView): Boolean {
        if (!editing) return false

        mapView.screenToMapPoint(event.x, event.y, null)?.apply { runCommand(AddPointCommand(mapView, this)) }

        return true
    }

    /**
     * Works only while a point is picked. MOVE updates the offset from the touch start and
     * redraws. UP converts the point's pixel position plus the offset back to geo, copies the old
     * point's extras to it and commits a MovePointCommand. Any other action returns false.
     */
    fun handleDrag(event: MotionEvent, mapView: MapView): Boolean {
        if (editing && movePointIndex != -1) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // nothing to do until the point is moved or released
                }

                MotionEvent.ACTION_MOVE -> {
                    // Example: a touch start of (100, 200) and an event at (130, 180) give an
                    // offset of (30, -20).
                    dragOffsetX = event.x.toInt() - touchStartX
                    dragOffsetY = event.y.toInt() - touchStartY
                    mapView.invalidate()
                    drawSpot(
                        mapView,
                        touchStartX + dragOffsetX,
                        touchStartY + dragOffsetY
                    )
                }

                MotionEvent.ACTION_UP -> {
                    val oldPoint = routePoints[movePointIndex]
                    val dropPoint = FloatPoint()
                    mapView.geoToPixel(oldPoint, dropPoint)
                    dropPoint.x += dragOffsetX
                    dropPoint.y += dragOffsetY
                    val newPoint = mapView.screenToMapPoint(dropPoint.x, dropPoint.y, null)
                    // If the drop position gives no map point, the drag state is left as it was,
                    // so the point stays picked and keeps its offset.
                    if (newPoint != null) {
                        newPoint.copyExtrasFrom(oldPoint)
                        val idx = movePointIndex
                        // The drag state is reset before the command runs. That way the redraw
                        // inside execute shows the point at its new position without an extra
                        // offset.
                        movePointIndex = -1
                        dragOffsetX = 0
                        dragOffsetY = 0
                        touchStartX = 0
                        touchStartY = 0
                        selectedPoint = newPoint
                        runCommand(MovePointCommand(mapView, idx, newPoint))
                        movingPoint = false
                        setSpotVisible(false)
                    }

                }

                else -> return false
            }
            return true
        }
        return false
    }

    /**
     * Reversing is its own inverse, so onStop simply runs execute again. The length needs no
     * update because every leg is kept.
     */
    private inner class ReverseRouteCommand(mapView: MapView) : EditCommand(mapView) {
        override fun execute() {
            if (routePoints.isNotEmpty()) {
                synchronized(routePoints) {
                    routePoints.reverse()
                }
                refreshMap()
            }
        }

        override fun onStop() {
            execute()
        }

        override val description: String
            get() = context.getString(R.string.reverse_route)
    }

    fun reverseRoute(mapView: MapView) {
        runCommand(ReverseRouteCommand(mapView))
    }

    fun addRoutePoint(mapView: MapView, gp: GeoPoint) {
        runCommand(AddPointCommand(mapView, gp))
    }

    /**
     * Set the route points for this overlay.
     * Will create a copy of the points.
     *
     * @param routePoints
     */
    fun setRoute(routePoints: ArrayList<GeoPoint>, version: Long) {
        // Copies the given points into the owned list under its lock and recomputes the length.
        // The undo history is not touched.
        synchronized(this.routePoints) {
            this.routePoints.clear()
            this.routePoints.addAll(routePoints)
            this.routeVersion = version
            this.routeLength = GeoMath.pathLength(routePoints)
        }
    }

    fun hasSelectedPoint(): Boolean {
        return if (selectedPoint != null) {
            routePoints.contains(selectedPoint!!)
        } else false
    }

    val pointCount: Int
        get() = routePoints.size

    /**
     * prepare receives this overlay as its listener, so onReady later hides the raw route lines.
     * Passing null brings the lines back.
     */
    fun setContour(routeContour: List<GeoPoint>?) {
        if (routeContour != null) {
            contourModel.prepare(routeContour, this)
            this.contour = routeContour
            hasContour = true
        } else {
            this.contour = null
            hasContour = false
            routeVisible = true
        }
    }

    /**
     * Redraws through the view remembered from the last draw. Before any draw there is no such
     * view, and only the flag changes.
     */
    override fun onReady(pdg: GeneralizedTrack) {
        routeVisible = false
        if (lastMapView != null) {
            lastMapView?.redrawWithOverlays()
        }
    }

    val length: Double
        get() = routeLength

    /**
     * Route lines are drawn first, then the contour, then spots and labels, so points and labels
     * stay on top.
     */
    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        lastMapView = mapView
        if (routePoints.isEmpty()) return

        mapView.getVisibleBoundingBox(viewBounds)

        if (routeVisible) drawRouteLines(canvas, mapView, viewBounds, matrix)

        // The contour is drawn only once the model is ready, using the points it returns for the
        // current zoom and scale.
        if (hasContour && contourModel.isReady) {
            contourRenderer.drawPolyline(
                canvas,
                mapView,
                viewBounds,
                contourModel.pointsForZoom(
                    mapView.zoomLevelAdjustedToESPGS3857,
                    mapView.baseScale
                ),
                routePaint,
                routeShadowPaint
            )
        }

        drawPoints(canvas, mapView, matrix)
    }

    /**
     * Draws a diagonal sample route from bottom-left to top-right. It is inset by an eighth of
     * half the shorter side plus the spot radius. For example, a 400×300 canvas with a radius of
     * 10 gives 150/8 + 10 = 28.75.
     */
    override fun drawOverlay(canvas: Canvas) {
        val w = canvas.width
        val h = canvas.height
        val canvasWidth = w.toFloat()
        val canvasHeight = h.toFloat()
        val padding = min((canvasWidth / 2f), (canvasHeight / 2f)) / 8 + spotRadius
        canvas.drawLine(padding, h - padding, w - padding, padding, routeShadowPaint)
        canvas.drawLine(padding, h - padding, w - padding, padding, routePaint)

        // The end spots are drawn only when four radii fit within the shorter side.
        if (spotRadius * 4 < min(w, h)) {
            drawSpotCircle(canvas, padding, h - padding, spotRadius)
            drawSpotCircle(canvas, w - padding, padding, spotRadius)
        }
    }
}
