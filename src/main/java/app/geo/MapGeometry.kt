package app.geo

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint2
import com.miberen.mapapp.MapView
import java.util.Arrays
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

/**
 * Methods write into shared scratch points and a shared Path, so one instance must not be used
 * from several threads at once.
 */
class MapGeometry {

    private val tempPoint = FloatPoint(0f, 0f)

    /**
     * The comparator is created only on the first sortByDistance call.
     */
    private val lazyComparator = lazy { DistanceComparator() }

    private fun getComparator() = lazyComparator.value

    private val projectedPoint = FloatPoint(0f, 0f)

    private val segmentVisibility = GeoMath()
    private val lastPoint = FloatPoint(0f, 0f)
    private val tempPointB = FloatPoint(0f, 0f)
    private val tempPointC = FloatPoint(0f, 0f)

    fun drawBoundingBox(
        canvas: Canvas, mapView: MapView, bbox: BoundingBox, paint: Paint
    ) {
        val north = bbox.north
        val south = bbox.south
        val west = bbox.west
        val east = bbox.east

        // Each latLonToPixel call overwrites tempPoint, so every corner is copied out before the
        // next projection.
        mapView.latLonToPixel(north, west, tempPoint, true)
        val xNW = tempPoint.x
        val yNW = tempPoint.y

        mapView.latLonToPixel(north, east, tempPoint, true)
        val xNE = tempPoint.x
        val yNE = tempPoint.y

        mapView.latLonToPixel(south, west, tempPoint, true)
        val xSW = tempPoint.x
        val ySW = tempPoint.y

        mapView.latLonToPixel(south, east, tempPoint, true)
        val xSE = tempPoint.x
        val ySE = tempPoint.y

        // Corners are projected one by one, so the outline follows whatever quadrilateral the
        // projection yields rather than an axis-aligned rect.
        canvas.drawLine(xNW, yNW, xNE, yNE, paint) // top
        canvas.drawLine(xNE, yNE, xSE, ySE, paint) // right
        canvas.drawLine(xSE, ySE, xSW, ySW, paint) // bottom
        canvas.drawLine(xSW, ySW, xNW, yNW, paint) // left
    }

    fun drawCrosshair(
        canvas: Canvas,
        point: FloatPoint,
        sizeHalved: Float,
        rotation: Float,
        paint: Paint
    ) {
        // save/restore keeps the translate and rotate limited to this crosshair.
        canvas.save()
        canvas.translate(point.x, point.y)
        canvas.rotate(rotation)
        canvas.drawLine(0f, -sizeHalved, 0f, sizeHalved, paint)
        canvas.drawLine(-sizeHalved, 0f, sizeHalved, 0f, paint)
        canvas.restore()
    }

    /**
     * Draws only segments whose geographic extent touches bbox. Fewer than two points draws
     * nothing.
     */
    fun drawPolyline(
        canvas: Canvas,
        mapView: MapView,
        bbox: BoundingBox,
        rPoints: List<GeoPoint2>,
        paint: Paint,
        outlinePaint: Paint?
    ) {
        val nPoints = rPoints.size
        if (nPoints < 2) {
            return
        }

        var first = rPoints[0]
        mapView.geoToPixel(first, lastPoint)
        var lastVisible = true
        for (i in 1 until nPoints) {
            val second = rPoints[i]
            val segVisible = segmentVisibility.segmentIntersects(first, second, bbox)
            if (segVisible) {
                // lastVisible is never reset to true, so once a segment was skipped, every later
                // visible segment reprojects its start point.
                if (!lastVisible) {
                    mapView.geoToPixel(first, lastPoint)
                }
                mapView.geoToPixel(second, projectedPoint)

                // The outline is drawn first so the main paint lies on top of it.
                if (outlinePaint != null) {
                    canvas.drawLine(
                        lastPoint.x,
                        lastPoint.y,
                        projectedPoint.x,
                        projectedPoint.y,
                        outlinePaint
                    )
                }
                canvas.drawLine(
                    lastPoint.x,
                    lastPoint.y,
                    projectedPoint.x,
                    projectedPoint.y,
                    paint
                )
                // This segment's end becomes the next segment's start, which saves one projection
                // per segment.
                lastPoint.copyFrom(projectedPoint)
            } else {
                lastVisible = false
            }
            first = second
        }
    }

