package com.miberen.mapapp

import android.content.Context
import app.geo.UnitFormatter
import app.geo.Measure
import com.miberen.mapapp.ui.AxisView

/**
 * Label provider to render the labels to the X axis as [Float] with distance format.
 */
class AccXLabelProvider(private val context: Context) : AxisView.DefaultLabelProvider() {
    override fun formatLabel(value: Float): String {
        return when (value) {
            // Exact zero shows "0" without unit; formatting matches SpeedXLabelProvider.
            0f -> {
                "0"
            }
            else -> {
                UnitFormatter.formatDistanceInUnit(
                    value.toDouble(),
                    null
                ).formatWithValue(context)
            }
        }
    }
}
