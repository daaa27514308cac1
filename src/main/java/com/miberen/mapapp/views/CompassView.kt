/*
 * Draws a horizontal compass strip that spans 180° (or 3200 mils), centred on the current bearing,
 * with ticks, labels, cardinal letters and an optional destination marker. setOrientation splits
 * an azimuth into a tick base and a tick offset. onDraw draws fixed tick groups starting from that
 * base and shifted by the offset, so the scale scrolls within one 30° (or 800 mil) cell. onDraw
 * also picks degree or mil mode from UnitFormatter.compassUnit, and setOrientation reads that
 * flag, so the azimuth is split in the mode of the last draw. onSizeChanged sets the dimensions,
 * text sizes and compact-label flag that all drawing depends on, and it empties the mil-label
 * cache.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.TextOverlay
import app.geo.CompassSensor
import app.geo.GeoMath
import app.geo.UnitFormatter
import com.miberen.mapapp.R
import app.track.Orientation
import java.text.DecimalFormat
import java.util.HashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Horizontal compass band showing degree or mil ticks with labels.
 */
class CompassView(context: Context, attrs: AttributeSet?) : BaseCompassView(context, attrs, true), ClonableView {

    /** Color of the compass lines. */
    private var lineColor = Color.parseColor("#ffcccccc")

    /** Color of the compass labels. */
    private var labelColor = Color.parseColor("#ffaaaaaa")

    /** Color of the marker for the course to a destination. */
    private val markerColor: Int

    /**
     * Replaces markerColor when the destination lies outside the visible 180° and the marker is
     * pinned to an edge.
     */
    private val alertColor: Int

    /** Size for a label at the compass. */
    private var labelSize: Float

    /** Width of the compass ticks. */
    private val strokeWidth: Float

    /** Length of a normal tick. */
    private val tickLength: Float

    /** Length of a long tick. */
    private val longTickLength: Float

    /** Radius of a course to a destination marker. */
    private val markerRadius: Float

    /**
     * Always true, so onDraw always ends with the inherited drawLabel.
     */
    private val showOverlay: Boolean

    /** Potential background-drawable */
    private var background: Drawable? = null

    /** Paint for the degree labels. */
    private val labelPaint: Paint

    /** Paint for the compass ticks. */
    private val tickPaint: Paint

    /** Paint for the cardinal direction labels. */
    private val northPaint: Paint

    /** Paint for the destination marker. */
    private val markerPaint: Paint

    /** For formatting the mil-value. */
    private val milFormat: DecimalFormat

    /** Cache for the mil-labels to avoid allocating to many objects. */
    private val labelCache: HashMap<String, TextLabel>

    /** The visible angle/bearing. */
    private var bearing: Float = 0f

    /** Start for the visible ticks. */
    private var tickBase: Int = 0

    /**
     * The degree to set the first tick.
     */
    private var tickOffset = 0

    /**
     * Stored after GeoMath.normalizeBearing in setCourseToDestination.
     */
    private var destinationAngle: Float = 0f

    /**
     * Set by setCourseToDestination; the marker is drawn only while this and the inherited
     * hasActiveTarget are both true.
     */
    private var hasDestination: Boolean = false

    /**
     * Recomputed at the start of every onDraw and read by setOrientation to choose between 30° and
     * 800-mil cells.
     */
    private var milMode = false

    /**
     * When set, degree labels drop a trailing zero, so 120 is shown as 12; the flag is decided in
     * onSizeChanged.
     */
    private var compactLabels = false

    /**
     * Zero until onSizeChanged runs, so every x position maps to 0 before the first layout.
     */
    private var viewWidth = 0f

    private var viewHeight = 0f

    /**
     * Set in onSizeChanged to extend the view by labelSize beyond the left edge; boundsRight does
     * the same on the right.
     */
    private var boundsLeft = 0f

    private var boundsRight = 0f

