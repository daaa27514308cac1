/*
 * Shows details for a point marked on the map in a bottom sheet. It takes a GeoPoint from the
 * fragment arguments, fills the distance, bearing and coordinate views, and builds an unnamed
 * Waypoint for that point. When the device is online and preferences allow it, a place name is
 * added by reverse geocoding on a coroutine, and an altitude is added through an elevation
 * callback; both write into the views and the waypoint. Save, share, goto and stop buttons pass
 * that waypoint on to activities, dialogs or the tracking service. A change to a marker preference
 * only sets a flag, and the point is drawn again on the next resume.
 */
package app.bottomsheet

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.geo.Measure
import app.geo.NetworkUtils
import app.geo.UnitFormatter
import app.geo.GeoDistance
import app.geo.LocationFactory
import app.geo.AppLog
import app.geo.DialogHelper
import geocode.SearchPickerLauncher
import geocode.PhotonReverseGeocoder
import app.layers.SearchRepository
import app.layers.WaypointStore
import app.track.GeoPoint
import app.track.GeoPoint2
import app.track.Waypoint
import app.dialog.CoordinateFormatsListFragment
import app.dialog.ShareFormatDialog
import com.miberen.mapapp.ActivityHelper
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.MiberenWebUtils as ElevationService
import com.miberen.mapapp.ErrorListener
import com.miberen.mapapp.StorageHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.TrackingServiceUtils
import com.miberen.mapapp.prefs.V11MapMarkerPreferenceActivity
import com.miberen.mapapp.view.TitledGroupView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Registers itself as a default-preferences listener in onCreate and unregisters in onDestroy, so
 * those two calls must stay paired.
 */
