/*
 * Fills the accuracy chart of a TrackDetailsFragment from MultiSegmentStats. It sets label
 * providers on the fragment's accuracy axis view, passes the accuracy points with min, max and
 * average draw configs, then adds x-axis labels from the same stats.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.core.content.ContextCompat
import app.track.MultiSegmentStats
import com.miberen.mapapp.ui.AxisView

/**
 * Coroutine to render the data for the accuracy chart.
 */
internal fun accChartCoroutine(
    trackDetails: TrackDetailsFragment, stats: MultiSegmentStats, context: Context,
    alpha: Float, avgAlpha: Float
) {
    trackDetails.axisViewAcc.apply {
        // A value of 0 is labelled "0"; any other value is formatted as a distance.
        xLabelProvider = AccXLabelProvider(context)
        // Values are formatted with the plus/minus formatter.
        yLabelProvider = AccYLabelProvider(context)

        // Min and max paints share alpha, while the average paint uses avgAlpha; each draw type
        // takes its colour from its own resource.
        setData(
            stats.accuracyPoints,
            AxisView.DrawConfig(
                AxisView.DrawConfig.DrawType.MIN,
                trackDetails.createPaintFor(
                    ContextCompat.getColor(
                        context,
                        R.color.acc_min
                    ), alpha
                )
            ),
            AxisView.DrawConfig(
                AxisView.DrawConfig.DrawType.MAX,
                trackDetails.createPaintFor(
                    ContextCompat.getColor(
                        context,
                        R.color.acc_max
                    ), alpha
                )
            ),
            AxisView.DrawConfig(
                AxisView.DrawConfig.DrawType.AVG,
                trackDetails.createPaintFor(
                    ContextCompat.getColor(
                        context,
                        R.color.acc_avg
                    ), avgAlpha
                )
            )
        )

        // Runs after setData.
        trackDetails.addXAxisLabels(this, stats)
    }
}
