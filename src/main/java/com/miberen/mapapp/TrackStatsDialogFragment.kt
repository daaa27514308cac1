/*
 * Shows summary figures for a set of tracks in a dialog. Track ids arrive as a long array under
 * "trackIds" in the fragment arguments and are copied into a list in onCreate. onCreateView then
 * queries the repository for those ids and folds the results into a count, the earliest and latest
 * time and the summed distance, shown in four text views.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.geo.DateFormatter
import app.geo.UnitFormatter
import app.layers.TrackRepository
import kotlin.math.max
import kotlin.math.min

/**
 * Dialog that shows the count, first and last date and total length of the given tracks.
 */
class TrackStatsDialogFragment : DialogFragment() {

    private val trackIds = ArrayList<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the key is absent or the array is null, trackIds stays empty. Ids are appended in
        // argument order, duplicates included.
        arguments?.takeIf { it.containsKey("trackIds") }?.let { bundle ->
            bundle.getLongArray("trackIds")?.forEach {
                trackIds.add(it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.dlg_track_stats, container, false)
        val ctx = requireContext()

        val countHead = root.findViewById<TextView>(R.id.tv_track_count)
        val startHead = root.findViewById<TextView>(R.id.tv_start_date)
        val finishHead = root.findViewById<TextView>(R.id.tv_end_date)
        val lengthHead = root.findViewById<TextView>(R.id.tv_total_length)

        val rmHelper = TrackRepository.TrackManagerFactory.getInstance(ctx)

        // When the query returns null or an empty list, the block exits before writing, so the
        // text views keep whatever text the layout gives them.
        rmHelper.queryTrackInfosForIds(trackIds)?.let { routes ->
            if (routes.isEmpty()) return@let

            // The sentinels start at the extreme Long values so that the first route sets both
            // bounds. With times 100, 300 and 200, the fold gives first 100 and last 300.
            var firstDate = Long.MAX_VALUE
            var lastDate = Long.MIN_VALUE
            var totalDistance = 0.0
            routes.forEach {
                firstDate = min(firstDate, it.time)
                lastDate = max(lastDate, it.time)
                totalDistance += it.distance
            }

            routes.size.let {
                // This is the number of routes the query returned, not the number of ids
                // requested.
                countHead.text = it.toString()
            }

            DateFormatter.formatDateTime(firstDate).let {
                startHead.text = it
            }

            DateFormatter.formatDateTime(lastDate).let {
                finishHead.text = it
            }

            totalDistance.let {
                lengthHead.text = UnitFormatter.formatDistanceInUnit(it, null).formatWithValue(ctx)
            }
        }

        return root
    }
}