class BottomSheetMarkedLocationFragment : BottomSheetFragment<GeoPoint2>(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var containerPeek: View
    private lateinit var ivIcon: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvAlt: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView
    private lateinit var groupMore: TitledGroupView
    private lateinit var tvMoreDebug: TextView
    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsPlugin: TextView
    private lateinit var btSave: Button
    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btRoute: Button
    private lateinit var btSearchNearby: Button
    private lateinit var btSearchWikipedia: Button
    private lateinit var btWeather: Button

    /**
     * The point currently shown, set from the arguments and again by showFeature; onResume redraws
     * it and the coordinate dialog reads it.
     */
    private var featureInfo: GeoPoint2? = null
    /**
     * Rebuilt by every showFeature call and null before the first one, so save, share and goto do
     * nothing until a point is shown; the geocoder and elevation results write into it.
     */
    private var waypoint: Waypoint? = null
    private lateinit var coordProvider: CoordFormatter
    private val bearingCalc = GeoDistance()
    /**
     * Runs on the main thread and is cancelled in onDestroy, so a geocode result that arrives
     * later is dropped.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override val peekEnabled: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .registerOnSharedPreferenceChangeListener(this)
        // Built once per fragment, so every later showFeature call reuses this formatter.
        coordProvider = CoordFormatFactory.fromDefaultPreferences(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.bottomsheet_marked_location, container, false)

        containerPeek = v.findViewById(R.id.container_peek)
        ivIcon = v.findViewById(R.id.iv_icon)
        tvName = v.findViewById(R.id.tv_name)
        tvAlt = v.findViewById(R.id.tv_alt)
        tvBearing = v.findViewById(R.id.tv_bearing)
        tvDistance = v.findViewById(R.id.tv_distance)
        groupMore = v.findViewById(R.id.group_more)
        tvMoreDebug = v.findViewById(R.id.tvMoreDebug)
        coordsContainer = v.findViewById(R.id.container_coords)
        tvCoords = v.findViewById(R.id.tv_coords)
        tvCoords.setOnClickListener { openCoordinateDialog(it) }
        tvCoordsPlugin = v.findViewById(R.id.tv_coords_plugin)

        btSave = v.findViewById(R.id.bt_save)
        btSave.setOnClickListener { onSaveClick(it) }
        btGoto = v.findViewById(R.id.bt_goto)
        btShare = v.findViewById(R.id.bt_share)
        btShare.setOnClickListener { onShareClick(it) }
        btWeather = v.findViewById(R.id.bt_weather)
        btRoute = v.findViewById(R.id.bt_route)
        btSearchNearby = v.findViewById(R.id.bt_search_nearby)
        btSearchWikipedia = v.findViewById(R.id.bt_search_wikipedia)
        v.findViewById<Button>(R.id.bt_prefs).setOnClickListener { onPreferencesClick(it) }

        ActivityHelper.getSpecifics(requireContext()).getTileCache(requireContext())

        // showFeature runs only when both the point and a context are present, but featureInfo is
        // assigned in every case and becomes null if the argument is missing.
        arguments?.let { args ->
            @Suppress("DEPRECATION")
            val gp = args.getParcelable<GeoPoint>("gp")
            val localCtx = context
            if (gp != null && localCtx != null) {
                showFeature(localCtx, gp)
            }
            featureInfo = gp
        }

        return v
    }

    override fun onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .unregisterOnSharedPreferenceChangeListener(this)
        // Cancelled before super so no coroutine resumes after the fragment is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // However many watched preferences changed while paused, the point is redrawn only once,
        // and the flag is then cleared.
        if (pendingRefresh) {
            val fi = featureInfo
            if (fi != null) {
                val localCtx = context
                if (localCtx != null) {
                    showFeature(localCtx, fi)
                }
            }
            pendingRefresh = false
        }
    }

    // Set when a marker related preference changes; the feature is shown again on resume.
    private var pendingRefresh = false

    /**
     * Only these keys set the flag; any other key, or a null key, matches no branch and is
     * ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            "mrkr.fetch_loc", "mrkr_coord_w3w", "mrkr.fetch_height", "mrkr_bear", "mrkr_dist" ->
                pendingRefresh = true
        }
    }

    /**
     * After layout, the height is the measured peek container plus padding, e.g. 180 px plus 16 px
     * gives 196 px; before layout the default dimension is used.
     */
    override fun getPeekHeight(ctx: android.content.Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.measuredHeight +
                    resources.getDimensionPixelSize(R.dimen.peek_padding)
        } else resources.getDimensionPixelSize(R.dimen.peek_height_default)
    }

    /**
     * The short delayed invalidate makes the map redraw shortly after the sheet goes away.
     */
    override fun onBeforeDismiss() {
        (activity as? BaseMapActivity)?.getMapView()?.postInvalidateDelayed(25)
    }

    override fun onHidden() {
        dismiss()
    }

    /**
     * Without a tracking service the goto button is left untouched. A missing waypoint counts as
     * id 0, and a tracking id of -1 never matches. For example, tracking id 42 with waypoint id 42
     * switches the button to stop, while any other pair shows goto. The click listener is replaced
     * on every call.
     */
    override fun onTrackingReady() {
        val ts = trackingService ?: return
        val trackingWPId = ts.initialTrackId

        val btnGoto = btGoto
        val waypointId = waypoint?.id ?: 0L

        val isWPTracking = trackingWPId != -1L && trackingWPId == waypointId
        if (isWPTracking) {
            btnGoto.isSelected = true
            btnGoto.setText(R.string.stop_goto)
            btnGoto.setOnClickListener { onStopClick(it) }
        } else {
            btnGoto.isSelected = false
            btnGoto.setText(R.string.goto_waypoint)
            btnGoto.setOnClickListener { onGotoClick(it) }
        }
        btnGoto.isEnabled = true
    }

    /**
     * Offline, the place name and altitude steps are skipped entirely and tvAlt keeps its current
     * state; the plugin coordinates are requested online or offline, with the flag passed along.
     */
    private fun enrichDetails(ctx: android.content.Context, g: GeoPoint2) {
        val online = NetworkUtils.isOnline(ctx)
        if (online) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            if (prefs.getBoolean("mrkr.fetch_loc", false)) {
                scope.launch {
                    val placeName = withContext(Dispatchers.IO) {
                        PhotonReverseGeocoder().format(g.latitude, g.longitude)
                    }
                    // The result arrives later, so isAdded guards against views of a detached
                    // fragment. The name also goes into the waypoint, so a later save uses it. The
                    // 100 ms delay lets the new text lay out before the peek height is measured.
                    if (placeName != null && isAdded) {
                        waypoint?.name = placeName
                        tvName.text = placeName
                        containerPeek.postDelayed({ updatePeekHeight() }, 100)
                        requestExpand()
                    }
                }
            }
            if (prefs.getBoolean("mrkr.fetch_height", false)) {
                // A successful response goes to applyHeight; errors are only logged by
                // ErrorHandler.
                ElevationService.fetchAsyncByPoint(
                    ctx,
                    g,
                    { applyHeight(ctx, it) },
                    ErrorHandler(),
                )
            } else {
                tvAlt.visibility = View.GONE
            }
        }

        fetchPluginCoordAsync(ctx, g, tvCoordsPlugin, online)
    }

    /**
     * Expects a "result" array whose first object holds "height". A missing "height" changes
     * nothing, while a missing array or element throws JSONException, which is logged.
     */
    private fun applyHeight(ctx: android.content.Context, json: JSONObject) {
        if (!isAdded) return
        try {
            val resultObj = json.getJSONArray("result").getJSONObject(0)
            val alt = if (resultObj?.has("height") == true) resultObj.getDouble("height") else null
            if (alt != null) {
                // The altitude is stored in the waypoint as a float, so it carries over to save
                // and share.
                waypoint?.setAltitude(alt.toFloat())
                tvAlt.text = getString(R.string.altitude) + ": " + UnitFormatter.formatAltitude(alt, null).formatWithValue(ctx)
                tvAlt.visibility = View.VISIBLE
            }
        } catch (e: JSONException) {
            AppLog.logException(e)
        }
    }

    /**
     * Logs only the message; the error code is ignored.
     */
    class ErrorHandler : ErrorListener {
        override fun onError(errorCode: ErrorListener.ErrorCode, msg: String?) {
            AppLog.debugLog(msg)
        }
    }

    /**
     * The sheet is dismissed even when there was no waypoint or the trial prompt was shown
     * instead.
     */
    private fun onSaveClick(view: View) {
        saveWaypoint()
        dismiss()
    }

    private fun onShareClick(view: View) {
        sharePoint()
    }

    private fun onPreferencesClick(view: View) {
        val i = Intent(activity, V11MapMarkerPreferenceActivity::class.java)
        startActivity(i)
    }

    private fun openCoordinateDialog(v: View) {
        val fi = featureInfo ?: return
        val dlgDisplayEdit = CoordinateFormatsListFragment()
        val args = Bundle()
        args.putParcelable("gpoint", GeoPoint(fi))
        dlgDisplayEdit.arguments = args
        DialogHelper.showInActivity(activity, dlgDisplayEdit)
    }

    /**
     * Returns false only when no waypoint exists. If the trial prompt is shown it returns true
     * without opening the editor. A blank name is replaced with the store's next name based on the
     * waypoint string.
     */
    private fun saveWaypoint(): Boolean {
        val wp = waypoint ?: return false
        val ctx = requireActivity()

        if (StorageHelper.promptTrialIfNeeded(ctx)) {
            return true
        }

        if (wp.name.isBlank()) {
            context?.let {
                val wpStore = WaypointStore.getInstance(it)
                wp.name = wpStore.nextFolderName(getString(R.string.waypoint))
            }
        }

        val i = Intent(activity, AddWaypointFromMapActivity::class.java)
        i.putExtra("wp", wp)
        startActivity(i)
        return true
    }

    /**
     * Hands the share dialog a one-item list holding the unsaved waypoint, with item type 0.
     */
    private fun sharePoint() {
        val wp = waypoint ?: return
        val ctx = requireActivity()

        val d = ShareFormatDialog()
        val args = Bundle()
        args.putInt("dbItemType", 0)
        args.putParcelableArrayList("tmpWPs", arrayListOf(wp))
        d.arguments = args
        DialogHelper.showInActivity(ctx, d)
    }

    private fun onGotoClick(view: View) {
        saveAndTrack()
    }

    private fun onStopClick(view: View) {
        stopTracking()
    }

    /**
     * A waypoint with an id other than -1 goes straight to TrackingServiceUtils when a service
     * exists. Otherwise it is inserted into the store with the current map zoom, and the new id is
     * passed to the service. Without a service the waypoint is still inserted but not tracked, and
     * a RemoteException is only logged.
     */
    private fun saveAndTrack() {
        val wp = waypoint ?: return
        val ctx = activity ?: return
        if (ctx !is BaseMapActivity) return
        val ts = ctx.trackingService
        if (wp.id != -1L && ts != null) {
            TrackingServiceUtils.addWaypoint(ctx, ts, wp)
        } else {
            val dbWP = WaypointStore.getInstance(ctx)
            val mapZoom = ctx.mapView.zoomLevel
            wp.zoomLevel = mapZoom
            val wpId = dbWP.insertWaypoint(wp, false)
            val gp = wp.location
            try {
                if (ts != null) {
                    ts.addWaypoint(gp.latitude, gp.longitude, wp.name, wpId)
                }
            } catch (re: RemoteException) {
                AppLog.logException(re)
            }
        }
        // Reached in both branches, but not after the early returns for a missing waypoint or a
        // non-map activity.
        dismiss()
    }

    /**
     * Only asks the service to stop; the button is relabelled only when onTrackingReady runs
     * again.
     */
    private fun stopTracking() {
        trackingService?.stopGoto()
    }

    /**
     * Distance is measured from the point to the current location, and bearing from the current
     * location to the point. Bearing is shown by default. Without a location fix, distance is
     * hidden but the bearing view keeps its earlier state.
     */
    fun showFeature(ctx: Context, featureInfo: GeoPoint2) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        val myLoc = LocationFactory.getCurrentLocation(ctx)
        if (myLoc != null) {
            tvDistance.text = UnitFormatter.formatDistance(bearingCalc.distance(featureInfo, myLoc), null, null).formatWithValue(ctx)
            tvDistance.visibility = View.VISIBLE

            val showBearing = prefs.getBoolean("mrkr_bear", true)
            if (showBearing) {
                val bearing = bearingCalc.bearing(myLoc, featureInfo)
                tvBearing.text =
                    (getString(R.string.bearing) + ": ").plus(
                        UnitFormatter.formatBearing(bearing.toFloat(), null)
                            .formatWithValue(ctx, Measure.Format.NORMAL)
                    )
                tvBearing.visibility = View.VISIBLE
            } else {
                tvBearing.visibility = View.GONE
            }
        } else {
            tvDistance.visibility = View.GONE
        }

        val canSearchNearby = SearchRepository.getInstance(ctx).isExtraProviderEnabled(ctx)
        if (canSearchNearby) {
            btSearchNearby.setOnClickListener { onSearchNearby(featureInfo, it) }
            btSearchNearby.visibility = View.VISIBLE
        } else {
            btSearchNearby.visibility = View.GONE
        }

        // The coordinate string serves as the title until reverse geocoding, if enabled, replaces
        // it with a place name.
        val coords = coordProvider.toString(featureInfo)
        tvCoords.text = coords
        tvName.text = coords
        coordsContainer.visibility = View.VISIBLE

        // This runs before the new waypoint is assigned below, so the tracking check compares
        // against the previous waypoint, or id 0 on the first call.
        onTrackingReady()

        btShare.setOnClickListener { onShareWaypoint(it) }
        btShare.isEnabled = true
        btWeather.visibility = View.GONE

        this.featureInfo = featureInfo
        // The empty name is what lets saveWaypoint supply a default when geocoding has not filled
        // one in.
        waypoint = Waypoint("", featureInfo.latitude, featureInfo.longitude, System.currentTimeMillis())

        enrichDetails(ctx, featureInfo)
        requestExpand()
    }

    private fun onSearchNearby(featureInfo: GeoPoint2, view: View) {
        val ctx = activity
        if (ctx is BaseMapActivity) {
            // Opens the search picker centred on the marked point, and only from a map activity.
            SearchPickerLauncher.launchPicker(ctx, 2317, LocationFactory.toLocation(featureInfo))
        }
    }

    private fun onShareWaypoint(view: View) {
        sharePoint()
    }

    private fun updatePeekHeight() {
        val ctx = context ?: return
        // Does nothing when the behavior is null or the fragment has no context.
        behavior?.peekHeight = getPeekHeight(ctx)
    }

    companion object

}
