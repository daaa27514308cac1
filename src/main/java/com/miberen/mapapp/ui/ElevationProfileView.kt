/*
 * Draws an elevation profile with distance on the x axis and altitude on the y axis, either as a
 * filled polygon with an outline or as dots, plus axes, labels, vertical lines and label markers.
 * Data arrives through setData, which prepares raw points through a listener, or through
 * setDataSet, which takes a ready data set. Both paths pass the distance and altitude range to the
 * inner Viewport, and onSizeChanged passes it the plot size. Once Viewport has both, it computes
 * the scales, notifies the listener once and marks itself dirty. toScreenX and toScreenY map data
 * through those scales: drawContent rebuilds the cached paths when the viewport is dirty, and
 * onDraw draws the overlays after super.onDraw.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import app.track.ElevationDataSet
import app.track.GeoPoint
import app.track.GeoPoint2

import com.miberen.mapapp.R
import com.miberen.mapapp.views.ClonableView

import app.geo.Measure
import app.geo.UnitFormatter

import java.text.DecimalFormat

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * View to show the elevation profile of something (e.g. a track)
 */
class ElevationProfileView(context: Context, attrs: AttributeSet?) : CachedBufferView(context, attrs), ClonableView {

    /**
     * Listener from setData or setDataSet. It is kept so onSizeChanged can reload with it and
     * notifyIfReady can report to it.
     */
    private var dataSetListener: ElevationDataSet.DataSetListener? = null
    /**
     * Last non-zero size from onSizeChanged. toScreenY measures down from viewHeight, so y mapping
     * is meaningless before the first size arrives.
     */
    private var viewWidth: Float = 0.toFloat()
    private var viewHeight: Float = 0.toFloat()

    var elevationDataSet: ElevationDataSet? = null
        private set
    /**
     * Points of the current data set. rebuildPaths scans them assuming distance grows with the
     * index.
     */
    private var preparedData: ArrayList<ElevationDataSet.ElevationPoint>? = null
    /**
     * Created on the first updateCursor call and kept in markers from then on.
     */
    private var cursorMarker: LabelMarker? = null

    /**
     * 0 draws the paths and 1 draws dots. Any other value draws only the axes.
     */
    private var drawMethod = 0

    private val fillPaint: Paint = Paint()
    private val linePaint: Paint = Paint()
    private val backgroundPaint: Paint
    private val fillPath = Path()
    private val linePath = Path()
    private val renderer: AxisStyle
    private val viewPort = Viewport()
    private val markers = ArrayList<LabelMarker>()

    private val decimalFormat = DecimalFormat("###.##")
    private val unitFormatter = Measure()
    private val textBounds = Rect()
    private val lastLabelBounds = Rect()
    /**
     * Reset in each onDraw, so the first X label is always drawn. Later labels are skipped when
     * they intersect lastLabelBounds.
     */
    private var labelDrawn: Boolean = false
    /**
     * Screen y of the last Y label drawn. drawAxes resets it before each pair of labels.
     */
    private var lastLabelY = java.lang.Float.MIN_VALUE
    /**
     * Lets updateCursor skip a value it has already shown.
     */
    private var lastCursorX = java.lang.Double.MIN_VALUE
    private val markerRadius: Float
    /**
     * Shared by notifyIfReady and the loadData callback, so onDataReady reaches the listener at
     * most once until setData or setDataSet clears the flag.
     */
    private var listenerNotified: Boolean = false
    /**
     * onDraw stops after the placeholder check until a data range has been applied.
     */
    private var dataReady: Boolean = false
    /**
     * Raw input points. onSizeChanged reloads from them, and setDataSet clears them so a resize
     * does not replace the given set.
     */
    private var points: List<GeoPoint2>? = null
    /**
     * When true, recompute picks xyScale itself, capped at xyScaleMax. xStartOffset is added only
     * to the text of X labels, not to their positions.
     */
    var autoAdjustXYScale = true
    var xyScaleMax = 100.0
    var xStartOffset = 0.0f

