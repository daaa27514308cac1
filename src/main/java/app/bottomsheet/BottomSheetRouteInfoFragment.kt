/*
 * Shows a bottom sheet that summarizes one stored route and offers actions for it: start
 * recording, open details, rename, share, restyle or hide it on the map. Route info is loaded off
 * the main thread, then written into the text views and the legend line. The fragment registers
 * with RouteStore and with the default shared preferences in onCreate and unregisters both in
 * onDestroy. Added routes refresh the sheet, and style preference changes repaint the legend. The
 * peek height is measured only after the peek container has been laid out.
 */
package app.bottomsheet

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.dialog.EnterNameDialogFragment
import app.dialog.ShareFormatDialog
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.Measure
import app.geo.UnitFormatter
import app.geo.setTextOrHide
import app.layers.RouteStore
import com.miberen.mapapp.R
import com.miberen.mapapp.ItemActionListener
import com.miberen.mapapp.TrackingServiceUtils
import com.miberen.mapapp.MapLayerToggleDialogCallback
import com.miberen.mapapp.P2PRouteOverlay
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.PrefsDefaults
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.prefs.V11RouteStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BottomSheetRouteInfoFragment : BottomSheetFragment<Long>(), ItemActionListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var routeMan: RouteStore
    private lateinit var dateUtils: DateFormatter

    private lateinit var containerPeek: View

    private lateinit var mapLegendView: MapLegendView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvDuration: TextView
    private lateinit var btStartRoute: Button

    /**
     * -1 means no route has loaded yet. Start and details do nothing while it holds, and it is set
     * only after updateRouteInfo has filled the views.
     */
    private var routeId = -1L

    /**
     * One Measure instance is reused for every distance formatting in updateRouteInfo.
     */
    private val distanceFormat = Measure()

    /**
     * Recording starts only when the host is a TileMapActivity with a non-null tracking service.
     * Once a route id is set, the sheet is removed even if no recording could start.
     */
    private fun startRouteTracking() {
        if (routeId == -1L) return
        val activity = requireActivity()
        if (activity is TileMapActivity) {
            val trackingService = activity.trackingService
            if (trackingService != null) {
                TrackingServiceUtils.startRouteRecording(activity, trackingService, routeId)
            }
        }
        removeSheetFragment()
    }

    override fun onItemsRemoved(type: ItemActionListener.ItemKind, ids: LongArray) {}

    fun updateRouteInfo(context: Context, id: Long) {
        // The store is queried on the IO dispatcher and the views are updated back on Main. If
        // getRouteInfo returns null, or the host is not a TileMapActivity, nothing changes:
        // routeId keeps its old value and the sheet is not expanded.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) { routeMan.getRouteInfo(id) }?.let { routeInfo ->
                val ctx = activity as? TileMapActivity ?: return@let
                // The legend takes the route's colour from overlay 10 only when the manager
                // reports that overlay. Otherwise the legend keeps its current colour.
                val layersMan = MapLayerToggleDialogCallback.MapViewProvider.getOverlayManager(ctx)
                (if (layersMan?.hasOverlay(10) == true) layersMan.getOverlay(10) as P2PRouteOverlay? else null)?.let { routeLayer ->
                    mapLegendView.lineColor = routeLayer.getRouteColor(id)
                    mapLegendView.invalidate()
                }

                tvName.text = routeInfo.name
                tvDesc.setTextOrHide(routeInfo.description)
                tvActivity.setTextOrHide(routeInfo.label)
                tvDate.text = dateUtils.formatDate(routeInfo.time)
                tvDistance.text = UnitFormatter.formatDistanceInUnit(routeInfo.distance, distanceFormat).formatWithValue(context)

                // The start button is only ever hidden here and never made visible again, so it
                // stays gone if the sheet is later reused for another route.
                trackingService?.let {
                    // hide the start button for these tracking states
                    if (it.state == 32 || it.state == 1024) {
                        btStartRoute.visibility = View.GONE
                    }
                }
                // routeId is assigned after the views are filled. An add event that arrives
                // earlier therefore still compares against the previous id.
                routeId = id
                requestExpand()
            }
        }
    }

    /**
     * Reloads only for ROUTE additions that include the route currently shown, and only while the
     * fragment is attached. All other item kinds and ids are ignored.
     */
    override fun onItemsAdded(type: ItemActionListener.ItemKind, ids: LongArray) {
        if (type == ItemActionListener.ItemKind.ROUTE && isAdded) {
            context?.let { ctx ->
                if (ids.contains(routeId)) {
                    updateRouteInfo(ctx, routeId)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = requireContext()
        routeMan = RouteStore.getInstance(context)
        // Both listeners registered here are paired with removals in onDestroy. Without those
        // removals the singleton store and the preferences would keep this fragment alive.
        routeMan.addListener(this)

        dateUtils = DateFormatter(context)

        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottomsheet_route_info, container, false)

        containerPeek = view.findViewById(R.id.container_peek)
        // post defers the measurement until after the first layout pass, when containerPeek has a
        // real height that getPeekHeight can use.
        containerPeek.post { updatePeekHeight() }

        mapLegendView = view.findViewById(R.id.maplegendview)
        mapLegendView.type = MapLegendView.Type.LINE

        tvName = view.findViewById(R.id.tv_name)
        tvDesc = view.findViewById(R.id.tv_desc)
        tvActivity = view.findViewById(R.id.tv_activity)
        tvDate = view.findViewById(R.id.tv_date)
        tvDistance = view.findViewById(R.id.tv_distance)
        tvDuration = view.findViewById(R.id.tv_duration)

        btStartRoute = view.findViewById(R.id.bt_start_route)
        btStartRoute.setOnClickListener { startRouteTracking() }

        view.findViewById<Button>(R.id.bt_details).setOnClickListener { openRouteDetails(it) }
        view.findViewById<Button>(R.id.bt_edit).setOnClickListener { openRouteEditor(it) }
        view.findViewById<Button>(R.id.bt_share).setOnClickListener { openShareDialog(it) }
        view.findViewById<Button>(R.id.bt_style).setOnClickListener { openRouteStyleSettings(it) }
        view.findViewById<Button>(R.id.bt_hide).setOnClickListener { hideRouteOnMap(it) }

        // Without arguments the id is -1. It is still passed to updateRouteInfo, which queries the
        // store with it.
        val id = if (arguments != null) arguments!!.getLong(PARAM_ROUTE_ID) else -1L
        val context = requireContext()
        updateRouteInfo(context, id)

        return view
    }

    private fun openRouteStyleSettings(view: View) {
        val intent = Intent(activity, V11RouteStylePreferenceActivity::class.java)
        // The current routeId is passed as-is, so it is -1 if no route has loaded.
        intent.putExtra("routeId", routeId)
        startActivity(intent)
    }

    private fun hideRouteOnMap(view: View) {
        // Removes only this route from overlay 10, redraws the map view and closes the sheet.
        val activity = activity as TileMapActivity
        val layersMan = MapLayerToggleDialogCallback.MapViewProvider.getOverlayManager(activity)
        (layersMan?.getOverlay(10) as? com.miberen.mapapp.P2PRouteOverlay)?.removeRoutes(listOf(routeId))
        activity.getMapView().redraw()
        dismiss()
    }

    private fun openRouteDetails(view: View) {
        if (routeId != -1L) {
            val intent = Intent(activity, P2PRouteDetailsFragmentActivity::class.java)
            // The details screen takes an array of ids, here holding just the one route.
            intent.putExtra("routeIds", longArrayOf(routeId))
            startActivity(intent)
        }
    }

    private fun openRouteEditor(view: View) {
        val dialog = EnterNameDialogFragment()
        val bundle = Bundle()
        bundle.putLong("_id", routeId)
        dialog.arguments = bundle
        DialogHelper.showInActivity(activity, dialog)
    }

    private fun openShareDialog(view: View) {
        val dialog = ShareFormatDialog()
        val bundle = Bundle()
        // The share dialog receives item type 3 together with a one-element id array.
        bundle.putInt("dbItemType", 3)
        bundle.putLongArray("dbItemIDs", longArrayOf(routeId))
        dialog.arguments = bundle
        DialogHelper.showInActivity(activity, dialog)
    }

    /**
     * Unregisters in reverse of onCreate. The preference listener is removed only while a context
     * is still available.
     */
    override fun onDestroy() {
        routeMan.removeListener(this)
        context?.let {
            PreferenceManager.getDefaultSharedPreferences(it).unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }

    /**
     * Only the two style keys repaint the legend. A missing colour value falls back to the
     * legend's current colour. Any other key returns early, so postInvalidate is skipped.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            "pref_route_style_color" ->
                mapLegendView.lineColor = sharedPreferences.getInt(key, mapLegendView.lineColor)

            "pref_track_style_line_width_int" ->
                mapLegendView.lineWidth = PrefsDefaults.getRouteLineWidth(requireContext(), sharedPreferences)

            else -> return
        }
        mapLegendView.postInvalidate()
    }

    companion object {
        private const val PARAM_ROUTE_ID = "routeId"
    }

    /**
     * Once laid out, the result is the container's measured height plus peek_padding. Before
     * layout it falls back to the fixed peek_height_default dimension.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.height + resources.getDimensionPixelSize(R.dimen.peek_padding)
        } else {
            resources.getDimensionPixelSize(R.dimen.peek_height_default)
        }
    }

    private fun updatePeekHeight() {
        // Does nothing when the fragment has lost its context or the sheet behaviour is null.
        context?.let { behavior?.peekHeight = getPeekHeight(it) }
    }
}