    /**
     * The Path is allocated on the first drawPolylinePath call and reused after that.
     */
    private val lazyPath = lazy { Path() }

    private val path get() = lazyPath.value

    fun drawPolylinePath(
        canvas: Canvas,
        mapView: MapView,
        bbox: BoundingBox,
        rPoints: List<GeoPoint2>,
        paint: Paint,
        outlinePaint: Paint?
    ) {
        val nPoints = rPoints.size
        if (nPoints < 2) return

        // The shared path still holds the previous polyline until it is reset.
        path.reset()

        var first = rPoints[0]
        mapView.geoToPixel(first, lastPoint)
        path.moveTo(lastPoint)
        var lastVisible = true
        for (i in 1 until nPoints) {
            val second = rPoints[i]
            val segVisible = segmentVisibility.segmentIntersects(first, second, bbox)
            if (segVisible) {
                if (!lastVisible) {
                    mapView.geoToPixel(first, lastPoint)
                    // moveTo starts a new subpath, leaving a gap where segments were hidden.
                    path.moveTo(lastPoint)
                }
                mapView.geoToPixel(second, projectedPoint)
                path.lineTo(projectedPoint.x, projectedPoint.y)
                lastPoint.copyFrom(projectedPoint)
            } else {
                lastVisible = false
            }
            first = second
        }
        // The whole path is stroked once per paint, so the outline sits under the entire line
        // instead of under each segment.
        outlinePaint?.let { canvas.drawPath(path, it) }
        canvas.drawPath(path, paint)
    }

    /**
     * @return "bearing" from first point to second point.
     */
    fun bearing(from: FloatPoint, to: FloatPoint): Double {
        return bearingDegrees(from.x, from.y, to.x, to.y)
    }

    private fun bearingDegrees(x1: Float, y1: Float, x2: Float, y2: Float): Double {
        // The atan2 angle in degrees lies in (-180, 180] and is measured from +x toward +y; e.g.
        // (0,0) to (0,10) gives 90.
        return Math.atan2((y2 - y1).toDouble(), (x2 - x1).toDouble()) * (180.0 / Math.PI)
    }

    /**
     * Calculate the 2D distance of 2 pixel-based points.
     *
     * @param x1 - first point's x-coord
     * @param y1 - first point's y-coord
     * @param x2 - second point's x-coord
     * @param y2 - second point's y-coord
     * @return the distance
     */
    fun distance(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        val dx = Math.abs(x1 - x2)
        val dy = Math.abs(y1 - y2)
        return Math.sqrt(dx * dx + dy * dy)
    }

    /**
     * Calculate the 2D distance of 2 pixel-based points.
     *
     * @param x1 - first point's x-coord
     * @param y1 - first point's y-coord
     * @param x2 - second point's x-coord
     * @param y2 - second point's y-coord
     * @return the distance
     */
    fun distanceF(x1: Float, y1: Float, x2: Float, y2: Float): Double {
        val dx = Math.abs(x1 - x2).toDouble()
        val dy = Math.abs(y1 - y2).toDouble()
        return Math.sqrt(dx * dx + dy * dy)
    }

    fun distancePoints(p1: FloatPoint, p2: FloatPoint): Double {
        return distanceF(p1.x, p1.y, p2.x, p2.y)
    }

    /**
     * Checks if the line formed by start0-end0 and  start1-end1 intersect and stores the intersection point.
     *
     * @param start0 - start-point if the first line as pixel-coords
     * @param end0 - end-point if the first line as pixel-coords
     * @param start1 - start-point if the second line as pixel-coords
     * @param end1 - end-point if the second line as pixel-coords
     * @param endless - true if it shall be handled as infinite lines.
     * @param intersectionPointReuse - reference to reuse for the intersection point.
     * @return true if the lines intersect, the point is then stored in intersectionPointReuse
     */
    fun intersect(
        start0: FloatPoint,
        end0: FloatPoint,
        start1: FloatPoint,
        end1: FloatPoint,
        endless: Boolean,
        intersectionPointReuse: FloatPoint
    ): Boolean {
        // denom is the cross product of the two direction vectors. It is zero for parallel or
        // collinear lines, which are reported as not intersecting.
        val denom = (end1.y - start1.y) * (end0.x - start0.x) - (end1.x - start1.x) * (end0.y - start0.y)
        if (denom == 0.0f) return false
        // ua and ub are parameters along each line: 0 at its start and 1 at its end.
        val ua = ((end1.x - start1.x) * (start0.y - start1.y) - (end1.y - start1.y) * (start0.x - start1.x)) / denom
        val ub = ((end0.x - start0.x) * (start0.y - start1.y) - (end0.y - start0.y) * (start0.x - start1.x)) / denom

        // is the intersection along the segments
        if (!endless && !(ua >= 0.0 && ua <= 1.0 && ub >= 0.0f && ub <= 1.0f)) {
            return false
        }

        // store the intersection point
        intersectionPointReuse.x = start0.x + ua * (end0.x - start0.x)
        intersectionPointReuse.y = start0.y + ua * (end0.y - start0.y)
        return true
    }