    /**
     * Constructor.
     */
    init {
        // The marker colour is stored so drawDestinationMarker can restore it after it has
        // switched to alertColor.
        markerColor = ContextCompat.getColor(context, R.color.compassMarker)
        alertColor = Color.parseColor("#ffff1313")
        labelSize = 16f
        strokeWidth = resources.getDimension(R.dimen.lineWidth)
        tickLength = resources.getDimension(R.dimen.tickLength)
        longTickLength = resources.getDimension(R.dimen.longTickLength)
        markerRadius = resources.getDimension(R.dimen.markerRadius)
        showOverlay = true
        // With no grouping separator in the pattern, values such as 5600 come out as "5600".
        milFormat = DecimalFormat("####")
        // This drawable is the default; the background attribute replaces it only when that
        // attribute is present.
        background = ContextCompat.getDrawable(context, R.drawable.compassBackground)

        // Must run before the paints below are built, because they read lineColor and labelColor,
        // which the attributes may override.
        attrs?.also { applyAttributes(it)}

        val res = resources
        // Inside these with blocks, color and strokeWidth resolve to the Paint's own properties,
        // not to the view's fields of the same name; this textSize is only a start value that
        // onSizeChanged replaces.
        labelPaint = with(Paint()) {
            color = labelColor
            strokeWidth = res.getDimension(R.dimen.lineWidth)
            textAlign = Paint.Align.CENTER
            typeface = Typeface.MONOSPACE
            textSize = res.getDimension(R.dimen.markerRadius)
            this
        }
        tickPaint = with(Paint()) {
            color = lineColor
            strokeWidth = res.getDimension(R.dimen.lineWidth)
            this
        }
        northPaint = with(Paint()) {
            color = lineColor
            isAntiAlias = true
            strokeWidth = res.getDimension(R.dimen.cardinalLineWidth)
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            this
        }
        markerPaint = with(Paint()) {
            color = markerColor
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeWidth = res.getDimension(R.dimen.spacing)
            this
        }
        labelCache = HashMap()
    }

    private fun drawDestinationMarker(canvas: Canvas) {
        // bearingToX wraps the course into ±180° of the bearing. Anything beyond ±90° falls off
        // the strip, so the circle is clamped to the nearer edge and turned alertColor. For
        // example, bearing 10 and destination 350 give x = 70·w/180.
        var destX = bearingToX(destinationAngle)
        if ((destX - markerRadius) < 0) {
            markerPaint.color = alertColor
            destX = markerRadius
        } else if ((destX + markerRadius) > canvas.width) {
            markerPaint.color = alertColor
            destX = canvas.width - markerRadius
        } else {
            markerPaint.color = markerColor
        }
        // The marker sits at a fixed 12 px from the top whatever the view height.
        canvas.drawCircle(destX, 12f, markerRadius, markerPaint)
    }

    /**
     * Draws the label for a major tick (every 30°).
     */
    private fun drawMajorLabel(canvas: Canvas, angle: Int, x: Float, y: Float) {
        // Callers pass tickBase + deg, which lies between -90 and 420; normalizeDegrees brings
        // this into 0..359.
        val normAngle = normalizeDegrees(angle)
        var paint = labelPaint
        val offset: Float
        // Multiples of 90 become compass points drawn with northPaint. Its colour is reset on
        // every call, so north and the other cardinals share one Paint.
        val str = if (normAngle % 90 == 0) {
            northPaint.color = if (normAngle == 0) mainMarkerNorthColor else mainMarkerColor
            paint = northPaint
            // drawText positions text by its baseline, so the offset drops the text to sit roughly
            // centred on the mid-line; cardinals use larger text and need a larger offset.
            offset = labelSize / 3
            UnitFormatter.getCompassPoint(normAngle.toFloat())
        } else {
            offset = 3f
            var degStr = normAngle.toString()
            if (compactLabels && degStr.endsWith('0')) {
                degStr = degStr.substring(0, degStr.length - 1)
            }
            degStr
        }
        canvas.drawText(str, x, y + offset, paint)
    }

    /**
     * Draws a label for a major mark (800 mils).
     */
    private fun drawMilLabel(canvas: Canvas, mils: Int, x: Float, y: Float) {
        // The mil value is converted to degrees only to find the cardinals; for example, 1600 mils
        // gives 90°, which is drawn as a compass point.
        val normAngle = normalizeDegrees(CompassSensor.milsToDegrees(mils).toInt())
        var paint = labelPaint
        val offset: Float
        if (normAngle % 90 == 0) {
            northPaint.color = if (normAngle == 0) mainMarkerNorthColor else mainMarkerColor
            paint = northPaint
            offset = labelSize / 3
            canvas.drawText(UnitFormatter.getCompassPoint(normAngle.toFloat()), x, y + offset, paint)
        } else {
            val str = formatMil(mils)
            val label: TextLabel
            // Labels are cached by their text. The cache is cleared in onSizeChanged because each
            // label takes labelPaint's text size and colour when it is created.
            if (labelCache.containsKey(str)) {
                label = labelCache[str]!!
            } else {
                label = TextLabel(context, str, labelPaint.textSize, labelPaint.color, Color.BLACK, TextOverlay.HorizontalAlign.CENTER, TextOverlay.VerticalAlign.CENTER, strokeWidth)
                label.backgroundStyle = TextOverlay.ShapeType.None
                labelCache[str] = label
            }
            label.draw(canvas, x, y + 3, 90f)
        }
    }

