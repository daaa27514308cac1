package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Point
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import app.dialog.AlertDialogFragment
import app.dialog.EnterMultiTextDialogFragment
import app.dialog.ExpandableListViewDialogFragment
import app.dialog.ItemPickerDialog
import app.dialog.NameInputDialog
import app.dialog.PermissionResultListener
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.LocationFactory
import app.geo.ViewAnimations
import app.layers.LayerManager
import app.layers.WaypointStore
import app.overlay.DistanceBearingOverlay
import app.overlay.MapOverlay
import app.overlay.WaypointOverlay
import app.track.BoundingBox
import app.track.GeoPoint2
import app.track.Waypoint
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.floor
import kotlin.math.min

open class TileMapActivity : TrackingControlActivity(), TileMapViewCallback, MapViewHost,
    WaypointListFragment.WaypointSelectionCallback, TrackListFragment.OnTracksSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener, NameInputDialog.NameSelectionListener,
    EnterMultiTextDialogFragment.EnterMultiTextListener, ItemPickerDialog.ResultListener,
    ExpandableListViewDialogFragment.Callback, PermissionResultListener,
    OnIdsChangedListener, TiledMapLayer.LayerListener {

    /**
     * Used to store information about selected layer which need to be applied when the map is
     * instantiated.
     */
    class LayerInfo(
        val layerId: Long,
        val isOverlay: Boolean,
        val title: String?,
        val msg: String?,
        var bbox: BoundingBox?
    ) : Parcelable {

        /**
         * Fields are read in exactly the order writeToParcel writes them: long, byte, two strings,
         * then the bounding box. Changing either side without the other shifts every later field.
         */
        constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readString(),
            parcel.readParcelable(BoundingBox::class.java.classLoader)
        )

        override fun describeContents(): Int {
            // No file descriptors are written into the parcel.
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(layerId)
            // The boolean is written as a byte, 1 or 0, and read back as "not 0".
            dest.writeByte(if (isOverlay) 1 else 0)
            dest.writeString(title)
            dest.writeString(msg)
            dest.writeParcelable(bbox, flags)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<LayerInfo> {
                override fun createFromParcel(parcel: Parcel): LayerInfo {
                    return LayerInfo(parcel)
                }

                override fun newArray(size: Int): Array<LayerInfo?> {
                    return arrayOfNulls(size)
                }
            }

            fun create2(ctx: Context, layerInfo: LayerManager.LayerInfo): LayerInfo {
                return LayerInfo(
                    layerInfo.id,
                    layerInfo.isOverlay,
                    layerInfo.label,
                    ctx.getString(R.string.layer_apply_msg, layerInfo.label),
                    layerInfo.bbox
                )
            }
        }
    }

    class MapPosition(val center: GeoPoint2, val zoom: Int)

    lateinit var rootView: RelativeLayout

    private var layerOverlay: MapOverlay? = null

    private var pendingLayerId = -1L
    private val pendingActions = ArrayList<Runnable>()

    /**
     * Despite its name, this sets lastUpdateTime.
     */
    protected fun setLastTapTime(time: Long) {
        lastUpdateTime = time
    }

    private var lastUpdateTime = 0L

    private var northUpButtonPending = false

    private lateinit var northUpButton: NorthUpButton

    private var datafieldContainer: OnMapDatafieldContainer? = null
    private var dataLoaded = false

    private var autoZoom = true

    private var autoCenterEnabled: Boolean = true
    private var updateZoomOnResume = false
    private var tvOverZoom: TextView? = null

    private var bannerController: AbstractBannerAd? = null

    lateinit var drawerLayout: DrawerLayout

    lateinit var toolbar: Toolbar

    private var routeController: TrackingFragment? = null

    private var gridOverlay: OverlayManager? = null

    lateinit var mapView: ScreenTileMapView2

    private var toolbarAtBottom = false

    protected val trackingViewModel: MapAppViewModel by viewModels()

    private var lastScale = 0f

    private var backPressedOnce = false

    private lateinit var zoomCtrlsContainer: View
    lateinit var zoomCtrls: SMZoomControls

    private lateinit var trackingConnection: ServiceConnection
    private var trackingBound = false

    private var locationSyncActive = false

    private var fadeButton: FadeButton? = null

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        AppLog.logMessage("TileMapView: onRestoreInstanceState()")
        gridOverlay?.restoreOverlays(this, savedInstanceState)

        if (savedInstanceState.containsKey("bkey.prev.layer.id")) {
            pendingLayerId = savedInstanceState.getLong("bkey.prev.layer.id")
        }

        if (savedInstanceState.containsKey("bkey.need_check_loc_sync")) {
            locationSyncActive = savedInstanceState.getBoolean("bkey.need_check_loc_sync")
            if (locationSyncActive) {
                autoZoom = savedInstanceState.getBoolean("bkey.map_in_sync")
                autoCenterEnabled = !savedInstanceState.getBoolean("bkey.map_northup")
            }
        }

        routeController?.restoreState(savedInstanceState)
    }

    /**
     * Base map onResume() method - override in child activities if needed.
     */
    override fun onResume() {
        super.onResume()

        AppLog.logMessage("TileMapActivity: onResume()")
        // Binds only once. trackingBound guards against a second bind on every resume.
        if (!trackingBound) {
            val intent = Intent(this, TrackingService::class.java)
            bindService(intent, trackingConnection, Context.BIND_AUTO_CREATE)
        }

        gridOverlay?.let {
            // -1 means no selected waypoint.
            if (SharedState.selectedId != -1L)
                it.updateWaypoint(this, SharedState.selectedId)

            val pendingIds = SharedState.pendingIds
            if (pendingIds != null) {
                it.deleteWaypoints(pendingIds)
            }
            val pendingRoutePointIds = SharedState.downloadIds
            if (pendingRoutePointIds != null) {
                it.deleteRoutePoints(pendingRoutePointIds)
            }
        }

        // Handles the waypoint whose id is in SharedState.lastTileId: it is added to overlay 2 and
        // overlay 24 is removed. The id is reset to -1 even when no waypoint was found, so this
        // runs once per id.
        if (SharedState.lastTileId != -1L) {
            gridOverlay?.let {
                val wpDbTbl = WaypointStore.factory.get(this)
                val wp = wpDbTbl.findById(SharedState.lastTileId)
                if (wp != null) {
                    (it.getOverlay(2) as WaypointOverlay).addWaypoint(wp)
                    if (it.hasOverlay(24))
                        it.removeOverlay(24)
                    mapView.shutdown()
                }
            }
            SharedState.lastTileId = -1L
        }

        backPressedOnce = false
        if (updateZoomOnResume) {
            updateZoomControls(mapView.zoomLevel)
        }

        bannerController?.pause()

        // show a pending startup message once
        val mapAppSpecifics = MapAppSpecificsLoader.getSpecifics(this)
        if (mapAppSpecifics.layerSetName != null) {
            AlertDialogFragment().apply {
                val bundle = Bundle().apply {
                    putString("msg", mapAppSpecifics.layerSetName)
                    putBoolean("bt.neg.visible", false)
                }
                arguments = bundle
            }.also { d ->
                DialogHelper.showInActivity(this, d)
            }

            // Cleared after showing so the startup message appears only once.
            mapAppSpecifics.layerSetName = null
        } else if (instanceState != null) {
            showPendingLayerInfo()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        gridOverlay?.saveOverlays(outState)

        mapView.tiledOverlay?.let {
            outState.putLong("bkey.overlay.id", it.layerId)
        }

        if (pendingLayerId != -1L) {
            outState.putLong("bkey.prev.layer.id", pendingLayerId)
        }

        // Saved only while location sync is active. onRestoreInstanceState reads these flags only
        // when "bkey.need_check_loc_sync" is present and true, so otherwise autoZoom and
        // autoCenterEnabled keep their field defaults.
        if (locationSyncActive) {
            outState.putBoolean("bkey.need_check_loc_sync", true)
            outState.putBoolean("bkey.map_in_sync", autoZoom)
            // Stored inverted: "bkey.map_northup" is true when auto-centering is off. The restore
            // side negates it again.
            outState.putBoolean("bkey.map_northup", !autoCenterEnabled)
        }

        routeController?.saveState(outState)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Every handled key ends with mapView.shutdown(), except "map_tb_bottom". That one
        // recreates the activity instead, and reInit stays false.
        var reInit = true
        when (key) {
            "cb_zoom_animation" -> {
                mapView.setShowZoomAnimation(
                    sharedPreferences.getBoolean(
                        "cb_zoom_animation",
                        true
                    )
                )
            }

            "cb_overzoom" -> {
                mapView.setFeature(
                    16, sharedPreferences.getBoolean(
                        key,
                        true
                    )
                )
            }

            "pref_list_map_zoombuttons_type" -> {
                val t = sharedPreferences.getString(
                    "pref_list_map_zoombuttons_type",
                    "normal"
                )
                // Any value other than "large", including a missing one, selects the normal
                // controls.
                zoomCtrls.type = if (t == "large") {
                    SMZoomControls.ZoomType.Large
                } else {
                    SMZoomControls.ZoomType.Normal
                }
            }

            "cb_tap_zoom" -> {
                mapView.setTapZoomEnabled(
                    sharedPreferences.getBoolean(
                        "cb_tap_zoom",
                        false
                    )
                )
            }

            "cb_dovl_on_zoom" -> {
                mapView.setFeature(
                    32, sharedPreferences.getBoolean(
                        key,
                        true
                    )
                )
            }

            "cb_units_list", "cb_units_compass_list" -> {
                gridOverlay?.let {
                    if (it.hasOverlay(24)) {
                        (it.getOverlay(24) as DistanceBearingOverlay?)?.refreshLabel()
                    }
                }
            }

            "cb_scale" -> {
                // Turning the scale preference off removes overlay 11. Turning it on rebuilds the
                // scale bar.
                if (sharedPreferences.getBoolean("cb_scale", false)) {
                    updateScaleBar()
                } else {
                    gridOverlay?.removeOverlay(11)
                }
            }

            "cb_keep_display_active" -> {
                mapView.keepScreenOn =
                    sharedPreferences.getBoolean("cb_keep_display_active", false)
            }

            "pref_list_map_orientation" -> {
                autoCenterEnabled =
                    sharedPreferences.getString("pref_list_map_orientation", "track_up") == "track_up"
            }

            "map_tb_bottom" -> {
                toolbarAtBottom = sharedPreferences.getBoolean(key, false)
                recreate()
                reInit = false
            }

            "map.scale" -> {
                if (mapView.supportsTiles()) {
                    applyBaseScale(sharedPreferences.getFloat("map.scale", 1f))
                }
            }

            "cb_map_pinch_rotate" -> {
                mapView.setFeature(
                    8, sharedPreferences.getBoolean(
                        "cb_map_pinch_rotate",
                        true
                    )
                )
            }
        }

        // The route controller sees every preference change, including keys not handled above.
        routeController?.onPreferenceChanged(sharedPreferences, key)

        if (reInit) {
            mapView.shutdown()
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        // Without a route controller the tap is reported as not consumed.
        return routeController?.onDown(e) ?: false
    }

    open fun openSearchResults(title: String, location: Location?, results: List<SearchResultCategory>) {
        val intent = Intent(this, SearchResultFragmentActivity2::class.java).apply {
            putExtra("title", title)
            if (location != null) {
                putExtra("loc.prc", location)
            }
        }
        startActivity(intent)
    }

    fun checkAndProceed() {
        if (canProceed()) {
            proceed()
        }
    }

    open fun requestRefresh() {
        performRefresh()
    }

    override fun onWaypointsChosen(waypoints: ArrayList<Waypoint>) {
        showWaypointsAsync(waypoints)
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        @Suppress("DEPRECATION")
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra counts as connected, so the map goes online.
            val noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
            mapView.offline = noConnectivity
        }
    }

    private inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // A network coming back also calls mapView.shutdown(). Losing one only flags the map
            // offline.
            mapView.offline = false
            mapView.shutdown()
        }

        override fun onLost(network: Network) {
            mapView.offline = true
        }

        override fun onUnavailable() {
            mapView.offline = true
        }
    }

    fun getMapEventHandler(): TrackingFragment? {
        return routeController
    }

    fun startTrackingListener() = bannerController?.showBanner(this)

    override fun onMapViewChanged(viewId: Int) {
        openManageLayers()
    }

    fun showDatafieldContainer() {
        // Acts only after data has been loaded. dataLoaded is reset once the container is shown,
        // so each load shows it at most once.
        if (dataLoaded) {
            if (datafieldContainer?.visibility != View.VISIBLE) {
                setDatafieldsVisible(true)
                datafieldContainer?.show()
                dataLoaded = false
            }
        }
    }

    protected open fun applySafely(first: Int, second: Int) {
        // Any exception from applyValues is logged and swallowed, so callers never see it.
        try {
            applyValues(first, second)
        } catch (e: Exception) {
            AppLog.logException(e)
        }
    }

    fun showNorthUpButton() {
        // Fades the button in only if a show was requested and it is not already visible. The
        // request is then consumed.
        if (northUpButtonPending) {
            if (northUpButton.visibility != View.VISIBLE) {
                ViewAnimations.fadeIn(this, northUpButton)
                northUpButtonPending = false
            }
        }
    }

    override fun onItemSelected(
        requestCode: Int,
        selected: ExpandableListViewDialogFragment.ReturnItem,
        data: Intent?
    ) {
        when (requestCode) {
            2310 -> {
                val dfc = datafieldContainer ?: return
                val dfController = dfc.datafieldController ?: return
                // The field index is read only when "used_field" is present, so the -1 default is
                // never passed on. For request 2310, selected must be an IntReturnItem or the cast
                // throws.
                if (data != null && data.hasExtra("used_field")) {
                    val field = data.getIntExtra("used_field", -1)
                    val newId = (selected as ExpandableListViewDialogFragment.IntReturnItem).value
                    dfController.replaceFieldType(field, newId)
                }
            }
            2317 -> {
                val text = (selected as? ExpandableListViewDialogFragment.StringReturnItem)?.value
                if (text != null) {
                    CoroutineScope(Dispatchers.Main).launch {
                        showProgressFragment(getString(R.string.msg_wait_a_moment))

                        // A location passed as "searchLoc" takes precedence over the current fix.
                        // Either may be null and is handed to the search as is.
                        val location: Location? = data?.getParcelableExtra("searchLoc")
                            ?: LocationFactory.getCurrentLocation(this@TileMapActivity)
                        val searchResultCategories =
                            withContext(Dispatchers.IO) {
                                ItemSearchJob(this@TileMapActivity, text, this@TileMapActivity, location).search()
                            }

                        hideProgressFragment()

                        // A null and an empty result list are treated alike and both show the
                        // error toast.
                        if (searchResultCategories != null && searchResultCategories.isNotEmpty()) {
                            showSearchResultsOnMap(searchResultCategories)
                        } else {
                            Toast.makeText(
                                this@TileMapActivity,
                                getString(R.string.tap_and_hold_search_error, text),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
        // Reached for every request code, including 2310 and 2317 after they were handled above.
        routeController?.onActionResult(requestCode, selected, data)
    }

    fun setLastScale(scale: Float) {
        lastScale = scale
    }

    fun showLayerOverlay() {
        layerOverlay?.visible = true
    }

    override fun onTrackItemSelected(id: Long) = onTrackSelected(id = id)

    fun showToolbar() {
        ViewAnimations.fadeIn(this, toolbar)
    }

    fun showZoomControls() {
        ViewAnimations.fadeIn(this, zoomCtrlsContainer)
    }

    /**
     * With both title and msg present, the user is asked first through a dialog tagged with action
     * 2316 that carries the LayerInfo back as "layer_info". Without them, the layer is applied
     * directly.
     */
    protected open fun showPendingLayerInfo() {
        val layerInfo = instanceState
        if (layerInfo != null) {
            if (layerInfo.title != null && layerInfo.msg != null) {
                val dialog = AlertDialogFragment()
                val bundle = Bundle().apply {
                    putString("title", layerInfo.title)
                    putString("msg", layerInfo.msg)
                    putInt("action", 2316)
                    val returnData = Intent().apply {
                        putExtra("layer_info", layerInfo)
                    }
                    putParcelable("returnData", returnData)
                }
                dialog.arguments = bundle
                DialogHelper.showInActivity(this, dialog)
            } else {
                applyLayerInfo(layerInfo)
            }
            // Cleared in both branches, so the same layer info is never offered twice.
            instanceState = null
        }
    }

    protected open fun centerOnCurrentLocation() {
        val loc = LocationFactory.getCurrentLocation(this)

        val tml: TiledMapLayer? = mapView.tiledMapLayer
        if (loc != null) {
            // Layers that are not BaseOobTileLayer are centered on the fix. For BaseOobTileLayer,
            // applyTrackData runs only when the fix lies outside the layer bounds.
            if (tml !is BaseOobTileLayer) {
                mapView.let {
                    it.setMapCenter(loc)
                    it.isZoomLevelSupported(
                        12
                    )
                    it.postInvalidate()
                }
            } else {
                val bb = tml.bounds
                if (!bb.contains(loc.latitude, loc.longitude)) {
                    applyTrackData(tml)
                }
            }
        } else {
            // With no location fix, a null layer leaves the map untouched, and only the zoom
            // controls are refreshed below.
            if (tml !is BaseOobTileLayer) {
                if (tml != null) {
                    val display = windowManager.defaultDisplay
                    val size = Point()
                    display.getSize(size)
                    // Number of whole tiles across the shorter screen side. For example, a
                    // 1080x2340 screen with 256 px tiles gives floor(1080/256) = 4, then min(2, 4)
                    // = 2. A tile larger than the shorter side gives 0.
                    val tmpz = floor(
                        min(size.x, size.y).toDouble() / tml.tileSize
                    ).toInt()
                    mapView.let {
                        it.isZoomLevelSupported(
                            min(
                                2,
                                tmpz
                            )
                        )
                        it.postInvalidate()
                    }
                }
            } else {
                applyTrackData(tml)
            }
        }

        updateZoomControls(mapView.zoomLevel)
    }

    companion object {
        /**
         * Held in the companion object, so a pending layer survives activity recreation and is
         * shared by every TileMapActivity instance. showPendingLayerInfo consumes it once and then
         * clears it.
         */
        private var instanceState: LayerInfo? = null

        fun dispatch(b: LayerInfo) {
            // Only the last dispatched LayerInfo is kept. An earlier one that was not yet shown is
            // overwritten.
            instanceState = b
        }
    }
}
