package com.miberen.mapapp

import android.content.Context
import app.geo.UnitFormatter
import app.geo.Measure
import com.miberen.mapapp.ui.AxisView

/**
 * Label provider to render the labels to the Y axis as [Float] with plus minus format.
 */
class AccYLabelProvider(private val context: Context) : AxisView.DefaultLabelProvider() {
    /**
     * No zero case: zero is formatted too, unlike SpeedYLabelProvider, which returns an empty
     * label.
     */
    override fun formatLabel(value: Float): String =
        UnitFormatter.formatPlusMinus(
            value,
            null
        ).formatWithValue(context)
}
