/*
 * Draws a compass-style arrow that points toward a destination, on top of whatever BaseCompassView
 * draws. Orientation updates set the arrow's base rotation from the azimuth, and
 * setCourseToDestination adds an offset; onDraw rotates the canvas by their sum around the view
 * center. onSizeChanged must run before the first draw, because it builds the arrow path and
 * scales the text to the smaller view side. Without an active target the arrow is drawn as an
 * outline only and a question mark replaces the distance. With a target the arrow is filled and
 * the last distance passed to setDistanceLabel is drawn by a DistanceLabel.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.geo.Measure
import app.track.Orientation
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.PathShapes
import kotlin.math.min

class DirectionView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet?, registerSensorListener: Boolean = false) :
    BaseCompassView(ctx, attrs, registerSensorListener), ClonableView {

    private var width = 0
    private var height = 0

    private var centerX = 0f

    private var centerY = 0f

    private var minSize = 0f

    /**
     * Set only in onSizeChanged, so onDraw would fail if it were called before the view has been
     * sized.
     */
    private lateinit var cArrowPath: Path

    /**
     * Holds the negated azimuth, which setOrientation writes.
     */
    private var bearing = 0f
    private var courseToDestination = 0f

    private val arrowColor: Int
    private val arrowPaint: Paint
    private val outlinePaint: Paint
    private val textPaint2: Paint

    private val distanceRenderer: DistanceLabel
    private var distanceValue: Measure? = null
    private val distanceVisible = true

    /**
     * Holds the last source seen, so the indicator drawable is swapped only when the source
     * changes.
     */
    private var sourceType: Orientation.Source = Orientation.Source.MAG_SENSOR

    init {
        arrowColor = ContextCompat.getColor(ctx, R.color.direction_arrow)
        arrowPaint = Paint().apply {
            setColor(arrowColor)
            isAntiAlias = true
            style = Paint.Style.FILL
            strokeWidth = ctx.resources.getDimension(R.dimen.line_width)
        }

        outlinePaint = Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = ContextCompat.getColor(ctx, R.color.direction_arrow_outline)
            strokeWidth = ctx.resources.getDimension(R.dimen.outline_width)
        }

        textPaint2 = Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#ccffffff")
            textAlign = Paint.Align.CENTER
        }

        distanceRenderer = DistanceLabel(context)

        attrs?.let {
            // Only the distance renderer reads the XML attributes here.
            distanceRenderer.applyAttributes(attrs)
        }
    }

    /**
     * Copies sensor registration, target state, course and bearing; the distance value and source
     * type are not copied.
     */
    override fun copyFrom(other: View) {
        if (other is DirectionView) {
            registerSensorListener = other.registerSensorListener
            setDestinationEnabled(other.hasActiveTarget)
            // The course is copied only while the other view has a target.
            if (other.hasActiveTarget) setCourseToDestination(other.courseToDestination)
            bearing = other.bearing
        }
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.save()
        canvas.translate(centerX, centerY)
        // Example: an azimuth of 90 gives a bearing of -90; with courseToDestination 30 the arrow
        // is rotated by -60 degrees.
        canvas.rotate(bearing + courseToDestination, 0f, 0f)

        if (hasActiveTarget) {
            canvas.drawPath(cArrowPath, arrowPaint)
        }
        // The outline is drawn in both cases, after the fill so that it stays on top.
        canvas.drawPath(cArrowPath, outlinePaint)

        // restore undoes the translate and rotate, so the text below is drawn unrotated.
        canvas.restore()

        if (!hasActiveTarget) {
            // The text is centered horizontally, with its baseline at 60 percent of the height.
            canvas.drawText("?", centerX, this.height * 0.6f, textPaint2)
        } else if (distanceVisible) {
            // Nothing is drawn here until setDistanceLabel has been called at least once.
            distanceValue?.let { dst ->
                distanceRenderer.draw(canvas, dst, width, height)
            }
        }
    }

    override fun onSizeChanged(newWidth: Int, newHeight: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight)
        this.width = newWidth
        this.height = newHeight

        centerX = newWidth / 2f
        centerY = newHeight / 2f

        // Example: a 200 by 120 pixel view gives minSize 120, a text size of 60 and an arrow width
        // of 96.
        minSize = min(newWidth, newHeight).toFloat()
        textPaint2.textSize = minSize * 0.5f

        val aWidth = minSize * 0.8f
        cArrowPath = PathShapes.createArrow(aWidth)
    }

    override fun setCourseToDestination(courseToDestination: Float) {
        this.courseToDestination = courseToDestination
    }

    override fun setDistanceLabel(dValue: Measure) {
        this.distanceValue = dValue
    }

    override fun setOrientation(orientation: Orientation) {
        this.bearing = -orientation.azimuth

        // Other sources leave the indicator as it is but are still stored.
        if (orientation.source != sourceType) {
            when (orientation.source) {
                Orientation.Source.MAG_SENSOR -> {
                    sourceIndicatorView?.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_compass
                        )
                    )
                }

                Orientation.Source.GPS_DELTA -> {
                    sourceIndicatorView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_gps))
                }

                else -> {
                }
            }

            sourceType = orientation.source
        }
    }
}
