/*
 * Draws a line or area chart of PointF values with axes, tick labels, optional extra grid lines
 * and point markers. setData stores the points, derives the x and y ranges and calls updateScale.
 * updateScale turns the view size into xScale and yScale, which toViewX and toViewY use to map
 * data to pixels. drawContent draws the series first. It joins the points one by one, or, when
 * there are at least as many points as plot pixels, draws one aggregated sample per pixel; then it
 * draws the axes and the view label. Markers are drawn in onDraw after super.onDraw, on top of the
 * inherited drawing.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import app.geo.AppLog
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Rough'n'simple attempt to create a diagramm showing some values
 * over either time or a given distance.
 *
 * @param context
 * @param attrs
 */
class AxisView(context: Context, attrs: AttributeSet?) : CachedBufferView(context, attrs) {
    /**
     * Supplies the paints, sizes and margins read by all the layout and drawing code below.
     */
    val avRes: AxisStyle

    /**
     * Set by setData, and each config yields one drawn series; a null list makes drawContent draw
     * a single line with accentPaint.
     */
    private var drawConfigs: List<DrawConfig>? = null
    /**
     * When true, updateScale replaces yMax with the value from computeTicks and sets a "1:n" view
     * label.
     */
    private var autoScale = false

    /**
     * Created by setData only when some config has usePath. drawPathSeries does nothing while it
     * is null, and it resets and reuses this one object for every path series.
     */
    private var path: Path? = null

    /**
     * Configuration how and what to draw in the view
     *
     */
    class DrawConfig(
        /**
         * Defines ways of drawing only a part of the data as minimum, average or max values.
         *
         */
        val type: DrawType,
        /**
         * [Paint] used to draw the line.
         * @see .getPaint
         */
        /**
         *
         * @return Returns the [Paint] used to draw the line.
         */
        val paint: Paint, val usePath: Boolean = false) {

        /**
         * Helpers
         *
         */
        enum class DrawType {
            /**
             * Only the aggregated drawing in drawSeries uses the type, through aggregate: AVG and
             * SIMPLE average, MIN and MAX take the extremes, and BAR takes the maximum.
             */
            SIMPLE, AVG, MIN, MAX, BAR
        }
    }

    /**
     * Data ranges set by setData; a nonzero xMin or yMin makes the mapping shift that axis so the
     * minimum sits one margin inside the plot.
     */
    private var xMin = 0f
    private var yMin = 0f
    private var viewWidth = 0f
    private var viewHeight = 0f
    /**
     * Plot area in pixels, set in updateScale. plotWidth also decides in drawContent whether
     * points are joined directly or aggregated per pixel.
     */
    private var plotWidth = 0
    private var plotHeight = 0

    /**
     * Pixels per data unit, derived in updateScale and applied by toViewX and toViewY.
     */
    private var xScale = 0f
    private var yScale = 0f

    /**
     * When not null, drawContent draws it near the top of the view.
     */
    private var viewLabel: String? = null

    /**
     * Start at 1 so a scale computed by onSizeChanged before setData has a nonzero divisor.
     */
    private var xMax = 1f
    private var yMax = 1f

    /**
     * Points in the order passed to setData; aggregate expects them sorted by ascending x, and the
     * line drawing joins them in list order.
     */
    private var values = arrayListOf<PointF>()

    private val drawFrame: Boolean

    /**
     * Decide which tick values get a label and how each one is printed; the default labels every
     * value with Float.toString.
     */
    var xLabelProvider: LabelProvider = DefaultLabelProvider()

    var yLabelProvider: LabelProvider = DefaultLabelProvider()

    /**
     * Index stride of the point-by-point loops and of drawPathSeries; with 1, every point is used.
     */
    private val step = 1

    /**
     * Data values at which drawAxes adds a tick label and a line across the plot.
     */
    val xAxisExtraLabels = ArrayList<Float>()
    val yAxisExtraLabels = ArrayList<Float>()

    private var showXLabels = true
    private var showYLabels = true

    /**
     * Filled by addMarker and drawn in onDraw, outside drawContent.
     */
    private val pointMarkers = ArrayList<LabelMarker>()

    /**
     * Upper limit for the ratio computed by computeTicks.
     */
    private var maxTicks: Int

    /**
     * Result of computeTicks: the ratio n and the yMax that matches it.
     */
    private class TickResult {
        var count = 0
        var yMax = 0f

        override fun toString(): String {
            return "n=$count, yMax=$yMax"
        }
    }

