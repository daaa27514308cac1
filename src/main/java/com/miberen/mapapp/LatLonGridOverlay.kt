/*
 * Draws a latitude/longitude grid with coordinate labels over the map. Below uniqueTileZoomLevel
 * it draws a few fixed lines only. Otherwise it turns a minimum on-screen distance into a degree
 * step for each axis: two screen points are rotated around the clip center by the map rotation and
 * converted to map points, and their coordinate gap is rounded up to 1, 2 or 5 times a power of
 * ten. Grid lines run between the step-aligned visible bounds, clamped to ±85° latitude and ±180°
 * longitude. Each line gets a style level from how round its value is. A second pass, with steps
 * based on arrowLength, places the labels. The scratch rectangle, matrix, float arrays and
 * GeoPoints are overwritten on every draw.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import app.geo.AppLog
import app.geo.MathUtils
import app.track.GeoPoint
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.TextOverlay
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Overlay that draws a latitude/longitude grid with labels.
 */
class LatLonGridOverlay(ctx: Context) : TrackOverlayBase(ctx) {

    // These are the steps we might want to display the grid / labels at,
    // independent of the zoom factor.
    private val NICE_STEPS = doubleArrayOf(1.0, 2.0, 5.0)
    /**
     * Filled by clipToRect in draw; the step methods rotate around its center, so it must be set
     * before they run.
     */
    private val bounds = Rect()
    private val matrix = Matrix()
    private val mapPoints1 = FloatArray(2)
    private val mapPoints2 = FloatArray(2)
    private val startPt = GeoPoint()
    private val endPt = GeoPoint()
    private val mapCenter = GeoPoint()

    /**
     * Candidate divisors, largest first, tested in categoryIndex against the value times 1000000,
     * each scaled by a power of ten.
     */
    private val scaleSteps: IntArray = intArrayOf(10000000, 5000000, 2000000)

    /**
     * getDimension returns pixels; used as the smallest on-screen gap between grid lines.
     */
    private val labelMinDist: Float

    private val parallelLabels: TextLabel
    private val meridianLabels: TextLabel

    init {
        val res = ctx.resources

        labelMinDist = res.getDimension(R.dimen.grid_label_min_dist)

        parallelLabels = TextLabel(ctx, null, baseWidth, colorSelected, colorSecondary, TextOverlay.HorizontalAlign.CENTER,
                TextOverlay.VerticalAlign.TOP)
        meridianLabels = TextLabel(ctx, null, baseWidth, colorMarker, tertiaryColor, TextOverlay.HorizontalAlign.RIGHT,
                TextOverlay.VerticalAlign.CENTER)
    }

    /**
     * A width change also resizes the text of both labels.
     */
    override var baseWidth: Float
        get() = super.baseWidth
        set(baseWidth) {
            super.baseWidth = baseWidth
            parallelLabels.setTextSize(baseWidth)
            meridianLabels.setTextSize(baseWidth)
        }

    override fun getTitle(ctx: Context): String {
        return ctx.getString(R.string.lat_lon_grid)
    }

    /**
     * Draws the grid line at the given value across the whole longitude range, together with its label.
     */
    private fun drawMeridian(canvas: Canvas, mapView: MapView, lon: Double) {
        // Projects both ends into startPoint and endPoint, draws the segment at style level 0, and
        // anchors the label at the first end, rotated with the map.
        mapView.measureBetween(lon, -180.0, lon, 180.0, startPoint, endPoint, true)
        drawPointSegment(canvas, startPoint, endPoint, 0)
        meridianLabels.arrowLength = arrowWidth.toFloat()
        meridianLabels.setText(app.geo.GeoMath.formatCoords(lon))
        meridianLabels.draw(canvas, startPoint.x, startPoint.y, mapView.mapRotation)
    }

    private fun drawParallel(canvas: Canvas, mapView: MapView, lat: Double) {
        mapView.measureBetween(-85.0, lat, 85.0, lat, startPoint, endPoint, true)
        drawPointSegment(canvas, startPoint, endPoint, 0)
        parallelLabels.arrowLength = handleSize.toFloat()
        parallelLabels.setText(app.geo.GeoMath.formatCoords(lat))
        parallelLabels.draw(canvas, startPoint.x, startPoint.y, mapView.mapRotation)
    }

    /**
     * Returns 0 for values that are multiples of 10, otherwise the running index of the first
     * scale step (from the largest dimension down) that divides the value.
     */
    private fun categoryIndex(value: Double, maxDim: Int, minDim: Int): Int {
        // Multiples of 10 rank 0. Otherwise index counts every failed test. Example: value 2.5,
        // maxDim 1, minDim 0 gives iVal 2500000. For dim 1 the divisors 10000000, 5000000 and
        // 2000000 fail (index 3). For dim 0 they are 1000000, which fails, then 500000, which
        // divides, so the result is 4. When nothing divides, the result is (maxDim − minDim + 1) ×
        // 3.
        if (isRound(value)) return 0

        var index = 0
        // Scaling by a million keeps six decimals in an Int; the ±180 range fits.
        val iVal = (value * 1000000).toInt()

        for (dim in maxDim downTo minDim) {
            val s = 10.0.pow((dim - 1).toDouble())
            for (i in scaleSteps.indices) {
                if (iVal % (scaleSteps[i] * s).toInt() == 0) {
                    return index
                }
                index++
            }
        }
        return index
    }

