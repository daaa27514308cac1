/*
 * Lets the user place and drag points on the map to measure a path length or an enclosed area,
 * with undo and redo. The add, move and type-change methods run a MapCommand through undoStack,
 * and its execute/onStop change points or type and redraw through the callback's map controller,
 * so callback must be set before those commands run. selectPointAt first picks the nearest visible
 * point within hitSlop, then handleTouch tracks the drag offset that draw applies live and commits
 * a MovePointCommand on release. fillResult computes the length and area from the stored geo
 * points.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import java.util.Collections

import app.geo.BaseTask
import app.geo.GeoMath
import app.geo.UndoManager
import app.geo.UtmGeometry
import app.track.BoundingBox
import app.track.GeoPoint
import app.track.FloatPoint
import com.miberen.mapapp.ui.PaintFactory

/**
 * Measure Tool for Map display.
 */
class MeasureTool(ctx: Context, spotView: ImageView) : MapSpotItem(ctx, spotView) {

    private val lineColor: Int
    private val fillColor: Int
    private val pointRadius: Float
    private val strokePaint: Paint
    private val glowPaint: Paint
    private val areaPaint: Paint
    private val pointPaint: Paint
    /**
     * Copy of pointPaint with another color and a stroke 2 pixels wider, drawn first so it
     * outlines each point circle.
     */
    private var pointShadowPaint: Paint

    private val hitSlop: Int

    private val measurer = UtmGeometry()
    val undoStack = UndoManager(
        ctx.getString(R.string.redo),
        ctx.getString(R.string.undo)
    )

    val points = ArrayList<GeoPoint>()
    /**
     * Screen positions that draw fills for each point, indexed like points, so their length must
     * be at least points.size; AddPointCommand.execute resizes them.
     */
    private var xCoords = FloatArray(1)
    private var yCoords = FloatArray(1)

    var callback: MeasureCallback? = null
    /** Set by the measure action mode around loading stored points into the tool. */
    var isSuppressUpdates = false
    /**
     * Chooses whether draw closes and fills the shape and which figures fillResult computes.
     */
    var type: MeasureType = MeasureType.PATH

    enum class MeasureType(val value: Int) { PATH(0), AREA(1) }

    private val path = Path()
    private val tmpScreenPoint = FloatPoint()
    private val visibleBounds = BoundingBox()
    private val tmpGeoPoint = GeoPoint()
    /**
     * Orders geo points by distance to its lat/lon, which selectPointAt sets to the touched map
     * position before sorting.
     */
    private val distanceSorter = DistanceComparator()

    /**
     * Index in points of the point being dragged, or -1 when none is selected; handleTouch ignores
     * events while it is -1.
     */
    private var movePointIndex = -1

    init {
        val res = ctx.resources

        lineColor = ContextCompat.getColor(ctx, R.color.measure_tool_line)
        fillColor = ContextCompat.getColor(ctx, R.color.measure_tool_fill)

        pointRadius = res.getDimension(R.dimen.measureToolPointSize)
        val strokeWidth = res.getDimension(R.dimen.measureToolLinesWidth)

        strokePaint = PaintFactory.createLinePaint(ctx)
        glowPaint = PaintFactory.createOverlayPaint(ctx)
        areaPaint = PaintFactory.createFillPaint(ctx)

        pointPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = lineColor
            this.strokeWidth = strokeWidth
        }

        pointShadowPaint = Paint(pointPaint).apply {
            color = Color.parseColor("#88000000")
            this.strokeWidth = strokeWidth + 2
        }