    /**
     * maxTicks 1 limits the computeTicks ratio to 1.
     */
    init {
        this.avRes = AxisStyle(context, attrs)
        this.drawFrame = true
        this.xMax = 1f
        this.yMax = 1f
        this.maxTicks = 1
    }

    /**
     * Used when there are at least as many points as plot pixels. Instead of one segment per
     * point, it draws one segment per sample, and each sample is the config's aggregate over the
     * points within half a step of it.
     */
    private fun drawSeries(canvas: Canvas) {
        val dc = drawConfigs!!
        val l = dc.size
        if (l > 0) {

            // One sample per plot pixel. For example, xMax 1000 and plotWidth 500 give dX 2 and
            // mDX 1, so the sample at x=4 aggregates the points in [3, 5).
            val dX = xMax / plotWidth
            val mDX = dX * 0.5f

            for (i in 0 until l) {
                val cfg = dc[i]

                if (cfg.usePath) {
                    drawPathSeries(canvas, cfg)
                } else {

                    // The first sample sits at x = 0 whatever xMin is, and it covers only points
                    // below mDX.
                    var lastX = toViewX(0f)
                    var lastY = toViewY(aggregate(-mDX, mDX, cfg.type))

                    var x = dX
                    // Sampling stops before xMax, so the last segment ends at the last multiple of
                    // dX below it, for example 998 when dX is 2 and xMax is 1000.
                    while (x < xMax) {
                        val av = aggregate(x - mDX, x + mDX, cfg.type)
                        val newX = toViewX(x)
                        val newY = toViewY(av)

                        canvas.drawLine(lastX, lastY, newX, newY, cfg.paint)

                        lastX = newX
                        lastY = newY
                        x += dX
                    }
                }
            }
        }
    }

    /**
     * All positions go through toViewX and toViewY, so the axes, ticks, frame and extra grid lines
     * follow the current scale.
     */
    private fun drawAxes(canvas: Canvas) {
        val x0 = toViewX(0f)
        val xMinVX = toViewX(xMin)
        val xMaxVX = toViewX(xMax)

        val y0 = toViewY(0f)
        val yMinVY = toViewY(yMin)
        val yMaxVY = toViewY(yMax)

        /** y-Achse */
        if (yMin == 0f) {
            //bottom: 0
            canvas.drawLine(x0, y0, x0, yMaxVY, avRes.linePaint)
        } else {
            // With a nonzero yMin, avRes.drawLine covers the stretch from the origin to yMin, and
            // the solid axis starts at yMin. A line at yMin across the plot marks where the
            // shifted scale begins.
            avRes.drawLine(canvas, x0, y0, x0, yMinVY)
//            y axis
            canvas.drawLine(x0, yMinVY, x0, yMaxVY, avRes.linePaint)
//            y = ymin line
            avRes.drawLine(canvas, x0, yMinVY, xMaxVX, yMinVY)
        }

        if (showYLabels) {
            drawYTick(canvas, yMin)
            drawYTick(canvas, yMax)
        }

        /** x-Achse */
        if (xMin == 0f) {
            canvas.drawLine(x0, y0, xMaxVX, y0, avRes.linePaint)
        } else {
            //x axis from start to the origin
            avRes.drawLine(canvas, x0, y0, xMinVX, y0)
            // This mirrors the y case: a solid axis from xMin to xMax, avRes.drawLine from the
            // origin to xMin, and a vertical line at xMin up to yMax.
            canvas.drawLine(xMinVX, y0, xMaxVX, y0, avRes.linePaint)

            avRes.drawLine(canvas, xMinVX, y0, xMinVX, yMaxVY)
        }

        if (showXLabels) {
            // The xMin tick is only drawn when yMin is not negative.
            if (yMin >= 0f) drawXTick(canvas, xMin)
            drawXTick(canvas, xMax)
        }


        // drawFrame is set to true in init, so the right edge is always drawn. The top edge is
        // drawn whenever yMax is positive and y labels are shown.
        if (drawFrame) {
            /** oben zeichnen */
            if (yMax > 0 && showYLabels) avRes.drawLine(canvas, x0, yMaxVY, xMaxVX, yMaxVY)
            /** rechte Seite */
            avRes.drawLine(canvas, xMaxVX, y0, xMaxVX, yMaxVY)
        }

        //additional folks
        val xLabelsCount = xAxisExtraLabels.size
        for (i in 0 until xLabelsCount) {
            val labelValue = xAxisExtraLabels[i]
            val vx = toViewX(labelValue)

            // The first extra label is always drawn. A later one is drawn only when abs(vx)
            // exceeds the label text size, i.e. when its view x lies more than one text size from
            // 0.
            if (i == 0 || abs(0f - vx) > avRes.labelPaint.textSize) {
                drawXTick(canvas, labelValue)
                avRes.drawLine(canvas, vx, y0, vx, yMaxVY)
            }
        }
        val yLabelsCount = yAxisExtraLabels.size
        for (i in 0 until yLabelsCount) {
            val labelValue = yAxisExtraLabels[i]
            val vy = toViewY(labelValue)

            // Same rule for the y extra labels, measured on the view y coordinate.
            if (i == 0 || abs(0f - vy) > avRes.labelPaint.textSize) {
                drawYTick(canvas, labelValue)
                avRes.drawLine(canvas, x0, vy, xMaxVX, vy)
            }
        }
    }