    private fun styleLevel(v: Double, maxDim: Int, minDim: Int): Int {
        // Rounding to |minDim| decimals removes drift such as 0.30000000000000004, which the
        // repeated additions in draw produce, before the divisibility tests.
        val roundedValue = MathUtils.roundDecimals(v, abs(minDim))
        val cat = categoryIndex(roundedValue, maxDim, minDim)
        val d = abs(maxDim - minDim) + 1

        AppLog.logMessage("val: $roundedValue (${(roundedValue * 1000000).toInt()}), cat: $cat , d  : ${(d * scaleSteps.size).toDouble()}")

        // Maps the category onto 0..3. Example: d = 2 and cat = 4 give 4 / 6 × 3 = 2.0, so level
        // 2; cat 0 gives 0, and the no-match cat of 6 gives 3.
        return (cat / (d * scaleSteps.size).toDouble() * 3.0).roundToInt()
    }

    /**
     * Returns the "nice" latitude step for the given minimum screen distance.
     *
     * Takes the map rotations into account.
     */
    private fun verticalStep(mapView: MapView, minDist: Float): Double {
        // Takes points half of minDist above and below the center, turns them with the map
        // rotation, and converts them to geo points. The latitude gap they span is then rounded up
        // by niceStep.
        val halfMinDist = minDist / 2f
        val cx = bounds.centerX().toFloat()
        val cy = bounds.centerY().toFloat()

        matrix.reset()
        matrix.postRotate(mapView.mapRotation, cx, cy)

        mapPoints1[0] = cx
        mapPoints1[1] = cy - halfMinDist

        matrix.mapPoints(mapPoints1)
        mapView.screenToMapPoint(mapPoints1[0], mapPoints1[1], startPt)

        mapPoints2[0] = cx
        mapPoints2[1] = cy + halfMinDist

        matrix.mapPoints(mapPoints2)
        mapView.screenToMapPoint(mapPoints2[0], mapPoints2[1], endPt)

        val diff = abs(endPt.latitude - startPt.latitude)

        return niceStep(diff)
    }

    /**
     * Same as verticalStep along the horizontal axis, measuring the longitude gap.
     */
    private fun horizontalStep(mapView: MapView, minDist: Float): Double {
        val halfMinDist = minDist / 2f
        val cx = bounds.centerX().toFloat()
        val cy = bounds.centerY().toFloat()

        matrix.reset()
        matrix.postRotate(mapView.mapRotation, cx, cy)

        mapPoints1[0] = cx - halfMinDist
        mapPoints1[1] = cy

        matrix.mapPoints(mapPoints1)
        mapView.screenToMapPoint(mapPoints1[0], mapPoints1[1], startPt)

        mapPoints2[0] = cx + halfMinDist
        mapPoints2[1] = cy

        matrix.mapPoints(mapPoints2)
        mapView.screenToMapPoint(mapPoints2[0], mapPoints2[1], endPt)

        val diff = abs(endPt.longitude - startPt.longitude)

        return niceStep(diff)
    }

    /**
     * Multiplies 1, 2 and 5 by 10^j, using j from MathUtils.exponent, moved up one when d / 10^j
     * is at least 5. It returns the first product above d, or 1.0 when none is. For example, if
     * exponent(0.37) is −1, part is 3.7 and j stays −1, so 0.1 and 0.2 are too small and 0.5 is
     * returned.
     */
    private fun niceStep(d: Double): Double {
        var j = MathUtils.exponent(d)

        val part = d / 10.0.pow(j.toDouble())
        if (part >= 5.0) {
            j += 1
        }

        for (mul in NICE_STEPS) {
            val step = 10.0.pow(j.toDouble()) * mul
            val part1 = d / step

            if (part1 < 1) return step
        }

        return 1.0

    }

    private fun isRound(latOrLon: Double): Boolean {
        // Negative multiples also count, since -20.0 % 10.0 is -0.0, which equals 0.0.
        return latOrLon % 10.0 == 0.0
    }