    /**
     * Calculate the length of a sequence of points.
     */
    fun polylineLength(points: Array<FloatPoint>?): Double {
        var distance = 0.0
        if (points != null && points.size >= 2) {
            var first = points[0]
            for (i in 1 until points.size) {
                val second = points[i]
                distance += distancePoints(first, second)
                first = second
            }
        }
        return distance
    }

    /**
     * Cohen-Sutherland codes are 1 left, 2 right, 4 below ymin and 8 above ymax, with 0 meaning
     * inside. Edges count as inside. Sorting top and bottom lets either y orientation work.
     */
    fun outcode(
        point: FloatPoint, viewport: RectF
    ): Int {
        var code = 0
        val ymin = min(viewport.bottom, viewport.top)
        val ymax = max(viewport.bottom, viewport.top)
        val xmin = viewport.left
        val xmax = viewport.right
        if (point.y < ymin) code = code or 4 // bottom
        else if (point.y > ymax) code = code or 8 // top
        if (point.x < xmin) code = code or 1 // left
        else if (point.x > xmax) code = code or 2 // right
        return code
    }

    /**
     * Given polar coordinates return cartesian ones.
     *
     * @param angle the angle in deg.
     * @param radius the length of the vector.
     * @param reuse reference to a PointF for reuse(!).
     */
    fun polarToCartesian(angle: Float, radius: Float, reuse: PointF) {
        // sin feeds x and cos feeds y, so 0 degrees points along +y and 90 along +x. For example,
        // 90 with radius 10 gives (10, ~0).
        val rad = angle * (Math.PI / 180.0)

        reuse.x = Math.sin(rad).toFloat() * radius
        reuse.y = Math.cos(rad).toFloat() * radius
    }

    class PathPosition {
        var index = 0
        var distance = 0.0
        var point = FloatPoint(0f, 0f) // the position
    }

    /**
     * Leaves reuse untouched for null or fewer than two points. Distance 0 and distances at or
     * beyond the total length snap to the end points without setting index or distance.
     */
    fun pointAlongPolyline(
        points: Array<FloatPoint>?, distance: Float, reuse: PathPosition
    ) {
        if (points == null || points.size < 2) return

        val polylineLen = polylineLength(points)
        if (distance == 0f) {
            reuse.point.copyFrom(points[0])
            return
        } else if (distance >= polylineLen) {
            reuse.point.copyFrom(points[points.size - 1])
            return
        }

        var accumLen = 0.0
        var segLen = 0.0
        var index = 1
        while (index < points.size) {
            val first = points[index - 1]
            val second = points[index]
            segLen = distancePoints(first, second)
            accumLen += segLen
            if (accumLen >= distance) break
            index++
        }
        // Keeps index on the last segment if the loop ran past the end.
        if (index > points.size - 1) {
            index = points.size - 1
        }

        // now, we have an accumulated length exceeding the given "distance" or we ran
        // out of the polyline and the accumLen is actually the total length.
        // Let's find the missing distance and the segment
        val missing: Double = distance - (accumLen - segLen)

        // advance from the segment's start point by the missing distance along the segment's bearing
        val first = points[index - 1]
        val second = points[index]
        // bearing returns degrees, as offsetPoint expects. Both use the atan2 convention, cos for
        // x and sin for y, unlike polarToCartesian.
        val bearingDeg = bearing(first, second)

        // This is the index of the start point of the segment holding the result.
        reuse.index = index - 1
        reuse.distance = bearingDeg
        Companion.offsetPoint(first, bearingDeg, missing, reuse.point)
    }