    /**
     * Builds one closed shape and draws it with the config's paint. The shape runs from the view
     * origin up to the first point, through every step-th point, and straight down to the zero
     * line under the last point, and close() joins that back to the origin.
     */
    private fun drawPathSeries(canvas: Canvas, drawConfig: DrawConfig) {
        val path = path ?: return

        val l = values.size
        if (l < 2) {
            return
        }

        val lastPoint = values[0]
        path.reset()
        path.moveTo(toViewX(0f), toViewY(0f))
        var lastX = toViewX(lastPoint.x)
        var lastY = toViewY(lastPoint.y)
        path.lineTo(lastX, lastY)

        try {
            var i = step
            while (i < l) {
                val p = values[i]
                lastX = toViewX(p.x)
                lastY = toViewY(p.y)
                path.lineTo(lastX, lastY)
                i += step
            }
            path.lineTo(lastX, toViewY(0f))
            path.close()

            canvas.drawPath(path, drawConfig.paint)
        } catch (e: IndexOutOfBoundsException) {
            AppLog.logErrorTag(e)
        }

    }

    /**
     * Draws a short tick below the line at y = 0 and centres the label under it; the tick hangs
     * from the view position of y = 0, not of yMin.
     */
    private fun drawXTick(canvas: Canvas, value: Float) {
        if (!xLabelProvider.shouldLabel(value)) return
        val label = xLabelProvider.formatLabel(value)

        val y0 = toViewY(0f)
        val x = toViewX(value)
        canvas.drawLine(x, y0, x, y0 + avRes.dashSize, avRes.linePaint)
        val ly = y0 + avRes.labelPaint.textSize + avRes.dashSize + avRes.stepSize
        // labelPaint is shared with drawYTick, so each tick method sets its own alignment before
        // drawing.
        avRes.labelPaint.textAlign = Paint.Align.CENTER
        canvas.drawText(label, x, ly, avRes.labelPaint)
    }

    /**
     * Draws a short tick to the left of the axis and right-aligns the label just left of it.
     * Adding a third of the text size to the baseline lowers the text so it sits roughly centred
     * on the tick.
     */
    private fun drawYTick(canvas: Canvas, value: Float) {
        if (!yLabelProvider.shouldLabel(value)) return
        val label = yLabelProvider.formatLabel(value)

        val y = toViewY(value)
        val x0 = toViewX(0f)
        canvas.drawLine(x0 - avRes.dashSize, y, x0, y, avRes.linePaint)
        val lx = x0 - avRes.dashSize
        val ly = y + avRes.labelPaint.textSize / 3
        avRes.labelPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(label, lx - avRes.minSpacing, ly, avRes.labelPaint)
    }

    /**
     * xTpPx is the x units per pixel. n = ceil(height * xTpPx / yMax), kept between 1 and nMax,
     * and an odd n above 1 is raised to the next even number, which can exceed nMax. The returned
     * yMax is height * xTpPx / n, so a y pixel covers 1/n of the x units of an x pixel. Example:
     * width 500, height 200, xMax 1000, yMax 80, nMax 10 give xTpPx 2, 400/80 = 5, n 6 and yMax
     * 200*2/6 ≈ 66.7.
     */
    private fun computeTicks(width: Int, height: Int, xMax: Float, yMax: Float, nMax: Int): TickResult {
        val result = TickResult()
        val xTpPx = xMax / width
        val yTpPx = height.toFloat()

        result.count = max(1.0, ceil((yTpPx * xTpPx / yMax).toDouble())).coerceAtMost(nMax.toDouble()).toInt()
        if (result.count > 1 && result.count % 2 != 0) {
            result.count += 1
        }

        result.yMax = (xTpPx / result.count) * yTpPx
        return result
    }