    /**
     * Draws the degree ticks and labels.
     */
    private fun drawDegreeTicks(canvas: Canvas) {
        var deg: Int
        var degX: Float
        // Seven groups start at -90, -60 … 90. The group at 90 also draws minor ticks at 100 and
        // 110, which fall beyond the right edge.
        deg = -90
        while (deg <= 90) {
            drawDegreeTickGroup(canvas, deg)
            // Example: bearing 47 gives tickBase 30 and tickOffset 17, so the label 30 (deg 0) is
            // drawn at degreeToX(-17) = 73·w/180, which is 17° left of the centre line.
            degX = degreeToX(deg - tickOffset)
            drawMajorLabel(canvas, tickBase + deg, degX, viewHeight / 2)
            deg += 30
        }
    }

    /**
     * Draws the mil ticks and labels.
     */
    private fun drawMilTicks(canvas: Canvas) {
        var mils: Int
        var milsX: Float
        // Five groups cover -1600..1600 mils, the same 180° span as the degree scale, with a label
        // every 800 mils.
        mils = -1600
        while (mils <= 1600) {
            drawMilTickGroup(canvas, mils)
            milsX = milToX(mils - tickOffset)
            drawMilLabel(canvas, tickBase + mils, milsX, viewHeight / 2)
            mils += 800
        }
    }

    /**
     * Draws the 10-degree tick marks after start and the long tick at start.
     */
    private fun drawDegreeTickGroup(canvas: Canvas, start: Int) {
        var deg: Int
        var degX: Float
        // The minor ticks at start+10 and start+20 are drawn at the top and bottom edges. The long
        // tick uses labelPaint, so it takes the label colour.
        deg = start + 10
        while (deg < start + 30) {
            degX = degreeToX(deg - tickOffset)
            canvas.drawLine(degX, 0f, degX, tickLength, tickPaint)
            canvas.drawLine(degX, viewHeight, degX, viewHeight - tickLength, tickPaint)
            deg += 10
        }
        degX = degreeToX(start - tickOffset)
        canvas.drawLine(degX, 0f, degX, longTickLength, labelPaint)
        canvas.drawLine(degX, viewHeight, degX, viewHeight - longTickLength, labelPaint)

    }

    /**
     * Draws the 200mil tick marks.
     */
    private fun drawMilTickGroup(canvas: Canvas, start: Int) {
        var mils: Int
        var milsX: Float
        // The minor ticks sit at start+200, +400 and +600 mils, mirroring the degree groups.
        mils = start + 200
        while (mils < start + 800) {
            milsX = milToX(mils - tickOffset)
            canvas.drawLine(milsX, 0f, milsX, tickLength, tickPaint)
            canvas.drawLine(milsX, viewHeight, milsX, viewHeight - tickLength, tickPaint)
            mils += 200
        }
        milsX = milToX(start - tickOffset)
        canvas.drawLine(milsX, 0f, milsX, longTickLength, labelPaint)
        canvas.drawLine(milsX, viewHeight, milsX, viewHeight - longTickLength, labelPaint)
    }

    private fun formatMil(angleMils: Int): String {
        // Negative inputs get one turn of 6400 added, and others are reduced modulo 6400; for
        // example, -800 becomes 5600. Inputs stay within -1600..7200, so one step is enough.
        val mils = if (angleMils < 0) {
            angleMils + 6400
        } else {
            angleMils % 6400
        }
        return milFormat.format(mils)
    }

    private fun applyAttributes(attrs: AttributeSet) {
        // Called from init before the paints exist, so it changes only the stored colours and the
        // background.
        context.obtainStyledAttributes(attrs, R.styleable.FlatCompassView).apply {
            background = getDrawable(R.styleable.FlatCompassView_background) ?: background
            lineColor = getColor(R.styleable.FlatCompassView_lineColor, lineColor)
            labelColor = getColor(R.styleable.FlatCompassView_labelColor, labelColor)
            recycle()
        }
    }

