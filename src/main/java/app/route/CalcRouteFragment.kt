/*
 * Lets the user pick a route's start and end point from the map or from a saved waypoint, or take
 * the start from the device location, then swap the two points or store a computed route. A tap on
 * either text view opens a popup menu, and the chosen item starts another activity with one of
 * four request codes. onActivityResult maps that code back to the start or the end and updates
 * both the text and the stored point. startPoint and endPoint are the state every handler reads.
 * storeRoute saves the first route of a successful routeResult off the main thread, then opens the
 * route list.
 */
package app.route

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import app.geo.LocationFactory
import app.layers.RouteStore
import app.layers.WaypointStore
import app.route2.RouteResult
import app.track.GeoPoint
import app.track.Marker
import app.track.Route
import app.track.Waypoint

import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.R
import com.miberen.mapapp.P2PRouteListFragmentActivity
import com.miberen.mapapp.SelectLocationFromMapActivity
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.WaypointListFragmentActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Allows to choose locations to calculate the route between.
 */
class CalcRouteFragment : Fragment() {

    companion object {
    }

    /**
     * Both points stay null until something supplies them: the device location, fragment arguments
     * or an activity result.
     */
    private var startPoint: GeoPoint? = null
    private var endPoint: GeoPoint? = null

    private lateinit var tvStart: TextView
    private lateinit var tvEnd: TextView
    private lateinit var btRouteInverse: ImageButton
    private lateinit var spinnerRouteType: Spinner
    private lateinit var cardViewMap: CardView
    private lateinit var tvInfo: TextView

    private lateinit var mapPreviewFragment: TileMapPreviewFragment

    private lateinit var coordFormatter: CoordinateFormatter

    private var routeResult: RouteResult? = null

    /**
     * Fills the start from the device location only when no start exists yet, and names it so the
     * text view shows that name rather than coordinates. Without a context or a known location
     * nothing changes.
     */
    private fun useCurrentLocation() {
        val ctx = context ?: return

        if (startPoint == null) {
            LocationFactory.getCurrentLocation(ctx)?.also {
                startPoint = GeoPoint(it.latitude, it.longitude).apply {
                    putExtra("name", getString(R.string.my_location))
                }

                setLocationText(tvStart, startPoint)
            }
        }
    }

    /**
     * Marks the start field with an error while no start is chosen; it runs after each handled
     * location result and after each route type selection.
     */
    private fun showStartError() {
        if (startPoint == null) {
            tvStart.error = "Choose start!"
        }
    }

    /**
     * Does nothing unless both points exist, and spins the button half a turn over 300 ms.
     * endPoint's old value is read before the also block runs, so start A and end B become start B
     * and end a new copy of A.
     */
    private fun invertRoute() {
        if (startPoint == null || endPoint == null) {
            return
        }

        val rotate = RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate.duration = 300
        btRouteInverse.startAnimation(rotate)

        startPoint = endPoint.also {
            endPoint = GeoPoint(startPoint!!)
        }

        setLocationText(tvStart, startPoint)
        setLocationText(tvEnd, endPoint)
    }

    /**
     * Returns the waypoint for the first id in the wps_ids array; no context, or a missing or
     * empty array, gives null.
     */
    private fun waypointFromIntent(data: Intent): Waypoint? {
        val ctx = context ?: return null
        return data.getLongArrayExtra("wps_ids")?.let { ids ->
            if (ids.isNotEmpty()) {
                WaypointStore.get(ctx).findById(ids.first())
            } else {
                null
            }
        }
    }

    /**
     * Codes 123 and 124 mean start from map and start from waypoint; 125 and 126 below mean the
     * same for the end, and onActivityResult uses them to choose which point to update.
     */
    private fun onStartClick(v: View) {
        showLocationMenu(v, 123, 124)
    }

    private fun onEndClick(v: View) {
        showLocationMenu(v, 125, 126)
    }

    private fun onInverseClick(v: View) {
        invertRoute()
    }

    /**
     * A null point leaves the current text alone; a point with a non-blank name extra shows that
     * name, otherwise its coordinates in the user's format.
     */
    private fun setLocationText(tv: TextView, p: GeoPoint?) {
        if (p == null) {
            return
        }
        val name = p.getExtra("name")
        if (name.isNullOrBlank()) {
            tv.text = coordFormatter.formatPoint(p)
        } else {
            tv.text = name
        }
    }

    /**
     * The two request codes are passed on to onLocationMenuItem, which uses whichever one matches
     * the activity the chosen item starts.
     */
    private fun showLocationMenu(v: View, rcMap: Int, rcWP: Int) {
        val ctx = context ?: return
        val menu = PopupMenu(ctx, v)
        menu.inflate(R.menu.choose_location)
        menu.setOnMenuItemClickListener { item ->
            onLocationMenuItem(rcMap, rcWP, item)
        }
        menu.show()
    }

