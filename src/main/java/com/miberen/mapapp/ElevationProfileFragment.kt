/*
 * Shows, as a dialog, an elevation profile that is loaded by id from ElevationDatabase. An
 * optional stats row shows distance, min/max altitude, and gain/loss. onCreateView reads both
 * arguments and starts the load. The load runs on the IO dispatcher, and the data set is handed to
 * ElevationProfileView with a listener. When the data is ready, that listener fills the text
 * views, or only redraws if the data set is empty or stats are hidden.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.geo.UnitFormatter
import app.layers.ElevationDatabase
import app.track.ElevationDataSet
import com.miberen.mapapp.ui.ElevationProfileView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class ElevationProfileFragment : DialogFragment() {

    private lateinit var elevView: ElevationProfileView
    private lateinit var tvDist: TextView
    private lateinit var tvAltMinMax: TextView
    private lateinit var tvGainLoss: TextView
    /**
     * Defaults to true when ARG_SHOW_NUMS is absent.
     */
    private var showNums = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_elevation_profile, container, false)
        elevView = v.findViewById(R.id.elevView)
        tvDist = v.findViewById(R.id.track_distance)
        tvAltMinMax = v.findViewById(R.id.track_alt_min_max)
        tvGainLoss = v.findViewById(R.id.track_alt_gain_loss)
        with(arguments) {
            if (this != null) {
                if (containsKey(ARG_ELEV_ID)) {
                    // Starting the load before showNums is read is harmless here. Dispatchers.Main
                    // posts the coroutine body, so it runs after onCreateView returns.
                    fetchElevationAndDraw(this.getLong(ARG_ELEV_ID))
                }
                if (containsKey(ARG_SHOW_NUMS)) {
                    showNums = getBoolean(ARG_SHOW_NUMS)
                }
            }
        }
        if (!showNums) {
            // Hides the whole stats row instead of the three text views one by one.
            v.findViewById<View>(R.id.stats_ll).visibility = View.GONE
        }

        return v
    }

    private fun fetchElevationAndDraw(elevId: Long) {
        // Without an attached context, no profile is loaded and the view stays empty.
        val ctx = context ?: return

        CoroutineScope(Dispatchers.Main).launch {
            val elevationDataSet = withContext(Dispatchers.IO) {
                ElevationDatabase.getInstance(ctx).loadProfileById(elevId)
            }
            // When no profile matches the id, the view keeps no data set.
            if (elevationDataSet != null) {
                elevView.setDataSet(elevationDataSet, object : ElevationDataSet.DataSetListener {
                    override fun onDataReady(eds: ElevationDataSet) {
                        if (!eds.hasData() || !showNums) {
                            elevView.invalidate()
                            return
                        }
                        tvDist.text = UnitFormatter.formatDistanceInUnit(eds.totalDistance, null).formatWithValue(ctx)
                        // Shows the formatted minimum and maximum altitudes, joined by " / ".
                        tvAltMinMax.text = StringUtils.join(
                                UnitFormatter.formatAltitude(eds.minAlt, null).formatWithValue(ctx),
                                " / ", UnitFormatter.formatAltitude(eds.maxAlt, null).formatWithValue(ctx)
                        )
                        // Each arrow symbol is placed before its formatted value, with a space
                        // separating gain from loss.
                        tvGainLoss.text = StringUtils.join(
                                "\u2197",
                                UnitFormatter.formatAltitude(eds.gain, null).formatWithValue(ctx),
                                " ",
                                "\u2198",
                                UnitFormatter.formatAltitude(eds.loss, null).formatWithValue(ctx)
                        )
                        elevView.invalidate()
                    }

                    override fun onError() {
                        // do nothing
                    }

                })
            }
        }
    }

    /**
     * Argument keys read in onCreateView.
     */
    companion object {
        const val ARG_ELEV_ID = "elevId"
        const val ARG_SHOW_NUMS = "showNums"
    }
}
