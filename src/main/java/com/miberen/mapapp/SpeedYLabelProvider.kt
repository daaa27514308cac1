package com.miberen.mapapp

import android.content.Context
import app.geo.UnitFormatter
import app.geo.Measure
import com.miberen.mapapp.ui.AxisView

/**
 * Label provider to render the labels on the Y axis as [Float] with speed option format.
 */
class SpeedYLabelProvider(private val context: Context) : AxisView.DefaultLabelProvider() {
    override fun formatLabel(value: Float): String {
        return when (value) {
            // Zero gets an empty label, unlike the x axis, which shows "0" there.
            0f -> ""
            else -> UnitFormatter.formatSpeedOption(
                value.toDouble(),
                true,
                null
            ).formatWithValue(context)
        }
    }
}
