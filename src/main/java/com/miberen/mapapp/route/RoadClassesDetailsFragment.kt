/*
 * Shows how the first route's length splits across road classes. The bar view gets one entry per
 * segment in travel order, while the list gets one row per road class with its summed length.
 * Segment data is built on a background dispatcher and handed to both views on the main thread.
 * Road classes are matched to colors through the tag of each EntryStyle.
 */
package com.miberen.mapapp.route

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.geo.Measure
import app.geo.UnitFormatter
import com.miberen.mapapp.LocalizedStrings
import com.miberen.mapapp.R
import com.miberen.mapapp.views.TypeDistributionPathView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RoadClassesDetailsFragment : AbstractRouteDetailsFragment() {

    /**
     * Tags are compared with segment names, and a road class without an entry here is drawn red in
     * the list.
     */
    val roadClassStyles = listOf(
        TypeDistributionPathView.EntryStyle("service", Color.GRAY),
        TypeDistributionPathView.EntryStyle("living_street", Color.DKGRAY),
        TypeDistributionPathView.EntryStyle("path", Color.LTGRAY),
        TypeDistributionPathView.EntryStyle("footway", Color.parseColor("#33cccc")),
        TypeDistributionPathView.EntryStyle("residential", Color.BLUE),
        TypeDistributionPathView.EntryStyle("secondary", Color.MAGENTA),
        TypeDistributionPathView.EntryStyle("tertiary", Color.GREEN),
        TypeDistributionPathView.EntryStyle("unclassified", Color.WHITE),
        TypeDistributionPathView.EntryStyle("track", Color.parseColor("#3333cc")),
        TypeDistributionPathView.EntryStyle("cycleway", Color.parseColor("#33cc33"))
    )

    override fun updateData() {
        // Nothing is shown when there is no current route, no routes, an empty route list or no
        // segments, and only the first route is used.
        viewModel.currentRoute?.let { rr ->
            rr.routes?.let {
                it.firstOrNull()?.let { route ->
                    route.segments?.let { legs ->
                        CoroutineScope(Dispatchers.Main)
                            .launch {
                                val (pathDistanceEntries, overallDistanceEntries) = withContext(Dispatchers.Default) {
                                    val pathDistanceEntries = ArrayList<TypeDistributionPathView.DistanceEntry>()
                                    val overallDistanceEntries = ArrayList<RoadClassAndDistanceEntry>()

                                    for (leg in legs) {
                                        // A segment without a name is counted under "missing".
                                        pathDistanceEntries.add(TypeDistributionPathView.DistanceEntry(leg.name ?: "missing", leg.length.toFloat()))

                                        // Example: segments residential 100, path 50 and
                                        // residential 30 give three bar entries but two list rows,
                                        // residential 130 and path 50.
                                        accumulateDistance(overallDistanceEntries, leg.name ?: "missing", leg.length)
                                    }

                                    // Ordered with the comparator shared with
                                    // SurfaceDetailsFragment, which is why the entry type
                                    // implements its SurfaceDistance interface.
                                    overallDistanceEntries.sortWith(SurfaceDetailsFragment.DistanceDescComparator())

                                    Pair(pathDistanceEntries, overallDistanceEntries)
                                }

                                // Skipped if the fragment has lost its context while the work ran
                                // in the background.
                                context?.let {
                                    typeDistView.setDataset(pathDistanceEntries, roadClassStyles)
                                    recyclerView.adapter = RoadClassAdapter(it, overallDistanceEntries, roadClassStyles)
                                }
                            }
                    }

                }
            }
        }
    }

    /**
     * A linear search keeps each road class in the list once: a match is updated in place, and
     * otherwise a new entry is appended.
     */
    private fun accumulateDistance(list: ArrayList<RoadClassAndDistanceEntry>, roadClass: String, distance: Double) {
        for (entry in list) {
            if (entry.roadClass == roadClass) {
                entry.overallDistance += distance
                return
            }
        }
        list.add(RoadClassAndDistanceEntry(roadClass, distance))
    }

    /**
     * overallDistance is mutable so that accumulateDistance can add to an existing entry.
     */
    private data class RoadClassAndDistanceEntry(
        val roadClass: String,
        override var overallDistance: Double
    ) : SurfaceDetailsFragment.SurfaceDistance

    /**
     * Reuses the row layout and view holder of SurfaceDetailsFragment, showing a color swatch, the
     * translated road class name and its formatted total length.
     */
    private class RoadClassAdapter(
        private val context: Context,
        private val items: List<RoadClassAndDistanceEntry>,
        private val styles: List<TypeDistributionPathView.EntryStyle>
    ) : RecyclerView.Adapter<SurfaceDetailsFragment.SurfaceViewHolder>() {

        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SurfaceDetailsFragment.SurfaceViewHolder {
            return SurfaceDetailsFragment.SurfaceViewHolder(inflater.inflate(R.layout.list_item_type_distance, parent, false))
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: SurfaceDetailsFragment.SurfaceViewHolder, position: Int) {
            val data = items[position]

            holder.colorView.setBackgroundColor(getItemColor(data))
            holder.surfaceTypeView.text = LocalizedStrings.translate(data.roadClass)
            holder.overallDistanceView.text = UnitFormatter.formatDistanceInUnit(data.overallDistance, formatter).formatWithValue(context)
        }

        private fun getItemColor(data: RoadClassAndDistanceEntry): Int {
            for (style in styles) {
                if (style.tag == data.roadClass) return style.color
            }
            return Color.RED
        }

        /**
         * One Measure instance serves every row this adapter formats.
         */
        private val formatter: Measure = Measure()
    }

}
