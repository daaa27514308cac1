/*
 * Draws the live track. Each fixed location received while enabled is stored newest first, and the
 * first one becomes the start point. draw walks up to 500 of the newest points and skips those
 * outside the visible box or too close on screen to the last drawn mark. It draws a dot for slow
 * points and an arrow rotated to the course for the rest, fades the last ten, and draws the start
 * icon on top. drawOverlay instead lays arrows along a fixed four-point polyline across the
 * canvas, and the status and bearing callbacks change the fill color and stroke width used by
 * both.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.location.Location
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import app.geo.MapGeometry
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint
import app.track.Orientation
import app.track.TrackPoint
import kotlin.math.min

/**
 * A map overlay for displaying 'live track' information.
 *
 * @param ctx the context
 * @param fillColor the color for the fill paint
 * @param arrowScaleFactor the size factor for the symbols
 * @param trackIconStart symbol drawn at the start point
 */
class LiveTrackOverlay(ctx: Context, fillColor: Int, arrowScaleFactor: Float, trackIconStart: IconFactory.IconCategoryValue) : AbstractLocationSource(ctx) {

    private var startPoint: GeoPoint? = null

    /**
     * Index 0 is the newest point; draw reads at most the first 500.
     */
    private val livePoints = ArrayList<TrackPoint>()

    private val screenPoint = FloatPoint()
    /**
     * Screen position of the last mark drawn, which spacing is measured from. Both screen points
     * are reused on every frame.
     */
    private val prevScreenPoint = FloatPoint()

    private val viewBounds = BoundingBox()

    private val fadeEnabled = true
    private val fadeInterpolator = DecelerateInterpolator()

    private val minSpacing: Int = ctx.resources.getDimensionPixelSize(R.dimen.liveTrackArrowSpacing)

    /**
     * These helpers are allocated only when drawOverlay first runs.
     */
    private val pointsArray = lazy { Array(4) { FloatPoint() } }
    private val points: Array<FloatPoint>
        get() = pointsArray.value

    private val segmentHolder = lazy { MapGeometry.PathPosition() }
    private val splineSegment: MapGeometry.PathPosition
        get() = segmentHolder.value

    private val spline = lazy { MapGeometry() }
    private val pathSpline: MapGeometry
        get() = spline.value

    /**
     * Spacing is compared squared to avoid a square root: a spacing of 20 px gives 400.
     */
    private val minDistSquared: Int = minSpacing * minSpacing

    private var pathLength = 0.0

    private val trackIcon: IconFactory.MapIcon

    private val arrowScale = 3 * arrowScaleFactor
    /**
     * Arrow with its tip at the origin and its body below it, so after the canvas is rotated by a
     * course in degrees the tip points along that course. The notch at y 11 forms the tail.
     */
    private val arrowPath = Path().apply {
        moveTo(0f, 0f)
        lineTo(6 * arrowScaleFactor, 14 * arrowScaleFactor)
        lineTo(0f, 11 * arrowScaleFactor)
        lineTo(-6 * arrowScaleFactor, 14 * arrowScaleFactor)
        close()
    }

    private val strokePaint = Paint().apply {
        this.color = ContextCompat.getColor(ctx, R.color.liveTrackStroke)
        this.style = Paint.Style.FILL_AND_STROKE
        this.isAntiAlias = true
        this.strokeWidth = ctx.resources.getDimension(R.dimen.liveTrackStrokeWidth)
        setShadowLayer(ctx.resources.getDimension(R.dimen.shadowRadius), ctx.resources.getDimension(R.dimen.shadowDx), ctx.resources.getDimension(R.dimen.shadowDy), ContextCompat.getColor(ctx, R.color.shadow))
    }

    private val fillPaint = Paint().apply {
        this.color = fillColor
        this.style = Paint.Style.FILL
        this.isAntiAlias = true
        this.alpha = 255
    }

    init {
        // Throws if IconFactory has no symbol for trackIconStart.
        trackIcon = IconFactory(ctx).getSymbol(trackIconStart)!!
    }

    private fun distanceSquared(p0: FloatPoint, p1: FloatPoint): Double {
        val dx = p1.x - p0.x
        val dy = p1.y - p0.y
        return (dx * dx + dy * dy).toDouble()
    }

    /**
     * Indices 490 to 499 fade with a decelerating curve. Index 490 gives input 1 and alpha 255;
     * 495 gives 0.5, which is interpolated to 0.75 and alpha 191; 499 gives 0.1 and alpha 48. The
     * paints are shared, so every other index resets alpha to 255.
     */
    private fun applyFade(paint: Paint, idx: Int) {
        if (idx >= 490) {
            paint.alpha = (255f * fadeInterpolator.getInterpolation((500f - idx) / 10)).toInt()
        } else {
            paint.alpha = 255
        }
    }