    private fun normalizeDegrees(angle: Int): Int {
        // A single correction covers the range that callers produce, -90..420; for example, -30
        // becomes 330 and 390 becomes 30.
        return if (angle < 0) {
            angle + 360
        } else {
            angle % 360
        }
    }

    private fun degreeToX(degrees: Int): Float {
        // Maps -90..90° onto 0..viewWidth, so an offset of 0 falls on the centre line drawn in
        // onDraw.
        return (degrees + 90) * (viewWidth / 180f)
    }

    private fun bearingToX(degrees: Float): Float {
        var diff = (degrees - bearing) % 360f
        // The wrap keeps the difference in [-180, 180), so a destination just past north is not
        // sent a full turn away.
        if (diff < -180f) diff += 360f else if (diff >= 180f) diff -= 360f
        return (diff + 90f) * (viewWidth / 180f)
    }

    private fun milToX(mils: Int): Float {
        // Maps -1600..1600 mils onto the full width at 3200 mils per 180°.
        return (mils + 1600) * (viewWidth / 3200f)
    }

    override fun copyFrom(other: View) {
        // Only bearing and destination state are copied; sizes, paints and the label cache stay
        // those of this view.
        if (other is CompassView) {
            registerSensorListener = other.registerSensorListener
            bearing = other.bearing
            tickBase = other.tickBase
            tickOffset = other.tickOffset
            destinationAngle = other.destinationAngle
            hasDestination = other.hasDestination
        }
    }

    override fun onDraw(canvas: Canvas) {
        milMode = UnitFormatter.compassUnit != 10
        // Drawn before ticks and marker, so they lie over the background.
        background?.apply {
            // The bounds are reset on every draw so the background follows the current size.
            setBounds(0, 0, viewWidth.toInt(), viewHeight.toInt())
            draw(canvas)
        }
        if (milMode) {
            drawMilTicks(canvas)
        } else {
            drawDegreeTicks(canvas)
        }
        // The top and bottom borders frame the strip, and the vertical line at the centre marks
        // the current bearing.
        canvas.drawLine(0f, 0f, viewWidth, 0f, tickPaint)
        canvas.drawLine(0f, viewHeight, viewWidth, viewHeight, tickPaint)
        canvas.drawLine(viewWidth / 2, 0f, viewWidth / 2, viewHeight, tickPaint)
        if (hasDestination && hasActiveTarget)
            drawDestinationMarker(canvas)
        if (showOverlay) {
            drawLabel(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()

        // Example: for a 100 px tall strip, label text becomes 20 px, kept at least longTickLength
        // and at most maxLabelTextSize. Cardinal text becomes max(minCardinalTextSize, 40).
        val minWH = min(w, h)
        with(resources) {
            labelPaint.textSize = min(getDimension(R.dimen.maxLabelTextSize), max(getDimension(R.dimen.longTickLength), minWH * 0.2f))
            labelSize = max(getDimension(R.dimen.minCardinalTextSize), minWH * 0.4f)
            northPaint.textSize = labelSize
        }

        boundsLeft = -labelSize
        boundsRight = viewWidth + labelSize
        labelCache.clear()

        // With a 2 px line width, labels become compact once the smaller side is under 300 px.
        compactLabels = minWH < (strokeWidth * 150)
    }

    override fun setCourseToDestination(f: Float) {
        hasDestination = true
        // Setting a course also turns on hasDestination, but the marker still needs
        // hasActiveTarget to appear.
        destinationAngle = GeoMath.normalizeBearing(f)
    }

    override fun setOrientation(orientation: Orientation) {
        val ba = orientation.azimuth % 360
        bearing = ba
        val tb: Int
        val to: Int
        // In mil mode the cell is 800 mils; the offset is the remainder and the base is the cell
        // start, so base + offset gives back the rounded angle.
        if (milMode) {
            val angle = CompassSensor.degreesToMils(ba).roundToInt()
            to = angle % 800
            tb = (angle / 800) * 800
        } else {
            val angle = ba.roundToInt()
            to = angle % 30
            tb = (angle / 30) * 30
        }
        tickOffset = to
        tickBase = tb
    }

    companion object
}
