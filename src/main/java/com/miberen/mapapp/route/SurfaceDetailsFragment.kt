/*
 * Builds surface-type statistics for the legs of the first route and shows them two ways: as a
 * per-leg sequence in a distribution path view and as a list of totals per surface type, largest
 * first. updateData gathers both lists on a background dispatcher, then returns to the main thread
 * to hand them to the view and a new adapter. accumulateDistance merges legs into mutable entries,
 * and DistanceDescComparator orders them. The adapter and the path view share surfaceStyles for
 * their colors.
 */
package com.miberen.mapapp.route

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.Measure
import app.geo.UnitFormatter
import com.miberen.mapapp.R
import com.miberen.mapapp.LocalizedStrings
import com.miberen.mapapp.views.TypeDistributionPathView

/**
 * Surface stats details.
 *
 */
class SurfaceDetailsFragment : AbstractRouteDetailsFragment() {

    /**
     * Colors keyed by surface name, shared by the path view and the list; a name with no entry
     * here is drawn red in the list (see findColor).
     */
    val surfaceStyles = listOf(
        TypeDistributionPathView.EntryStyle("gravel", Color.GRAY),
        TypeDistributionPathView.EntryStyle("paving_stones", Color.DKGRAY),
        TypeDistributionPathView.EntryStyle("compacted", Color.LTGRAY),
        TypeDistributionPathView.EntryStyle("unpaved", Color.CYAN),
        TypeDistributionPathView.EntryStyle("asphalt", Color.BLUE),
        TypeDistributionPathView.EntryStyle("missing", Color.MAGENTA)
    )

    override fun updateData() {
        // Only the first route is used; if the route, its routes or its legs are null, or there
        // are no routes, nothing runs and the previous display stays.
        viewModel.currentRoute?.routes?.firstOrNull()?.legs?.let { legs ->

            CoroutineScope(Dispatchers.Main).launch {
                // Aggregation runs on the Default dispatcher; both lists come back as a Pair so
                // the UI can be updated on Main.
                val results = withContext(Dispatchers.Default) {
                    val pathDistanceEntries = ArrayList<TypeDistributionPathView.DistanceEntry>()
                    val overallDistanceEntries = ArrayList<SurfaceTypeAndDistanceEntry>()

                    // pathDistanceEntries gets one entry per leg in route order, so repeated surface
                    // types stay separate segments. overallDistanceEntries merges them by name.
                    legs.forEach { leg ->
                        pathDistanceEntries.add(TypeDistributionPathView.DistanceEntry(leg.name ?: "missing", leg.length.toFloat()))

                        // A leg without a name is counted as "missing", which matches the magenta
                        // style entry.
                        accumulateDistance(overallDistanceEntries, leg.name ?: "missing", leg.length)
                    }

                    // Sorts by total distance, largest first: asphalt legs of 1200 and 300 (1500)
                    // come before gravel at 800.
                    overallDistanceEntries.sortWith(DistanceDescComparator())

                    Pair(pathDistanceEntries, overallDistanceEntries)
                }

                // context is null once the fragment is detached, so if that happens before the
                // work finishes, the views are left untouched.
                context?.let { ctx ->
                    typeDistView.setDataset(results.first, surfaceStyles)

                    recyclerView.adapter = SurfaceDistanceAdapter(ctx, results.second, surfaceStyles)
                }
            }
        }
    }

    /**
     * Linear search by name; an existing entry is changed in place, otherwise a new one is
     * appended in first-seen order. Example: gravel 200 then gravel 150 give one entry of 350.
     */
    private fun accumulateDistance(list: ArrayList<SurfaceTypeAndDistanceEntry>, surfaceType: String, distance: Double) {
        list.firstOrNull { it.surfaceType == surfaceType}?.let { entry ->
            entry.overallDistance += distance
        } ?: run {
            list.add(SurfaceTypeAndDistanceEntry(surfaceType, distance))
        }
    }

    private class SurfaceDistanceAdapter(
        private val ctx: Context,
        private val items: List<SurfaceTypeAndDistanceEntry>,
        private val styles: List<TypeDistributionPathView.EntryStyle>
    ) :
        RecyclerView.Adapter<SurfaceViewHolder>() {
        private val distanceFormatter = Measure()
        private val inflater = LayoutInflater.from(ctx)

        override fun onBindViewHolder(holder: SurfaceViewHolder, position: Int) {
            val item = items[position]

            holder.colorView.setBackgroundColor(findColor(item))
            holder.surfaceTypeView.text = LocalizedStrings.translate(item.surfaceType)
            holder.overallDistanceView.text = UnitFormatter.formatDistanceInUnit(item.overallDistance, distanceFormatter).formatWithValue(ctx)
        }

        private fun findColor(item: SurfaceTypeAndDistanceEntry): Int {
            // Falls back to Color.RED when no style has this surface type as its tag.
            return styles.firstOrNull { it.tag == item.surfaceType}?.color ?: Color.RED
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SurfaceViewHolder {
            return SurfaceViewHolder(inflater.inflate(R.layout.list_item_surface_distance, parent, false))
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    interface SurfaceDistance {
        val overallDistance: Double
    }

    /**
     * overallDistance is a var so accumulateDistance can add to it in place; as a data class,
     * equality and hashCode include this changing value.
     */
    private data class SurfaceTypeAndDistanceEntry(
        val surfaceType: String,
        override var overallDistance: Double
    ) : SurfaceDistance

    class DistanceDescComparator: Comparator<SurfaceDistance> {
        override fun compare(o1: SurfaceDistance, o2: SurfaceDistance): Int {
            // Arguments are swapped against natural order to sort in descending order.
            return o2.overallDistance.compareTo(o1.overallDistance)
        }
    }

    class SurfaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colorView: View = itemView.findViewById(R.id.view_surfacetype_color)
        val surfaceTypeView: TextView = itemView.findViewById(R.id.tv_surfaceType)
        val overallDistanceView: TextView = itemView.findViewById(R.id.tv_overall_distance)
    }
}
