/*
 * Fills the speed chart of a TrackDetailsFragment from MultiSegmentStats. It sets label providers
 * on the fragment's speed axis view, passes the stats points with min, max and average draw
 * configs, then adds x-axis labels from the same stats.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.core.content.ContextCompat
import app.track.MultiSegmentStats
import com.miberen.mapapp.ui.AxisView

/**
 * Coroutine to render the data for the speed chart.
 */
internal fun speedChartCoroutine(
    trackDetails: TrackDetailsFragment,
    stats: MultiSegmentStats, context: Context, alpha: Float, avgAlpha: Float
) {
    trackDetails.axisViewSpeed.apply {
        // A value of 0 is labelled "0"; any other value is formatted as a distance.
        xLabelProvider = SpeedXLabelProvider(context)
        // A value of 0 gets an empty label; any other value goes through formatSpeedOption.
        yLabelProvider = SpeedYLabelProvider(context)
        // Min and max paints share alpha, while the average paint uses avgAlpha; each draw type
        // takes its colour from its own resource.
        setData(
            stats.points,
            AxisView.DrawConfig(
                AxisView.DrawConfig.DrawType.MIN,
                trackDetails.createPaintFor(
                    ContextCompat.getColor(
                        context,
                        R.color.speed_min
                    ), alpha
                )
            ),
            AxisView.DrawConfig(
                AxisView.DrawConfig.DrawType.MAX,
                trackDetails.createPaintFor(
                    ContextCompat.getColor(
                        context,
                        R.color.speed_max
                    ), alpha
                )
            ),
            AxisView.DrawConfig(
                AxisView.DrawConfig.DrawType.AVG,
                trackDetails.createPaintFor(
                    ContextCompat.getColor(
                        context,
                        R.color.speed_avg
                    ), avgAlpha
                )
            ),
        )

        trackDetails.addXAxisLabels(this, stats)
    }
}