    private fun onLocationMenuItem(rcMap: Int, rcWP: Int, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_from_map -> {
                val intent = Intent(activity, SelectLocationFromMapActivity::class.java)
                val layer: TiledMapLayer? = mapPreviewFragment.getMapView().tiledMapLayer
                // The picker gets the preview's layer id, or -1 when the preview has no tiled
                // layer.
                intent.putExtra("layerId", layer?.layerId ?: -1L)
                // Only the start's map code is tested, so any other code centres the picker on the
                // end point; no centre is sent while that point is unset.
                val p = if (rcMap == 123) startPoint else endPoint
                if (p != null) {
                    intent.putExtra("init_center", p)
                }
                startActivityForResult(intent, rcMap)
                return true
            }
            R.id.menu_from_waypoint -> {
                val intent = Intent(activity, WaypointListFragmentActivity::class.java)
                intent.putExtra("req_code", 1)
                startActivityForResult(intent, rcWP)
                return true
            }

            else -> return false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result that was not OK, or one that carries no data, changes nothing, and the start
        // error is not updated either.
        if (resultCode != Activity.RESULT_OK) return
        if (data == null) return

        when (requestCode) {
            123 -> {
                // A result without a location returns early, so showStartError is skipped.
                val p = data.getParcelableExtra<GeoPoint>("location") ?: return
                tvStart.text = coordFormatter.formatPoint(p)
                // An existing point takes the new values; without one a copy becomes the start.
                startPoint = startPoint?.set(p) ?: GeoPoint(p)
            }

            125 -> {
                val p = data.getParcelableExtra<GeoPoint>("location") ?: return
                tvEnd.text = coordFormatter.formatPoint(p)
                endPoint = endPoint?.set(p) ?: GeoPoint(p)
            }

            // Waypoint results show the waypoint's name, not its coordinates.
            124 -> {
                val wp = waypointFromIntent(data) ?: return
                tvStart.text = wp.name
                startPoint = startPoint?.set(wp.geoPoint) ?: GeoPoint(wp.geoPoint)
            }

            126 -> {
                val wp = waypointFromIntent(data) ?: return
                tvEnd.text = wp.name
                endPoint = endPoint?.set(wp.geoPoint) ?: GeoPoint(wp.geoPoint)
            }

            else -> return
        }
        showStartError()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.frag_calc_route, container, false)

        tvStart = root.findViewById(R.id.tv_route_start)
        tvStart.setOnClickListener {
            onStartClick(it)
        }

        tvEnd = root.findViewById(R.id.tv_route_end)
        tvEnd.setOnClickListener {
            onEndClick(it)
        }

        btRouteInverse = root.findViewById(R.id.bt_route_inverse)
        btRouteInverse.setOnClickListener {
            onInverseClick(it)
        }

        spinnerRouteType = root.findViewById(R.id.spinner_route_type)
        spinnerRouteType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                showStartError()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        cardViewMap = root.findViewById(R.id.cardview_mapview)

        tvInfo = root.findViewById(R.id.tv_info)

        mapPreviewFragment = childFragmentManager.findFragmentById(R.id.map_preview_fragment) as TileMapPreviewFragment

        // The device location is tried first; a start.gp argument read below then replaces it.
        if (startPoint == null) {
            useCurrentLocation()
        }

        coordFormatter = CoordFormatFactory.fromDefaultPreferences(requireContext())

        arguments?.also { args ->
            if (args.containsKey("start.gp")) {
                startPoint = args.getParcelable<GeoPoint>("start.gp") as GeoPoint
                setLocationText(tvStart, startPoint)
            }

            if (args.containsKey("end.gp")) {
                endPoint = args.getParcelable<GeoPoint>("end.gp") as GeoPoint
                setLocationText(tvEnd, endPoint)
            }
        }

        return root
    }

    override fun onStart() {
        super.onStart()

        if (startPoint != null && endPoint != null) {
            showStartError()
        }
    }

    fun storeRoute() {
        // Nothing is stored unless a route result exists and reports success.
        if (routeResult?.isSuccess != true) {
            return
        }

        val store = RouteStore.get(requireContext())
        CoroutineScope(Dispatchers.Main).launch {
            // The route name joins the two shown texts, for example "Home - Station".
            val name = "${tvStart.text} - ${tvEnd.text}"
            val marker = Marker(name).apply {
                level = 4
            }
            // Saving runs on the IO dispatcher and passes the contour as both the second and the
            // third argument; a route without a contour saves nothing.
            withContext(Dispatchers.IO) {
                val rt = routeResult!!.routes.first() as Route
                val cntr = rt.contour
                if (cntr != null) {
                    store.saveRoute(marker, cntr, cntr)
                } else {
                    -1L
                }
            }
            // The fragment may have been removed while saving ran, so it stops here before
            // touching its activity.
            if (!isAdded) return@launch
            activity?.finish()

            // FLAG_ACTIVITY_CLEAR_TOP brings an existing route list activity to the front and
            // drops the activities above it.
            val intent = Intent(activity, P2PRouteListFragmentActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
        }
    }
}
