package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.IBinder
import android.os.RemoteException
import android.os.Vibrator
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import app.dialog.EnterMultiTextDialogFragment
import app.dialog.ExpandableListViewDialogFragment
import app.dialog.ItemPickerDialog
import app.dialog.NameInputDialog
import app.dialog.PermissionResultListener
import app.geo.AppLog
import app.geo.BitFlags
import app.geo.CircularMeanFilter
import app.geo.DeviceUtils
import app.geo.ViewAnimations
import layers.LayerManager
import app.layers.RouteStore
import app.layers.WaypointStore
import track.GeoPoint
import app.track.GeoPoint2
import app.track.Orientation
import navigation.NavUpdate
import app.overlay.MapOverlay
import app.overlay.ScaleBarOverlay
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar

/**
 * Activity to show a tiled map with some additional overlays.
 */
open class TileMapActivity : TrackingControlActivity(), TileMapViewCallback,
    MapViewHost,
    WaypointListFragment.WaypointSelectionCallback,
    TrackListFragment.OnTracksSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener,
    NameInputDialog.NameSelectionListener,
    EnterMultiTextDialogFragment.EnterMultiTextListener, ItemPickerDialog.ResultListener,
    ExpandableListViewDialogFragment.ExpandableListViewDialogFragmentCallback,
    PermissionResultListener,
    OnIdsChangedListener,
    TiledMapLayer.LayerListener {

    class MapPosition(val center: GeoPoint2, val zoom: Int)

    private val appSettingsLazy by lazy { WaypointStore.get(applicationContext) }

    private val trackingViewModel: MapAppViewModel by viewModels()
    private val mapViewModel: MapViewModel by viewModels()

    /**
     * Connection to the tracking service.
     */
    private val trackingConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // This assumes an in-process binder. Any other IBinder makes the cast throw
            // ClassCastException.
            trackingService = service as TrackingService.TrackingBinder
            try {
                // A failed registration is only logged. The service still counts as bound.
                trackingService?.registerCallback(connectivityCallback)
            } catch (e: RemoteException) {
                AppLog.logError(e)
            }
            serviceBound = true
            setActionButtonsState()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            try {
                trackingService?.unregisterCallback(connectivityCallback)
            } catch (e: RemoteException) {
                AppLog.logError(e)
            }
            trackingService = null
            serviceBound = false
        }
    }
    private var serviceBound = false

    private var layerChanging = false

    private val pendingActions = ArrayList<Runnable>()
    private var destroyRequested = false

    /**
     * Handles the callbacks from the tracking service
     */
    private val connectivityCallback = object : TrackingServiceCallback.Stub() {

        /**
         * handle a change in the tracking service's status - runs on a background thread => use
         * runOnUiThread
         */
        override fun onStatusUpdate(oldStatus: Int, newStatus: Int) {
            // Service callbacks arrive on a binder thread, so the map update is posted to the UI
            // thread.
            runOnUiThread {
                updateMapSafely(oldStatus, newStatus)
            }
        }

        override fun onLocationFix(loc: Location, orientation: Orientation?, satInUseCnt: Boolean) {
            updateLocationAndOverlays(loc, orientation, satInUseCnt)
        }

        override fun onLocationUpdate(location: Location?, orientation: Orientation?) {
            updateLocationAndOverlays(location, orientation, false, true)
        }

        override fun onTrackPoint(newRoutePoint: GeoPoint) {
            gridOverlay?.addRoutePoint(newRoutePoint)
        }

        /**
         * Route update
         *
         * @param navUpdate Navigation infos
         */
        override fun onRouteChanged(navUpdate: NavUpdate) {
            val activity = this@TileMapActivity
            // Overlay and route controller are touched only while the activity is still alive.
            if (DeviceUtils.isActivityAlive(activity)) {
                gridOverlay?.updateNavigation(navUpdate)
                routeController?.onNavigationUpdate(activity, navUpdate)
            }
        }
    }
    private var connectivityReceiver: BroadcastReceiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private var lastLocation: Location? = null
    private var autoZoom = true
    private var autoCenter = false
    private var followLocation = false
    private var fullscreenMode = false

    private var centeredOnce = false

    private var lastOverZoomTime = 0L
    private var overzoomHintShown = false

    lateinit var mapContainer: RelativeLayout
    private lateinit var statusContainer: View
    private lateinit var statusPgrBar: AProgressbar
    private lateinit var statusTV: TextView
    lateinit var mapView: ScreenTileMapView2
    private lateinit var northUpButton: NorthUpButton
    private lateinit var locationSyncButton: FadeButton

    private var overlayMapReady = false
    private var layerOverlay: MapOverlay? = null

    private var dataLoaded = false

    lateinit var zoomControls: SMZoomControls

    private var mapLegendFragment: MapLegendFragment? = null

    private val prefHelper = ServiceStateMapper()

    private var actionModeActive = false

    private var locationSyncActive = false

    private val useFixedScale = true
    private val deltaConverter = CircularMeanFilter(5)

    private var trackingBound: Boolean = false

    private var overlayView: View? = null

    private var delayedTask: Runnable? = null

    private var pendingLayerId = -1L

    private var datafieldContainer: OnMapDatafieldContainer? = null
    private var datafieldHeight = 0f
    private var datafieldIndex = 0

    protected var gridOverlay: OverlayManager? = null
    var routeController: RouteController? = null
    private var layerManager: LayerManager? = null
    private var migrateLayers = false

    private var bannerController: AbstractBannerAd? = null

    private var lastScale = 0f

    private var lastUpdateTime = 0L

    private var autoCenterEnabled = true

    private lateinit var attributionContainer: LinearLayout

    lateinit var drawerLayout: DrawerLayout
    private var navigationDrawer: NavigationDrawerFragment? = null

    lateinit var toolbar: Toolbar

    private lateinit var statusText: TextView

    private var toolbarAtBottom = false

    private val prefsLazy by lazy { RouteStore.get(applicationContext) }

    private val visibleRect = RectF()
    private val tempRect = Rect()

    private var vibrator: Vibrator? = null

    private lateinit var tvOverZoom: TextView
    private lateinit var overlayOpacitySwitcher: ViewSwitcher
    private lateinit var btToggleOverlayOpacity: ImageButton
    private lateinit var btCloseOverlayOpacity: ImageButton
    private lateinit var seekbarOverlayOpacity: WideSeekbar

    private fun showTrackingServiceStatus() {
        TrackingServiceUI.showStatus(this, trackingService)
    }

    private fun applyMapMode(state: LayerInfo) {
        val manager = LayerManager.get(this)

        if (state.isOverlay) {
            val layer = manager.getLayer(this, state.layerId)
            if (layer != null) {
                setTiledOverlayLayer(layer)
            }
        } else {
            val layerImpl = mapView.tiledMapLayer
            // The base layer is replaced only when the id differs, so re-applying the same state
            // keeps the current layer.
            if (layerImpl == null || layerImpl.id != state.layerId) {
                val layer = manager.getLayer(this, state.layerId)
                if (layer != null) {
                    setTileCache(layer, false)
                }
            }
        }
        val bbox = state.bbox
        if (bbox != null) {
            val planned = mapView.countTilesIn(bbox)
            mapView.setMapCenter(bbox.getCenter())
            mapView.isZoomLevelSupported(planned + 1)
        }

        mapView.shutdown()
    }

    private fun updateLocateMode(oldState: Int, newState: Boolean, mode: ServiceStateMapper.ServiceMode) {
        var newState = newState
        // Even for an active mode, a preference can switch locate mode off. The key depends on the
        // mode, and the preference defaults to true.
        if (newState) {
            val key = prefHelper.getKeyOrDefault(mode, "cb.df.record")
            if (!preferences.getBoolean(key, true)) {
                newState = false
            }
        }

        if (newState) {
            onTrackingModeChanged(mode)
        }

        // The overlay is shown or hidden in every case. The mode change is reported only when the
        // final state is on.
        setOverlayShown(newState)
    }

    private fun stateBitChanged(currentState: Int, oldState: Int, stateBitToCheck: Int): Boolean {
        // Kotlin gives infix `and` higher precedence than `!=`, so this compares the masked bits
        // of both states. With mask 2112, current 2048 and old 0, the result is 2048 != 0, which
        // is true.
        return currentState and stateBitToCheck != oldState and stateBitToCheck
    }

    private fun updateLocationAndOverlays(
        location: Location?,
        orientation: Orientation?,
        satFix: Boolean = false,
        satInUseUpdate: Boolean = false
    ) {
        // Updates can still arrive from the service after finish(). They are dropped here.
        if (isFinishing) return
        gridOverlay?.updateLocation(location, orientation, satFix)
        if (location != null) {
            lastLocation = location
            if (satInUseUpdate && preferences.getString(
                    "pkey_wf_locate_me",
                    "pref_wf_do_nothing"
                ) == "pref_wf_zoom_to_fit" && !overlayMapReady && autoZoom && location.hasAccuracy() && mapView.width > 0
            ) {
                // The accuracy is a radius in metres, so the box spans its diameter. An accuracy
                // of 25 m gives a 50 m square to fit.
                val bboxSize = location.accuracy * 2
                val tmpZoomLevel = mapView.zoomLevelForSize(bboxSize, bboxSize)

                if (mapView.zoomLevel != tmpZoomLevel) {
                    zoomToLevel(tmpZoomLevel)
                    // Later fixes skip zoom-to-fit once this is set. If the zoom already matched,
                    // the flag stays false and the next update tries again.
                    overlayMapReady = true
                }
            }

            if (autoZoom) {
                // GPS-derived headings are smoothed through deltaConverter before rotating.
                // useFixedScale is a constant true, so the unsmoothed branch is not taken.
                if (autoCenterEnabled && orientation?.source == Orientation.Source.GPS_DELTA) {
                    mapView.rotateTo(
                        if (useFixedScale) deltaConverter.addAngle(orientation.azimuth) else orientation.azimuth,
                        false
                    )
                }

                mapView.setMapCenter(location)
                // The first update that is not a satellite-count update centres the map and raises
                // the zoom to at least 12. It never lowers the zoom.
                if (!satInUseUpdate && !centeredOnce) {
                    if (mapView.zoomLevel < 12) {
                        zoomToLevel(12)
                    }
                    centeredOnce = true
                }
                mapView.postInvalidate()
                updateLocationSyncButton()
                // In following mode the map was already invalidated above, so the trailing
                // invalidate and syncLocationButton are skipped.
                return
            }

            syncLocationButton()
        } else {
            // Without a location, a redraw still happens when there is an orientation, so the
            // heading can update. With neither, there is nothing to draw.
            if (orientation == null) {
                return
            }
        }

        mapView.postInvalidate()
    }

    private fun refreshNorthUpButton() {
        ViewAnimations.showWithAnimation(this, northUpButton)
    }

    private inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {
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

    //----- auto zoom ------------------

    private fun setLocationFollowing(on: Boolean) {
        if (autoZoom != on) {
            autoZoom = on

            // When following is enabled, the map re-centres at once on the last known fix instead
            // of waiting for the next one.
            if (autoZoom && lastLocation != null) {
                mapView.setMapCenter(lastLocation!!)
                mapView.postInvalidate()
            }

            // The button text changes only when the route controller reports that navigation
            // actually resumed or paused.
            if (autoZoom) {
                if (routeController?.resumeNavigation() == true) {
                    locationSyncButton.setText(StringRes.sync_location_on)
                }
            } else {
                if (routeController?.pauseNavigation() == true) {
                    locationSyncButton.setText(StringRes.sync_location_off)
                }
            }

            if (on) {
                updateLocationSyncButton()
            } else {
                syncLocationButton()
            }
        }
    }

    private fun updateLocationSyncButton() {
        showViewOnUi(locationSyncButton)
    }

    private fun showAttribution(layerImpl: TiledMapLayer) {
        val view = layerImpl.getAttributionView(this, attributionContainer, layoutInflater)
        if (view != null) {
            // Old views are removed first, so at most one attribution view is shown. The container
            // is hidden when the layer supplies none.
            attributionContainer.removeAllViews()
            attributionContainer.addView(view)
            attributionContainer.visibility = View.VISIBLE
        } else {
            attributionContainer.visibility = View.GONE
        }
    }

    private fun updateScaleBar() {
        val bottomOffset = AppUtils.getToolbarHeight(this, mapView, toolbarAtBottom)
        // Key 11 holds the ScaleBarOverlay (see adjustScalebarOffset).
        gridOverlay?.setOverlayOffset(11, bottomOffset)
    }

    private fun updateStatusBar(newStatus: Int) {
        // Flag 54 is checked before 256, so the waiting status wins if both match.
        if (BitFlags.hasFlag(newStatus, 54)) {
            statusTV.setText(StringRes.status_waiting)
            statusTV.visibility = View.VISIBLE
            statusPgrBar.visibility = View.VISIBLE
            statusPgrBar.isIndeterminate = true
            ViewAnimations.showWithAnimation(this, statusContainer)
        } else if (BitFlags.hasFlag(newStatus, 256)) {
            statusTV.setText(StringRes.status_ready)
            statusTV.visibility = View.VISIBLE
            statusPgrBar.visibility = View.GONE
            ViewAnimations.showWithAnimation(this, statusContainer)
        } else if (statusContainer.visibility != View.GONE) {
            ViewAnimations.fadeOut(this, statusContainer)
        }
    }

    private fun showOverlayStateFragment(show: Boolean, layer: TiledMapLayer?) {
        // The fragment is found by tag, so at most one instance exists. An existing one is reused
        // and only its layer is updated.
        val fragStateOverlay = supportFragmentManager.findFragmentByTag("frg_toverlay_state")

        if (!show) {
            if (fragStateOverlay != null) {
                supportFragmentManager.beginTransaction().remove(fragStateOverlay).commit()
            }
        } else {
            val view = mapContainer.findViewById<View>(R.id.main_info_block)

            // If the layout has no main_info_block, the fragment goes into mapContainer.
            val v = view ?: mapContainer
            if (fragStateOverlay != null) {
                if (layer != null) {
                    (fragStateOverlay as TileLayerStatusFragment).showLayer(layer)
                }
            } else {
                val ft = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        AnimRes.fragment_enter, AnimRes
                            .fragment_exit
                    )
                    .add(v.id, TileLayerStatusFragment(), "frg_toverlay_state")
                ft.commit()
            }
        }
    }

    private fun adjustScalebarOffset() {
        val overlayManager = gridOverlay
        if (overlayManager != null && overlayManager.hasOverlay(11)) {
            val overlay = overlayManager
                .getOverlay(11) as ScaleBarOverlay

            // The datafield height counts only while its container is shown and visible.
            val dfContainerHeight = if (datafieldContainer?.isShownAndVisible == true) {
                datafieldHeight
            } else {
                0f
            }

            // With a top toolbar, the offset stacks the overlay's own bottom offset, the datafield
            // height and lastScale. With a bottom toolbar, it becomes the toolbar height unless
            // the resource flag says to ignore it.
            val offsetChanged = if (!toolbarAtBottom) {
                overlay.setYBottomOffset(overlay.getBottomOffset() + dfContainerHeight + lastScale)
            } else {
                if (!resources.getBoolean(BoolIds.ignore_toolbar_offset)) overlay.setYBottomOffset(
                    AppUtils.getToolbarHeight(
                        this, mapView, toolbarAtBottom
                    )
                ) else false
            }
            // A redraw happens only when the setter reports a changed offset.
            if (offsetChanged) {
                mapView.shutdown()
            }
        }
    }

    private fun handleMenuAction(currentState: Int, oldState: Int) {
        gpsSubMenu?.close()

        // This is recomputed from the flags on every state change.
        locationSyncActive = false
        var newState = false
        var compassOnly = false
        var serviceStatusChanged = false
        var boxZoombyLayer = false
        var serviceMode = ServiceStateMapper.ServiceMode.Undefined

        gridOverlay?.onServiceStateChanged(trackingService, currentState, oldState)

        if (BitFlags.hasFlag(currentState, 128)) {
            newState = true
            serviceMode = ServiceStateMapper.ServiceMode.Track

            locationSyncActive = true
        } else {
            BitFlags.hasFlag(currentState, 256)
        }

        updateStatusBar(currentState)

        // The branches are exclusive and checked in the order 512, 1024, 2048, 4096, so the first
        // match decides the mode.
        if (BitFlags.hasFlag(currentState, 512)) { // goto navigation
            newState = true
            serviceMode = ServiceStateMapper.ServiceMode.Goto

            locationSyncActive = true
        } else if (BitFlags.hasFlag(currentState, 1024)) { // route navigation
            newState = true
            serviceMode = ServiceStateMapper.ServiceMode.Route

            //zoom level >= 16
            if (mapView.zoomLevel < 16) {
                val layer = mapView.tiledMapLayer
                if (layer != null && layer.maxZoom >= 16) {
                    zoomToLevel(16)
                }
            }

            locationSyncActive = true
        } else if (BitFlags.hasFlag(currentState, 2048)) { // compass mode
            // Compass mode refreshes the overlays from the last location but does not turn locate
            // mode on.
            compassOnly = true
        } else if (BitFlags.hasFlag(currentState, 4096)) { // locate me
            serviceMode = ServiceStateMapper.ServiceMode.LocateMe
            boxZoombyLayer = true

            locationSyncActive = true
        }

        // Overlays are seeded with the service's last fix so the map does not wait for the next
        // one. A RemoteException is only logged.
        if (newState || compassOnly) {
            try {
                val loc = trackingService?.lastLocation
                if (loc != null) {
                    updateLocationAndOverlays(loc, null)
                }
            } catch (e: RemoteException) {
                AppLog.logError(e)
            }
        }

        // Locate mode is on for track, goto and route modes, and for locate-me.
        val locateState = newState || boxZoombyLayer
        updateLocateMode(currentState, locateState, serviceMode)

        // The route controller reacts only when bits of mask 2112 changed between the old and the
        // new state, not on every update.
        serviceStatusChanged = stateBitChanged(currentState, oldState, 2112)

        if (serviceStatusChanged) {
            if (BitFlags.hasFlag(currentState, 2112)) {
                routeController?.updateNavigation()
                locationSyncActive = true
            } else {
                routeController?.stopNavigation()
            }
        }

        invalidateOptionsMenu()

        if (locationSyncActive) {
            if (autoZoom) {
                updateLocationSyncButton()
            } else {
                syncLocationButton()
            }

            updateNorthUpButton()
            // North-up mode applies whenever auto-centering is disabled.
            northUpButton.setNorthUpMode(!autoCenterEnabled)
        } else {
            updateLocationSyncButton()
        }

        if (preferences.getBoolean("cb_beep_on_fix", true)) {
            // With fix beeps on (the default), volume keys control the ring stream when the state
            // is 0 and the notification stream otherwise.
            setVolumeControlStream(if (currentState == 0) AudioManager.STREAM_RING else AudioManager.STREAM_NOTIFICATION)
        }
    }

    companion object {

        // map state to be applied to the map later on
        private var pendingState: LayerInfo? = null

        fun setPendingState(state: LayerInfo?) {
            pendingState = state
        }
    }
}
