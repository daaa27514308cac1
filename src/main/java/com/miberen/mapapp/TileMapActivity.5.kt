package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.RectF
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.os.RemoteException
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import data.LayerManager
import app.layers.RouteStore
import data.TileCacheInfoDb
import app.layers.WaypointStore
import dialogs.EnterMultiTextDialog
import dialogs.EnterNameDialog
import app.dialog.ExpandableListViewDialogFragment
import app.dialog.PermissionResultListener
import dialogs.ResultDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.track.BoundingBox
import model.GeoPoint
import model.LatLon
import model.Route
import model.Waypoint
import overlays.BBoxOverlay
import app.overlay.WaypointOverlay
import overlays.ZoomRange
import app.geo.AppLog
import utils.FileHelper
import app.geo.NetworkUtils
import utils.PrefUtils
import utils.RouteListHelper
import app.geo.ViewAnimations
import app.geo.getMessageOrDefault
import java.io.File

@Suppress("DEPRECATION")
open class TileMapActivity : TrackingControlActivity(), TileMapViewCallback, MapViewHost,
    WaypointListFragment.WaypointSelectionCallback, TrackListFragment.OnTracksSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener, EnterNameDialog.EnterNameDialogListener,
    EnterMultiTextDialog.EnterMultiTextListener, ResultDialog.ResultListener,
    ExpandableListViewDialogFragment.ExpandableListViewDialogFragmentCallback,
    PermissionResultListener, OnIdsChangedListener, TiledMapLayer.LayerListener {

    private var stateRestored = false
    private var connectivityReceiver: BroadcastReceiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private lateinit var attributionContainer: LinearLayout
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var actionButton: ImageButton
    lateinit var toolbar: Toolbar
    private lateinit var northUpButton: NorthUpButton
    private lateinit var mapLegendFragment: MapLegendFragment
    private var legendVisible = false
    private var bannerController: AbstractBannerAd? = null
    private var layerChanged = false
    private var pendingAction: Runnable? = null
    lateinit var mapContainer: RelativeLayout
    lateinit var mapView: ScreenTileMapView2
    private var datafieldsHidden = false
    lateinit var zoomControls: SMZoomControls
    private var overlayView: View? = null
    private var mapLayerId = 0L
    private var datafieldContainer: OnMapDatafieldContainer? = null
    private var datafieldIndex = 0
    private lateinit var layerManager: LayerManager
    private var overlayManager: OverlayManager? = null
    var routeController: MapActionController? = null
        private set
    private var saveMapPosition = false
    private var trackingBound = false
    private var northUpButtonHidden = false
    private lateinit var fadeButton: FadeButton
    private var autoHideControls = false
    private val pendingActions = ArrayList<Runnable>()
    private var controlsShown = true
    private var firstResume = true
    private val mapViewHelper = lazy { MapViewHelper(this) }
    private val trackingConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            trackingBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            trackingBound = false
        }
    }
    private val trackingCallback = object : TrackingService.TrackingCallback {}
    /**
     * Both stores are fetched on first access, not at construction.
     */
    private val waypointStore = lazy { WaypointStore.getInstance(this) }
    private val routeStore = lazy { RouteStore.getInstance(this) }


    class MapPosition(val center: LatLon, val zoom: Int)

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without this extra is taken as online.
            val noConnectivity = intent.getBooleanExtra("noConnectivity", false)
            mapView.setOffline(noConnectivity)
        }
    }

    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mapView.setOffline(false)
            mapView.shutdown()
        }

        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    private fun applyLayerFromDb(layerId: Long) {
        try {
            val dbLayer = TileCacheInfoDb.getInstance(this).getInfo(layerId)
            if (dbLayer != null) {
                val tiledLayerId = dbLayer.layerId
                val tiledMapLayer = mapView.tiledMapLayer
                // A new layer is built only when the map does not already show the stored layer
                // id, so repeated calls for the same entry leave the view alone.
                if (!(tiledMapLayer != null && tiledLayerId == tiledMapLayer.getLayerId())) {
                    val tml = layerManager.createLayer(this, tiledLayerId)
                    if (tml != null) {
                        mapView.setTiledMapLayer(tml)
                        val bbox = dbLayer.bbox
                        if (bbox != null) {
                            // When this overlay is absent only the label step is skipped;
                            // centering on the bbox and zooming to its lowest level still run.
                            val bboxOverlay = overlayManager?.getOverlay(14) as BBoxOverlay?
                            bboxOverlay?.let {
                                it.setZoomRange(ZoomRange(dbLayer.fromZoom, dbLayer.toZoom))
                                it.setBBox(bbox)
                                it.setLabel("${dbLayer.name}\n${getString(R.string.zoom_levels)}: ${dbLayer.fromZoom}  - ${dbLayer.toZoom}")
                            }
                            mapView.setMapCenter(bbox.getCenter())
                            mapView.zoomTo(dbLayer.fromZoom)
                            mapView.shutdown()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            Toast.makeText(this@TileMapActivity, getMessageOrDefault(e), Toast.LENGTH_LONG).show()
        }
    }

    private fun selectWaypoint(id: Long) {
        val mp = routeController?.getMeasurementEditor()
        // With no editor open a new measurement starts. If routeController is null, nothing
        // happens.
        if (mp == null) {
            routeController?.startMeasurement(id)
        } else mp.setStoredMeasurement(id)
    }

    private fun applyWaypointIds(wpIDs: LongArray) {
        val mp = routeController?.getMeasurementEditor()
        // An open editor gets the ids as its initial waypoints; otherwise a measurement starts
        // from them.
        if (mp == null) {
            routeController?.startMeasurementForWaypoints(wpIDs)
        } else {
            mp.setInitialWaypoints(wpIDs)
        }
    }

    private fun restoreTrimBBox(intent: Intent) {
        Toast.makeText(this, "TODO: restore action mode", Toast.LENGTH_LONG).show()
        val r = intent.getParcelableExtra<RectF?>("trimBBoxState")
        routeController?.startTrimBox(r)
    }

    private fun saveMapState() {
        val preferences = getSharedPrefs()
        val editor = preferences.edit()
        // The position is written only when saveMapPosition is set, but the layer id and the
        // overlay list are written on every save.
        if (saveMapPosition) {
            val center = mapView.getMapCenter()
            editor.putInt("map.lat", GeoPoint.toMicroDegrees(center.latitude))
            editor.putInt("map.lon", GeoPoint.toMicroDegrees(center.longitude))
            editor.putInt("map.zoom", mapView.zoomLevel)
            editor.putFloat("map.scale", mapView.baseScale)
        }
        editor.putLong("map.layer.id", mapLayerId)
        val tiledOverlay = mapView.tiledOverlay
        if (tiledOverlay != null) {
            PrefUtils.putLongList(editor, "map.tiledoverlays.ids", listOf(tiledOverlay.getLayerId()))
        } else {
            editor.remove("map.tiledoverlays.ids")
        }
        // The counter starts from 1 when absent, so the first save stores 2.
        editor.putInt("scount", preferences.getInt("scount", 1) + 1)
        editor.apply()
    }

    private fun getPrintFile(): File {
        return FileHelper.getFile(this, "print.png")
    }

    private fun applyTwoPoints(points: ArrayList<GeoPoint>) {
        // At least two points are required; any beyond the first two are ignored.
        routeController?.startRouteCalc(points[0], points[1])
    }

    private fun saveTrackRecord() {
        val s = WaypointStore.getInstance(this)
        val mc = mapView.getMapCenter()
        val now = System.currentTimeMillis()

        val wp = Waypoint(s.createUniqueName(getString(R.string.track_record)), mc.latitude, mc.longitude, now)
        wp.setIconId(IconFactory.IconCategoryValue.WAYPOINT_ORANGE.id)
        // Both branches save the same waypoint; only when online is the save posted as a coroutine
        // on the main dispatcher.
        if (!NetworkUtils.isOnline(this)) {
            saveTrackAndNotify(s, this, wp)
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                saveTrackAndNotify(s, this@TileMapActivity, wp)
            }
        }
    }

    private fun saveTrackAndNotify(s: WaypointStore, activity: TileMapActivity, wp: Waypoint) {
        // The waypoint is stored first, then added to the overlay if that overlay exists.
        s.insertWaypoint(wp)
        (activity.overlayManager?.getOverlay(2) as WaypointOverlay?)?.addWaypoint(wp)
        activity.mapView.shutdown()
        Toast.makeText(activity, activity.getString(R.string.waypoint_saved, wp.name), Toast.LENGTH_SHORT).show()
    }

    /**
     * Get the [RouteStore].
     */
    private fun getRouteStoreOf(): RouteStore {
        return routeStore.value
    }

    private fun getLayerId(prefs: SharedPreferences, intent: Intent?): Long {
        if (intent != null && intent.hasExtra("layerId")) {
            val layerId = intent.getLongExtra("layerId", 0L)
            intent.removeExtra("layerId")
            return layerId
        }
        // An extra on the intent wins over the saved preference and is removed once read, so a
        // later call with the same intent falls back to the preference. A missing preference reads
        // as -1 and is clamped to 0.
        return Math.max(0L, prefs.getLong("map.layer.id", -1L))
    }

    private fun registerConnectivityListener(manager: ConnectivityManager) {
        // registerDefaultNetworkCallback needs API 24, so older devices listen for the
        // connectivity broadcast instead.
        if (Build.VERSION.SDK_INT < 24) {
            val receiver = ConnectivityReceiver()
            connectivityReceiver = receiver
            registerReceiver(receiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        } else {
            val callback = NetworkStateCallback()
            manager.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        }
    }

    private fun unbindTrackingService() {
        if (trackingBound) {
            try {
                // The callback is unregistered while the binding still exists. If a
                // RemoteException is thrown, trackingBound stays true.
                getTrackingService()?.unregisterCallback(trackingCallback)
                unbindService(trackingConnection)
                trackingBound = false
            } catch (e: RemoteException) {
                AppLog.logError(e)
            }
        }
    }

    private fun refreshTrackingState() {
        try {
            val service = getTrackingService()
            // With no service bound, the UI is updated with state 0.
            updateTrackingUI(service?.getState() ?: 0, 0)
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    private fun saveRouteASync(route: Route, finishEditing: Boolean) {
        // This runs on the main thread. Only the store write moves to IO, so the progress display
        // and editor calls stay on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            showProgress(getString(R.string.saving_route))
            val result = withContext(Dispatchers.IO) {
                getRouteStoreOf().saveRoute(route)
            }
            hideProgress()
            if (finishEditing) {
                routeController?.getRouteEditor()?.finish()
            }
            if (RouteListHelper.shouldOpenRouteList(this@TileMapActivity)) {
                // The second element of the save result is what opens in the route list.
                openRouteList(result.second)
            }
        }
    }

    private fun getMapViewHelperOf(): MapViewHelper {
        return mapViewHelper.value
    }

    private fun getWaypointStoreOf(): WaypointStore {
        return waypointStore.value
    }

    private fun unregisterConnectivityListener() {
        val receiver = connectivityReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
        // This mirrors the registration: the receiver exists only below API 24 and the callback
        // only from 24 on.
        if (Build.VERSION.SDK_INT >= 24) {
            val callback = networkCallback
            if (callback != null) {
                val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                manager.unregisterNetworkCallback(callback)
            }
        }
    }

    override fun setTileCache(layerInfo: LayerManager.TileLayerInfo, mapViewId: Int): Boolean {
        // False is returned only for a restricted layer. True means loading has started, not that
        // it succeeded.
        if (getLayerValidator().isRestricted(this, layerInfo)) {
            return false
        }
        CoroutineScope(Dispatchers.Main).launch {
            val errorReport = ErrorReport()
            val layer = withContext(Dispatchers.IO) {
                layerManager.loadTiledMapLayer(this@TileMapActivity, layerInfo, errorReport)
            }
            // The layer is applied only when it loaded with no errors at all. The report is shown
            // in every case.
            if (layer != null && !errorReport.hasErrors()) {
                applyTiledMapLayer(layer)
            }
            showErrorReport(errorReport)
        }
        return true
    }

    /**
     * zoomAdjustment is passed to getMapPosition along with the bbox, which gives the center and
     * zoom.
     */
    fun zoomToBoundingBox(bbox: BoundingBox, zoomAdjustment: Int = 0) {
        val position = getMapPosition(bbox, zoomAdjustment)
        val view = mapView
        view.setMapCenter(position.center)
        view.zoomTo(position.zoom)
        view.shutdown()
    }

    override fun onPositiveButtonClicked(actionCode: Int, returnData: Intent?) {
        super.onPositiveButtonClicked(actionCode, returnData)
        when (actionCode) {
            2314 -> openLayerSelection()
            2315 -> openOverlaySelection()
            2316 -> {
                val layerInfo = returnData?.getParcelableExtra<LayerInfo>("layer_info")
                if (layerInfo != null) {
                    setPendingState(layerInfo)
                }
            }
            // Only BBoxTiledMapLayer overlays can be zoomed to. Any other overlay type, or no
            // overlay, does nothing.
            623476 -> {
                val tiledOverlay = mapView.tiledOverlay ?: return
                if (tiledOverlay is BBoxTiledMapLayer) {
                    zoomToBoundingBox(tiledOverlay.getBoundingBox())
                }
            }
            623477 -> {
                val tiledOverlay = mapView.tiledOverlay ?: return
                // Below the overlay's range the map jumps to its minimum, otherwise to its
                // maximum. With range 5–12, zoom 3 goes to 5 and zoom 8 goes to 12.
                if (mapView.zoomLevel < tiledOverlay.getMinZoomLevel()) {
                    mapView.zoomTo(tiledOverlay.getMinZoomLevel())
                } else {
                    mapView.zoomTo(tiledOverlay.getMaxZoomLevel())
                }
                mapView.shutdown()
            }
        }
    }

    fun showBannerAd(): Unit? = bannerController?.show(this)

    override fun onIdsSelected(ids: LongArray) {
        showWaypoints(ids, true)
    }

    fun hideDatafieldsTemporarily() {
        val container = datafieldContainer
        // The flag is set only when this call actually hid a visible container.
        if (container != null && container.visibility == View.VISIBLE) {
            setDatafieldsVisible(false)
            datafieldsHidden = true
        }
    }

    protected open fun showDatafields(show: Boolean) {
        // The container is created lazily, and only when it is to be shown.
        if (show && datafieldContainer == null) {
            createDatafieldContainer()
        }
        setDatafieldsVisible(show)
    }

    protected open fun autoHideControlsIfShown() {
        // Controls are hidden only when auto-hide is on and they are currently shown.
        if (autoHideControls && controlsShown) {
            showControls(false)
        }
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {
        super.onNegativeButtonClicked(actionCode, returnData)
        when (actionCode) {
            // Declining either prompt removes the tiled overlay and drops the fragment tagged
            // "frg_toverlay_state" if one is attached.
            623476, 623477 -> {
                setTiledOverlay(null)
                mapView.shutdown()
                val fragment: Fragment? = supportFragmentManager.findFragmentByTag("frg_toverlay_state")
                if (fragment != null) {
                    supportFragmentManager.beginTransaction().remove(fragment).commit()
                }
            }
        }
    }

    override fun onDialogCancelled(actionCode: Int) {}

    fun hideNorthUpButton() {
        // The flag is set only when the button was visible and is being faded out.
        if (northUpButton.visibility == View.VISIBLE) {
            ViewAnimations.fadeOut(this, northUpButton)
            northUpButtonHidden = true
        }
    }

    companion object {
        /**
         * Held in the companion, this value outlives any single activity instance until it is
         * replaced.
         */
        private var pendingLayerInfo: LayerInfo? = null

        fun restoreLayerInfo(layerInfo: LayerInfo) {
            pendingLayerInfo = layerInfo
        }
    }

}