    /**
     * The relevant resources for rendering this view
     */
    internal val avRes: AxisStyle
        get() = renderer

    val xyScale: Double
        get() = viewPort.xyScale

    /**
     * With the decimal separator hidden, 12.5 gives "x:y = 1:12.5" and 10.0 gives "x:y = 1:10".
     */
    val xyScaleString: String
        get() = "x:y = 1:" + decimalFormat.format(xyScale)

    /**
     * Holds the mapping from data to plot pixels. It is fed by setDataRange and setSize, and its
     * dirty flag tells drawContent to rebuild the paths.
     */
    private inner class Viewport {

        private var dataApplied = false
        var xStart: Double = 0.toDouble()
            private set
        var xEnd: Double = 0.toDouble()
            private set
        var yStart: Double = 0.toDouble()
            private set
        var yStepPx = 0.0
            private set
        var widthPx = 0
            private set
        private var heightPx = 0
        private var totalDistance: Double = 0.toDouble()
        var scale: Double = 0.toDouble()
            private set
        var pixelRatio: Double = 0.toDouble()
            private set
        var minY: Double = 0.toDouble()
            private set
        var maxY: Double = 0.toDouble()
            private set
        var xyScale = 1.0
            private set
        // Whole number of altitude units per distance unit that fit. It is the candidate for
        // xyScale.
        private var labelStep: Int = 0

        private var hasData = false
        private var hasSize = false
        // True when minY > 0: the y axis is broken, starts at minY and leaves an endMargin band
        // below it.
        var clampZero = true
            private set

        // Starts true so the first drawContent builds the paths.
        private var dirty = true

        val needsRebuild: Boolean
            get() = dirty

        /**
         * Done computing stuff if we have the data set and size info.
         */
        private fun notifyIfReady() {
            // Either setter may come first; the layout is computed on whichever call completes the
            // pair. A zero distance would make recompute divide by zero. Each later call lays out
            // the full range again from 0.
            if (hasSize && hasData && totalDistance != 0.0 && maxY - minY != 0.0) {
                recompute(0.0, totalDistance, autoAdjustXYScale)

                dataApplied = true

                // With a data set this reports onDataReady, otherwise onError. The flag lets only
                // one of them happen; the early returns leave it already set.
                elevationDataSet?.let { etSet ->
                    if (listenerNotified) {
                        return
                    }

                    dataSetListener?.onDataReady(etSet)
                } ?: run {
                    if (listenerNotified) {
                        return
                    }

                    dataSetListener?.onError()
                }
                listenerNotified = true
            }
        }

        // Stores the data range and recomputes if the size is already known.
        fun setDataRange(totalDistance: Double, minAlt: Double, maxAlt: Double) { // the total distance
            this.totalDistance = totalDistance
            minY = minAlt // the min altitude
            maxY = maxAlt // the max altitude
            hasData = true
            notifyIfReady()
        }

        // The size passed in excludes the tick and label areas; onSizeChanged subtracts them.
        fun setSize(width: Int, height: Int) {
            widthPx = width
            heightPx = height
            hasSize = true
            notifyIfReady()
        }

        fun setDirty(b: Boolean) {
            dirty = b
        }

        fun recompute(xStart: Double, xEnd: Double, autoAdjustXYScale: Boolean) {
            this.xStart = xStart
            this.xEnd = xEnd
            val xDiff = xEnd - xStart
            // Pixels per distance unit. 400 px over a distance of 8000 gives 0.05, and
            // distancePerPx 20.
            scale = (widthPx / xDiff).toFloat().toDouble()

            val distancePerPx = xDiff / widthPx

            // the y axis only starts at the min altitude if it is broken above zero
            this.yStart = if (minY > 0) {
                clampZero = true
                this.minY
            } else {
                clampZero = false
                min(0.0, this.minY)
            }

            // A broken axis gives up endMargin pixels for the band below minY.
            val availableHeight = (if (clampZero) {
                heightPx - this@ElevationProfileView.avRes.endMargin
            } else {
                heightPx
            }).toDouble()

            // Altitude per pixel if maxY filled the height. With distancePerPx 20, maxY 400 and
            // 200 px this is 2, so labelStep is floor(20 / 2) = 10.
            val altitudePerPx = maxY / availableHeight
            labelStep = floor(distancePerPx / altitudePerPx).toInt()
            // Clamped to [1, xyScaleMax]. With labelStep 10 and a maximum of 100, xyScale is 10.
            if (autoAdjustXYScale) {
                xyScale = min(xyScaleMax, max(1.0, labelStep.toDouble()))
            }
            // y is the distance spanned by the full height at the x scale. Divided by xyScale it
            // gives the altitude at the top: 20 * 200 / 10 = 400, which equals maxY.
            val y = distancePerPx * availableHeight
            yStepPx = (y / xyScale).toFloat().toDouble()

            // If the scale sat at 1 and the top still falls below maxY, use the ratio rounded down
            // to tenths, so 0.57 becomes 0.5. A ratio below 0.1 is used unrounded.
            if (autoAdjustXYScale && yStepPx < maxY && xyScale == 1.0) {
                xyScale = floor(distancePerPx / altitudePerPx * 10.0) / 10.0
                if (xyScale == 0.0) xyScale = distancePerPx / altitudePerPx
                yStepPx = (y / xyScale).toFloat().toDouble()
            }

            // Pixels per altitude unit between yStart and the top. With 200 px, yStepPx 400 and
            // yStart 0, this is 0.5.
            pixelRatio = availableHeight / (yStepPx - this.yStart)
            // Marks the paths stale, so drawContent rebuilds them on its next call.
            dirty = true
            sthChanged = true
        }
    }