    override fun draw(c: Canvas, mapView: MapView, matrix: Matrix?) {
        if (livePoints.size < 1) {
            return
        }

        var predecessor: GeoPoint? = null
        mapView.getVisibleBoundingBox(viewBounds)

        val drawCount = min(livePoints.size, 500)

        var idx = 0
        while (idx < drawCount) {
            val point = livePoints[idx]
            val vector = point.vector

            // draw point only if in the visible area
            if (viewBounds.containsPoint(vector)) {
                // The first visible point only anchors prevScreenPoint and is not drawn itself.
                if (predecessor != null) {
                    mapView.geoToPixel(vector, screenPoint)

                    // distance squared between previous and current point
                    val distSquared = distanceSquared(prevScreenPoint, screenPoint)

                    // draw point only if distance between it and the last drawn point is bigger than minDistSquared
                    if (distSquared > minDistSquared) {
                        if (fadeEnabled) {
                            applyFade(strokePaint, idx)
                            applyFade(fillPaint, idx)
                        }

                        // it's moving slow - draw dot
                        if (point.speed < 2f) {
                            c.drawCircle(screenPoint.x, screenPoint.y, arrowScale, strokePaint)
                            c.drawCircle(screenPoint.x, screenPoint.y, arrowScale, fillPaint)
                        } else { // it's moving fast enough - draw arrow
                            c.save()
                            c.translate(screenPoint.x, screenPoint.y)
                            // Canvas rotation is clockwise in degrees, matching the arrow that
                            // points up at course 0.
                            c.rotate(point.course)

                            c.drawPath(arrowPath, strokePaint)
                            c.drawPath(arrowPath, fillPaint)

                            c.restore()
                        }
                        // The reference moves only when a mark is drawn, so skipped points do not
                        // shift it.
                        prevScreenPoint.x = screenPoint.x
                        prevScreenPoint.y = screenPoint.y
                    }
                } else {
                    mapView.geoToPixel(vector, prevScreenPoint)
                }
                predecessor = vector
            }
            idx++
        }

        /* Draw start point */
        val start = startPoint
        if (start != null) {
            if (viewBounds.containsPoint(start)) {
                mapView.geoToPixel(start, screenPoint)
                trackIcon.drawAt(c, screenPoint)
            }
        }
    }

    /**
     * For an 800 by 400 canvas, offset is 25 and spreadBy is 100. That gives the points (25,375),
     * (300,100), (500,300) and (775,25), running from bottom left to top right.
     */
    override fun drawOverlay(c: Canvas) {
        val width = c.width
        val height = c.height

        val halfWidth = width.toFloat() / 2
        val halfHeight = height.toFloat() / 2

        val offset = min(halfWidth, halfHeight) / 8
        val spreadBy = min(width, height) / 4f

        points[0].setXY(offset, height - offset)
        points[1].setXY(halfWidth - spreadBy, halfHeight - spreadBy)
        points[2].setXY(halfWidth + spreadBy, halfHeight + spreadBy)
        points[3].setXY(width - offset, offset)

        pathLength = pathSpline.polylineLength(points).toDouble()

        var d = 0f
        // One arrow is placed every minSpacing pixels starting at d = 0, so a zero-length path
        // still gets one arrow. The loop relies on minSpacing being positive to reach pathLength.
        while (true) {
            pathSpline.pointAlongPolyline(points, d, splineSegment)
            c.save()
            c.translate(splineSegment.point.x, splineSegment.point.y)
            c.rotate(splineSegment.distance.toFloat() + 90f)

            c.drawPath(arrowPath, strokePaint)
            c.drawPath(arrowPath, fillPaint)

            c.restore()

            d += minSpacing.toFloat()
            if (d >= pathLength) {
                break
            }
        }
    }

    /**
     * Ignored unless the overlay is enabled and the fixed flag is set; a missing orientation gives
     * a course of 0.
     */
    override fun onLocation(loc: Location, orientation: Orientation?, fixed: Boolean) {
        if (isEnabled && fixed) {
            val point = TrackPoint(loc, orientation?.azimuth ?: 0f)

            val start = startPoint
            if (start == null) {
                startPoint = point.vector
            }

            // Inserting at the front makes the newest point index 0, so the fade falls on the
            // oldest of the drawn points.
            livePoints.add(0, point)
        }
    }

    override fun onStatusChanged(color: Int) {
        fillPaint.color = color
    }

    override fun onBearingChanged(lw: Float) {
        strokePaint.strokeWidth = lw
    }
}
