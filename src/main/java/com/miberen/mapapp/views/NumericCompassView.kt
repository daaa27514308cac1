/*
 * Shows the device's compass heading as text, using the image label base with a compass icon at
 * the bottom left. While attached to a window it listens to CompassSensor and smooths each azimuth
 * with a circular mean filter. It updates the text at most once every 500 ms. Changes in sensor
 * accuracy recolor the value text.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import app.geo.CircularMeanFilter
import app.geo.CompassSensor
import app.geo.CompassSensor.OrientationListener
import app.geo.Measure
import app.geo.UnitFormatter
import com.miberen.mapapp.R

/**
 * A compass
 */
class NumericCompassView(ctx: Context, attrs: AttributeSet?) : ImageLabelView(ctx, attrs, true), OrientationListener {

    private val sensorHelper: CompassSensor = CompassSensor(ctx)
    private val measure = Measure()
    private val lowPassFilter = CircularMeanFilter(8)
    /**
     * Starting at -1 lets the first reading always pass the 500 ms check.
     */
    private var lastUpdateMillis = -1L

    init {
        bottomLeftIconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_compass))
    }

    override fun onAccuracy(accuracy: Int) {
        setValueTextColorForAccuracy(accuracy)
    }

    override fun onAzimuth(azimuth: Float, accuracy: Int) {
        val az = lowPassFilter.addAngle(azimuth)

        val ts = System.currentTimeMillis()
        // Example: readings at 0, 300 and 600 ms show the first and the third, while the filter
        // still takes every reading.
        if (ts - lastUpdateMillis > 500) {
            val degreesString = UnitFormatter.formatBearing(az, measure)
            setValue(degreesString)
            lastUpdateMillis = ts
        }
    }

    override fun onAttachedToWindow() {
        // In edit mode no sensor is started.
        // On NO_SENSOR the text shows a notice instead of a bearing.
        if (!isInEditMode && sensorHelper.startListening(this) == CompassSensor.SensorStatus.NO_SENSOR) {
            setValue("No Sensor!")
        }
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        // Stops listening on detach, pairing with the start in onAttachedToWindow.
        sensorHelper.stopListening(this)
        super.onDetachedFromWindow()
    }
}