    /**
     * Returns one y value for the half-open x range [rangeMin, rangeMax). start is the first point
     * with x >= rangeMin, and end is the first point with x >= rangeMax. If no point reaches
     * rangeMin, start falls back to 0; if none reaches rangeMax, end falls back to the last index.
     * Example: points at x 0..5 and range [3, 5) give start 3 and end 5, so only points 3 and 4
     * count.
     */
    private fun aggregate(rangeMin: Float, rangeMax: Float, dt: DrawConfig.DrawType): Float {
        val l = values.size

        var start = -1
        var end = -1
        var p: PointF
        for (i in 0 until l) {
            p = values[i]

            if (start == -1 && p.x >= rangeMin) {
                start = i
            }
            if (p.x >= rangeMax) {
                end = i
            }

            if (start != -1 && end != -1) {
                break
            }
        }

        if (start == -1) {
            start = 0
        }
        if (end == -1) {
            end = l - 1
        }

        // No point lies inside the range, so the next point's value is used. This also means
        // average, min and max always get a non-empty range.
        if (start == end) {
            return values[start].y
        }

        return when (dt) {
            DrawConfig.DrawType.AVG -> average(start, end)
            DrawConfig.DrawType.MIN -> min(start, end)
            DrawConfig.DrawType.MAX -> max(start, end)
            DrawConfig.DrawType.BAR -> max(start, end)
            else -> average(start, end)
        }
    }

    /**
     *
     * Update the scaling of the data wirh respect to the view size
     * @param w
     * @param h
     */
    private fun updateScale(w: Int, h: Int) {
        // Reads the view's own width and height rather than w and h, so nothing is computed while
        // the view has no size.
        if (width == 0 || height == 0) {
            return
        }

        viewWidth = w.toFloat()
        viewHeight = h.toFloat()

        // Subtracts the tick and label space from the view size; toViewX and toViewY add the
        // matching offsets back.
        plotWidth = (width - (avRes.majorTickLength + avRes.minorTickLength)).toInt()
        plotHeight = (height - (avRes.labelOffset + avRes.labelAreaWidth)).toInt()

        //Nicer alternative grid values
        if (autoScale) {
            val tr = computeTicks(plotWidth, plotHeight, xMax, yMax, maxTicks)
            val scaleLabel = "1:" + tr.count.toString()
            setViewLabel(scaleLabel)
            //set yMax and leave xMin, yMin untouched
            if (tr.yMax != yMax) {
                yMax = tr.yMax
            }
        }

        //compute space
        var w0: Float
        var wsoll: Float
        // Example: plotWidth 500 with xMin 0 and xMax 1000 gives xScale 0.5. With xMin 200 and
        // startMargin 20, the 800 units share 480 pixels, which gives 0.6.
        if (xMin == 0f) {
            w0 = plotWidth.toFloat()
            wsoll = xMax
        } else {
            w0 = plotWidth - avRes.startMargin
            wsoll = xMax - xMin
        }
        xScale = w0 / wsoll

        w0 = plotHeight.toFloat()
        if (yMin == 0f) {
            wsoll = yMax
        } else {
            w0 -= avRes.endMargin
            wsoll = yMax - yMin
        }

        yScale = w0 / wsoll
        // yMax equal to yMin makes the divisor zero, and the scale then falls back to 1.
        if (yScale.isInfinite()) yScale = 1f
    }

    /**
     * Values at or above xMin are shifted so that xMin lands at majorTickLength + startMargin.
     * With xMin 0, or for values clearly below xMin such as the origin, x is measured from 0
     * without the margin. Example: xScale 0.5, majorTickLength 40, xMin 100 and startMargin 20 map
     * x = 300 to 160 and x = 0 to 40.
     */
    private fun toViewX(x: Float): Float {
        return if (xMin == 0f || (x < xMin && abs(x - xMin) > 0.00001)) {
            xScale * x + avRes.majorTickLength
        } else xScale * (x - xMin) + avRes.majorTickLength + avRes.startMargin
    }

    /**
     * Same rule for y, but flipped because view y grows downward; yMin lands endMargin above the
     * label area at the bottom.
     */
    private fun toViewY(y: Float): Float {
        return if (yMin == 0f || (y < yMin && abs(y - yMin) > 0.00001)) {
            viewHeight - yScale * y - avRes.labelAreaWidth
        } else viewHeight - yScale * (y - yMin) - avRes.labelAreaWidth - avRes.endMargin
    }