    /**
     * Init the view.
     */
    init {
        fillPaint.isAntiAlias = true
        fillPaint.color = Color.parseColor("#cc6666cc")
        fillPaint.style = Paint.Style.FILL_AND_STROKE

        linePaint.isAntiAlias = true
        linePaint.color = Color.parseColor("#ff3333cc")
        linePaint.style = Paint.Style.STROKE
        // Line width comes from a dimension resource so it scales with screen density.
        linePaint.strokeWidth = resources.getDimension(R.dimen.profileLineWidth)
        linePaint.strokeJoin = Paint.Join.ROUND
        linePaint.strokeCap = Paint.Cap.ROUND

        backgroundPaint = Paint()
        backgroundPaint.isAntiAlias = true
        backgroundPaint.style = Paint.Style.FILL
        backgroundPaint.color = Color.parseColor("#884444aa")

        renderer = AxisStyle(context, attrs)

        setBackgroundColor(Color.TRANSPARENT)
        markerRadius = resources.getDimension(R.dimen.profileMarkerRadius)

        decimalFormat.isDecimalSeparatorAlwaysShown = false

        // In the layout editor, built-in sample points are loaded so the preview shows a profile.
        if (isInEditMode) {
            points = listOf(
                    GeoPoint(50.0, 7.0, 80.0f),
                    GeoPoint(50.1, 7.1, 91.0f),
                    GeoPoint(50.2, 7.1, 123.0f),
                    GeoPoint(50.2, 7.2, 111.0f),
                    GeoPoint(50.25, 7.25, 98.0f),
                    GeoPoint(50.3, 7.28, 132.0f))

            loadData(null)
        }
    }

