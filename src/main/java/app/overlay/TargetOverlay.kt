/*
 * Draws a dashed line from a current location to a target location, puts the target's icon at its
 * end and, when drawDistance is set, a rounded box with the distance near the current position.
 * setCurrentLocation stores the position and, once a target exists, formats the distance and
 * measures its text. setTarget stores the target and reruns that step with the last position. draw
 * reads only these stored fields, so it does nothing until both locations are known.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import app.geo.ColorUtils2
import app.geo.Measure
import app.geo.UnitFormatter
import app.track.FloatPoint
import app.track.Vector2
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ui.PathShapes
import com.miberen.mapapp.R

/**
 * A simple overlay to show the distance and direction (via rendered line) between a 'current user location' and a 'target'.
 */
class TargetOverlay(ctx: Context, private val targetMapIcon: IconFactory.IconCategoryValue, pathColor: Int, textSize: Float, private val drawDistance: Boolean) :
    MapOverlay() {

    private val iconRenderer: IconFactory

    private var location: Location? = null
    private var target: Location? = null
    private var label: String? = null

    private val pathPaint: Paint
    private val textPaint: Paint
    private val boxPaint: Paint

    private val currentPoint = FloatPoint()
    private val targetPoint = FloatPoint()

    private val startScreen = FloatPoint()
    private val endScreen = FloatPoint()

    private val textBounds = Rect()
    private val box = RectF()

    private val appContext: Context
    private val distanceFormatter = Measure()
    private val fromVector = Vector2()
    private val toVector = Vector2()

    private val path = Path()
    private val cornerRadius: Float
    private val minDistance: Float

    init {
        iconRenderer = IconFactory(ctx)

        pathPaint = Paint()
        pathPaint.strokeWidth = ctx.resources.getDimension(R.dimen.stroke_width)
        pathPaint.color = pathColor
        pathPaint.isAntiAlias = true

        textPaint = Paint()
        textPaint.color = Color.WHITE
        textPaint.textSize = textSize
        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.CENTER

        boxPaint = Paint()
        boxPaint.color = ColorUtils2.complementColor(pathColor)
        boxPaint.isAntiAlias = true
        // Alpha is set after the color because setting the color also sets alpha from it; the box
        // ends up at 0x99 opacity over the complement of the path color.
        boxPaint.alpha = 0x99

        appContext = ctx.applicationContext

        val res = ctx.resources
        cornerRadius = res.getDimension(R.dimen.corner_radius)
        minDistance = res.getDimension(R.dimen.label_offset)

        val strokeWidth = res.getDimension(R.dimen.dash_length)
        pathPaint.pathEffect = PathShapes.createDashEffect(strokeWidth)
    }

    override fun draw(c: Canvas, mapView: MapView, matrix: Matrix?) {
        if (location == null || target == null) return
        val loc = location!!

        val ilat = loc.latitude
        val ilng = loc.longitude

        val tlat = target!!.latitude
        val tlng = target!!.longitude
        // The segment uses the screen points measureBetween leaves in startScreen and endScreen;
        // nothing, icon and label included, is drawn when it returns false.
        if (mapView.measureBetween(ilat, ilng, tlat, tlng, startScreen, endScreen, true)) {

            path.reset()
            path.moveTo(startScreen.x, startScreen.y)
            path.lineTo(endScreen.x, endScreen.y)
            c.drawPath(path, pathPaint)

            mapView.locationToPixel(loc, currentPoint)
            mapView.locationToPixel(target!!, targetPoint)
            iconRenderer.draw(c, targetMapIcon, targetPoint.x, targetPoint.y)

            val label = label
            if (drawDistance && label != null) {
                fromVector.set(currentPoint.x, currentPoint.y)
                toVector.set(targetPoint.x, targetPoint.y)
                toVector.subtract(fromVector)
                // The label is centered minDistance pixels from the current point toward the
                // target, and only when the two are more than 2 × minDistance apart. Example:
                // current (100,100) and target (400,500) give (300,400) of length 500; with
                // minDistance 40 it is scaled to (24,32), centering the box at (124,132).
                if (toVector.length > minDistance * 2) {
                    toVector.normalize().scale(minDistance.toDouble())

                    val cx = (currentPoint.x + toVector.x).toFloat()
                    val cy = (currentPoint.y + toVector.y).toFloat()

                    // textBounds was measured and grown in setCurrentLocation, so the box matches
                    // the last formatted label.
                    val sw2 = textBounds.width() / 2f
                    val sh2 = textBounds.height() / 2f
                    box.set(cx - sw2, cy - sh2, cx + sw2, cy + sh2)
                    c.drawRoundRect(box, cornerRadius, cornerRadius, boxPaint)
                    // Text is center-aligned on cx; the baseline moves down by half the text size
                    // and up by half the corner radius to sit inside the box.
                    c.drawText(label, cx, cy - cornerRadius / 2f + textPaint.textSize / 2, textPaint)
                }
            }
        }
    }

    /**
     * Reruns setCurrentLocation with the last known position so the distance label follows the new
     * target at once.
     */
    fun setTarget(target: Location, label: String) {
        this.target = target
        location?.let { setCurrentLocation(it) }
    }

    fun setCurrentLocation(loc: Location) {
        this.location = loc

        if (drawDistance && target != null) {
            val labelText = UnitFormatter.formatDistanceInUnit(loc.distanceTo(target).toDouble(), distanceFormatter).formatWithValue(appContext)
            label = labelText

            textPaint.getTextBounds(labelText, 0, labelText.length, textBounds)
            // Negative insets grow the bounds by cornerRadius on each side, e.g. an 80×20 text
            // becomes a 96×36 box with a radius of 8.
            textBounds.inset(-cornerRadius.toInt(), -cornerRadius.toInt())
        }
    }
}