    override fun draw(c: Canvas, mapView: MapView, matrix: Matrix?) {
        // Zoomed out, only three fixed meridians and three fixed parallels with labels are drawn,
        // and the visible-bounds pass is skipped.
        if (mapView.zoomLevel < mapView.uniqueTileZoomLevel) {
            drawMeridian(c, mapView, -85.0)
            drawMeridian(c, mapView, 0.0)
            drawMeridian(c, mapView, 85.0)

            drawParallel(c, mapView, -180.0)
            drawParallel(c, mapView, 0.0)
            drawParallel(c, mapView, 180.0)

            return
        }

        // visibleBounds, bounds and mapCenter must be filled before horizontalStep and
        // verticalStep, which read bounds.
        mapView.getVisibleBoundingBox(visibleBounds)
        mapView.clipToRect(bounds)
        mapView.getMapCenter(mapCenter)

        // stepping through a north/south circumnavigation is not possible with the mercator projection algorithm.
        // -> limit the step calculation to 85 degrees in both directions.
        val visMaxNorthExt = min(visibleBounds.north, 85.0)
        val visMaxSouthExt = max(visibleBounds.south, -85.0)
        val visMaxWestExt = max(visibleBounds.west, -180.0)
        val visMaxEastExt = min(visibleBounds.east, 180.0)

        val lonStep = horizontalStep(mapView, labelMinDist)
        val latStep = verticalStep(mapView, labelMinDist)

        // Snaps the visible ends outward to the step, then clamps. Example: latStep 5, south −33.2
        // and north 12.1 give −35 and 15.
        val minLat = max(MathUtils.floorToStep(visMaxSouthExt, latStep), -85.0)
        val maxLat = min(MathUtils.ceilToStep(visMaxNorthExt, latStep), 85.0)
        val minLon = max(MathUtils.floorToStep(visMaxWestExt, lonStep), -180.0)
        val maxLon = min(MathUtils.ceilToStep(visMaxEastExt, lonStep), 180.0)

        // Takes the numerically larger end as the top dimension for styleLevel; for example, ends
        // of 20 and 40 give 40.
        val maxLatLon = max(minLon, maxLon)
        val maxLatLat = max(minLat, maxLat)
        val maxLonDim = MathUtils.exponent(maxLatLon)
        val maxLatDim = MathUtils.exponent(maxLatLat)
        val minLonDim = MathUtils.exponent(lonStep)
        val minLatDim = MathUtils.exponent(latStep)

        // The line segments span the raw visible extent, ordered low to high, not the snapped
        // ends.
        val minLatPts = min(visibleBounds.north, visibleBounds.south)
        val maxLatPts = max(visibleBounds.north, visibleBounds.south)
        var lon = minLon

        // draw meridians from visible minLon to visible maxLon
        while (lon <= maxLon) {
            val catIndex = styleLevel(lon, maxLonDim, minLonDim)

            mapView.measureBetween(minLatPts, lon, maxLatPts, lon, startPoint, endPoint, true)
            drawPointSegment(c, startPoint, endPoint, catIndex)

            lon += lonStep
        }

        // draw parallels from visible minLat to maxLat
        val minLonPts = min(visibleBounds.west, visibleBounds.east)
        val maxLonPts = max(visibleBounds.west, visibleBounds.east)
        var lat = minLat
        while (lat <= maxLat) {
            val catIndex = styleLevel(lat, maxLatDim, minLatDim)

            AppLog.logMessage("easting step cat: $catIndex")

            mapView.measureBetween(lat, minLonPts, lat, maxLonPts, startPoint, endPoint, true)
            drawPointSegment(c, startPoint, endPoint, catIndex)

            lat += latStep
        }

        val rotation = mapView.mapRotation

        // 0.01745… converts degrees to radians. |sin(2·rotation)| is 0 at 0°, 90° and 180°, and 1
        // at 45°. At 45° the offset is handleSize + 3 × baseWidth.
        val factor = abs(sin(2f * rotation * 0.017453292519943295)).toFloat()
        val labelOffset = handleSize + (3 * baseWidth * factor)

        // Label spacing uses arrowLength as its minimum distance, so it is independent of the grid
        // line spacing.
        val lonLabelStep = horizontalStep(mapView, arrowLength.toFloat())
        val latLabelStep = verticalStep(mapView, arrowLength.toFloat())

        // draw lon labels
        lon = MathUtils.ceilToStep(visMaxWestExt, lonLabelStep)
        val endX = MathUtils.floorToStep(visMaxEastExt, lonLabelStep) + lonLabelStep

        while (lon <= endX) {
            mapView.measureBetween(-85.0, lon, mapCenter.latitude, lon, startPoint, endPoint, true)

            parallelLabels.arrowLength = labelOffset
            parallelLabels.setText(app.geo.GeoMath.formatCoords(lon))
            parallelLabels.draw(c, startPoint.x, startPoint.y, rotation)

            lon += lonLabelStep
        }

        // draw lat labels
        lat = MathUtils.ceilToStep(visMaxSouthExt, latLabelStep)
        val endY = MathUtils.floorToStep(visMaxNorthExt, latLabelStep) + latLabelStep

        // Each latitude label is anchored on its parallel at minLon and rotated with the map.
        while (lat <= endY) {
            mapView.measureBetween(lat, minLon, lat, minLon + lonLabelStep, startPoint, endPoint, true)

            meridianLabels.arrowLength = arrowWidth.toFloat()
            meridianLabels.setText(app.geo.GeoMath.formatCoords(lat))
            meridianLabels.draw(c, startPoint.x, startPoint.y, rotation)

            lat += latLabelStep
        }
    }
}