    /**
     * Builds linePath through the visible points and fillPath as the same outline closed down to
     * the base line.
     */
    private fun rebuildPaths() {
        fillPath.reset()
        linePath.reset()

        preparedData?.let { data ->
            val n = data.size

            // Fewer than two points draw nothing.
            if (n <= 1) return

            // find visible range [startIdx, endIdx]
            var startIdx = 0
            var endIdx = n - 1

            // Takes one point before the first distance past xStart, and one point past xEnd, so
            // the lines reach the clip edges. With distances 0, 100, 200, 300, xStart 150 and xEnd
            // 250, this gives startIdx 1 and endIdx 3. If no distance exceeds xStart, startIdx
            // stays 0.
            for (i in 1 until n) {
                if (data[i].distance > viewPort.xStart) {
                    startIdx = i - 1
                    break
                }
            }
            for (i in startIdx until n) {
                if (data[i].distance > viewPort.xEnd) {
                    endIdx = i
                    break
                }
            }

            val baseY = toScreenY(viewPort.yStart)

            // The fill starts at the left axis on the base line, not below the first point.
            fillPath.moveTo(renderer.majorTickLength, baseY) // bottom-left

            var lastX = 0f

            for (i in startIdx..endIdx) {
                val point = data[i]
                val sx = toScreenX(point.distance)
                val sy = toScreenY(point.altitude)

                fillPath.lineTo(sx, sy)

                if (i == startIdx) {
                    linePath.moveTo(sx, sy)
                } else {
                    linePath.lineTo(sx, sy)
                }

                lastX = sx
            }

            // Drops to the base line under the last point, so the closed polygon fills below the
            // profile.
            fillPath.lineTo(lastX, baseY)     // bottom-right
            fillPath.close()
        }
    }

    /**
     * Draws both side axes, the base line and the top line, plus the max and min Y labels.
     */
    private fun drawAxes(canvas: Canvas) {
        val xStart = renderer.majorTickLength.toFloat()
        val xEnd = toScreenX(viewPort.xEnd)
        val y0 = toScreenY(0.0)
        val yStart = toScreenY(viewPort.yStart)
        val yEnd: Float

        yEnd = toScreenY(viewPort.maxY)

        // Y axis
        if (viewPort.clampZero) {
            // On a broken axis, the band between zero and yStart is drawn with renderer.drawLine.
            // The part above yStart uses the solid linePaint.
            renderer.drawLine(canvas, xStart, y0, xStart, yStart)
            renderer.drawLine(canvas, xEnd, y0, xEnd, yStart)
            canvas.drawLine(xStart, yStart, xStart, yEnd, renderer.linePaint)
            canvas.drawLine(xEnd, yStart, xEnd, yEnd, renderer.linePaint)
            renderer.drawLine(canvas, xStart, yStart, xEnd, yStart)
        } else {
            canvas.drawLine(xStart, yStart, xStart, yEnd, renderer.linePaint)
            canvas.drawLine(xEnd, yStart, xEnd, yEnd, renderer.linePaint)
        }

        // Drawing maxY first means it wins whenever the min label would fall within one text
        // height of it.
        lastLabelY = java.lang.Float.NEGATIVE_INFINITY
        drawYLabel(canvas, viewPort.maxY)
        drawYLabel(canvas, viewPort.minY)

        // X axis
        renderer.drawLine(canvas, xStart, yEnd, xEnd, yEnd)
        // The base line sits at zero on a broken axis, and at yStart otherwise.
        val baseY = if (viewPort.clampZero) y0 else yStart
        canvas.drawLine(xStart, baseY, xEnd, baseY, renderer.linePaint)
    }

    /**
     * Draw the label for the X axis.
     */
    private fun drawXLabel(canvas: Canvas, value: Double) {
        // The text uses value plus xStartOffset, while the position uses value alone.
        val fDist = UnitFormatter.formatDistanceSettings(value + xStartOffset, true, unitFormatter)
        val txt = fDist.formatWithValue(context)
        var xPos = toScreenX(value)
        val yStart = toScreenY(if (viewPort.clampZero) 0.0 else viewPort.yStart)
        canvas.drawLine(xPos, yStart, xPos, yStart + renderer.dashSize, renderer.linePaint)

        val yPos = yStart + renderer.labelPaint.textSize + renderer.dashSize + renderer.stepSize
        renderer.labelPaint.textAlign = Paint.Align.CENTER
        renderer.labelPaint.getTextBounds(txt, 0, txt.length, textBounds)
        // Places the bounds centred on xPos, so they can be clamped to the view and tested for
        // overlap.
        textBounds.offsetTo(xPos.toInt() - textBounds.centerX(), (yStart - textBounds.exactCenterY() + renderer.dashSize + renderer.stepSize).toInt())
        val shift: Int
        // A label sticking out at either edge is moved inside the view. A left edge at -12 shifts
        // the label 12 px to the right.
        if (textBounds.left < 0) {
            shift = -textBounds.left
            textBounds.offset(shift, 0)
            xPos += shift.toFloat()
        } else if (textBounds.right > this.width) {
            shift = textBounds.right - this.width
            textBounds.offset(-shift, 0)
            xPos -= shift.toFloat()
        }

        // Skipped when it would overlap the previous drawn label.
        if (!labelDrawn || !Rect.intersects(lastLabelBounds, textBounds)) {
            canvas.drawText(txt, xPos, yPos, renderer.labelPaint)
            lastLabelBounds.set(textBounds)
            labelDrawn = true
        }
    }

