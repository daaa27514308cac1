/*
 * Lists the turn instructions of a stored route, chosen by the "route_id" argument, next to a map
 * child fragment. onCreate resolves the RouteStore, the id and the polyline factory. onCreateView
 * loads the route info, contour and instructions, sets the title and total distance, and zooms the
 * map to the route. Tapping an instruction slices the contour between its start and end indices,
 * adds a polyline for that span to the map's debug overlay, and zooms to the slice. The contour
 * must be loaded before any tap, because both the slice and the polyline read it.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.geo.Measure
import app.geo.UnitFormatter
import app.layers.RouteStore
import app.track.GeoPoint
import app.track.TurnInstruction
import com.miberen.views.RouteSignView

class RouteInstructionsFragment : Fragment() {

    /**
     * Stays -1 when no id argument was supplied.
     */
    private var routeId = -1L

    private lateinit var routeMan: RouteStore
    /**
     * Null until onCreateView loads it.
     */
    private var contourPoints: ArrayList<GeoPoint>? = null

    private lateinit var routingUtils: RoutePolylineFactory

    /**
     * Both ends are inclusive, so 3 and 5 copy points 3, 4 and 5. When startIndex is greater than
     * endIndex, the result is empty. The indices must fall within the contour.
     */
    private fun sliceContour(startIndex: Int, endIndex: Int): ArrayList<GeoPoint> {
        val result = ArrayList<GeoPoint>(endIndex - startIndex)
        if (startIndex <= endIndex) {
            for (i in startIndex..endIndex) {
                result.add(contourPoints!![i])
            }
        }
        return result
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView

    private class InstructionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val numberView: TextView = itemView.findViewById(R.id.tv_no)
        val textView: TextView = itemView.findViewById(R.id.tv_text)
        val distanceView: TextView = itemView.findViewById(R.id.tv_dist)
        val timeView: TextView = itemView.findViewById(R.id.tv_time)
        val intervalView: TextView = itemView.findViewById(R.id.tv_interval)
        val directionView: TextView = itemView.findViewById(R.id.tv_direction)
        val routeSignView: RouteSignView = itemView.findViewById(R.id.routesignview)
    }

    /**
     * Binds one instruction per row and hands the bound instruction to onClickCallback when its
     * row is tapped.
     */
    private class InstructionsAdapter(
        private val context: Context,
        private val inflater: LayoutInflater,
        private val instructions: List<TurnInstruction>,
        private val onClickCallback: (TurnInstruction) -> Unit
    ) : RecyclerView.Adapter<InstructionViewHolder>() {

        /**
         * A single Measure is shared by the distance text of every row.
         */
        private val formatter = Measure()

        override fun onBindViewHolder(holder: InstructionViewHolder, position: Int) {
            val instr = instructions[position]
            // Numbering is 1-based, so position 0 shows "1.".
            holder.numberView.text = "${position + 1}."
            holder.textView.text = instr.text
            holder.distanceView.text =
                UnitFormatter.formatDistanceInUnit(instr.distance, formatter).formatWithValue(context)
            holder.timeView.text = UnitFormatter.formatDurationText(instr.duration)
            // Blank when the maneuver has no display text.
            holder.directionView.text = instr.maneuver.getDisplayText(context) ?: ""
            // Shows the contour index span, for example "12 - 20".
            holder.intervalView.text = "${instr.startIndex} - ${instr.endIndex}"
            holder.routeSignView.turnInstruction = instr
            // Set again on every bind so that a recycled row reports the instruction it now shows.
            holder.itemView.setOnClickListener { onClickCallback(instr) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstructionViewHolder {
            return InstructionViewHolder(inflater.inflate(R.layout.listitem_route_instruction, parent, false))
        }

        override fun getItemCount(): Int = instructions.size
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireContext()
        routeMan = RouteStore.getInstance(ctx)
        // Falls back to -1 when there are no arguments or the key is absent.
        routeId = arguments?.getLong("route_id", -1) ?: -1
        routingUtils = RoutePolylineFactory(ctx)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.frag_route_instructions, container, false)
        recyclerView = v.findViewById(android.R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        val ctx = requireContext()
        val tvRouteDist = v.findViewById<TextView>(R.id.tv_route_dist)

        val routeInfo = routeMan.getRouteInfo(routeId)
        // Loaded here because sliceContour and the click callback read it later.
        contourPoints = routeMan.getContour(routeId)

        // Formatted without a Measure, unlike the row distances.
        tvRouteDist.text = UnitFormatter.formatDistanceInUnit(routeInfo!!.distance, null).formatWithValue(ctx)

        // The title changes only when the name has non-blank text.
        if (!routeInfo.name.isNullOrBlank()) {
            activity?.setTitle(routeInfo.name)
        }

        emptyView = v.findViewById(android.R.id.empty)

        // When there are no instructions, no adapter is set and the list stays empty.
        routeMan.getInstructions(routeId)?.let { list ->
            val mapFragment = childFragmentManager.findFragmentById(R.id.map_fragment) as AnimatedMapViewFragment
            // Shows the whole route before any instruction is tapped.
            mapFragment.zoomToRoute(routeId)

            // The callback captures mapFragment, so each tap draws on and zooms the same child
            // map.
            val adapter = InstructionsAdapter(
                context = ctx,
                inflater = requireActivity().layoutInflater,
                instructions = list,
                onClickCallback = { instruction ->
                    val slice = sliceContour(instruction.startIndex, instruction.endIndex)
                    val debugPl = routingUtils.buildOverlay(
                        contourPoints!!,
                        instruction.startIndex,
                        instruction.endIndex
                    )
                    mapFragment.routeDebugOverlay.addGdObject(debugPl)
                    mapFragment.zoomToSegment(slice)
                }
            )

            recyclerView.adapter = adapter
        }

        return v
    }
}