        hitSlop = res.getDimensionPixelSize(R.dimen.hit_slop_generic)
    }

    fun getTypeName(ctx: Context): String {
        return when(type) {
            MeasureType.AREA -> ctx.getString(R.string.area)
            MeasureType.PATH -> ctx.getString(R.string.path)
        }
    }

    private fun drawPoint(canvas: Canvas, x: Float, y: Float, radius: Float) {
        canvas.drawCircle(x, y, radius, pointShadowPaint)
        canvas.drawCircle(x, y, radius, pointPaint)
    }

    /**
     * Runs through the undo stack, so a type switch can be undone like a point edit.
     */
    fun changeType(mapView: MapView, type: MeasureType) {
        undoStack.execute(ChangeTypeCommand(mapView, type))
    }

    class MeasureResult {
        var length: Double = 0.0
        var area: Double = 0.0
        var type: MeasureType = MeasureType.PATH
    }

    /**
     * Fills and returns the given object instead of allocating one. A path needs 2 points and an
     * area needs 3; below that the values are 0, so 2 points in AREA mode give length 0 and area
     * 0, not the distance between them.
     */
    fun fillResult(reuse: MeasureResult): MeasureResult {
        val count = points.size
        when(type) {
            MeasureType.PATH -> {
                reuse.type = type
                reuse.length = if (count >= 2) GeoMath.pathLength(points) else 0.0
                reuse.area = 0.0
            }
            MeasureType.AREA -> {
                reuse.type = type
                if (count < 3) {
                    reuse.length = 0.0
                    reuse.area = 0.0
                } else {
                    reuse.area = measurer.area(points)
                    reuse.length = measurer.perimeter(points)
                }
            }
        }
        return reuse
    }

    /**
     * Only points inside the visible bounds are candidates. They are sorted nearest-first to the
     * touched map position, and the first whose screen position is within hitSlop on both axes
     * wins. With hitSlop 24, a touch up to 24 pixels away horizontally and vertically hits. On a
     * hit it records the down position and shows the spot.
     */
    fun selectPointAt(x: Float, y: Float, mapView: MapView): Boolean {
        if (points.isEmpty()) {
            return false
        }

        mapView.getVisibleBoundingBox(visibleBounds)
        val pointsVisibleInBounds = ArrayList<GeoPoint>()
        points.forEach { gp ->
            if (visibleBounds.containsPoint(gp)) {
                pointsVisibleInBounds.add(gp)
            }
        }

        mapView.screenToMapPoint(x, y, tmpGeoPoint)
        distanceSorter.lat = tmpGeoPoint.latitude
        distanceSorter.lon = tmpGeoPoint.longitude

        Collections.sort(pointsVisibleInBounds, distanceSorter)

        for (i in 0..pointsVisibleInBounds.size - 1) {
            val gp = pointsVisibleInBounds[i]
            mapView.geoToPixel(gp, tmpScreenPoint)
            val screenRect = RectF(tmpScreenPoint.x, tmpScreenPoint.y, tmpScreenPoint.x, tmpScreenPoint.y)
            screenRect.inset(-hitSlop.toFloat(), -hitSlop.toFloat())
            if (screenRect.contains(x, y)) {
                // Maps the visible-list element back to its index in the full list using equals.
                movePointIndex = points.indexOf(gp)
                downX = x.toInt()
                downY = y.toInt()
                selectedPoint = gp
                dragging = true
                setSpotVisible(true)
                drawSpot(mapView, downX, downY)
                mapView.invalidate()
                return true
            }
        }

        movePointIndex = -1
        return false
    }

    private var downX = 0
    private var downY = 0
    private var dragDx = 0
    private var dragDy = 0
    private var dragging = false
    private var selectedPoint: GeoPoint? = null

    /**
     * Acts only after selectPointAt has chosen a point. MOVE stores the finger offset from the
     * down position, and draw adds it to the chosen point. UP turns that offset into a new geo
     * point and commits it.
     */
    fun handleTouch(event: MotionEvent, mapView: MapView): Boolean {
        if (movePointIndex == -1) {
            return false
        }

        when(event.action) {
            MotionEvent.ACTION_DOWN -> {
                // ignore here, as we act as soon as we find the point in #selectPointAt()
            }
            MotionEvent.ACTION_MOVE -> {
                dragDx = event.x.toInt() - downX
                dragDy = event.y.toInt() - downY
                mapView.invalidate()
                drawSpot(mapView, downX + dragDx, downY + dragDy)
            }
            MotionEvent.ACTION_UP -> {
                val movedGp = points[movePointIndex]
                val newSp = FloatPoint()
                // Projects the stored point and adds the drag offset, so the result does not
                // depend on where the finger touched within the hit area.
                mapView.geoToPixel(movedGp, newSp)
                newSp.apply {
                    x += dragDx
                    y += dragDy
                }

                val newGp = mapView.screenToMapPoint(newSp.x, newSp.y, null)
                newGp?.apply {
                    // Keeps the extra data of the original point on its replacement.
                    copyExtrasFrom(movedGp)
                    val pointIndex = movePointIndex
                    movePointIndex = -1
                    dragDx = 0
                    dragDy = 0

                    downX = 0
                    downY = 0
                    selectedPoint = this

                    // Clears the drag state before the command runs, so the redraw inside execute
                    // shows the point at its new position without adding the old offset again.
                    undoStack.execute(MovePointCommand(mapView, pointIndex, this))

                    dragging = false
                    setSpotVisible(false)
                }
            }
            else -> return false
        }
        return true
    }

    fun canUndo(): Boolean {
        return undoStack.canUndo
    }

    fun canRedo(): Boolean {
        return undoStack.canRedo
    }

    fun redo(): Boolean {
        return undoStack.redo()
    }

    fun undo(): Boolean {
        return undoStack.undo()
    }

    override fun getTitle(ctx: Context): String = ctx.getString(R.string.measure)

    /**
     * Projects each point, shifts the dragged one by the current offset and records the screen
     * coordinates. In AREA mode it closes and fills the path first, then draws glow and stroke
     * over it, and draws point circles last so they sit on top. A single point draws only its
     * circle.
     */
    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        val pointCount = points.size
        if (pointCount < 1) {
            return
        }

        val gp = points[0]
        projectGeoPoint(mapView, gp, matrix, tmpScreenPoint)
        if (movePointIndex == 0) {
            tmpScreenPoint.x += dragDx
            tmpScreenPoint.y += dragDy
        }
        xCoords[0] = tmpScreenPoint.x
        yCoords[0] = tmpScreenPoint.y

        if (pointCount > 1) {
            path.reset()
            path.moveTo(tmpScreenPoint.x, tmpScreenPoint.y)
            for (i in 1..pointCount - 1) {
                val gp2 = points[i]
                projectGeoPoint(mapView, gp2, matrix, tmpScreenPoint)
                if (movePointIndex == i) {
                    tmpScreenPoint.x += dragDx
                    tmpScreenPoint.y += dragDy
                }

                path.lineTo(tmpScreenPoint.x, tmpScreenPoint.y)
                xCoords[i] = tmpScreenPoint.x
                yCoords[i] = tmpScreenPoint.y
            }

            if (type == MeasureType.AREA) {
                path.close()
                canvas.drawPath(path, areaPaint)
            }
            canvas.drawPath(path, glowPaint)
            canvas.drawPath(path, strokePaint)
        }

        for (i in 0..pointCount - 1) {
            drawPoint(canvas, xCoords[i], yCoords[i], pointRadius)
        }
    }

    fun addPoint(mapView: MapView, gp: GeoPoint) {
        undoStack.execute(AddPointCommand(mapView, gp))
    }

    /**
     * Base for undoable edits: execute applies a change, onStop reverts it, and both reach the map
     * only through the callback.
     */
    private abstract inner class MapCommand(mapView: MapView) : BaseTask() {
        private val lastScreenPoint = FloatPoint()
        private val bounds: RectF

        init {
            val v = mapView as View
            // The view's rectangle with 64 pixels removed at top and bottom; centerOn recenters
            // only when a point falls outside this band.
            bounds = RectF(0f, 64f, v.width.toFloat(), (v.height - 64).toFloat())
        }

        protected fun centerOn(gPoint: GeoPoint) {
            val mapView = getMapView()
            mapView.geoToPixel(gPoint, lastScreenPoint)
            if (!bounds.contains(lastScreenPoint.x, lastScreenPoint.y)) {
                mapView.setMapCenter(gPoint)
            }
        }

        protected fun getMapView(): MapView {
            // Throws when no callback or map controller is set, so every command needs callback
            // assigned first.
            callback?.getMapController()?.let { return it }

            throw IllegalStateException("No callback set!!")
        }

        protected fun redraw() {
            getMapView().redrawWithOverlays()
        }
    }

    private inner class AddPointCommand(mapView: MapView, private val point: GeoPoint) : MapCommand(mapView) {

        override fun onStart() {
            points.add(point)
            centerOn(point)
            redraw()
        }

        override fun onStop() {
            // Counted before removal, so index stopPointCount - 2 is the new last point; with 3
            // points the map centers on the second.
            var stopPointCount = points.size
            synchronized(points) {
                points.remove(point)
            }
            if (stopPointCount > 1) {
                centerOn(points[stopPointCount - 2])
            }
            redraw()
        }

        override fun execute() {
            synchronized(points) {
                points.add(point)
                val l = points.size
                xCoords = FloatArray(l)
                yCoords = FloatArray(l)
            }
            redraw()
        }
    }

    private inner class MovePointCommand(mapView: MapView, private val pointIndex: Int, private val endCoords: GeoPoint) : MapCommand(mapView) {

        private lateinit var movedPoint: GeoPoint

        override fun onStop() {
            // Inserting the saved original at pointIndex shifts the moved point to pointIndex + 1,
            // which is then removed, so the list keeps its size and order.
            points.add(pointIndex, movedPoint)
            points.removeAt(pointIndex + 1)
            redraw()
        }

        override fun execute() {
            points.add(pointIndex, endCoords)
            // The old point moves to pointIndex + 1 after the insert; it is removed there and kept
            // so onStop can restore it.
            movedPoint = points.removeAt(pointIndex + 1)
            redraw()
        }

        override val description: String
            get() = context.getString(R.string.move)
    }

    /**
     * Change the Measure type (i.e: Path-> Area)
     */
    private inner class ChangeTypeCommand(mapView: MapView, private val newType: MeasureType) : MapCommand(mapView) {
        
        /**
         * Captured when the command is built, so undo restores the type that was active before
         * this change.
         */
        private val oldType: MeasureType = this@MeasureTool.type

        override fun onStop() {
            type = oldType
            redraw()
            // Tells the callback the restored type so the UI matches after undo.
            callback?.setType(type)
        }

        override fun execute() {
            type = newType
            redraw()
            callback?.setType(type)
        }

        override val description: String
            get() = context.getString(R.string.type)
    }
}