    /**
     * The the label (dash + text) for a Y axis value.
     */
    private fun drawYLabel(canvas: Canvas, value: Double) {
        if (!renderer.labelsEnabled) return

        val yPos = toScreenY(value)

        // Skipped when closer than one text height to the last Y label.
        if (Math.abs(yPos - lastLabelY) < renderer.labelPaint.textSize) return

        val fAlt = UnitFormatter.formatAltitude(value, unitFormatter)
        val txt = fAlt.formatWithValue(context)
        val xPos = renderer.majorTickLength.toFloat()
        canvas.drawLine(xPos - renderer.dashSize, yPos, xPos, yPos, renderer.linePaint)
        // Drops the baseline by a third of the text size, so the right-aligned text sits level
        // with the dash.
        val yPos2 = yPos + renderer.labelPaint.textSize / 3
        renderer.labelPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(txt, xPos - renderer.dashSize - renderer.minSpacing, yPos2, renderer.labelPaint)
        lastLabelY = yPos
    }

    /**
     * x and y are in data units: distance and altitude. onDraw maps them to the screen.
     */
    fun addMarker(ctx: Context, x: Float, y: Float): LabelMarker {
        val marker = LabelMarker(ctx, x, y)
        markers.add(marker)
        return marker
    }

    /**
     * Update the current location mark
     */
    fun updateCursor(ctx: Context, value: Double) {
        // The cursor marker is created and added under a lock on markers.
        if (null == cursorMarker) {
            synchronized(markers) {
                cursorMarker = LabelMarker(ctx, 0f, 0f)
                markers.add(cursorMarker!!)
            }
        }

        elevationDataSet?.let { etSet ->
            if (etSet.hasData() && value != lastCursorX) {
                val alt = etSet.getAltitudeAt(value)
                cursorMarker!!.showLabel(value.toFloat(), alt.toFloat(), UnitFormatter.formatAltitude(alt, unitFormatter).formatWithValue(context))
                lastCursorX = value
            }
        }
    }

    /**
     * With scale 0.05, xStart 0 and majorTickLength 40, x 2000 maps to 140.
     */
    private fun toScreenX(x: Double): Float {
        return (viewPort.scale * (x - viewPort.xStart) + renderer.majorTickLength).toFloat()
    }

    /**
     * Transform data coordinates into screen coordinates.
     */
    private fun toScreenY(y: Double): Float {
        // When minY is non-zero and y lies at or above it (within 1e-5), heights are measured from
        // minY, and shifted by endMargin on a broken axis. Otherwise they are measured from zero. Screen y grows
        // downward, and labelAreaWidth is kept free at the bottom.
        val heightXConverted = if (viewPort.minY != 0.0 && (y >= viewPort.minY || abs(y - viewPort.minY) <= 1.0E-5))
            // With viewHeight 300, pixelRatio 0.5, minY 100, y 300, labelAreaWidth 30, endMargin
            // 20 and a broken axis: 300 - 100 - 30 - 20 = 150.
            viewHeight - viewPort.pixelRatio * (y - viewPort.minY) - renderer.labelAreaWidth - (if (viewPort.clampZero) renderer.endMargin.toDouble() else 0.0)
        else
            viewHeight - viewPort.pixelRatio * y - renderer.labelAreaWidth

        return heightXConverted.toFloat()
    }

