package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import app.geo.Measure
import app.geo.UnitFormatter
import app.track.GeoPoint
import com.miberen.mapapp.HaloLabelPainter
import com.miberen.mapapp.MapView
import java.text.DecimalFormat
import com.miberen.mapapp.R

/**
 * A scale bar at the bottom of the map.
 *
 * @param ctx An app context.
 * @param maxWidth The max. width, 200px seems to be okay.
 * @param marginX Left/Right margin e.g. 10f or 20f
 * @param yBottomOffset Vertical offset from the bottom of the view.
 * @param strokeWidth The stroke width for the scale bar.
 * @param align Align the scale bar on the left (0) or right (1) side.
 *
 */
class ScaleBarOverlay(
        ctx: Context,
        private val maxWidth: Int,
        private val marginX: Float,
        private var yBottomOffset: Float,
        strokeWidth: Float,
        private val align: Int
) : MapOverlay() {

    companion object {
        private val FORMAT_DIST_KM = DecimalFormat("##0.##")
    }

    /**
     * The distance steps in meter.
     */
    private val scaleSteps = intArrayOf(1, 2, 5, 10, 20, 25, 30, 50, 60, 75, 80, 100, 250, 500,
            750, 1000, 2000, 2500, 5000, 7500, 10000, 20000, 50000, 100000,
            200000, 500000, 1000000, 2000000, 5000000, 10000000, 100000000)

    /**
     * The vertical offset given at construction time.
     */
    val initialYBottomOffset: Float = yBottomOffset

    private val paint: Paint
    private var label = ""
    private val labelRenderer: HaloLabelPainter

    private var lastZoom = -1
    /**
     * Latitude is never below -90, so this sentinel is always more than 0.1 away and forces a
     * recalculation on the first draw. reset relies on the same property.
     */
    private var lastLatitude = -180.0
    private var lastScale = 0f
    private var unitType = 0

    private var niceValue = 0
    private var barLength = 0
    private var barHalfLength = 0
    private var barY = 0f

    private var mapView: MapView? = null

    private val appContext: Context

    private val center = GeoPoint()
    private val tickHalf: Float
    private val degToRad = (Math.PI / 180f).toFloat()

    init {
        val linePaint = Paint()
        linePaint.color = Color.BLACK
        linePaint.strokeWidth = strokeWidth
        linePaint.isAntiAlias = true
        linePaint.textAlign = Paint.Align.CENTER
        paint = linePaint

        val textRenderer = HaloLabelPainter(ctx)
        textRenderer.setTextColor(Color.BLACK)
        textRenderer.setStrokeColor(Color.LTGRAY)
        textRenderer.setTextSize(ctx.resources.getDimension(R.dimen.poi_label_text_size))
        labelRenderer = textRenderer

        appContext = ctx.applicationContext

        ctx.resources.apply {
            val offset = getDimension(R.dimen.map_overlay_stroke_width)
            // The white shadow uses the stroke width dimension as both its radius and its
            // down-right offset.
            paint.setShadowLayer(offset, offset, offset, Color.WHITE)

            tickHalf = getDimension(R.dimen.waypoint_label_offset)
        }
    }

    override fun draw(c: Canvas, mv: MapView, mvMatrix: Matrix?) {

        val zoom = mv.zoomLevel
        mv.getMapCenter(center)
        val lat = center.latitude
        val scale = mv.baseScale * mv.overZoomFactor
        val unit = UnitFormatter.mainUnit

        // The scale stays valid until the zoom, the scale factor or the unit changes, or the map
        // center moves more than 0.1 degrees of latitude.
        if (mv.isMapReady() || zoom != lastZoom || Math.abs(lat - lastLatitude) > .1 ||
                scale != lastScale || unit != unitType) {

            val sv = createScale(mv, unit)

            niceValue = pickNiceValue(sv.value)
            // Dividing the chosen step by units per pixel gives the bar length in px. With
            // maxWidth 200 at 3 m/px, 750 m would need 250 px, so 500 m is picked and the bar is
            // 166 px.
            barLength = (niceValue / sv.value).toInt()
            // A right shift by one halves the length for non-negative values, for example 166 to
            // 83.
            barHalfLength = barLength shr 1

            label = sv.format(appContext, niceValue)

            lastZoom = zoom
            lastLatitude = lat
            lastScale = scale
            unitType = unit

            val view = mv as View
            barY = view.bottom.toFloat() - yBottomOffset

            mapView = mv
        }

        if (align == 1) {
            drawMirroredBar(c, barY, (mv as View).width.toFloat())
        } else {
            drawHorizontalBar(c, barY)
        }
    }

    /**
     * Force recalculation of the scale data.
     */
    fun reset() {
        lastZoom = -1
        lastLatitude = -180.0
        unitType = 0
        lastScale = 0f
    }

    /**
     * Change the vertical Y cord for the bar from the bottom of the view to the given [offset].
     */
    fun setYBottomOffset(offset: Float): Boolean {
        return if (yBottomOffset != offset) {
            yBottomOffset = offset
            mapView?.apply {
                // barY is updated here only after a draw has captured the map view. Otherwise the
                // next recalculation uses the new offset.
                barY = (this as View).bottom.toFloat() - offset
            }
            true
        } else false
    }

    /**
     * Draws a horizontal bar with the label above the bar.
     */
    private fun drawHorizontalBar(c: Canvas, y: Float) {

        val x1 = marginX + barLength

        // the main horizontal line
        c.drawLine(marginX, y, x1, y, paint)

        // the little vertical lines on both ends
        var y0 = y - tickHalf
        var y1 = y + tickHalf

        c.drawLine(marginX, y0, marginX, y1, paint)
        c.drawLine(x1, y0, x1, y1, paint)

        // label
        val x = marginX + barHalfLength
        // The label is anchored at the top of the end ticks, tickHalf above the bar.
        labelRenderer.drawText(c, label, x, y0)
    }

    /**
     * Draws a horizontal mirror-ed bar with the label above the bar.
     */
    private fun drawMirroredBar(c: Canvas, y: Float, screenWidth: Float) {

        // The bar is placed so that its right end is marginX from the right edge of the view.
        val x0 = screenWidth - (marginX + barLength)
        val x1 = x0 + barLength

        // the main horizontal line
        c.drawLine(x0, y, x1, y, paint)

        // the little vertical lines on both ends
        val y0 = y - tickHalf
        val y1 = y + tickHalf

        c.drawLine(x0, y0, x0, y1, paint)
        c.drawLine(x1, y0, x1, y1, paint)

        // label
        labelRenderer.drawText(c, label, x0 + barHalfLength, y0)
    }

    /**
     * For the given distance get the best scaling value.
     *
     * @param mpp meter per pixel
     * @return the largest step that fits into the max. width, or -1
     */
    private fun pickNiceValue(mpp: Double): Int {
        // The scan starts at index 1 so the previous step can be returned. When no step exceeds
        // maxWidth, the result is -1.
        for (i in 1 until scaleSteps.size) {
            if (scaleSteps[i] / mpp > maxWidth) {
                // we have the first value that doesn't match
                // so last value is preferred
                return scaleSteps[i - 1]
            }
        }
        return -1
    }

    private fun createScale(mapView: MapView, unitType: Int): ScaleValue {
        val mpp = mapView.metersPerPixel
        // Only unit type 2 is passed through. Every other value produces a metric scale.
        return if (unitType == 2) {
            ScaleValue(mpp, 2)
        } else {
            ScaleValue(mpp, 0)
        }
    }

    private class ScaleValue(resolutionMeters: Double, type: Int) {

        companion object {
            private const val METER_IN_A_FEET = .3048
            private const val METER_IN_A_MILE = 1609.344
        }

        private val formatter = Measure()

        val value: Double

        /**
         * The unit.
         *
         * 0: Meters<br/>
         * 1: Feet<br/>
         * 2: Miles
         */
        private val unit: Int

        init {
            when {
                // When type 2 is used below 12 m per pixel, the scale switches to feet. For
                // example, 5 m/px gives about 16.4 ft per pixel.
                type == 1 || type == 2 && resolutionMeters < 12 -> {
                    value = resolutionMeters / METER_IN_A_FEET
                    unit = 1
                }
                type == 2 -> {
                    value = resolutionMeters / METER_IN_A_MILE
                    unit = 2
                }
                else -> {
                    value = resolutionMeters
                    unit = 0
                }
            }
        }

        fun format(ctx: Context, bestVal: Int): String {
            return when (unit) {
                // The long value has no fraction, so the pattern prints whole numbers, for example
                // 500.
                1 -> formatter.withValue(Measure.MeasureUnit.FOOT, FORMAT_DIST_KM.format(bestVal.toLong())).formatWithValue(ctx)
                2 -> formatter.withValue(Measure.MeasureUnit.MILE, FORMAT_DIST_KM.format(bestVal.toLong())).formatWithValue(ctx)
                else -> UnitFormatter.formatDistanceSettings(bestVal.toDouble(), true, formatter).formatWithValue(ctx)
            }
        }
    }
}