    /**
     * Clips a line, made up of two points, to the given bounds.
     *
     * @param start     The start point.
     * @param end       The end point.
     * @param viewport  The viewport to clip to.
     * @return          true if there is a visible part.
     */
    fun clipSegment(start: FloatPoint, end: FloatPoint, viewport: RectF): Boolean {
        var x0 = start.x
        var y0 = start.y
        var x1 = end.x
        var y1 = end.y

        var outcode1 = outcode(start, viewport)
        var outcode2 = outcode(end, viewport)
        // Returns true as soon as either end is inside, without clipping. start and end are never
        // modified; clipped coordinates stay local.
        if ((outcode1 == 0) || (outcode2 == 0)) {
            return true // shortcut
        }

        // Both ends lie beyond the same edge, so no part can be visible.
        if ((outcode1 and outcode2) != 0) {
            return false // shortcut
        }

        val deltaX = x1 - x0
        val deltaY = y1 - y0
        val ymin = min(viewport.bottom, viewport.top)
        val ymax = max(viewport.bottom, viewport.top)
        val xmin = viewport.left
        val xmax = viewport.right
        // point is either inside the rect (out codes are zero) or outside.
        // If it is outside it has at least one bit set in its out code which is full zero if inside
        while (outcode1 != 0 || outcode2 != 0) {
            if ((outcode1 and outcode2) != 0) {
                return false // If the 2 outcodes still overlap, there's no way this segment is inside
            }

            // move each end point lying outside onto the boundary it violates
            if (outcode1 != 0) {
                if (outcode1 and 1 != 0) {
                    // Moves the end point onto the vertical edge by similar triangles. For
                    // example, (-10,0) to (10,20) with xmin 0 gives y0 = 0 + 20*10/20 = 10.
                    y0 += deltaY * (xmin - x0) / deltaX
                    x0 = xmin
                } else if (outcode1 and 2 != 0) {
                    y0 += deltaY * (xmax - x0) / deltaX
                    x0 = xmax
                }

                // The y step starts from the already x-adjusted point, which handles ends lying in
                // corner regions.
                if (outcode1 and 4 != 0) {
                    x0 += deltaX * (ymin - y0) / deltaY
                    y0 = ymin
                } else if (outcode1 and 8 != 0) {
                    x0 += deltaX * (ymax - y0) / deltaY
                    y0 = ymax
                }
                outcode1 = 0
                // The code is recomputed inline because x0 and y0 are locals that outcode cannot
                // see.
                if (y0 < ymin) outcode1 = outcode1 or 4 // bottom
                else if (y0 > ymax) outcode1 = outcode1 or 8 // top
                if (x0 < xmin) outcode1 = outcode1 or 1 // left
                if (x0 > xmax) outcode1 = outcode1 or 2 // right
            }
            if ((outcode1 and outcode2) != 0) {
                return false // If the 2 outcodes still overlap, there's no way this segment is inside
            }
            if (outcode2 != 0) {
                if (outcode2 and 1 != 0) {
                    y1 += deltaY * (xmin - x1) / deltaX
                    x1 = xmin
                } else if (outcode2 and 2 != 0) {
                    y1 += deltaY * (xmax - x1) / deltaX
                    x1 = xmax
                }
                if (outcode2 and 4 != 0) {
                    x1 += deltaX * (ymin - y1) / deltaY
                    y1 = ymin
                } else if (outcode2 and 8 != 0) {
                    x1 += deltaX * (ymax - y1) / deltaY
                    y1 = ymax
                }
                outcode2 = 0
                if (y1 < ymin) outcode2 = outcode2 or 4 // bottom
                else if (y1 > ymax) outcode2 = outcode2 or 8 // top
                if (x1 < xmin) outcode2 = outcode2 or 1 // left
                if (x1 > xmax) outcode2 = outcode2 or 2 // right
            }
        }
        return true
    }

    /**
     * Returns true on the first visible segment within touchSlop pixels of (sx, sy). Segments
     * outside bbox are never tested.
     */
    fun isNearPolyline(
        mapView: MapView, bbox: BoundingBox, gPoints: ArrayList<GeoPoint2>?, sx: Float, sy: Float, touchSlop: Float
    ): Boolean {
        if (gPoints == null) return false

        val nPoints = gPoints.size
        if (nPoints < 2) return false

        var aPoint = gPoints[0]
        mapView.geoToPixel(aPoint, tempPointB)
        var lastVisible = true
        for (i in 1 until nPoints) {
            val bPoint = gPoints[i]
            val segVisible = segmentVisibility.segmentIntersects(aPoint, bPoint, bbox)
            if (segVisible) {
                if (!lastVisible) {
                    mapView.geoToPixel(aPoint, tempPointB)
                }
                mapView.geoToPixel(bPoint, tempPointC)

                val dist = pointToSegmentDistance(tempPointB.x, tempPointB.y, tempPointC.x, tempPointC.y, sx, sy)
                if (dist <= touchSlop) {
                    return true
                }

                tempPointB.copyFrom(tempPointC)
            } else {
                lastVisible = false
            }
            aPoint = bPoint
        }
        return false
    }