    /**
     * Requires points to be non-null. The callback stores the prepared set, applies its range,
     * requests a redraw and notifies the listener unless that already happened.
     */
    private fun loadData(listener: ElevationDataSet.DataSetListener?) {
        elevationDataSet = ElevationDataSet().prepareData(points!!, object : ElevationDataSet.DataSetListener {
            override fun onDataReady(elevationDataSet: ElevationDataSet) {
                this@ElevationProfileView.elevationDataSet = elevationDataSet
                preparedData = elevationDataSet.points

                viewPort.setDataRange(elevationDataSet.totalDistance, elevationDataSet.minAlt, elevationDataSet.maxAlt)
                dataReady = true

                sthChanged = true
                invalidate()

                listener?.let { l ->
                    if (!listenerNotified) {
                        l.onDataReady(elevationDataSet)
                        listenerNotified = true
                    }
                }
            }

            override fun onError() {
                // Errors are passed on without checking listenerNotified.
                listener?.onError()
            }

        })
    }

    /**
     * Set the draw method.
     *
     * @param drawMethod int
     * 0 = line
     * 1 = point
     */
    private fun setDrawMethod(drawMethod: Int) {
        this.drawMethod = drawMethod
        viewPort.setDirty(true)
        sthChanged = true
    }

    override fun drawContent(canvas: Canvas) {
        // Draws the profile body, clipped to the plot area, and then the axes.
        val xEnd = toScreenX(viewPort.xEnd)
        when (drawMethod) {
            0 -> {
                // Paths are rebuilt only after recompute has marked the viewport dirty.
                if (viewPort.needsRebuild) {
                    rebuildPaths()
                    viewPort.setDirty(false)
                }
                canvas.save()

                // The clip keeps the extra points beyond the visible range, and the fill's left
                // edge, inside the plot.
                canvas.clipRect(renderer.majorTickLength.toFloat(), renderer.labelOffset, xEnd, (height - renderer.labelAreaWidth).toFloat())

                // Shades the band between zero and the broken axis start.
                if (viewPort.clampZero) {
                    val yEndPx = toScreenY(0.0)
                    val yStartPx = toScreenY(viewPort.yStart)
                    canvas.drawRect(renderer.majorTickLength.toFloat(), yStartPx, xEnd, yEndPx, backgroundPaint)
                }
                canvas.drawPath(fillPath, fillPaint)
                canvas.drawPath(linePath, linePaint)

                canvas.restore()
            }
            // Draws a dot at every prepared point, without clipping. preparedData must be
            // non-null.
            1 -> preparedData!!.forEach { point -> canvas.drawCircle(toScreenX(point.distance), toScreenY(point.altitude), markerRadius, fillPaint) }
        }

        drawAxes(canvas)
    }

