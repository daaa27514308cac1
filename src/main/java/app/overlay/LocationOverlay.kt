/*
 * Draws the current Location at its projected pixel position on the map, with an outline ring. The
 * accuracy is shown either as a circle or, when the circle would be too large, as a ± label.
 * Direction comes from the stored Orientation: a gradient sector for magnetic-sensor readings or a
 * rotated arrow for GPS-delta readings. updateSize builds the arrow path, radius and gradient
 * shader that both draw and drawArrow use. draw caches the MapView, and hitTest needs that cache,
 * so hitTest returns false until the overlay has been drawn once. saveState and restoreState keep
 * the location and orientation in a Bundle under keys derived from the caller's key.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import app.geo.ColorUtils2
import app.geo.CompassSensor
import app.geo.MapGeometry
import app.geo.Measure
import app.geo.UnitFormatter
import app.track.FloatPoint
import app.track.Orientation
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.TextOverlay
import com.miberen.mapapp.R
import kotlin.math.min

/**
 * Overlay for rendering the actual location as an arrow.
 */
class LocationOverlay(ctx: Context) : MapOverlay() {

    companion object {
        private val accuracyColor = Color.parseColor("#aa0184fe")
        private val defaultArrowColor = Color.parseColor("#cc33ee33")
    }

    private val arrowPaint: Paint

    private val outlinePaint: Paint

    private val fillPaint: Paint
    private val strokePaint: Paint

    private val accuracyStrokePaint: Paint

    private val accentColor: Int

    private val gradientPaint: Paint

    /**
     * Assigned by updateSize during init and replaced on each resize.
     */
    private lateinit var arrowPath: Path
    private var hasOrientation: Boolean = false

    private var baseRadius: Float = 0.toFloat()
    private var radius: Float = 0.toFloat()

    private var arrowSize: Float = 0.toFloat()

    /**
     * Cached by draw for hitTest; it stays null until the first draw.
     */
    private var mapView: MapView? = null
    /**
     * Half the view size, computed on the first draw while centerX is still 0. It caps the radius
     * of the accuracy circle.
     */
    private var centerX: Float = 0.toFloat()
    private var centerY: Float = 0.toFloat()

    private var arrowColor = defaultArrowColor

    var location: Location? = null

    private val orientation = Orientation()

    private val pixelPoint = FloatPoint()

    private val appContext: Context
    private val headingCalculator = MapGeometry()
    private val distanceFormat = Measure()

    private val iconDrawable: Drawable?

    /**
     * The radius of the radial gradient for the drawing of the orientation sector.
     */
    private val gradientRadius: Float

    // if we have an orientation this defines the shape of the sector
    private val arcBounds = RectF()


    private val accuracyLabel: TextLabel
    private val maxAccuracyRadius: Float

    private val lastPoint = FloatPoint()
    private val hitBounds = RectF()
    private val touchSlop: Float

    private var touched = false

