/*
 * Base compass view that turns sensor callbacks into orientation updates and can draw an accuracy
 * warning strip along its bottom edge. A CompassSensor is created at construction only when
 * registerSensorListener is true; it starts listening when the view is attached and stops on
 * detach. Each azimuth reading goes through an Orientation helper before it reaches the subclass's
 * setOrientation. Accuracy changes set the label that drawLabel paints.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.SensorManager
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.geo.CompassSensor
import app.geo.Measure
import app.track.Orientation
import com.miberen.mapapp.R

abstract class BaseCompassView(ctx: Context, attrs: AttributeSet?, protected var registerSensorListener: Boolean) : View(ctx, attrs), CompassController, CompassSensor.OrientationListener {

    protected val mainMarkerColor: Int
    protected val mainMarkerNorthColor: Int

    private val orientationHelper = Orientation(Orientation.Source.MAG_SENSOR)
    var hasActiveTarget: Boolean = false
    private var animated: Boolean = false
    var sourceIndicatorView: ImageView? = null

    protected var acc: Int

    private var compassSensor: CompassSensor? = null

    private val textPaint: TextPaint

    init {
        mainMarkerColor = ContextCompat.getColor(context, R.color.compass_main_marker)
        mainMarkerNorthColor = ContextCompat.getColor(context, R.color.compass_main_marker_north)
        acc = -1

        if (attrs != null) {
            // This runs before the sensor check below, so an XML registerSensorListener attribute
            // overrides the constructor argument.
            readAttributes(attrs)
        }

        val p = TextPaint()
        p.isAntiAlias = true
        p.style = Paint.Style.FILL
        p.color = Color.parseColor("#ffeeeeee")
        p.textSize = ctx.resources.getDimension(R.dimen.compass_label_text_size)
        textPaint = p

        if (registerSensorListener) {
            compassSensor = CompassSensor(context)
        }
    }

    override fun setDestinationEnabled(enabled: Boolean): Boolean {
        // Returns true only when the flag actually changed; passing the current value returns
        // false and leaves state as it is.
        return if (hasActiveTarget != enabled) {
            hasActiveTarget = enabled
            true
        } else {
            false
        }
    }

    private var layout: StaticLayout? = null
    private var layoutText: String? = null
    private var layoutWidth: Int = 0

    private var label: String? = null

    private fun readAttributes(set: AttributeSet) {
        val ta = context.obtainStyledAttributes(set, R.styleable.CompassView)
        registerSensorListener = ta.getBoolean(R.styleable.CompassView_registerSensorListener, registerSensorListener)
        ta.recycle()
    }

    /**
     * @see [CompassSensor.OrientationListener.onAccuracy]
     */
    override fun onAccuracy(accuracy: Int) {
        setAccuracy(accuracy)
        // hasDestination reports the animated flag, so a redraw is posted only while not animated;
        // postInvalidate can be called from any thread.
        if (!hasDestination()) {
            postInvalidate()
        }
    }

    /**
     * Sets the orientation of the compass.
     */
    override fun onAzimuth(azimuth: Float, accuracy: Int) {
        // The raw azimuth and accuracy go through the Orientation helper, and the subclass
        // receives its result.
        val orientation = orientationHelper.setReading(azimuth, accuracy)
        setOrientation(orientation)
        if (!hasDestination()) {
            postInvalidate()
        }
    }

    abstract override fun setOrientation(orientation: Orientation)

    abstract override fun setCourseToDestination(course: Float)

    override fun hasDestination() = animated

    open fun setAnimated(animated: Boolean) {
        this.animated = animated
    }

    override fun setDistanceLabel(dValue: Measure) {
        //do nothing
    }

    override fun isMilMode() = registerSensorListener

    fun drawLabel(c: Canvas) {
        // Nothing is drawn while there is no label, which is the case at high accuracy.
        val theLabel = label ?: return
        val sLayout = buildLayout(width, theLabel)
        if (sLayout != null) {
            val w = width.toFloat()
            val h = height.toFloat()

            textPaint.color = DistanceLabel.getColorForAccuracy(acc)
            val tH = sLayout.height
            // The strip sits at the bottom edge: for a view 200 px tall and a layout 30 px tall,
            // yPos is 170, the rectangle spans 165 to 200 and the text starts at 168.
            val yPos = h - tH

            c.drawRect(0f, yPos - 5f, w, h, textPaint)

            // The same paint has just filled the strip in the accuracy colour, so it is reset to
            // the text colour before the layout is drawn.
            textPaint.color = Color.parseColor("#ffeeeeee")
            c.save()
            c.translate(0f, yPos - 2)

            sLayout.draw(c)
            c.restore()
        }
    }

    override fun onAttachedToWindow() {
        if (!isInEditMode && registerSensorListener) {
            // A missing sensor object is treated like NO_SENSOR, which sets the warning label; in
            // edit mode the sensor is not used at all.
            val status = compassSensor?.startListening(this) ?: CompassSensor.SensorStatus.NO_SENSOR

            if (status == CompassSensor.SensorStatus.NO_SENSOR) {
                label = "No Sensor!"
            }
        }
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        // compassSensor is null when no listener was registered, so this is then a no-op.
        compassSensor?.stopListening(this)
        super.onDetachedFromWindow()
    }

    private fun buildLayout(w: Int, t: String): StaticLayout? {
        val currTxt = layoutText

        // The StaticLayout is cached and rebuilt only when the width or the text differs from the
        // last build.
        if (layout == null || layoutWidth != w || currTxt == null || currTxt != t) {
            // Text wider than the view is ellipsized in the middle, with the view width as the
            // ellipsis limit.
            layout = StaticLayout(
                t, 0, t.length,
                textPaint,
                w,
                Layout.Alignment.ALIGN_CENTER,
                1f,
                1f,
                true,
                TextUtils.TruncateAt.MIDDLE, w
            )

            layoutText = t
            layoutWidth = w
        }

        return layout
    }

    /**
     * Sets the current accuracy.
     */
    open fun setAccuracy(accuracy: Int) {
        if (accuracy != acc) {
            acc = accuracy
            // Only SENSOR_STATUS_ACCURACY_HIGH clears the label; every other status gets its text
            // from DistanceLabel.getAccuracyLabel.
            val theLabel = if (acc != SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                DistanceLabel.getAccuracyLabel(context, acc)
            } else {
                null
            }
            this.label = theLabel
        }
    }
}