    /**
     * Shows a placeholder when there is no data, and waits for dataReady. After super.onDraw it
     * overlays lines, markers and X labels.
     */
    override fun onDraw(canvas: Canvas) {
        if (this.isInEditMode) canvas.drawLine(0f, this.height.toFloat(), this.width.toFloat(), 0f, this.fillPaint)

        val etSet = elevationDataSet

        if (etSet == null || !etSet.hasData()) {
            canvas.drawText("[" + context.getString(R.string.noElevationData) + "]", width / 2f, height / 2f, renderer.textPaint)
            return
        }

        if (!dataReady) return

        super.onDraw(canvas)

        // draw the VLines first so that the markers are drawn over it
        val distances = etSet.distances

        distances?.forEach { value ->
            val screenV = toScreenX(value)
            // Each line runs from zero up to yStepPx, the altitude at the top of the scale.
            renderer.drawLine(canvas, screenV, toScreenY(0.0), screenV, toScreenY(viewPort.yStepPx))
        }

        // Labels are drawn in order: start, markers, end. An overlapping label is dropped, so
        // earlier labels win.
        labelDrawn = false

        drawXLabel(canvas, viewPort.xStart)

        if (markers.isNotEmpty()) {
            val xEnd = toScreenX(viewPort.xEnd)
            val xStart = renderer.majorTickLength.toFloat()

            markers.forEach { marker ->
                if (marker.labelVisible) {
                    val xScreen = toScreenX(marker.x.toDouble())
                    val yScreen = toScreenY(marker.y.toDouble())

                    var halign = TextOverlay.HorizontalAlign.CENTER
                    var valign = TextOverlay.VerticalAlign.TOP
                    // A marker near the top gets its label below the point. Near either side, the
                    // label is placed toward the inside.
                    if (yScreen <= marker.labelOffset) {
                        valign = TextOverlay.VerticalAlign.BOTTOM
                    }

                    if (xScreen <= xStart + marker.labelOffset) {
                        halign = TextOverlay.HorizontalAlign.RIGHT
                    } else if (xScreen >= xStart + viewPort.widthPx - marker.labelOffset) {
                        halign = TextOverlay.HorizontalAlign.LEFT
                    }

                    val item = marker.item
                    item.setAlignment(halign, valign)
                    item.draw(canvas, xScreen, yScreen)

                    // Draws a ring at the point. Crosshair lines run to the base and the side
                    // axes, leaving a gap of baseSpacing around the ring.
                    canvas.drawCircle(xScreen, yScreen, renderer.baseSpacing, renderer.linePaint)
                    canvas.drawPoint(xScreen, yScreen, renderer.linePaint)

                    val yStart = toScreenY(viewPort.yStart)

                    renderer.drawLine(canvas, xScreen, yScreen + renderer.baseSpacing, xScreen, yStart)
                    renderer.drawLine(canvas, xStart, yScreen, xScreen - renderer.baseSpacing, yScreen)
                    renderer.drawLine(canvas, xScreen + renderer.baseSpacing, yScreen, xEnd, yScreen)

                    drawXLabel(canvas, marker.x.toDouble())
                }
            }
        }
        drawXLabel(canvas, viewPort.xEnd)
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)

        // Zero sizes are ignored. The plot size excludes the tick areas and the label area.
        if (w != 0 && h != 0) {
            viewWidth = w.toFloat()
            viewHeight = h.toFloat()

            viewPort.setSize((viewWidth - renderer.majorTickLength - renderer.minorTickLength).toInt(), (viewHeight - renderer.labelAreaWidth - renderer.labelOffset).toInt())

            // Raw points are prepared again with the stored listener.
            if (points != null) {
                loadData(dataSetListener)
            }

        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
            }

            MotionEvent.ACTION_MOVE -> {
            }

            MotionEvent.ACTION_UP -> {
            }
        }
        return super.onTouchEvent(e)
    }

    override fun copyFrom(other: View) {
        // other must be an ElevationProfileView holding a data set. The copy gets no listener.
        setDataSet((other as ElevationProfileView).elevationDataSet!!, null)
    }

    /**
     * Unlike setData, this does not call invalidate. The listener hears onDataReady from
     * notifyIfReady once a size is known.
     */
    fun setDataSet(etSet: ElevationDataSet, listener: ElevationDataSet.DataSetListener?) {
        elevationDataSet = etSet
        preparedData = etSet.points
        points = null
        dataSetListener = listener
        listenerNotified = false

        viewPort.setDataRange(etSet.totalDistance, etSet.minAlt, etSet.maxAlt)
        dataReady = true
    }

    /**
     * Clears the notification flag, so the new listener is told once when the points are ready.
     */
    fun setData(data: List<GeoPoint2>, listener: ElevationDataSet.DataSetListener?) {
        points = data
        dataSetListener = listener
        listenerNotified = false
        loadData(listener)
    }

    /**
     * Takes the background colour from the style's marker colour.
     */
    override val bgColor: Int
        get() = renderer.markerColor
}
