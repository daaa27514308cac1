/*
 * Shows a dialog listing waypoints of itemType 0 and hands the one the user taps to the host
 * activity. onCreate reads mode, limit, an optional ordering location and a request code from the
 * arguments; onCreateView binds the views and starts loadWaypointsAsync, which queries
 * WaypointStore on the IO dispatcher and fills the RecyclerView back on the main thread. Without a
 * location the highest _id values come first; with one, only nearby waypoints are kept, each
 * tagged with a dist extra that the adapter displays. The mode decides what a tap and the add
 * button do.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.geo.AppLog
import app.geo.BitmapCache
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.GeoDistance
import app.geo.Measure
import app.geo.UnitFormatter
import app.layers.WaypointStore
import app.track.GeoPoint
import app.track.Waypoint
import com.miberen.mapapp.DistanceRenderer
import com.miberen.mapapp.ItemActionListener.ItemKind
import com.miberen.mapapp.OnIdsChangedListener
import com.miberen.mapapp.R
import com.miberen.mapapp.TrackingControlActivity
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.WaypointListFragmentActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WaypointSelectDialogFragment : DialogFragment() {

    private lateinit var tvTitle: TextView
    private lateinit var containerProgress: View
    private lateinit var recyclerView: RecyclerView

    /**
     * 0 sends a tapped waypoint to TrackingControlActivity and shows the add button; 1 reports its
     * id through OnIdsChangedListener and hides the button; other values only close the dialog on
     * tap.
     */
    private var mode = 0
    /**
     * Used both as the SQL limit string in the unordered query and as the take count after
     * distance sorting.
     */
    private var waypointLimit = 25
    private var orderLocation: Location? = null
    /**
     * Passed back unchanged to onIdsChanged so the activity can tell which request the selection
     * answers.
     */
    private var reqCode = 0
    /**
     * Built on first use, which happens only when an ordering location was supplied.
     */
    private val helper: GeoDistance by lazy {
        GeoDistance()
    }

    private class WaypointViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val time: TextView = itemView.findViewById(R.id.time)
        val name: TextView = itemView.findViewById(R.id.name)
        val desc: TextView = itemView.findViewById(R.id.desc)
        val altitude: TextView = itemView.findViewById(R.id.tvAltitude)
        val distance: TextView = itemView.findViewById(R.id.tvDistance)
    }

    private class WaypointAdapter(
            private val ctx: Context,
            private val inflater: LayoutInflater,
            private val waypoints: List<Waypoint>,
            private val cb: (Waypoint) -> Unit
    ) : RecyclerView.Adapter<WaypointViewHolder>() {
        private val formatter = Measure()
        private val database: WaypointStore = WaypointStore.getInstance(ctx)
        private val iconHelper: IconFactory = IconFactory(ctx)
        private val photoCache: BitmapCache = BitmapCache(ctx)

        /**
         * Only the first stored photo is considered; its file must still exist, but the bitmap
         * itself is looked up in photoCache by waypoint id, not by path. Returns true only when a
         * cached bitmap was actually set, so the caller can fall back to the symbol icon.
         */
        private fun bindPhoto(wayPoint: Waypoint, imgView: ImageView): Boolean {
            database.findPhotos(wayPoint.id)
                    .let {
                        if (it.isNotEmpty()) {
                            val photo = it.first()
                            val file = File(photo.fPath)
                            AppLog.debugLog("${wayPoint.name} : containsPhoto $file")
                            if (file.exists()) {
                                photoCache.get(
                                    wayPoint.id.toString()
                                )?.let {
                                    imgView.setImageBitmap(it)
                                    return true
                                }
                            }
                        }
                    }
            return false
        }

        override fun onBindViewHolder(holder: WaypointViewHolder, position: Int) {
            val wp = waypoints[position]
            // If getOrCreateSymbol returns null, the icon is not set here.
            if (!bindPhoto(wp, holder.icon)) {
                iconHelper.getOrCreateSymbol(wp.index)?.let { iconInfo ->
                    holder.icon.setImageResource(iconInfo.drawableId)
                }
            }

            holder.time.text = DateFormatter(ctx).formatTime(wp.time)
            holder.name.text = wp.name
            val desc = wp.description
            // Each branch sets visibility explicitly because holders are recycled and would
            // otherwise keep the previous row's state.
            if (desc.isNullOrBlank()) {
                holder.desc.visibility = View.GONE
            } else {
                holder.desc.visibility = View.VISIBLE
                holder.desc.text = desc
            }
            if (wp.isValid) {
                holder.altitude.text =
                        "${ctx.getString(
                            R.string.altitude
                        )}: ${UnitFormatter.formatAltitude(wp.altitude.toDouble(), formatter).formatWithValue(ctx)}"
                holder.altitude.visibility = View.VISIBLE
            } else {
                holder.altitude.visibility = View.GONE
            }

            // The location-ordered load stores dist as a Double, which is why the cast holds;
            // waypoints loaded without a location carry no dist and hide this row.
            if (wp.hasExtra("dist")) {
                val d = wp.getExtra("dist") as Double
                holder.distance.text = ctx.getString(
                        R.string.distanceFormat,
                        UnitFormatter.formatDistanceInUnit(d, formatter).formatWithValue(ctx)
                )
                holder.distance.visibility = View.VISIBLE
            } else {
                holder.distance.visibility = View.GONE
            }

            // The listener captures this row's waypoint, so rebinding a recycled holder replaces
            // it with the new one.
            holder.itemView.setOnClickListener {
                cb.invoke(wp)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WaypointViewHolder {
            val view = inflater.inflate(R.layout.item_waypoint_select, parent, false)
            return WaypointViewHolder(view)
        }

        override fun getItemCount(): Int = waypoints.size
    }

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the defaults stay: mode 0, limit 25, no ordering location and reqCode
        // 0.
        arguments?.let { args ->
            mode = args.getInt("mode", 0)
            waypointLimit = args.getInt("wp_limit", waypointLimit)
            orderLocation = args.getParcelable("orderLoc")
            reqCode = args.getInt("reqCode", 0)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_waypoint_select, container, false)

        view.apply {
            val ctx = requireContext()
            tvTitle = findViewById(R.id.tvTitle)
            tvTitle.setText(R.string.selectWaypoint)
            containerProgress = findViewById(R.id.container_progress)
            recyclerView = findViewById(R.id.recyclerview)
            val layoutMgr = LinearLayoutManager(ctx)
            recyclerView.layoutManager = layoutMgr
            recyclerView.addItemDecoration(DividerItemDecoration(ctx, layoutMgr.orientation))
            // Called only after tvTitle, containerProgress and recyclerView are assigned, since
            // the coroutine touches these lateinit fields when it finishes.
            loadWaypointsAsync()

            val btnAdd: Button = findViewById(R.id.btnAdd)
            btnAdd.setText(R.string.addWaypoint)
            if (mode == 0) {
                btnAdd.setOnClickListener {
                    val i = Intent(requireContext(), WaypointListFragmentActivity::class.java)
                    startActivity(i)
                    closeDialog()
                }
            } else {
                btnAdd.visibility = View.GONE
            }

            val btnClose: Button = findViewById(R.id.btnClose)
            btnClose.setOnClickListener {
                closeDialog()
            }
        }

        return view
    }

    private fun closeDialog() {
        DialogHelper.removeFragment(this)
    }

    private fun loadWaypointsAsync() {
        val ctx = requireContext()
        val db = WaypointStore.getInstance(ctx)
        // The query runs on the IO dispatcher and the result is consumed on the main thread, where
        // touching views is allowed.
        CoroutineScope(Dispatchers.Main).launch {
            val waypoints = withContext(Dispatchers.IO) {
                val ol = orderLocation
                if (ol == null) {
                    // Newest rows by _id, limited in SQL so no distance work is needed.
                    db.queryWaypoints(
                            "itemType=?",
                            arrayOf("0"),
                            "_id DESC",
                            waypointLimit.toString()
                    )
                } else {
                    val cOrderLoc = GeoPoint.fromLocation(ol)
                    // No limit here: every itemType 0 waypoint is loaded so the nearest ones can
                    // be chosen after filtering.
                    val waypoints = db.queryWaypoints("itemType=?", arrayOf("0"))

                    // keep only waypoints closer than 100 km, nearest first
                    val lWps = mutableListOf<Waypoint>()
                    waypoints.forEach { wp ->
                        val d = helper.distance(cOrderLoc, wp.geoPoint)
                        // The comparison is strict: a waypoint 99500 m away is kept with dist
                        // 99500.0, while one at exactly 100000 m is dropped.
                        if (d < 100000.0) {
                            wp.putExtra("dist", d)
                            lWps.add(wp)
                        }
                    }
                    // Sorting must come before take so the limit cuts the ordered list, not the
                    // query order.
                    lWps.sortWith(DistanceRenderer.DistanceDoubleComparator("dist"))
                    lWps.take(waypointLimit)
                }
            }
            // The spinner is hidden whether or not any waypoints were found.
            containerProgress.visibility = View.GONE
            // If the fragment lost its context while loading, the result is discarded and no views
            // are updated.
            context?.let { ctx ->
                if (waypoints.isNotEmpty()) {
                    // The adapter is created only for a non-empty list; an empty result just
                    // changes the title.
                    recyclerView.adapter = WaypointAdapter(
                            ctx,
                            layoutInflater,
                            waypoints
                    ) { waypoint ->
                        activity?.let { act ->
                            when (mode) {
                                0 -> {
                                    if (act is TrackingControlActivity) {
                                        act.sendWayPoint(waypoint)
                                    }
                                }

                                1 -> {
                                    if (act is OnIdsChangedListener) {
                                        act.onIdsChanged(
                                                ItemKind.WAYPOINT,
                                                reqCode,
                                                waypoint.id
                                        )
                                    }
                                }
                            }
                            // Runs for every mode, but only while an activity is attached; a tap
                            // with no activity leaves the dialog open.
                            closeDialog()
                        }

                    }
                } else {
                    // Reuses the title view as the empty-state message, since no list is shown.
                    tvTitle.setText(R.string.noWaypoints)
                }
            }
        }
    }
}
