/*
 * Shows the turn instructions of the first route in the activity's shared route result as a
 * numbered list. onCreateView inflates the layout and sets a listener on the expander that closes
 * the instructions on the map fragment. It then attaches an adapter only when a successful result
 * has a first route with non-null instructions. The adapter fills one row per TurnInstruction
 * through a view holder that caches the row's child views. The instruction formatter is shut down
 * in onDestroy.
 */
package app.route

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.track.TurnInstruction

import com.miberen.mapapp.R
import com.miberen.mapapp.view.ExpandableTitledLinearLayout
import com.miberen.views.RouteSignView

import app.geo.Measure
import app.geo.UnitFormatter
import navigation.InstructionFormatter

/**
 * Fragment to show the turn-by-turn instructions for a route.
 */
class RouteInstructionFragment : Fragment() {

    /**
     * activityViewModels scopes this to the hosting activity, so the fragment reads the same route
     * result that other fragments of that activity share.
     */
    private val viewModel: RouteViewModel by activityViewModels()
    private val instructionFormatter: InstructionFormatter = InstructionFormatter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_route_instructions, container, false)
        val ctx = requireContext()

        val expander = view.findViewById<ExpandableTitledLinearLayout>(R.id.expander)
        // The new expanded value is ignored, so both expanding and collapsing close the
        // instructions on the fragment tagged "frag_calc_route_on_map". The safe cast turns a
        // missing tag or another fragment type into a no-op.
        expander.expandedStateChangedListener = object : ExpandableTitledLinearLayout.ExpandedStateChangedListener2 {
            override fun onExpandedStateChanged(expanded: Boolean) {
                (parentFragmentManager.findFragmentByTag("frag_calc_route_on_map") as? CalculateRouteOnMapFragment)?.closeInstructions()
            }
        }

        val recycler = view.findViewById<RecyclerView>(R.id.recyclerView)
        recycler.layoutManager = LinearLayoutManager(ctx)

        // This is read once, when the view is created, so a route that arrives later is shown only
        // after the view is recreated.
        val result = viewModel.currentRoute
        // A null or failed result, an empty route list or null instructions all leave the list
        // without an adapter, so it shows no rows.
        if (result != null && result.isSuccess) {
            result.routes.firstOrNull()?.let { route ->
                route.instructions?.let { instructions ->
                    recycler.adapter = InstructionAdapter(ctx, instructions) {

                    }
                }
            }
        }

        return view
    }

    override fun onDestroy() {
        // The formatter lives as long as the fragment rather than its view, so it is released here
        // and not in onDestroyView.
        instructionFormatter.shutdown()
        super.onDestroy()
    }

    private class InstructionAdapter(
        private val context: Context,
        private val instructions: List<TurnInstruction>,
        private val onItemClick: (TurnInstruction) -> Unit
    ) : RecyclerView.Adapter<InstructionViewHolder>() {

        /**
         * One Measure is created per adapter and reused to format the distance of every row.
         */
        private val distanceFormatter = Measure()
        private val inflater = LayoutInflater.from(context)

        override fun onBindViewHolder(holder: InstructionViewHolder, position: Int) {
            val ins = instructions[position]

            // Positions start at zero, so the first row is labelled "1".
            holder.noView.text = "${position + 1}"
            holder.textView.text = ins.text
            holder.distanceView.text = UnitFormatter.formatDistanceInUnit(ins.distance2, distanceFormatter).formatWithValue(context)
            holder.timeView.text = UnitFormatter.formatDurationText(ins.duration)
            // A null display text becomes an empty string, so a recycled row never keeps the
            // direction of the instruction it showed before.
            holder.directionView.text = ins.maneuver.getDisplayText(context) ?: ""
            // For example, startIndex 3 and endIndex 7 show as "3 - 7".
            holder.intervalView.text = "${ins.startIndex} - ${ins.endIndex}"
            holder.signView.turnInstruction = ins

            // The listener is set again on every bind, so a recycled row reports the instruction
            // currently bound to it.
            holder.itemView.setOnClickListener {
                onItemClick(ins)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstructionViewHolder {
            val view = inflater.inflate(R.layout.list_item_route_instruction, parent, false)
            return InstructionViewHolder(view)
        }

        override fun getItemCount(): Int {
            return instructions.size
        }
    }

    /**
     * Child views are looked up once per holder, so binding a row does not repeat findViewById.
     */
    private class InstructionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val noView: TextView = itemView.findViewById(R.id.tv_no)
        val textView: TextView = itemView.findViewById(R.id.tv_text)
        val distanceView: TextView = itemView.findViewById(R.id.tv_dist)
        val timeView: TextView = itemView.findViewById(R.id.tv_time)
        val intervalView: TextView = itemView.findViewById(R.id.tv_interval)
        val directionView: TextView = itemView.findViewById(R.id.tv_direction)
        val signView: RouteSignView = itemView.findViewById(R.id.routesignview)
    }
}
