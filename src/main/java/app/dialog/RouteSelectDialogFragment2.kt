/*
 * Lists stored routes of itemType 0 in a RecyclerView and lets the user send one to a
 * TrackingControlActivity host. Without an order location in the arguments, the newest 25 are
 * shown. With one, each route's first point is measured against it, and the distance is stored as
 * an extra on the Marker. The list is then sorted by that extra and cut to 25. Loading runs on the
 * IO dispatcher inside the view lifecycle scope. The main thread then hides the progress view and
 * binds RouteAdapter, whose rows read the same extra to show a distance.
 */
package app.dialog

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.DistanceRenderer
import com.miberen.mapapp.P2PRouteListFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.TrackingControlActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layers.RouteStore
import app.track.Marker
import androidx.fragment.app.DialogFragment
import app.geo.DateFormatter
import util.DialogUtils
import app.geo.GeoDistance
import app.geo.Measure
import app.geo.UnitFormatter

/**
 * Dialog for selecting a route, optionally ordered by the distance to a given location.
 */
class RouteSelectDialogFragment2 : DialogFragment() {

    /**
     * These views are assigned in onCreateView before loadRouteInfos starts, because its coroutine
     * writes to them.
     */
    private lateinit var tvTitle: TextView

    private lateinit var containerProgress: View

    private lateinit var recyclerView: RecyclerView

    /**
     * Null when the arguments lack KEY_ORDER_LOCATION; in that case the plain newest-first query
     * is used.
     */
    private var orderLocation: Location? = null

    /**
     * Maximum number of routes listed. One branch passes it as the query limit string "25"; the
     * other applies it with take.
     */
    private val limit = 25

    private val helper by lazy { GeoDistance() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            orderLocation = it.getParcelable(KEY_ORDER_LOCATION)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.dlg_route_select, container, false)
        val ctx = requireContext()

        tvTitle = root.findViewById(R.id.tvTitle)
        containerProgress = root.findViewById(R.id.container_progress)
        recyclerView = root.findViewById(R.id.recyclerview)

        val llm = LinearLayoutManager(ctx)
        recyclerView.layoutManager = llm
        recyclerView.addItemDecoration(DividerItemDecoration(ctx, llm.orientation))

        // Runs after the views above are bound. Its scope belongs to this view, so loading is
        // cancelled if the view is destroyed.
        loadRouteInfos()

        root.findViewById<Button>(R.id.bt_route_manager).setOnClickListener {
            val intent = Intent(activity, P2PRouteListFragmentActivity::class.java)
            startActivity(intent)

            closeDialog()
        }

        root.findViewById<Button>(R.id.bt_cancel).setOnClickListener { closeDialog() }

        return root
    }

    /**
     * Closes this dialog instance.
     */
    private fun closeDialog() {
        DialogUtils.dismissDialog(this)
    }

    private fun loadRouteInfos() {
        val ctx = requireContext()
        val routeStore = RouteStore.get(ctx)

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val routeInfos  = withContext(Dispatchers.IO) {
                val ol = orderLocation
                if (ol == null) {
                    // Newest first by _id, with the limit applied in the query itself.
                    routeStore.queryRoutes("itemType=?", arrayOf("0"), "_id DESC", "$limit")
                } else {
                    val list = mutableListOf<Marker>()
                    // Every matching route is fetched here because the distance order is only
                    // known after measuring each one. Routes without a first point are left out.
                    routeStore.queryRoutes("itemType=?", arrayOf("0"), "_id DESC", null).forEach { g ->
                        val startLoc = routeStore.firstPoint(g.id)
                        if (startLoc != null) {
                            g.putExtra(EXTRA_ROUTE_DIST, helper.distance(startLoc, ol))
                            list.add(g)
                        }

                        // The list is sorted with the comparator on the stored distance extra, so
                        // the 25 kept below are the first ones in that order.
                        list.sortWith(DistanceRenderer.DistanceDoubleComparator(EXTRA_ROUTE_DIST))
                    }

                    list.take(limit)
                }
            }

            // Hidden in every outcome, including an empty result.
            containerProgress.visibility = View.GONE

            // A null context means the fragment was detached during loading, and the result is
            // then not shown.
            context?.let {
                if (routeInfos.isEmpty()) {
                    // With no routes, the title itself shows the empty message and no adapter is
                    // set.
                    tvTitle.setText(R.string.route_create_no_routes)
                } else {
                    recyclerView.adapter = RouteAdapter(it, layoutInflater, routeInfos) { route ->
                        activity?.let {
                            // A route is only sent, and the dialog only closed, when the hosting
                            // activity is a TrackingControlActivity.
                            if (it is TrackingControlActivity)  {
                                it.sendRoute(route.id)
                                closeDialog()
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {

        private const val KEY_ORDER_LOCATION = "orderLoc"

        private const val EXTRA_ROUTE_DIST = "dist"
    }

    private class RouteViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val timeView: TextView = v.findViewById(R.id.time)
        val nameView: TextView = v.findViewById(R.id.name)
        val descView: TextView = v.findViewById(R.id.desc)
        val lengthView: TextView = v.findViewById(R.id.tvLength)
        val distanceView: TextView = v.findViewById(R.id.tvDistance)
    }

    private class RouteAdapter(private val context: Context, private val inflater: LayoutInflater, private val routeInfos: List<Marker>, private val onRouteClick: (Marker) -> Unit) : RecyclerView.Adapter<RouteViewHolder>() {

        /**
         * A single Measure is passed to UnitFormatter for both the length and the distance text.
         */
        private val formatter = Measure()

        override fun onBindViewHolder(holder: RouteViewHolder, position: Int) {
            val routeInfo = routeInfos[position]
            holder.timeView.text = DateFormatter(context).formatTime(routeInfo.time)
            holder.nameView.text = routeInfo.name

            val desc = routeInfo.description
            // A null or blank description hides the row's description view.
            if (desc.isNullOrBlank()) {
                holder.descView.visibility = View.GONE
            } else {
                holder.descView.text = desc
                holder.descView.visibility = View.VISIBLE
            }

            // Only routes measured against the order location carry this extra. The view is shown
            // whenever the extra exists, but its text is set only when the value is a Double.
            if (routeInfo.hasExtra(EXTRA_ROUTE_DIST)) {
                val dist = routeInfo.getExtra(EXTRA_ROUTE_DIST)
                if (dist != null && dist is Double) {
                    val txt = UnitFormatter.formatDistanceInUnit(dist, formatter).formatWithValue(context)
                    holder.distanceView.text = context.getString(R.string.dist_from_orig, txt)
                }

                holder.distanceView.visibility = View.VISIBLE
            } else {
                holder.distanceView.visibility = View.GONE
            }

            holder.lengthView.text = UnitFormatter.formatDistanceInUnit(routeInfo.distance, formatter).formatWithValue(context)

            // The listener is replaced on each bind, so a recycled row reports the route it
            // currently shows.
            holder.itemView.setOnClickListener { onRouteClick(routeInfo) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder {
            val view = inflater.inflate(R.layout.listitem_route_select, parent, false)
            return RouteViewHolder(view)
        }

        override fun getItemCount(): Int {
            return routeInfos.size
        }
    }
}