    /**
     *
     * @param startIdx
     * @param endIdx
     * @return Returns the average value of the `y` values of the given range.
     */
    private fun average(startIdx: Int, endIdx: Int): Float {
        // endIdx is excluded. aggregate only calls this with startIdx < endIdx, so the divisor is
        // positive.
        var sum = 0f
        for (i in startIdx until endIdx) {
            sum += values[i].y
        }
        return sum / (endIdx - startIdx)
    }

    /**
     * @param startIdx
     * @param endIdx
     * @return Returns the maximum of the `y` values of the given range.
     */
    private fun max(startIdx: Int, endIdx: Int): Float {
        // Starts below every finite float, so any value in the range replaces it; endIdx is
        // excluded. These Int overloads share their names with kotlin.math, and the Float calls in
        // setData still resolve to kotlin.math by their argument types.
        var max = -Float.MAX_VALUE
        for (i in startIdx until endIdx) {
            val y = values[i].y
            if (y > max) {
                max = y
            }
        }
        return max
    }

    /**
     * @param startIdx
     * @param endIdx
     * @return Returns the minimum of the `y` values of the given range.
     */
    private fun min(startIdx: Int, endIdx: Int): Float {
        // Starts at the largest float, so the first value replaces it; endIdx is excluded.
        var min = Float.MAX_VALUE
        for (i in startIdx until endIdx) {
            val y = values[i].y
            if (y < min) {
                min = y
            }
        }
        return min
    }

    /**
     *
     * @see CachedBufferView.drawContent
     */
    override fun drawContent(c: Canvas) {
        // Without data, nothing is drawn, not even the axes.
        if (values.isEmpty()) return

        val l = values.size

        val series = drawConfigs
        //draw the values (here: distance / speed series)
        if (series == null) {
            //need at least two points for a line
            if (l >= 2) {
                // Without configs, consecutive points are joined with accentPaint, the color set
                // by setLineColor.
                var lastPoint = values[0]
                var lastX = toViewX(lastPoint.x)
                var lastY = toViewY(lastPoint.y)
                try {
                    var i = step
                    while (i < l) {
                        val p = values[i]
                        val newX = toViewX(p.x)
                        val newY = toViewY(p.y)

                        c.drawLine(lastX, lastY, newX, newY, avRes.accentPaint)

                        lastX = newX
                        lastY = newY
                        i += step
                    }
                } catch (e: IndexOutOfBoundsException) {
                    AppLog.logErrorTag(e)
                }
            }
        } else if (l < 2) {
            //do nothing
        } else if (l < plotWidth) {
            // Fewer points than plot pixels: every point is joined directly, so the config's type
            // has no effect here.
            val s = series.size
            if (s > 0) {
                for (i in 0 until s) {
                    val cfg = series[i]
                    if (cfg.usePath) {
                        drawPathSeries(c, cfg)
                    } else {
                        //draw simply all in
                        var lastPoint = values[0]
                        var lastX = toViewX(lastPoint.x)
                        var lastY = toViewY(lastPoint.y)

                        try {
                            var i2 = step
                            while (i2 < l) {
                                val p = values[i2]
                                val newX = toViewX(p.x)
                                val newY = toViewY(p.y)

                                c.drawLine(lastX, lastY, newX, newY, cfg.paint)

                                lastX = newX
                                lastY = newY
                                i2 += step
                            }
                        } catch (e: IndexOutOfBoundsException) {
                            AppLog.logErrorTag(e)
                        }

                    }

                }
            }
        } else {
            // At least as many points as pixels, so there is one aggregated sample per pixel.
            drawSeries(c)
        }

        // draw the axes (with ticks)
        drawAxes(c)

        // Drawn after the series and the axes, at half the view width and two label offsets plus
        // one text size below the top.
        val vl = viewLabel
        if (vl != null) {
            val x = width / 2f
            val y = avRes.labelOffset * 2 + avRes.textPaint.textSize
            c.drawText(vl, x, y, avRes.textPaint)
        }
    }

    /**
     * Add a label marker at the given coordinates.
     *
     * @param ctx
     * @param x
     * @param y
     * @return
     */
    fun addMarker(ctx: Context, x: Float, y: Float): LabelMarker {
        // The returned marker is the same object that onDraw reads later, so changes to it show on
        // the next draw.
        val m = LabelMarker(ctx, x, y)
        pointMarkers.add(m)
        return m
    }

