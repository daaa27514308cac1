package com.miberen.mapapp

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.os.Bundle
import android.os.RemoteException
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import app.dialog.EditWaypointDialog
import app.dialog.EnterMultiTextDialogFragment
import app.dialog.ExpandableListViewDialogFragment
import app.dialog.ItemPickerDialog
import app.dialog.NameInputDialog
import app.dialog.PermissionResultListener
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.MapImportLauncher
import app.geo.PrefsHelper
import geo.UriHelper
import layers.LayerManager
import app.overlay.MapOverlay
import app.track.BoundingBox
import app.track.GeoPoint2
import app.track.Marker
import util.CollectionUtils
import wizard.GeoImportLauncher

/**
 * Main map screen. It hosts the map view and answers its callbacks, as well as the dialog, list,
 * preference and layer callbacks.
 */
open class TileMapActivity : TrackingControlActivity(), TileMapViewCallback, MapViewHost,
    WaypointListFragment.WaypointSelectionCallback, TrackListFragment.OnTracksSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener, NameInputDialog.NameSelectionListener,
    EnterMultiTextDialogFragment.EnterMultiTextListener, ItemPickerDialog.ResultListener,
    ExpandableListViewDialogFragment.ExpandableListViewDialogFragmentCallback, PermissionResultListener,
    OnIdsChangedListener, TiledMapLayer.LayerListener {

    lateinit var drawerLayout: DrawerLayout

    lateinit var rootView: RelativeLayout

    lateinit var mapView: ScreenTileMapView2

    private lateinit var northUpButton: NorthUpButton

    protected var navigationDrawerFragment: NavigationDrawerFragment? = null
        private set

    private var mapLegendFragment: MapLegendFragment? = null

    protected var mapViewController: MapViewController? = null
        private set

    protected var overlayManager: OverlayManager? = null
        private set

    private var followLocation = false

    private var useAlternativeLayout = false

    private var fadeButton: FadeButton? = null

    /**
     * Queued work that is run once in onMapViewReady and then cleared.
     */
    private val pendingActions = ArrayList<Runnable>()

    private val tmpRect = Rect()

    companion object {
        // Held in the companion object, so it is shared by every instance of this activity and
        // outlives any single one.
        private var pendingState: LayerInfo? = null

        fun setPendingState(state: LayerInfo?) {
            pendingState = state
        }
    }

    /**
     * Order matters: stop tracking through the binder, then unbind, then stop the service, then
     * finish. A RemoteException is only logged, so shutdown still goes on.
     */
    fun exitApp() {
        try {
            trackingService?.stopTracking()
        } catch (e: RemoteException) {
            AppLog.e(e)
        }
        unbindTrackingService()
        stopService(Intent(this, TrackingService::class.java))
        finish()
    }

    protected open fun setupMainLayout(main: RelativeLayout) {
        // no-op
    }

    override fun onDialogResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A resultCode of 0 opens the PNG in a viewer chooser. Any other result shares it with a
        // caption built from the map center in the user's coordinate format.
        if (requestCode == 323) {
            val uri = UriHelper.getShareUri(this, printFile)
            if (resultCode == 0) {
                val shareIntent = Intent(Intent.ACTION_VIEW).apply {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    setType("image/png")
                    setData(uri)
                    putExtra(Intent.EXTRA_STREAM, uri)
                }
                startActivity(Intent.createChooser(shareIntent, getString(com.miberen.mapapp.R.string.share)))
            } else {
                val coordFormatter = CoordFormatFactory.fromPreferences(this, preferences)
                val center = mapView.getMapCenter()
                val sb = StringBuilder(getString(com.miberen.mapapp.R.string.map_snapshot)).append(", ")
                    .append(coordFormatter.formatLatLon(center.latitude, center.longitude))
                ShareUtils.shareFileWithText(
                    this, uri, getString(com.miberen.mapapp.R.string.share_map), sb.toString(), null, "image/png"
                )
            }
        }
    }

    fun applyBaseScale(baseScale: Float) {
        mapView.baseScale = baseScale
        updateZoomLabels(baseScale, mapView.overZoomStep)
    }

    override fun onInterceptTouch(event: MotionEvent): Boolean {
        // The route controller gets the touch first. Returning true consumes it; every other path
        // returns false, so the map still handles the touch.
        if ((routeController != null) && routeController!!.onTouch(event)) return true

        if (ZoomScaleHint.isActive()) {
            val fm = supportFragmentManager
            // While the zoom hint is active, any touch removes the "zscl" fragment.
            val fragment = fm.findFragmentByTag("zscl")
            if (fragment != null) fm.beginTransaction().remove(fragment).commit()
        } else {
            // ACTION_MASK strips the pointer index, so a second finger going down is caught as
            // ACTION_POINTER_DOWN.
            val action = event.action and MotionEvent.ACTION_MASK
            if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN)) {
                updateOverlayOnResume()
            }
        }
        return false
    }

    override fun onLongPress(event: MotionEvent) {
    }

    override fun getMapView(mapViewId: Int): ScreenTileMapView2 {
        return mapView
    }

    override fun onMapViewStateChanged(state: Int) {
    }

    override fun onHeadingChanged(heading: Float) {
        // Any heading other than 0 leaves north-up mode. Making a hidden button visible is posted
        // to the UI thread.
        if (heading != 0f) {
            northUpButton.setNorthUpMode(false)
        }
        northUpButton.setHeading(heading)
        northUpButton.postInvalidate()
        if (heading != 0f && northUpButton.visibility != View.VISIBLE) {
            runOnUiThread { refreshNorthUpButton(this) }
        }
    }

    override fun onMapLayerChanged(layerId: Int) {
        try {
            // When there is no tracking service, status 0 is passed.
            overlayManager?.updateTrackingStatus(trackingService?.getTrackingStatus() ?: 0)
            // Changing the base layer drops any tiled overlay and removes its saved state
            // fragment.
            if (mapView.tiledOverlay != null) {
                setTiledOverlay2(null)
                mapView.shutdown()
                val fm = supportFragmentManager
                val fragment = fm.findFragmentByTag("frg_toverlay_state")
                if (fragment != null) fm.beginTransaction().remove(fragment).commit()
            }
        } catch (e: RemoteException) {
            AppLog.e(e)
        }
    }

    override fun onNameSelected(requestCode: Int, name: String, ids: LongArray?, extras: Bundle?) {
        // Only acts when the extras carry a route id. If the store has no route for it, a new
        // Marker with that id and name is used.
        if (extras != null && extras.containsKey("routeInfoId")) {
            val routeInfoId = extras.getLong("routeInfoId")
            val routeInfo = trackStore.getRouteInfo(routeInfoId) ?: Marker(routeInfoId, name)
            if (extras.containsKey("desc")) {
                routeInfo.setDescription(extras.getString("desc"))
            }
            if (extras.containsKey("parentFolderId")) {
                routeInfo.setParentFolderId(extras.getLong("parentFolderId", -1L))
            }
            // 2311 saves as a new route and 2312 as an existing one. Any other code returns before
            // saving, so the edits above are not persisted.
            val newRoute = when (requestCode) {
                2311 -> true
                2312 -> false
                else -> return
            }
            saveRouteAsync(routeInfo, newRoute)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        }
    }

    protected open fun getLayoutResId(toolbarAtBottom: Boolean): Int {
        // toolbarAtBottom is not used; only useAlternativeLayout picks the layout.
        return if (useAlternativeLayout) com.miberen.mapapp.R.layout.activity_default_tilemap_wc_topbar else com.miberen.mapapp.R.layout.activity_default_tilemap_topbar
    }

    protected val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK results are handled. The geo import is tried before the map import.
        if (resultCode != RESULT_OK) return
        if (requestCode == 2315) {
            resetOverlays()
            return
        }
        if (GeoImportLauncher.handleActivityResult(this, requestCode, resultCode, data)) return
        MapImportLauncher.onActivityResult(this, requestCode, resultCode, data)
    }

    private var pendingAction: Runnable? = null

    private var layerOverlay: MapOverlay? = null

    private lateinit var layerManager: LayerManager

    private var routeController: MapActionController? = null

    private var mapReady = false

    override fun onMapViewReady() {
        val ids = PrefsHelper.getLongList(preferences, "map.tiledoverlays.ids")
        val hasActiveLayers = ids.isNotEmpty()
        // Only the first stored overlay id is loaded. A load error or a null layer shows a toast
        // and leaves the map without an overlay.
        if (hasActiveLayers) {
            val messages = MessageCollector()
            val newOverlay = layerManager.loadLayer(this, CollectionUtils.first(ids), messages)
            if (messages.hasErrors || (newOverlay == null)) {
                AppLog.d(messages.buildMessage())
                Toast.makeText(this, messages.buildMessage(), Toast.LENGTH_SHORT).show()
            } else {
                mapView.setTiledOverlay(newOverlay)
                updateOverlayControls(newOverlay)
            }
        }
        // Runs after the overlay is set, and is cleared so each action runs only once.
        for (r in pendingActions) r.run()
        pendingActions.clear()
        val prefs = preferences

        if (prefs.getBoolean("cb_scale", true)) updateScaleBar()

        if (prefs.getBoolean("cb_gridoverlay_enabled", false)) overlayManager?.getOverlay(12)

        if (mapView.supportsTiles) {
            val baseScale = prefs.getFloat("map.scale", 1f)
            // Only scales above 1 are applied; the default of 1 leaves the view as it is.
            if (baseScale > 1f) applyBaseScale(baseScale)
        }
        if (!followLocation && (viewModel.getPromptDisabled() == true)) {
            centerOnCurrentLocation()
        }

        updateZoomControls(mapView.zoomLevel)

        if (mapView.overZoomStep > 0) {
            updateZoomLabels(mapView.baseScale, mapView.overZoomStep)
        }

        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mapLegendFragment?.refreshLegend()
        }

        val shownVersion = prefs.getInt("pres.tut.version", 0)
        // The tutorial starts 1.5 s later, and only while the stored version is below the current
        // one.
        if (shownVersion < MapTutorial.currentVersion()) {
            rootView.postDelayed({ setZoomFromSlider(this, shownVersion) }, 1500L)
        }
        // Set before the tracking check is scheduled.
        mapReady = true
        scheduleTrackingCheck()
    }

    fun zoomToLevel(zoomLevel: Int) {
        val layer = mapView.tiledMapLayer
        if (layer != null) {
            // Levels outside 0..maxZoomLevel are ignored, and nothing happens when there is no
            // tiled layer.
            if ((zoomLevel < 0) || (zoomLevel > layer.maxZoomLevel())) return
            mapView.zoomTo(zoomLevel)
        }
    }

    fun openAddWaypoint(lat: Double, lon: Double) {
        val i = Intent(this, AddWaypointFromCoordinatesActivity::class.java)
        i.putExtra("coords.latlon", doubleArrayOf(lat, lon))
        startActivity(i)
    }

    override fun onMultiTextResult(actionCode: Int, values: Array<String>, extra: Bundle) {
        // Needs at least two values; the first two are passed on.
        if (actionCode == 34542 && intent != null && values.size > 1) {
            routeController?.measurementEditor?.saveMeasurement(values[0], values[1])
        }
    }

    fun resetOverlays() {
        val layer = mapView.tiledMapLayer
        // At the layer's top zoom, the zoom state is reset and the map zooms out one step before
        // the trim box starts.
        if ((layer != null) && (mapView.zoomLevel == layer.maxZoomLevel())) {
            mapView.resetZoomState()
            mapView.zoomOut(null)
        }
        routeController?.startTrimBox()
    }

    open fun onTrackSelected(id: Long) {
        val service = trackingService
        if (service != null && MapNavigator.startRouteRecording(this, service, id)) {
            applyLayerIds(longArrayOf(id))
        }
    }

    fun openWaypointPicker(markedWaypointId: Long) {
        val df = EditWaypointDialog()
        val args = Bundle()
        args.putBoolean("show_folders", true)
        args.putLong("wpId", markedWaypointId)
        df.arguments = args
        DialogHelper.showInActivity(this, df)
    }

    fun openHelp() {
        startActivity(Intent(this, HelpActivity::class.java))
    }

    protected fun getCenterZoomForBbox(bbox: BoundingBox, zoomLevelAdjustment: Int): MapPosition {
        var newZoomFactor = mapView.countTilesIn(bbox)
        newZoomFactor += zoomLevelAdjustment

        val layer = mapView.tiledMapLayer
        // Falls back to 0..16 when there is no tiled layer.
        val zoomLevelMax = layer?.maxZoomLevel() ?: 16
        val minZoomLevel = layer?.minZoomLevel() ?: 0
        val uniqueTileZoom: Int = mapView.uniqueTileZoomLevel

        // The result is clamped up to the larger of minZoomLevel and uniqueTileZoom, then down to
        // zoomLevelMax, which wins if they conflict. Example: 3 tiles + adjustment -1 = 2, min 0,
        // unique 5, max 16 gives 5; 20 gives 16.
        val zoomLevel: Int = Math.min(zoomLevelMax, Math.max(uniqueTileZoom, Math.max(minZoomLevel, newZoomFactor)))

        val newCenter: GeoPoint2 = bbox.getCenter()
        return MapPosition(newCenter, zoomLevel)
    }

    class MapPosition(val center: GeoPoint2, val zoom: Int)

    fun openManageLayers() {
        startActivity(Intent(this, ManageLayersListFragmentActivity::class.java))
    }

    override fun onTiledLayerChanged(tcInfo: TiledMapLayer, what: String?) {
        // Compared by identity. A change to the base layer recycles the view, a change to the
        // current overlay shuts it down, and other layers are ignored.
        if (tcInfo === mapView.tiledMapLayer) {
            mapView.recycle()
        } else {
            val tiledOverlay = mapView.tiledOverlay
            if ((tiledOverlay != null) && (tiledOverlay === tcInfo)) {
                mapView.shutdown()
            }
        }
    }

    fun openRouteList(parentFolderID: Long) {
        if (AppUtils.isNewListsEnabled(this)) {
            startActivity(Intent(this, RouteListActivity::class.java))
        } else {
            val intent = Intent(this, P2PRouteListFragmentActivity::class.java)
            // -1 means no folder. The new route list never receives a folder id.
            if (parentFolderID != -1L) {
                intent.putExtra("folder.item_id", parentFolderID)
            }
            startActivity(intent)
        }
    }

    fun openTrackList() {
        startActivity(if (AppUtils.isNewListsEnabled(this)) {
            Intent(this, TrackListActivity::class.java)
        } else {
            Intent(this, TrackListFragmentActivity::class.java)
        })
    }

    fun openTripMaster() {
        startActivity(Intent(this, TripMasterActivity::class.java))
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit)
    }

    fun openWaypointList() {
        startActivity(if (AppUtils.isNewListsEnabled(this)) {
            Intent(this, WaypointListActivity::class.java)
        } else {
            Intent(this, WaypointListFragmentActivity::class.java)
        })
    }

    fun openOptions() {
        startActivity(Intent(this, V11OptionsActivity::class.java))
    }

    override fun onIdsChanged(itemType: ItemActionListener.ItemKind, action: Int, vararg selectedIDs: Long) {
        routeController?.onItemsSelected(itemType, action, *selectedIDs)
    }
}