    init {
        arrowPaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = ctx.resources.getDimension(R.dimen.lineWidth)
            color = Color.parseColor("#ddee5555")
        }
        outlinePaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = ctx.resources.getDimension(R.dimen.lineWidth)
            style = Paint.Style.STROKE
        }
        fillPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = Color.parseColor("#ccf75b03")
        }
        strokePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = Color.parseColor("#ccffffff")
            strokeWidth = ctx.resources.getDimension(R.dimen.lineWidth)
        }
        accuracyStrokePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = ctx.resources.getDimension(R.dimen.lineWidth)
            color = Color.parseColor("#333333dd")
        }

        accentColor = Color.parseColor("#1784f8")
        gradientPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = accentColor
        }

        appContext = ctx.applicationContext
        iconDrawable = ContextCompat.getDrawable(ctx, R.drawable.compassIcon)

        gradientRadius = ctx.resources.getDimension(R.dimen.compassSize)
        // Runs after appContext, iconDrawable and gradientRadius are assigned, because updateSize
        // reads all three.
        updateSize(ctx.resources.getDimension(R.dimen.lineWidth))

        val r = ctx.resources
        maxAccuracyRadius = r.getDimension(R.dimen.maxAccuracyRadius)
        accuracyLabel = TextLabel(ctx, "", r.getDimension(R.dimen.labelTextSize), Color.WHITE, Color.parseColor("#99cc3333"), TextOverlay.HorizontalAlign.CENTER, TextOverlay.VerticalAlign.BOTTOM, r.getDimension(R.dimen.labelPadding))

        touchSlop = ctx.resources.getDimension(R.dimen.touchSlop)
    }

    private fun drawCircles(canvas: Canvas) {
        canvas.drawCircle(0f, 0f, radius, fillPaint)
        canvas.drawCircle(0f, 0f, radius, strokePaint)
    }

    private fun updateSize(size: Float) {
        // For example, a size of 2 gives arrowSize 31 and an offset of 30. The path vertices come
        // from angle/distance pairs 0°/30, −135°/30, 180°/30÷3.5 and 135°/30.
        arrowSize = 1 + 15 * size
        val offset = arrowSize - 1
        val tmp = PointF()
        arrowPath = Path().apply {
            with(headingCalculator) {
                polarToCartesian(0f, offset, tmp)
                moveTo(tmp.x, tmp.y)
                polarToCartesian(-135f, offset, tmp)
                lineTo(tmp.x, tmp.y)
                polarToCartesian(180f, offset / 3.5f, tmp)
                lineTo(tmp.x, tmp.y)
                polarToCartesian(135f, offset, tmp)
                lineTo(tmp.x, tmp.y)
                close()
            }
        }

        appContext.resources.apply {
            // The dot radius is at most half the arrow size, so the dot never extends past the
            // outline ring of radius arrowSize.
            radius = min(this.getDimension(R.dimen.locationRadius), arrowSize / 2f)
            baseRadius = radius
        }
        val intrinsicSize = appContext.resources.getDimensionPixelSize(R.dimen.iconSize)
        iconDrawable?.setBounds(0, 0, intrinsicSize, intrinsicSize)

        val tc = Color.parseColor("#33ffffff")
        // The gradient is centered on the origin, so it lines up with the marker only after draw
        // translates the canvas to the location.
        gradientPaint.shader = RadialGradient(0f, 0f, gradientRadius, accentColor, tc, Shader.TileMode.CLAMP)
    }

    private fun drawArrow(canvas: Canvas, scaled: Boolean = false, scale: Float = 1f) {
        val cx = canvas.width / 2f
        val cy = canvas.height / 2f
        canvas.save()
        canvas.translate(cx, cy)

        if (scaled) {
            // The scale fits arrowSize to the smaller half-side times scale. A 200×100 canvas,
            // arrowSize 31 and scale 0.8 give 50 / 31 × 0.8 ≈ 1.29.
            val s = min(cx, cy) / arrowSize * scale
            canvas.scale(s, s)
        }

        canvas.rotate(180f)

        outlinePaint.color = arrowColor
        canvas.drawCircle(0f, 0f, arrowSize, outlinePaint)

        canvas.drawPath(arrowPath, arrowPaint)
        canvas.drawPath(arrowPath, outlinePaint)

        canvas.restore()
    }

    @Synchronized
    fun resize(size: Float) {
        updateSize(size)
    }

    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        val loc = location ?: return


        if (centerX == 0f) {
            centerX = (mapView as View).width / 2f
            centerY = (mapView as View).height / 2f
        }
        this.mapView = mapView
        // From here on the canvas origin is the location's pixel, so every shape below is drawn
        // around (0, 0).
        mapView.latLonToPixel(loc.latitude, loc.longitude, pixelPoint, true)
        canvas.save()
        canvas.translate(pixelPoint.x, pixelPoint.y)

        outlinePaint.color = arrowColor
        canvas.drawCircle(0f, 0f, arrowSize, outlinePaint)

        // The accuracy radius is converted from meters to pixels; 20 m at 0.5 m per pixel gives 40
        // px. It is drawn only when it reaches more than 2 px past the outline ring.
        if (loc.hasAccuracy() && loc.accuracy > 4f) {
            val r = (loc.accuracy / mapView.metersPerPixel).toFloat()
            if (r > arrowSize + 2) {
                // A radius at or above both the maximum and half the view size is replaced by a
                // filled ring and a ± text label drawn 1.5 × arrowSize below the marker.
                if (r < min(maxAccuracyRadius, min(centerX, centerY))) {
                    canvas.drawCircle(0f, 0f, r, outlinePaint)
                    canvas.drawCircle(0f, 0f, r, accuracyStrokePaint)
                } else {
                    canvas.drawCircle(0f, 0f, arrowSize, accuracyStrokePaint)
                    outlinePaint.color = accuracyColor
                    canvas.drawCircle(0f, 0f, arrowSize, outlinePaint)

                    val accuracyRadiusText = UnitFormatter.formatPlusMinus(loc.accuracy, distanceFormat).formatWithValue(appContext)
                    accuracyLabel.setText(accuracyRadiusText)
                    accuracyLabel.draw(canvas, 0f, arrowSize * 1.5f)
                }
            }
        }

        if (hasOrientation) {
            val rotation = mapView.heading
            when (orientation.source) {
                Orientation.Source.MAG_SENSOR -> {
                    canvas.save()
                    // drawArc measures angle 0 from the +x axis. Adding 270 turns the sector to
                    // point up when azimuth and heading are both 0, and the sector spans
                    // ±degrees/2 around that direction.
                    canvas.rotate(orientation.azimuth + 270f - rotation, 0f, 0f)
                    val g = gradientRadius
                    arcBounds.set(-g, -g, g, g)
                    val sector = CompassSensor.levelForAccuracy(orientation.accuracy)
                    // compensate the sensor orientation, so that the arc is drawn with the correct orientation
                    canvas.drawArc(arcBounds, -sector.degrees / 2f, sector.degrees, true, gradientPaint)
                    canvas.restore()

                    // Drawn after the arc so the dot sits on top of the sector.
                    drawCircles(canvas)

                    iconDrawable?.also {
                        canvas.save()
                        // Moves the icon down and to the right of the dot by arrowSize on both
                        // axes.
                        canvas.translate(arrowSize, arrowSize)
                        it.draw(canvas)
                        canvas.restore()
                    }
                }
                Orientation.Source.GPS_DELTA -> {
                    // This rotation has no save of its own; the restore at the end of draw undoes
                    // it. The 180° term matches the flip in drawArrow.
                    canvas.rotate(180f + orientation.azimuth - rotation)
                    canvas.drawPath(arrowPath, arrowPaint)
                    canvas.drawPath(arrowPath, outlinePaint)
                }
                else -> {}
            }
        } else {
            drawCircles(canvas)
        }

        canvas.restore()
    }

    override fun drawOverlay(canvas: Canvas) {
        drawArrow(canvas, false)
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        val bKey = buildKey(key, "loc")
        if (savedInstanceState.containsKey(bKey)) {
            val loc = savedInstanceState.getParcelable<Location>(bKey)
            if (loc != null) {
                location = loc
                hasOrientation = savedInstanceState.getBoolean(buildKey(key, "hasOrientation"))
                // Passes through setOrientation, so a stored orientation with accuracy 0 clears
                // hasOrientation again.
                if (hasOrientation) setOrientation(savedInstanceState.getParcelable<Orientation>(buildKey(key, "orientation")))
            }
        }
    }

    override fun saveState(outState: Bundle, key: String) {
        // Nothing is written without a location. The orientation is written even when
        // hasOrientation is false, but restoreState reads it only when the flag is true.
        val loc = location ?: return

        outState.putParcelable(buildKey(key, "loc"), loc)
        outState.putBoolean(buildKey(key, "hasOrientation"), hasOrientation)
        outState.putParcelable(buildKey(key, "orientation"), orientation)
    }

    fun hitTest(event: MotionEvent): Boolean {
        val loc = location ?: return false
        val mv = this.mapView ?: return false

        touched = false
        mv.locationToPixel(loc, lastPoint)

        // A hit is a square of side 2 × touchSlop centered on the location's projected pixel.
        hitBounds.set(lastPoint.x - touchSlop, lastPoint.y - touchSlop, lastPoint.x + touchSlop, lastPoint.y + touchSlop)
        if (hitBounds.contains(event.x, event.y)) {
            touched = true
            return true
        }

        return false
    }

    fun drawScaled(canvas: Canvas, scale: Float) {
        drawArrow(canvas, true, scale)
    }

    fun setColor(color: Int) {
        arrowPaint.color = color
        fillPaint.color = color
        // The arrow and dot take the given color; the outline ring takes its complement.
        arrowColor = ColorUtils2.complementColor(color)
    }

    fun setOrientation(newOrientation: Orientation?) {
        // Accuracy 0 counts as no orientation. A valid one is copied into this overlay's own
        // Orientation, and the caller's reference is not kept.
        hasOrientation = newOrientation != null && newOrientation.accuracy != 0
        if (hasOrientation) orientation.copyFrom(newOrientation!!)
    }
}