    /**
     * The background takes the style's markerColor.
     */
    override val bgColor: Int
        get() = avRes.markerColor

    /**
     *
     * Sets the series of values to plot. Automatically computes ymax, xmax, ymin and xmin.
     *
     * @param values
     * @param drawConfigs
     */
    fun setData(values: ArrayList<PointF>, vararg drawConfigs: DrawConfig) {
        // The list is kept as given rather than copied, so later changes to it reach aggregate and
        // the drawing code.
        this.values = values
        this.drawConfigs = drawConfigs.toList()

        var xMin = Float.MAX_VALUE
        var yMin = Float.MAX_VALUE
        var xMax = Float.MIN_VALUE
        var yMax = Float.MIN_VALUE

        for (p in values) {
            xMin = min(p.x, xMin)
            yMin = min(p.y, yMin)
            xMax = max(p.x, xMax)
            yMax = max(p.y, yMax)
        }

        this.xMin = xMin

        // A zero maximum becomes 1, so data lying entirely at 0 still gets a nonzero range, e.g.
        // all points at (0,0) give xMax and yMax 1.
        if (xMax == 0f) {
            xMax = 1f
        }
        this.xMax = xMax
        this.yMin = yMin
        this.yMax = if (yMax == 0f) 1f else yMax

        // Any config with usePath creates the Path that drawPathSeries needs.
        if (drawConfigs.isNotEmpty()) {
            for (cfg in drawConfigs) {
                if (cfg.usePath) {
                    this.path = Path()
                    break
                }
            }
        }

        AppLog.logMessage("xMin: $xMin")

        // Rescales at once; if the view has no size yet, onSizeChanged does it later.
        updateScale(width, height)
        sthChanged = true
    }

    /**
     * Markers are drawn after super.onDraw on every frame, so they lie on top of the chart and use
     * the current scale.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        //draw markers over the axes
        for (m in pointMarkers) {
            if (!m.labelVisible) continue

            var x = toViewX(m.x)
            val y = toViewY(m.y)

            var vAlign: TextOverlay.VerticalAlign = TextOverlay.VerticalAlign.TOP
            var hAlign: TextOverlay.HorizontalAlign = TextOverlay.HorizontalAlign.CENTER

            // A marker within labelOffset of the top switches to BOTTOM alignment. One within
            // labelOffset of the left or right plot edge switches to RIGHT or LEFT alignment.
            if (y <= m.labelOffset) {
                vAlign = TextOverlay.VerticalAlign.BOTTOM
            }

            if (x <= avRes.majorTickLength + m.labelOffset) {
                hAlign = TextOverlay.HorizontalAlign.RIGHT
            } else if (x >= avRes.majorTickLength + plotWidth - m.labelOffset) {
                hAlign = TextOverlay.HorizontalAlign.LEFT
            }

            val item = m.item
            item.setAlignment(hAlign, vAlign)
            item.draw(canvas, x, y)

            // A circle of radius baseSpacing and a dot mark the point itself.
            canvas.drawCircle(x, y, avRes.baseSpacing, avRes.linePaint)
            canvas.drawPoint(x, y, avRes.linePaint)
        }

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero size is skipped here; updateScale also checks width and height itself.
        if (w != 0 && h != 0) {
            //update scale if measure has been called first
            updateScale(width, height)
        }
    }

    /**
     *
     * @param value
     */
    fun setLineColor(value: Int) {
        // accentPaint is used only when no draw configs are set.
        avRes.accentPaint.color = value
        sthChanged = true
    }

    /**
     *
     * @param t a lable which should be displayed
     * on the top of the diagram.
     */
    fun setViewLabel(t: String) {
        // updateScale also overwrites this while autoScale is on.
        this.viewLabel = t
        sthChanged = true
    }

    /**
     *
     * Set the text size of the view label.
     * @param size
     */
    fun setViewLabelTextSize(size: Float) {
        avRes.textPaint.textSize = size
        sthChanged = true
    }

    /**
     * Filters and formats one axis's tick labels; when shouldLabel is false, both the tick mark
     * and the label are skipped, but an extra grid line is still drawn.
     */
    interface LabelProvider {
        fun shouldLabel(value: Float): Boolean

        fun formatLabel(value: Float): String
    }

    /**
     * Being open, it can be subclassed to override only one of the two methods.
     */
    open class DefaultLabelProvider : LabelProvider {
        override fun shouldLabel(value: Float): Boolean {
            return true
        }

        override fun formatLabel(value: Float): String {
            return value.toString()
        }
    }
}