    private fun pointToSegmentDistance(
        x1: Float, y1: Float,
        x2: Float, y2: Float,
        px: Float, py: Float
    ): Double {
        val xDelta = x2 - x1
        val yDelta = y2 - y1

        // u projects the point onto the segment line. Values outside [0, 1] are clamped to the
        // nearer end point below.
        val u = ((px - x1) * xDelta + (py - y1) * yDelta) / (xDelta * xDelta + yDelta * yDelta)

        val closestX: Float
        val closestY: Float
        when {
            u > 1 -> {
                closestX = x1 + xDelta
                closestY = y1 + yDelta
            }

            u < 0 -> {
                closestX = x1
                closestY = y1
            }

            else -> {
                closestX = x1 + u * xDelta
                closestY = y1 + u * yDelta
            }
        }
        val dx = closestX - px
        val dy = closestY - py
        return Math.sqrt((dx * dx + dy * dy).toDouble())
    }

    fun containsPoint(viewport: RectF, point: FloatPoint): Boolean {
        return containsXY(viewport, point.x, point.y)
    }

    private fun containsXY(viewport: RectF, x: Float, y: Float): Boolean {
        val l = viewport.left
        val r = viewport.right
        val t = viewport.top
        val b = viewport.bottom

        // An empty or inverted rect contains nothing, and edges count as inside. Unlike outcode,
        // top must be smaller than bottom here.
        return ((l < r) && (t < b) && (x >= l) && (x <= r) && (y >= t) && (y <= b))
    }

    /**
     * Sorts the given points by their distance to the given reference point.
     *
     * @param points the points to sort
     * @param referencePoint the reference point.
     */
    fun sortByDistance(points: Array<FloatPoint>?, referencePoint: FloatPoint) {
        if (points == null || points.size < 2) return

        // The reference point lives in the shared comparator, so it must be set before every sort.
        getComparator().referencePoint.copyFrom(referencePoint)

        // Arrays.sort on objects is stable, so points the comparator reports as equal keep their
        // order.
        Arrays.sort(points, getComparator())
    }

    companion object {
        private val nextId = AtomicInteger(1)

        /**
         * View.generateViewId returns ids that do not clash with resource-generated view ids.
         */
        fun newViewId(): Int {
            return View.generateViewId()
        }

        /**
         * Advances a point according to a given bearing (direction in degrees), passing by a given distance.
         *
         * @param location  The point to use and advance.
         * @param bearingDeg The direction to advance the position in degrees.
         * @param distance The distance to advance the position.
         * @param reuse A reuse point.
         */
        fun offsetPoint(
            location: FloatPoint,
            bearingDeg: Double,
            distance: Double,
            reuse: FloatPoint,
        ) {
            // The angle is measured from +x toward +y. For example, (0,0) with 90 degrees and
            // distance 5 gives (~0, 5).
            val r = bearingDeg * (Math.PI / 180.0)

            reuse.x = (location.x + distance * Math.cos(r)).toFloat()
            reuse.y = (location.y + distance * Math.sin(r)).toFloat()
        }
    }

    class DistanceComparator() : Comparator<FloatPoint> {
        val referencePoint = FloatPoint(0f, 0f)

        override fun compare(lhs: FloatPoint, rhs: FloatPoint): Int {
            // squared distances to the reference point
            val dxL = Math.abs(lhs.x - referencePoint.x)
            val dyL = Math.abs(lhs.y - referencePoint.y)
            val deltaL = dxL * dxL + dyL * dyL
            val dxR = Math.abs(rhs.x - referencePoint.x)
            val dyR = Math.abs(rhs.y - referencePoint.y)
            val deltaR = dxR * dxR + dyR * dyR
            return deltaL.compareTo(deltaR)
        }
    }
}
