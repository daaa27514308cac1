/*
 * Draws a UTM grid over the map. Zone borders and latitude band lines are drawn at every zoom, and
 * zone/band labels at zoom 4 and 5. From zoom 6, the visible part of the centre point's zone is
 * turned into an easting/northing range. Grid markers are placed at rounded steps sized to the
 * screen, with edge labels and a zone label. lonStep, latStep and the drawing loop share scratch
 * objects (geoPoint, utmStart, utmEnd, latLonBuffer, startPoint). Each call overwrites them, so
 * values must be read before the next helper runs.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.Layout
import android.view.View
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.TextLabel2
import com.miberen.mapapp.ui.TextOverlay
import app.geo.AppLog
import app.geo.GridReference
import app.geo.MapGeometry
import app.geo.MathUtils
import app.geo.ObjectPool
import app.geo.UtmConverter
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint

/**
 * Class to display a UTM grid.
 */
class UtmGridOverlay(
    ctx: Context
) : TrackOverlayBase(ctx) {

    /**
     * Holds four radii read from resources, indexed directly by marker category, so categories
     * must stay in 0..3.
     */
    private val markerRadii: FloatArray
    private val zoneLabel: TextLabel
    private val pointerLabel: TextLabel
    private val northLabel: TextLabel
    private val eastLabel: TextLabel
    private val infoLabel: TextLabel2

    /**
     * A single paint is reused for both circles of a marker. Its colour is switched before each
     * draw.
     */
    private val fillPaint: Paint
    private val utmZones = UtmConverter()
    /**
     * Scratch array that receives [lat, lon] from coordToLatLon. fillBandBounds also writes the
     * two band latitudes into it.
     */
    private val latLonBuffer = DoubleArray(2)
    private val textBounds = RectF()
    private val viewRect = Rect()
    private val mapRect = RectF()
    private val screenPoint = FloatPoint()
    private val geoPoint = GeoPoint()

    /**
     * Scratch matrix and point arrays used by lonStep and latStep to turn the measuring points
     * with the map rotation.
     */
    private val rotationMatrix = Matrix()
    private val tmpPoints = FloatArray(2)
    private val tmpPoints2 = FloatArray(2)
    private val minDistance: Float
    /**
     * Set from the last and first entries of LATITUDE_BANDS. They give the vertical extent of
     * ordinary zone borders and the lower end of the Norway/Svalbard borders.
     */
    private val latMax = UtmConverter.LATITUDE_BANDS.last()
    private val latMin = UtmConverter.LATITUDE_BANDS[0]
    /**
     * utmOrigin keeps the map centre's grid reference. It is copied into utmStart or utmEnd before
     * each convertGeoPointWith call in lonStep/latStep, so those conversions start from the
     * centre's reference.
     */
    private val utmStart = GridReference()
    private val utmEnd = GridReference()
    private val utmOrigin = GridReference()
    /**
     * mapBounds is the visible box and utmBounds the box of the zone at the map centre.
     * labelBounds is their overlap, which limits markers and labels.
     */
    private val mapBounds = BoundingBox()
    private val utmBounds = BoundingBox()
    private val labelBounds = BoundingBox()
    private val markerRenderer = MapGeometry()
    private val scaleSteps = doubleArrayOf(1.0, 2.0, 5.0)

    /**
     * Snapshot of one grid point (UTM coordinate, lat/lon, screen position). update copies the
     * values, so a pooled instance no longer depends on the shared scratch objects.
     */
    private class LabelPosition {
        val geoPoint = GeoPoint()
        val utmCoord = GridReference()
        val screenPoint = FloatPoint()

        fun update(utmCoord: GridReference, latLon: DoubleArray, pf: FloatPoint) {
            this.utmCoord.copyFrom(utmCoord)
            geoPoint.set(latLon[0], latLon[1])
            screenPoint.copyFrom(pf)
        }
    }

    /**
     * Both maps are rebuilt on every draw at zoom 6 or more. labelsByX maps a northing to the
     * first visible point on it, and labelsByY maps an easting to the first visible point on it.
     * categoryCache remembers the category of each easting for that draw.
     */
    private val labelPool = ObjectPool { LabelPosition() }
    private val labelsByX = HashMap<Double, LabelPosition>()
    private val labelsByY = HashMap<Double, LabelPosition>()
    private val categoryCache = HashMap<Double, Int>()

    /**
     * marginSize, minX and minY clamp the zone label inside the view.
     */
    private val marginSize: Float

    private val minX: Float
    private val minY: Float

    /**
     * Set the width for the lines and text paints.
     */
    override var baseWidth: Float
        get() = super.baseWidth
        set(f) {
            // Only the zone, north and east labels follow the base width. The pointer and info
            // labels keep the sizes they were built with.
            super.baseWidth = f
            zoneLabel.setTextSize(f)
            northLabel.setTextSize(f)
            eastLabel.setTextSize(f)
        }

    /**
     * Get the title to be displayed for this overlay/layer.
     */
    override fun getTitle(ctx: Context): String {
        return ctx.getString(R.string.overlay_grid_utm)
    }

    /**
     * Draw the overlay with the specified transformation matrix.
     */
    override fun draw(c: Canvas, mapView: MapView, matrix: Matrix?) {
        // The centre lon/lat is copied out now because geoPoint is reused below for corner points
        // and by lonStep/latStep.
        mapView.getMapCenter(geoPoint)
        val lon = geoPoint.longitude
        val lat = geoPoint.latitude

        mapView.getVisibleBoundingBox(mapBounds)
        val minLat = mapBounds.south
        val maxLat = mapBounds.north

        val minLng = mapBounds.west
        val maxLng = mapBounds.east


        val zoom = mapView.zoomLevel

        // Zone borders and band lines are drawn at every zoom, before any markers.
        drawGridLines(c, mapView, minLat, maxLat, minLng, maxLng)

        // Zone/band labels appear only at zoom levels 4 and 5.
        if (zoom in 4..5) {
            drawZoneLabels(c, mapView, minLat, maxLat, minLng, maxLng)
        }

        //bounds of the UTM zone at the map center
        utmZones.bboxOfUtm(lon, lat, utmBounds)



        // The per-frame state is reset here. releaseAll hands every pooled LabelPosition back, so
        // obtain reuses them instead of allocating.
        if (zoom >= 6) {
            labelsByX.clear()
            labelsByY.clear()
            labelPool.releaseAll()
            categoryCache.clear()

            val rotationDeg = mapView.mapRotation

            // mapRect must be set before lonStep/latStep, because they measure around its centre.
            // It also serves as the on-screen test for markers.
            mapView.clipToRect(viewRect)
            mapRect.set(viewRect)

            try {
                //use the center as origin
                utmZones.convertGeoPoint(geoPoint, utmStart)
                utmOrigin.copyFrom(utmStart)

                // The visible box is clipped to the centre zone's box when the two intersect. This
                // keeps markers and labels within one zone.
                labelBounds.copyFrom(mapBounds)
                labelBounds.clipIfIntersects(utmBounds)
                // All four corners are converted and the minimum and maximum easting/northing
                // kept. A rotated or curved view can put the extreme values at any corner.
                utmZones.convertGeoPointWith(labelBounds.getNorthWest(geoPoint), utmStart, true)
                var minNorth = utmStart.northing
                var maxNorth = utmStart.northing

                var minEast = utmStart.easting
                var maxEast = utmStart.easting

                utmZones.convertGeoPointWith(labelBounds.getNorthEast(geoPoint), utmStart, true)

                minNorth = min(minNorth, utmStart.northing)
                maxNorth = max(maxNorth, utmStart.northing)

                minEast = min(minEast, utmStart.easting)
                maxEast = max(maxEast, utmStart.easting)

                utmZones.convertGeoPointWith(labelBounds.getSouthEast(geoPoint), utmStart, true)

                minNorth = min(minNorth, utmStart.northing)
                maxNorth = max(maxNorth, utmStart.northing)

                minEast = min(minEast, utmStart.easting)
                maxEast = max(maxEast, utmStart.easting)

                utmZones.convertGeoPointWith(labelBounds.getSouthWest(geoPoint), utmStart, true)

                minNorth = min(minNorth, utmStart.northing)
                maxNorth = max(maxNorth, utmStart.northing)

                minEast = min(minEast, utmStart.easting)
                maxEast = max(maxEast, utmStart.easting)

                // Each step is the UTM distance covered by minDistance screen pixels, rounded up
                // by roundStep. For example, if the pixels span 730 m, the step becomes 1000 m.
                val stepEast = lonStep(mapView, minDistance)
                val stepNorth = latStep(mapView, minDistance)

                // Rounding inward puts the first and last lines on multiples of the step. For
                // example, minNorth 5,123,400 with a step of 1000 starts at 5,124,000.
                val pointStepNorth = MathUtils.ceilToStep(minNorth, stepNorth)
                val pointStepNorthEnd = MathUtils.floorToStep(maxNorth, stepNorth)

                val pointStepEast = MathUtils.ceilToStep(minEast, stepEast)
                val pointStepEastEnd = MathUtils.floorToStep(maxEast, stepEast)

                //variables to support the calculation of markers to highlight the steps based on the numeric value of the northing/easting
                val exponentNorth = MathUtils.exponent(maxNorth)
                // The number of categories is 3 × (exponent of the value − exponent of the step).
                // It scales stepIndex down to the 0..3 marker categories.
                val exponentNorthZoneDelta = zoneIndexDelta(maxNorth, stepNorth)

                val exponentEast = MathUtils.exponent(maxEast)
                val exponentEastZoneDelta = zoneIndexDelta(max(pointStepEast, pointStepEastEnd), stepEast)

                //draw markers and create text labels
                var north = pointStepNorth
                // The outer loop walks northing rows and the inner loop walks eastings, both
                // ascending. So the first point stored per key is the one with the lowest
                // coordinate on the other axis.
                while (north < pointStepNorthEnd) {
                    val stepCategoryN = computeCategory(north, exponentNorth, exponentNorthZoneDelta)
                    val isKmLineY = isKilometerLine(north)

                    var east = pointStepEast
                    while (east < pointStepEastEnd) {
                        utmStart.northing = north
                        utmStart.easting = east

                        // Each grid point is converted back to lat/lon. It is drawn only if it
                        // lies inside labelBounds and inside the view rectangle.
                        utmZones.coordToLatLon(utmStart, latLonBuffer)
                        if (labelBounds.contains(latLonBuffer[0], latLonBuffer[1])) {
                            mapView.latLonToPixel(latLonBuffer[0], latLonBuffer[1], startPoint, true)

                            if (mapRect.contains(startPoint.x, startPoint.y)) {
                                // An easting's category does not depend on the row, so it is
                                // computed once per draw and reused for every later northing.
                                val stepCategoryE = if (categoryCache.containsKey(east)) {
                                    categoryCache[east]!!
                                } else {
                                    computeCategory(east, exponentEast, exponentEastZoneDelta).apply {
                                        categoryCache[east] = this
                                    }
                                }
                                // The higher category, meaning the less round of the two
                                // coordinates, decides the marker size.
                                val category = max(stepCategoryN, stepCategoryE)
                                // Points where both coordinates are multiples of 100,000 m and the
                                // category is 0 get a crosshair instead of a circle.
                                if (isKmLineY && isKilometerLine(east) && category == 0) {
                                    markerRenderer.drawCrosshair(c, startPoint, markerRadii[0], rotationDeg, getPaintForCat(0))
                                } else {
                                    drawMarker(c, startPoint, category)
                                }

                                // Only the first visible point for each northing and easting is
                                // kept. These points anchor the edge labels drawn below.
                                if (!labelsByX.containsKey(north)) {
                                    labelsByX[north] = labelPool.obtain().apply {
                                        update(utmStart, latLonBuffer, startPoint)
                                    }
                                }
                                if (!labelsByY.containsKey(east)) {
                                    labelsByY[east] = labelPool.obtain().apply {
                                        update(utmStart, latLonBuffer, startPoint)
                                    }
                                }
                            }
                        }

                        east += stepEast
                    }

                    north += stepNorth
                }

                // The number 0.017453… converts degrees to radians. |sin(2·rotation)| is 0 at 0°
                // and 90° and reaches 1 at 45°, so labels get extra margin when the grid runs
                // diagonally. For example, at 45° the margin is handleSize + 3·baseWidth.
                val radInMap = abs(sin(2f * rotationDeg * 0.017453292519943295)).toFloat()
                val marginNorth = handleSize + baseWidth * 3 * radInMap
                // Label steps are measured over arrowLength pixels, which is at least minDistance,
                // so labels can be sparser than markers.
                val labelStepEast = lonStep(mapView, arrowLength)
                var minLabelY = Float.MAX_VALUE

                //labels for the easting lines
                var labelEast = MathUtils.floorToStep(minEast, labelStepEast)
                val labelEastEnd = MathUtils.ceilToStep(maxEast, labelStepEast)
                while (labelEast <= labelEastEnd) {
                    labelsByY[labelEast]?.also {
                        // The stored point is moved one northing step south. Both points are
                        // projected to startPoint/endPoint, and the label is anchored at endPoint.
                        it.utmCoord.northing = it.utmCoord.northing - abs(stepNorth)
                        utmZones.coordToLatLon(it.utmCoord, latLonBuffer)
                        mapView.measureBetween(it.geoPoint.latitude, it.geoPoint.longitude, latLonBuffer[0], latLonBuffer[1], startPoint, endPoint, true)
                        northLabel.arrowLength = marginNorth
                        northLabel.setText(labelFormat.format(labelEast))
                        northLabel.draw(c, endPoint.x, endPoint.y, mapView.mapRotation)
                        minLabelY = min(minLabelY, endPoint.y)
                    }
                    labelEast += labelStepEast
                }

                val marginEast = arrowWidth + radInMap * (3 * baseWidth)
                val labelStepNorth = latStep(mapView, arrowLength)

                //labels for the northing lines
                var labelNorth = MathUtils.floorToStep(minNorth, labelStepNorth)
                val labelNorthEnd = MathUtils.ceilToStep(maxNorth, labelStepNorth)
                while (labelNorth <= labelNorthEnd) {
                    labelsByX[labelNorth]?.also {
                        // Same as the easting labels, but the stored point is moved one easting
                        // step west and the northing value is shown.
                        it.utmCoord.easting = it.utmCoord.easting - abs(stepEast)
                        utmZones.coordToLatLon(it.utmCoord, latLonBuffer)
                        mapView.measureBetween(it.geoPoint.latitude, it.geoPoint.longitude, latLonBuffer[0], latLonBuffer[1], startPoint, endPoint, true)
                        eastLabel.arrowLength = marginEast
                        eastLabel.setText(labelFormat.format(labelNorth))
                        eastLabel.draw(c, endPoint.x, endPoint.y, mapView.mapRotation)
                    }
                    labelNorth += labelStepNorth
                }


                // utmStart holds the last grid reference written above, and its zone text is shown
                // on the pointer label.
                pointerLabel.setText(utmStart.zone)


                // The north-west corner of labelBounds is clamped into [minX, width − marginSize]
                // and [minY, height − marginSize]. For example, with width 1080, marginSize 40 and
                // minX 20, x = −50 becomes 20 and x = 1200 becomes 1040.
                mapView.latLonToPixel(labelBounds.north, labelBounds.west, startPoint, true)
                startPoint.x = min((mapView as View).width - marginSize, max(minX, startPoint.x))
                startPoint.y = min((mapView as View).height - marginSize, max(minY, startPoint.y))

                pointerLabel.draw(c, startPoint.x, startPoint.y)
            } catch (e: IllegalArgumentException) {
                // A failed conversion is logged. The rest of the marker and label pass is skipped
                // for this frame, while the grid lines already drawn remain.
                AppLog.logError(e)
            }
        }
    }

    /**
     * Get the marker category for the given value.
     * @param categoriesForType The number of categories for the type (y for northing / x for easting).
     */
    private fun computeCategory(value: Double, exponent: Int, categoriesForType: Int): Int {
        // For example, stepIndex 3 with 9 categories gives 3/9 × 3 = 1.0, which is category 1.
        val stepIndex = stepIndex(value, exponent)
        return (stepIndex.toFloat() / categoriesForType * 3).roundToInt()
    }

    private fun zoneIndexDelta(
        value: Double,
        minSteps: Double
    ) = MathUtils.exponent(value) * 3 - MathUtils.exponent(minSteps) * 3

    /**
     * Projects two points minDistance pixels apart horizontally around the view centre, turned
     * with the map rotation, into UTM. The easting difference, rounded by roundStep, is the step.
     * This overwrites geoPoint, utmStart and utmEnd.
     */
    private fun lonStep(mapView: MapView, minDistance: Float): Double {
        val halfSize = minDistance / 2f
        val normalX = mapRect.centerX()
        val normalY = mapRect.centerY()

        // Rotate the measuring points with the map rotation
        rotationMatrix.reset()
        rotationMatrix.postRotate(mapView.mapRotation, normalX, normalY)

        tmpPoints[0] = normalX - halfSize
        tmpPoints[1] = normalY
        rotationMatrix.mapPoints(tmpPoints)
        mapView.screenToMapPoint(tmpPoints[0], tmpPoints[1], geoPoint)
        utmStart.copyFrom(utmOrigin)
        utmZones.convertGeoPointWith(geoPoint, utmStart, true)

        tmpPoints2[0] = normalX + halfSize
        tmpPoints2[1] = normalY
        rotationMatrix.mapPoints(tmpPoints2)
        mapView.screenToMapPoint(tmpPoints2[0], tmpPoints2[1], geoPoint)
        utmEnd.copyFrom(utmOrigin)
        utmZones.convertGeoPointWith(geoPoint, utmEnd, true)

        return roundStep(abs(utmStart.easting - utmEnd.easting))
    }

    /**
     * Same as lonStep, but the two points are placed vertically and the northing difference is
     * used.
     */
    private fun latStep(mapView: MapView, minDistance: Float): Double {
        val halfSize = minDistance / 2f
        val normalX = mapRect.centerX()
        val normalY = mapRect.centerY()
        val lowerY = normalY + halfSize

        // Rotate the measuring points with the map rotation
        rotationMatrix.reset()
        rotationMatrix.postRotate(mapView.mapRotation, normalX, normalY)

        tmpPoints[0] = normalX
        tmpPoints[1] = normalY - halfSize
        rotationMatrix.mapPoints(tmpPoints)
        mapView.screenToMapPoint(tmpPoints[0], tmpPoints[1], geoPoint)
        utmStart.copyFrom(utmOrigin)
        utmZones.convertGeoPointWith(geoPoint, utmStart, true)

        tmpPoints2[0] = normalX
        tmpPoints2[1] = lowerY
        rotationMatrix.mapPoints(tmpPoints2)
        mapView.screenToMapPoint(tmpPoints2[0], tmpPoints2[1], geoPoint)
        utmEnd.copyFrom(utmOrigin)
        utmZones.convertGeoPointWith(geoPoint, utmEnd, true)

        return roundStep(abs(utmStart.northing - utmEnd.northing))
    }

    /**
     * Round the given distance up to the next step of 1, 2 or 5 times a power of ten.
     */
    private fun roundStep(d: Double): Double {
        // For example, if exponent gives 2 for d = 230, the ratio 2.3 is below 5 and keeps
        // exponent 2. Then 230/100 and 230/200 are at least 1 but 230/500 is below 1, so 500 is
        // returned. For d = 730, the ratio 7.3 raises the exponent to 3, giving 1000.
        var exponent = max(0, MathUtils.exponent(d))
        if (exponent == 0 && d >= 5.0 || d / 10.0.pow(exponent) >= 5.0) {
            exponent++
        }

        for (n in scaleSteps) {
            val f = 10.0.pow(exponent) * n
            if (d / f < 1.0) return f
        }

        // This is reached only when d is at least 5 × 10^exponent.
        return 1.0
    }

    /**
     * Counts the divisors 10, 5, 2 × 10^(p−1), for p from exponent down to 1, that are tried
     * before one divides the value. Rounder values get smaller indices. For example, with exponent
     * 4, value 3000 fails on 10000, 5000 and 2000 and divides by 1000, giving 3. The result is −1
     * when nothing divides.
     */
    private fun stepIndex(
        value: Double,
        exponent: Int
    ): Int {
        val divisors = doubleArrayOf(10.0, 5.0, 2.0)
        var stepIndex = 0
        for (pow in exponent downTo 1) {
            for (step in divisors.indices) {
                val divisor = 10.0.pow(pow - 1) * divisors[step]
                val restTest = value % divisor

                if (restTest == 0.0) return stepIndex
                stepIndex++
            }
        }
        return -1
    }

    /**
     * Category 0 uses the line/start colours and larger categories use the secondary/end colours.
     * The outer circle is filled with colorFill and an inner circle at 66 % of the radius with
     * color. For example, a radius of 12 gives an inner radius of 7.92.
     */
    private fun drawMarker(canvas: Canvas, pt: FloatPoint, category: Int) {
        val radius: Float
        val color: Int
        val colorFill: Int

        when (category) {
            0 -> {
                radius = markerRadii[0]
                color = lineColor
                colorFill = colorStart
            }
            else -> {
                radius = markerRadii[category]
                color = secondaryColor
                colorFill = colorEnd
            }
        }

        fillPaint.color = colorFill
        canvas.drawCircle(pt.x, pt.y, radius, fillPaint)
        fillPaint.color = color
        canvas.drawCircle(pt.x, pt.y, radius * 0.66f, fillPaint)
    }

    private fun isKilometerLine(northing: Double): Boolean {
        // True only for multiples of 100,000. For example, 500000 is true and 501000 is false.
        return northing % 100000 == 0.0
    }

    /**
     * Draw the UTM zone borders and the latitude band lines that lie within the given bounds.
     */
    private fun drawGridLines(
        canvas: Canvas,
        mapView: MapView,
        minLat: Double,
        maxLat: Double,
        minLng: Double,
        maxLng: Double,
    ) {
        // Zone z's western border lies at (z − 1)·6 − 180. For example, zone 1 is at −180°, zone
        // 32 at 6° and zone 60 at 174°. A border is drawn only when it lies strictly inside the
        // visible longitudes.
        for (zone in 1 until 61) {
            val lng = zoneToLongitude(zone)
            if (lng > minLng && lng < maxLng) {

                // For zones 32–37 the segments are built from the V and X band latitudes. The
                // extra lines at 3°, 9°, 21° and 33° follow the UTM exceptions around Norway and
                // Svalbard.
                if (zone == 30 || zone == 1 || zone == 60) {
                    // spans the whole vertical space
                    mapView.measureBetween(85.0, lng, -85.0, lng, startPoint, endPoint, true)
                } else if (zone in 32..37) {
                    //special shape for Norway
                    utmZones.fillBandBounds("X", latLonBuffer)
                    val minLatBand = latLonBuffer[1]
                    val maxLatBand = latLonBuffer[0]
                    when (zone) {
                        32 -> {
                            val lngShift = lng + 3
                            utmZones.fillBandBounds("V", latLonBuffer)
                            val maxLatBandV = latLonBuffer[1]
                            val minLatNorthOfVBand = latLonBuffer[0]

                            mapView.measureBetween(maxLatBand, lng, maxLatBandV, lng, startPoint, endPoint, false)
                            drawPointSegment(canvas, startPoint, endPoint, 0)

                            mapView.measureBetween(minLatNorthOfVBand, lng, latMin, lng, startPoint, endPoint, false)
                            drawPointSegment(canvas, startPoint, endPoint, 0)


                            // lngShift − 6 is 3°, where the vertical segment between the two
                            // V-band latitudes is drawn.
                            mapView.measureBetween(maxLatBandV, lngShift - 6, minLatNorthOfVBand, lngShift - 6, startPoint, endPoint, false)
                            drawPointSegment(canvas, startPoint, endPoint, 0)

                            //center divider line for zone 32
                            mapView.measureBetween(minLatBand, lngShift, maxLatBand, lngShift, startPoint, endPoint, false)
                        }
                        33, 35, 37 -> {
                            mapView.measureBetween(maxLatBand, lng, latMin, lng, startPoint, endPoint, false)
                        }
                        else -> {
                            mapView.measureBetween(maxLatBand, lng, latMin, lng, startPoint, endPoint, false)
                            drawPointSegment(canvas, startPoint, endPoint, 0)

                            //center divider line for zones 34 and 36
                            mapView.measureBetween(minLatBand, lng + 3, maxLatBand, lng + 3, startPoint, endPoint, false)
                        }
                    }
                } else {
                    mapView.measureBetween(latMax, lng, latMin, lng, startPoint, endPoint, true)
                }

                // This draws whichever segment its branch measured last. Branches that draw
                // earlier segments call drawPointSegment themselves.
                drawPointSegment(canvas, startPoint, endPoint, 0)
            }
        }


        // The longitude range is ordered so band lines run across the whole visible width
        // whichever way west and east are stored.
        val lineStartLng = min(mapBounds.west, mapBounds.east)
        val lineEndLng = max(mapBounds.west, mapBounds.east)


        // Each band's lower latitude is drawn as a line when it lies strictly inside the visible
        // latitudes. The top of the last band is handled separately below.
        for (band in UtmConverter.bandLetters) {
            utmZones.fillBandBounds(band, latLonBuffer)

            val minLatBand = latLonBuffer[0]

            //only draw if the line is inside the view
            if (minLatBand > minLat && minLatBand < maxLat) {
                mapView.measureBetween(minLatBand, lineStartLng, minLatBand, lineEndLng, startPoint, endPoint, true)
                drawPointSegment(canvas, startPoint, endPoint, 0)
            }
        }


        utmZones.fillBandBounds(UtmConverter.bandLetters.last(), latLonBuffer)
        val maxLatBand = latLonBuffer[1]

        //only draw if the line is inside the view
        if (maxLatBand > minLat && maxLatBand < maxLat) {

            mapView.measureBetween(maxLatBand, lineStartLng, maxLatBand, lineEndLng, startPoint, endPoint, true)
            drawPointSegment(canvas, startPoint, endPoint, 0)
        }
    }

    private fun zoneToLongitude(utmLonZone: Int) = ((utmLonZone - 1) * 6).toDouble() - 180

    /**
     * Draw the zone labels for the UTM grid.
     */
    private fun drawZoneLabels(
        canvas: Canvas,
        mapView: MapView,
        minLat: Double,
        maxLat: Double,
        minLng: Double,
        maxLng: Double
    ) {

        // Cell zone spans zoneToLongitude(zone)..zoneToLongitude(zone + 1). For example, zone 31
        // spans 0°..6°. Only cells that overlap the visible longitudes are labelled.
        for (zone in 0 until 60) {
            val zone1Lng = zoneToLongitude(zone)
            val zone2Lng = zoneToLongitude(zone + 1)

            if (zone2Lng > minLng && zone1Lng < maxLng) {

                for (band in UtmConverter.bandLetters) {
                    utmZones.fillBandBounds(band, latLonBuffer)
                    val leftLng = zone1Lng
                    val rightLng = zone2Lng

                    val minLatBand = latLonBuffer[1]
                    val maxLatBand = latLonBuffer[0]

                    // A cell is labelled when maxLatBand ≤ maxLat or minLatBand ≥ minLat.
                    if (maxLatBand <= maxLat || minLatBand >= minLat) {
                        var left = leftLng
                        var right = rightLng
                        when (band) {
                            "V" -> {
                                // In band V, cell 31 is cut to 0°..3° and cell 32 widened to
                                // 3°..12°.
                                if (zone == 31) {
                                    right -= 3
                                } else if (zone == 32) {
                                    left -= 3
                                }
                            }

                            "X" -> {
                                when (zone) {
                                    // break ends the band loop for this zone, so no label is drawn
                                    // for these cells. Cells 33, 35 and 37 gain 3° on the west and
                                    // cells 31, 33 and 35 gain 3° on the east.
                                    32, 34, 36 -> break
                                    33, 35, 37 -> left -= 3
                                }
                                when (zone) {
                                    31, 33, 35 -> right += 3
                                }
                            }
                        }

                        // The label is centred in the screen rectangle spanned by the cell's
                        // lower-left and upper-right corners.
                        mapView.latLonToPixel(minLatBand, left, startPoint, true)
                        mapView.latLonToPixel(maxLatBand, right, screenPoint, true)
                        textBounds.set(startPoint.x, startPoint.y, screenPoint.x, screenPoint.y)
                        zoneLabel.setText("$zone$band")
                        zoneLabel.draw(canvas, textBounds.centerX(), textBounds.centerY())
                    }
                }


            }

        }
    }

    companion object {
        /**
         * Label values are printed as whole numbers without grouping. For example, 5124000.0 is
         * shown as "5124000".
         */
        private val labelFormat = DecimalFormat("0")
    }


    init {
        val res = ctx.resources

        marginSize = res.getDimension(R.dimen.utm_label_margin)
        minX = res.getDimension(R.dimen.utm_label_min_x)
        minY = res.getDimension(R.dimen.utm_label_min_y)
        // arrowWidth and arrowLength are properties of the base class set here. arrowWidth feeds
        // the northing label margin, and arrowLength the label step size.
        arrowWidth = res.getDimension(R.dimen.grid_arrow_size)

        markerRadii = floatArrayOf(
            res.getDimension(R.dimen.grid_zero_marker_radius),
            res.getDimension(R.dimen.grid_first_marker_radius),
            res.getDimension(R.dimen.grid_second_marker_radius),
            res.getDimension(R.dimen.grid_third_marker_radius)
        )


        zoneLabel = TextLabel(ctx, null, baseWidth, colorSelected, colorSecondary)
        pointerLabel = TextLabel(ctx, null, res.getDimension(R.dimen.grid_zone_label_text_size), Color.WHITE, Color.parseColor("#cc33cc33"), TextOverlay.HorizontalAlign.RIGHT, TextOverlay.VerticalAlign.BOTTOM)
        northLabel = TextLabel(ctx, null, baseWidth, colorSelected, colorSecondary, TextOverlay.HorizontalAlign.CENTER, TextOverlay.VerticalAlign.TOP)
        eastLabel = TextLabel(ctx, null, baseWidth, lineColor, colorMarker, TextOverlay.HorizontalAlign.RIGHT, TextOverlay.VerticalAlign.CENTER)

        val infoTxtSize = res.getDimension(R.dimen.grid_info_text_size)
        infoLabel =
            TextLabel2(ctx, null, infoTxtSize, Color.BLACK, 0x33ffffff, Layout.Alignment.ALIGN_CENTER, TextOverlay.HorizontalAlign.CENTER, TextOverlay.VerticalAlign.BOTTOM, res.getDimension(R.dimen.grid_info_label_margin)).apply {
                arrowLength = res.getDimension(R.dimen.grid_arrow_size)
            }

        fillPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = 0xcc_000000.toInt()
        }

        minDistance = res.getDimension(R.dimen.grid_min_distance)
        // Label spacing is at least minDistance and at least seven info-text heights. For example,
        // minDistance 80 with a text size of 14 gives 98 px.
        arrowLength = max(minDistance, infoTxtSize * 7)
    }
}
