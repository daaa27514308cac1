/*
 * Hosts the main tile map screen. onCreate builds the map view, overlay manager and action
 * controller, then loads the start layer on the IO dispatcher and initialises the map view with
 * the center and zoom saved in the default shared preferences. The tracking service is bound in
 * onResume and unbound in onPause; its binder callbacks are posted to the UI thread, where
 * handleMenuAction turns the service's state bit flags into map modes, data fields and button
 * states. handleIntent parses incoming intents, and any work that needs the map is queued through
 * runWhenReady until onMapViewReady drains the queue. Background work lives in small nested job
 * classes run from coroutines, and their results are applied on the main dispatcher; layer choices
 * made elsewhere are parked in the companion's static LayerInfo and applied or offered from
 * onResume.
 */
package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import android.os.Vibrator
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.preference.PreferenceManager
import app.dialog.AlertDialogFragment
import app.dialog.CheckBoxDialogFragment
import app.dialog.EditWaypointDialog
import app.dialog.EnterMultiTextDialogFragment
import app.dialog.ExpandableListViewDialogFragment
import app.dialog.ItemPickerDialog
import app.dialog.LayerIconDialogFragment
import app.dialog.NameInputDialog
import app.dialog.PermissionResultListener
import app.geo.AppLog
import app.geo.AppLog.logError
import app.geo.BitFlags
import app.geo.CircularMeanFilter
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.GeoMath
import app.geo.LocationFactory
import app.geo.MapImportLauncher
import app.geo.NetworkUtils
import app.geo.PrefsHelper
import app.geo.ShareUtils
import app.geo.TextFetcher
import app.geo.UnitFormatter
import app.geo.ViewAnimations
import app.geo.getErrorMessage
import app.geo.getMessageOrDefault
import app.geo.plainLatLon
import app.layers.BulkDownloadStore
import app.layers.LayerManager
import app.layers.RouteStore
import app.layers.SearchRepository
import app.layers.ShapeStore
import app.layers.TrackRepository
import app.layers.WaypointStore
import app.overlay.BboxOverlay
import app.overlay.DistanceBearingOverlay
import app.overlay.MapOverlay
import app.overlay.ScaleBarOverlay
import app.overlay.SearchResultsOverlay
import app.overlay.VectorOverlay
import app.overlay.WaypointOverlay
import app.track.BoundingBox
import app.track.BrowseItem as ListItem
import app.track.GeoPoint
import app.track.GeoPoint2
import app.track.Marker
import app.track.Orientation
import app.track.Route
import app.track.Waypoint
import com.google.android.material.snackbar.Snackbar
import com.miberen.mapapp.exp.ImageGridViewFragmentActivity
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.ProgressDialogFragment
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.view.WideSeekbar
import geocode.NominatimReverseGeocoder
import geocode.SearchResult
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import navigation.NavUpdate
import org.json.JSONException
import org.json.JSONObject
import projection.Projection
import search.SearchManager
import tools.ToolLauncher
import utils.RouteListHelper
import wizard.GeoImportLauncher

/**
 * The main map activity class. It hosts the map view and answers its callbacks, as well as the
 * dialog, list, preference and layer callbacks.
 */
open class TileMapActivity : TrackingControlActivity(), TileMapViewCallback, MapViewHost,
    MapLayerToggleDialogCallback, WaypointSelector.WaypointSelectionCallback,
    WaypointListFragment.WaypointSelectionCallback, TrackListFragment.OnTracksSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    NameInputDialog.NameSelectionListener, EnterMultiTextDialogFragment.EnterMultiTextListener,
    ItemPickerDialog.ResultListener, ExpandableListViewDialogFragment.ExpandableListViewDialogFragmentCallback,
    PermissionResultListener, OnIdsChangedListener, TiledMapLayer.LayerListener {

    /**
     * Adapts the activity's default ViewModel factory to a no-argument function, so it can be
     * passed where a factory producer lambda is expected; each call reads the activity property
     * again rather than caching it.
     */
    class DefaultFactoryProvider(private val activity: ComponentActivity) :
        Function0<ViewModelProvider.Factory> {
        operator override fun invoke(): ViewModelProvider.Factory =
            activity.defaultViewModelProviderFactory
    }

    /**
     * Same adapter pattern as DefaultFactoryProvider, here exposing the activity's ViewModelStore
     * as a no-argument function.
     */
    class ViewModelStoreProvider(private val activity: ComponentActivity) :
        Function0<ViewModelStore> {
        operator override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    /**
     * Supplies creation extras for a ViewModel lookup: the given producer wins when present, and a
     * null producer falls back to the activity's default creation extras.
     */
    class CreationExtrasProvider(
        private val extrasProducer: (() -> CreationExtras)?,
        private val activity: ComponentActivity,
    ) : Function0<CreationExtras> {
        operator override fun invoke(): CreationExtras = extrasProducer?.invoke()
            ?: activity.defaultViewModelCreationExtras
    }

    /**
     * Names a new waypoint by reverse geocoding, then stores it and shows it on the map. run must
     * be called from a main-thread coroutine: only the geocoding is moved to Dispatchers.IO, and
     * the store-and-notify step after withContext updates the waypoint overlay, redraws and shows
     * a Toast on the caller's dispatcher.
     */
    class StoreWaypointFastJob(
        private val waypoint: Waypoint,
        private val activity: TileMapActivity,
        private val store: WaypointStore,
    ) {
        /**
         * Fills in a waypoint's name and description from a reverse geocoding request for its
         * coordinates; the outer job runs it inside withContext(Dispatchers.IO) because it
         * performs a network fetch.
         */
        class StoreWaypointGeocodeJob(
            private val activity: TileMapActivity,
            private val waypoint: Waypoint,
            private val store: WaypointStore,
        ) {
            suspend fun run() {
                val geocoder = NominatimReverseGeocoder(activity)
                val url =
                    geocoder.buildUrlWithDetails(waypoint.location.latitude, waypoint.location.longitude)
                try {
                    // With no response text the waypoint keeps its current name and description,
                    // and only the blank-name fallback below can still change it.
                    val jsonString = TextFetcher().fetch(url).result
                    if (jsonString != null) {
                        val json = JSONObject(jsonString)
                        val street = geocoder.getRoad(json)
                        val district = geocoder.getDistrict(json)
                        // Only a found road overwrites the name, while the description is always
                        // replaced by the district, possibly with null, whenever a response
                        // arrived.
                        if (street != null) {
                            waypoint.name = street
                        }
                        waypoint.description = district
                    }
                } catch (e: JSONException) {
                    logError(e)
                }
                // Fallback naming: when neither an earlier name nor a geocoded road is present,
                // the store derives a name from the localized waypoint label, so a waypoint is
                // never saved with a blank name by this job.
                if (waypoint.name.isBlank()) {
                    waypoint.name = store.nextFolderName(activity.getString(R.string.waypoint))
                }
            }
        }

        suspend fun run() {
            withContext(Dispatchers.IO) {
                StoreWaypointGeocodeJob(activity, waypoint, store).run()
            }
            activity.saveTrackAndNotify(store, activity, waypoint)
        }
    }

    /**
     * Loads the waypoints for the given ids through the activity's trackManager getter, which
     * resolves to the lazily created WaypointStore; a null result makes
     * internalFetchAndShowWaypointsAsync show nothing.
     */
    class FetchWaypointsJob(
        private val activity: TileMapActivity,
        private val ids: LongArray,
    ) {
        suspend fun run(): ArrayList<Waypoint>? {
            val trackManager = activity.trackManager
            return trackManager.loadWaypoints(ids)
        }
    }

    /**
     * Puts the waypoints into overlay 2, the WaypointOverlay, and computes where the map should
     * move: one waypoint gives its own point and stored zoom, several give the center and fitted
     * zoom of their bounding box, and an empty list returns null so the map stays where it is.
     */
    class ShowWaypointsJob(
        private val activity: TileMapActivity,
        private val waypoints: ArrayList<Waypoint>,
    ) {
        suspend fun run(): MapPosition? {
            var pos: MapPosition? = null
            val overlay = activity.gridOverlay?.getOverlay(2) as WaypointOverlay?

            overlay?.setWaypoints(waypoints)

            if (waypoints.size == 1) {
                val wp = waypoints[0]
                pos = MapPosition(wp.geoPoint, wp.zoomLevel)
            } else if (waypoints.size > 1) {
                val bbox = BoundingBox.fromPoints(waypoints)
                // An adjustment of -1 zooms one level further out than the tightest fit, leaving a
                // margin around the outermost waypoints; getCenterZoomForBbox then clamps the
                // result into the layer's range.
                pos = activity.getCenterZoomForBbox(bbox, -1)
            }

            return pos
        }
    }

    /**
     * Runs a free-text search through SearchManager, limited to the area currently visible on the
     * map and passing the optional location along.
     */
    class ItemSearchJob(
        private val context: TileMapActivity,
        private val query: String,
        private val mapActivity: TileMapActivity,
        private val location: Location?,
    ) {
        /**
         * The bounding box is read when the job is constructed, which onItemSelected does on the
         * main dispatcher, so run can later execute on the IO dispatcher without reading the view.
         */
        private val bbox = mapActivity.getMapView().getVisibleBoundingBox()

        suspend fun run(): List<SearchResult> {
            val searchManager = SearchManager()
            return searchManager.search(context, query, bbox, location)
        }
    }

    /**
     * Loads the base layer for an id, letting the layer manager fall back to another layer when
     * needed, and collects problems in a MessageCollector that onCreate shows afterwards. The id
     * of the layer actually returned, possibly the fallback, becomes baseLayerId, so that is the
     * id saveMapState later persists.
     */
    class LayerLoadJob(private val activity: TileMapActivity, private val layerId: Long) {
        suspend fun run(): Pair<TiledMapLayer?, LayerConfig> {
            val conf = MessageCollector()
            var layer: TiledMapLayer? = null
            try {
                val layerManager = activity.layerManager
                layer = layerManager.getLayerWithFallback(activity, layerId, true, conf)
                if (layer != null) {
                    activity.setBaseLayerId(layer.layerId)
                }
            } catch (e: Exception) {
                logError(e)
                conf.addError("Exception", e.getMessageOrDefault())
            }
            return Pair(layer, conf)
        }
    }

    /**
     * Persists an overlay's opacity through the layer manager. The slider listener in onCreate has
     * already set the value on the layer and redrawn, so this job only stores it.
     */
    class LayerOpacityJob(
        private val activity: TileMapActivity,
        private val layer: TiledMapLayer,
        private val opacity: Float,
    ) {
        suspend fun run() {
            val layerManager = activity.layerManager
            layerManager.setLayerOpacity(layer.layerId, opacity)
        }
    }

    /**
     * Forwards drawer events to the ActionBarDrawerToggle for the navigation drawer and drives the
     * legend drawer's open and close hooks. Slide events reach the toggle only for the navigation
     * drawer, while state changes are forwarded for both drawers.
     */
    class DrawerStateListener(
        private val toggle: ActionBarDrawerToggle,
        private val activity: TileMapActivity,
    ) : DrawerLayout.DrawerListener {
        override fun onDrawerClosed(drawerView: View) {
            when (drawerView.id) {
                R.id.navigation_drawer -> {
                    this.toggle.onDrawerClosed(drawerView)
                    // The action queued by closeDrawerThen runs only after the close has finished,
                    // then is cleared so it cannot run a second time on a later close.
                    activity.pendingAction?.run()
                    activity.pendingAction = null
                }
                R.id.map_legend_drawer -> {
                    activity.mapLegendFragment?.onLegendClosed()
                }
            }
        }

        override fun onDrawerOpened(drawerView: View) {
            // Nothing is registered or refreshed while the activity is finishing, so the legend
            // does not get attached to the stores during teardown.
            if (activity.isFinishing) return

            when (drawerView.id) {
                R.id.navigation_drawer -> {
                    this.toggle.onDrawerOpened(drawerView)
                    activity.navigationDrawer?.noop()
                }
                R.id.map_legend_drawer -> {
                    if (activity.mapLegendFragment != null) {
                        // The legend is registered as listener only once
                        if (!activity.actionModeActive) {
                            activity.trackManager.addListener(activity.mapLegendFragment!!)
                            activity.getItemManager().addListener(activity.mapLegendFragment!!)
                            activity.trackStore.addListener(activity.mapLegendFragment!!)
                            // onDestroy reads this same flag to remove the legend from the same
                            // three sources, so the flag must only be set together with the three
                            // registrations.
                            activity.actionModeActive = true
                        }
                        activity.mapLegendFragment!!.onLegendOpened()
                    }
                }
            }
        }

        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            if (drawerView.id == R.id.navigation_drawer) {
                this.toggle.onDrawerSlide(drawerView, slideOffset)
            }
        }

        override fun onDrawerStateChanged(newState: Int) {
            this.toggle.onDrawerStateChanged(newState)
        }
    }

    /**
     * Writes CityDatabase's GPX export into the shared directory and returns the file; the options
     * handler for item 46 then shares it.
     */
    class ExportFileJob(private val activity: TileMapActivity) {
        suspend fun run(): File {
            val tmpDir = ShareUtils.instance.getSharedDir(activity)
            return CityDatabase.get(activity).exportGpx(activity, tmpDir)
        }
    }

    /**
     * Saves the route held in SharedState.mapSource. An existing marker (id other than -1) updates
     * its route with the source's settlePoints; a new one takes the shared count as index and is
     * saved with the source. With no source the returned first value stays -1. The second value,
     * the marker's sortKey, is what saveRouteASync passes on as the parent folder for the route
     * list.
     */
    class SaveRouteJob(private val marker: Marker, private val activity: TileMapActivity) {
        suspend fun run(): Pair<Long, Long> {
            val sharedState = SharedState
            var markerType = -1L
            val source = sharedState.mapSource
            if (source != null) {
                if (marker.id != -1L) {
                    markerType = activity.trackStore.updateRoute(marker, source.settlePoints)
                } else {
                    marker.index = sharedState.count
                    source.info = marker
                    markerType = activity.trackStore.saveRouteData(source)
                }
            }

            // The shared source and count are cleared even when nothing was saved, so a pending
            // route is processed at most once and isRoutePromptPending reports false afterwards.
            sharedState.mapSource = null
            sharedState.count = 0

            return Pair(markerType, marker.sortKey)
        }
    }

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
         * Reads the fields in exactly the order writeToParcel writes them; the boolean travels as
         * a byte, where 1 means an overlay.
         */
        constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readString(),
            parcel.readParcelable(BoundingBox::class.java.classLoader)
        )

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Field order here must stay in step with the Parcel constructor above, or every later
         * field is read from the wrong position.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(layerId)
            dest.writeByte(if (isOverlay) 1 else 0)
            dest.writeString(title)
            dest.writeString(msg)
            dest.writeParcelable(bbox, flags)
        }

        companion object factory {
            @JvmField
            val CREATOR = object : Parcelable.Creator<LayerInfo> {
                override fun createFromParcel(parcel: Parcel): LayerInfo {
                    return LayerInfo(parcel)
                }

                override fun newArray(size: Int): Array<LayerInfo?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * Builds a LayerInfo from a layer manager entry with a localized message naming the
             * layer. Since title and msg are then both set, showPendingLayerInfo asks the user
             * before applying it instead of applying it at once.
             */
            fun create2(ctx: Context, layerInfo: LayerManager.LayerInfo): LayerInfo {
                return LayerInfo(
                    layerInfo.id,
                    layerInfo.isOverlay,
                    layerInfo.label,
                    ctx.getString(R.string.layer_apply_msg, layerInfo.label),
                    layerInfo.bbox
                )
            }

            /**
             * Same result as create2, which it simply delegates to.
             */
            fun create(ctx: Context, layerInfo: LayerManager.LayerInfo): LayerInfo = create2(ctx, layerInfo)
        }
    }
    /**
     * A center and zoom level computed by background jobs and applied to the map view afterwards
     * on the main thread.
     */
    class MapPosition(val center: GeoPoint2, val zoom: Int)

    private val appSettingsLazy by lazy { WaypointStore.get(applicationContext) }

    /**
     * Activity-scoped view models; viewModel carries the zoom value read in onCreate and the
     * first-start flag that onMapViewReady checks.
     */
    val viewModel: MapAppViewModel by viewModels()
    private val mapViewModel: MapViewModel by viewModels()

    /**
     * Connection to the tracking service.
     */
    private val trackingConnection = object : ServiceConnection {

        // Stores the binder, registers the callback and marks the state as known before
        // refreshState, so isTracking and handleMenuAction see the service's real state from here
        // on.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            trackingService = service as TrackingService.TrackingBinder
            try {
                trackingService?.registerCallback(connectivityCallback)
            } catch (e: RemoteException) {
                AppLog.logError(e)
            }
            trackingBound = true
            trackingStateKnown = true
            refreshState()
        }

        // Only the binder reference is cleared here; calls through trackingService then see null
        // and the elvis fallbacks treat the state as 0.
        override fun onServiceDisconnected(className: ComponentName) {
            try {
                trackingService?.unregisterCallback(connectivityCallback)
            } catch (e: RemoteException) {
                AppLog.logError(e)
            }
            trackingService = null
        }
    }
    private var serviceBound = false

    private var layerChanging = false

    /**
     * Holds the actions queued by runWhenReady until onMapViewReady sets mapReady.
     */
    private val pendingActions = ArrayList<Runnable>()
    /**
     * Set first thing in onDestroy; showTutorial checks it because the tutorial is also posted
     * with a delay from onMapViewReady.
     */
    private var destroyRequested = false

    /**
     * Handles the callbacks from the tracking service
     */
    private val connectivityCallback = object : TrackingServiceCallback.Stub() {

        /**
         * handle a change in the tracking service's status - runs on a background thread => use
         * runOnUiThread
         */
        override fun onStatusUpdate(newStatus: Int, oldStatus: Int) {
            runOnUiThread {
                applySafely(newStatus, oldStatus)
            }
        }

        // A location event passes its flag as satFix with satInUseUpdate false, so the
        // zoom-to-accuracy branch in updateLocationAndOverlays is skipped while the first-location
        // zoom to 12 can run.
        override fun onLocationFix(loc: Location, orientation: Orientation?, satInUseCnt: Boolean) {
            runOnUiThread {
                updateLocationAndOverlays(loc, orientation, satInUseCnt)
            }
        }

        // Plain updates set satInUseUpdate, which enables the zoom-to-accuracy branch and keeps
        // the first-location zoom to level 12 from running for them.
        override fun onLocationUpdate(location: Location?, orientation: Orientation?) {
            runOnUiThread {
                updateLocationAndOverlays(location, orientation, false, true)
            }
        }

        // Track points go straight to the overlay manager on the calling thread, without being
        // posted to the UI thread like the other callbacks.
        override fun onTrackPoint(newRoutePoint: GeoPoint) {
            gridOverlay?.addRoutePoint(newRoutePoint)
        }

        /**
         * Route update
         *
         * @param navUpdate Navigation infos
         */
        override fun onRouteChanged(navUpdate: NavUpdate) {
            // Navigation updates are dropped once the activity is no longer alive; otherwise both
            // the overlays and the action controller receive them.
            val activity = this@TileMapActivity
            if (DeviceUtils.isActivityAlive(activity)) {
                gridOverlay?.updateNavigation(navUpdate)
                routeController?.onNavigationUpdate(activity, navUpdate)
            }
        }
    }
    /**
     * Only one of these two is set by registerConnectivityListener, depending on the API level,
     * and unregisterConnectivityListener releases whichever exists.
     */
    private var connectivityReceiver: BroadcastReceiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Last non-null location from the service; setLocationFollowing recenters on it when following
     * is switched back on.
     */
    private var lastLocation: Location? = null
    /**
     * Whether the map follows the location. A finger touching the map turns it off in
     * onInterceptTouch, and the location sync button turns it back on.
     */
    private var autoZoom = true
    /**
     * Set from the launch intent's recovery_mode extra in onCreate.
     */
    private var autoCenter = false
    private var followLocation = false
    private var fullscreenMode = false

    /**
     * Makes the zoom-in to level 12 on a location happen only once per activity instance, so later
     * locations do not override the user's zoom.
     */
    private var centeredOnce = false

    /**
     * Throttle state for the overzoom snackbar in onScaleChanged, together with
     * lastHintedOverZoomStep.
     */
    private var lastOverZoomTime = 0L
    private var overzoomHintEnabled = false

    lateinit var mapContainer: RelativeLayout
    private lateinit var statusContainer: View
    private lateinit var statusPgrBar: AProgressbar
    private lateinit var statusTV: TextView
    lateinit var mapView: ScreenTileMapView2
    private lateinit var northUpButton: NorthUpButton
    private lateinit var locationSyncButton: FadeButton

    /**
     * Set once the accuracy-based zoom has changed the level; it stays set for the rest of the
     * instance, so that zoom happens at most once.
     */
    private var overlayMapReady = false
    private var layerOverlay: MapOverlay? = null

    private var dataLoaded = false

    lateinit var zoomControls: SMZoomControls

    private var mapLegendFragment: MapLegendFragment? = null

    /**
     * Maps a service mode to the preference key that decides whether the data fields show in that
     * mode.
     */
    private val prefHelper = ServiceStateMapper()

    private var actionModeActive = false

    private var locationSyncActive = false

    /**
     * With useFixedScale true, GPS-delta headings pass through deltaConverter before the map
     * rotates, instead of being applied raw.
     */
    private val useFixedScale = true
    private val deltaConverter = CircularMeanFilter(5)

    /**
     * True from a successful bindService in onResume until unbindTrackingService succeeds.
     */
    private var trackingBound: Boolean = false

    private var overlayView: View? = null

    private var delayedTask: Runnable? = null

    /**
     * Base layer id offered as a switch-back target after an out-of-bounds layer change; -1 means
     * none, and a non-negative value survives recreation through onSaveInstanceState.
     */
    private var pendingLayerId = -1L

    private var datafieldContainer: OnMapDatafieldContainer? = null
    /**
     * Height taken from the data field stub's layout params; adjustScalebarOffset adds it to the
     * scale bar offset while the fields are shown.
     */
    private var datafieldHeight = 0f
    /**
     * Highest overzoom step already hinted; a hint fires only for a deeper step, and nothing
     * lowers this value again.
     */
    private var lastHintedOverZoomStep = 0

    var gridOverlay: OverlayManager? = null
    var routeController: MapActionController? = null
    lateinit var layerManager: LayerManager
    private var migrateLayers = false

    private var bannerController: AbstractBannerAd? = null

    /**
     * Banner height used as extra scale bar offset while the toolbar is at the top; set when the
     * banner inflates or through setLastScale.
     */
    private var lastScale = 0f

    /**
     * Id of the current base layer; saveMapState writes it as map.layer.id and getLayerId reads it
     * back on the next start.
     */
    private var baseLayerId = 0L

    /**
     * True in track-up orientation, where GPS-delta headings rotate the map; the north-up button
     * is always set to the inverse of this value.
     */
    private var autoCenterEnabled = true

    private lateinit var attributionContainer: LinearLayout

    lateinit var drawerLayout: DrawerLayout
    private var navigationDrawer: NavigationDrawerFragment? = null

    lateinit var toolbar: Toolbar

    private lateinit var statusText: TextView

    /**
     * Read in onCreate to pick the layout; changing the preference recreates the activity rather
     * than moving the toolbar in place.
     */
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

    /**
     * An unbound service is described as state 0.
     */
    private fun showTrackingServiceStatus() {
        Toast.makeText(this, TrackingServiceUtils.describeServiceState(this, trackingService?.state ?: 0), Toast.LENGTH_SHORT).show()
    }

    /**
     * Applies a pending LayerInfo: an overlay becomes the tiled overlay, and a base layer is
     * switched only when the shown one has another id, with canCheckToBounds false so no
     * out-of-bounds dialog appears. A stored bbox then centers the map and zooms one level closer
     * than the level that fits it; a fit of 9 gives 10.
     */
    private fun applyMapMode(state: LayerInfo) {
        val manager = LayerManager.get(this)

        if (state.isOverlay) {
            val layer = manager.getLayer(this, state.layerId)
            if (layer != null) {
                setTiledOverlayLayer(layer)
            }
        } else {
            val layerImpl = mapView.tiledMapLayer
            if (layerImpl == null || layerImpl.id != state.layerId) {
                val layer = manager.getLayer(this, state.layerId)
                if (layer != null) {
                    applyTiledMapLayer(layer, false)
                }
            }
        }
        val bbox = state.bbox
        if (bbox != null) {
            val planned = mapView.getZoomLevelToFit(bbox)
            mapView.setMapCenter(bbox.getCenter())
            mapView.setZoomLevelIfSupported(planned + 1)
        }

        mapView.redrawWithOverlays()
    }

    /**
     * A locate state is dropped when the mode's data-field preference is off. Only an accepted
     * state attaches the data fields to the service, and the final value decides whether they show
     * or hide.
     */
    private fun updateLocateMode(oldState: Int, newState: Boolean, mode: ServiceStateMapper.ServiceMode) {
        var newState = newState
        if (newState) {
            // Each mode maps to its own preference key, with cb.df.record as the fallback; a key
            // that was never set counts as on.
            val key = prefHelper.getKeyOrDefault(mode, "cb.df.record")
            if (!preferences.getBoolean(key, true)) {
                newState = false
            }
        }

        if (newState) {
            onTrackingModeChanged(mode)
        }

        showDatafields(newState)
    }

    /**
     * The infix and binds tighter than !=, so this compares the masked bits of both states.
     * Example with mask 2112: old 0 and current 2048 give 2048 against 0, a change; old 64 and
     * current 64 give equal masked values, no change.
     */
    private fun stateBitChanged(currentState: Int, oldState: Int, stateBitToCheck: Int): Boolean {
        return currentState and stateBitToCheck != oldState and stateBitToCheck
    }

    /**
     * Central handler for location and heading from the service; the overlays always get the
     * update first. With a location and following on, the map recenters, rotates in track-up mode
     * and returns early; without following only the sync button updates. A null location with a
     * heading still reaches the final invalidate so the heading redraws.
     */
    private fun updateLocationAndOverlays(
        location: Location?,
        orientation: Orientation?,
        satFix: Boolean = false,
        satInUseUpdate: Boolean = false
    ) {
        if (isFinishing) return
        gridOverlay?.updateLocation(location, orientation, satFix)
        if (location != null) {
            lastLocation = location
            // Zoom-to-accuracy runs only for update callbacks, when the locate-me preference is
            // set to zoom to fit, following is on, the view has a width and it has not run before.
            // overlayMapReady is set only when the level actually changed, so an unchanged level
            // lets a later update try again.
            if (satInUseUpdate && preferences.getString(
                    "pkey_wf_locate_me",
                    "pref_wf_do_nothing"
                ) == "pref_wf_zoom_to_fit" && !overlayMapReady && autoZoom && location.hasAccuracy() && mapView.width > 0
            ) {
                // Accuracy is the radius in metres, so the box side is twice it: 25 m accuracy
                // asks zoomLevelForSize for a 50 by 50 box.
                val bboxSize = location.accuracy * 2
                val tmpZoomLevel = mapView.zoomLevelForSize(bboxSize, bboxSize)

                if (mapView.zoomLevel != tmpZoomLevel) {
                    zoomToLevel(tmpZoomLevel)
                    overlayMapReady = true
                }
            }

            if (autoZoom) {
                // Only headings derived from GPS deltas rotate the map, and only in track-up mode;
                // other heading sources leave the rotation alone.
                if (autoCenterEnabled && orientation?.source == Orientation.Source.GPS_DELTA) {
                    mapView.rotateTo(
                        if (useFixedScale) deltaConverter.addAngle(orientation.azimuth) else orientation.azimuth,
                        false
                    )
                }

                mapView.setMapCenter(location)
                // The first location from a location event, not an update callback, zooms in to
                // level 12 if the map is further out; centeredOnce keeps later events from doing
                // it again.
                if (!satInUseUpdate && !centeredOnce) {
                    if (mapView.zoomLevel < 12) {
                        zoomToLevel(12)
                    }
                    centeredOnce = true
                }
                mapView.postInvalidate()
                updateLocationSyncButton()
                return
            }

            syncLocationButton()
        } else {
            // Neither location nor heading: there is nothing new to draw.
            if (orientation == null) {
                return
            }
        }

        mapView.postInvalidate()
    }

    private fun refreshNorthUpButton() {
        ViewAnimations.showWithAnimation(this, northUpButton)
    }

    //----- auto zoom ------------------

    private fun setLocationFollowing(on: Boolean) {
        // Only a real change does work. Turning following on recenters on the last location and
        // resumes paused navigation; turning it off pauses navigation. The button label changes
        // only when the controller reports that it did resume or pause.
        if (autoZoom != on) {
            autoZoom = on

            if (autoZoom && lastLocation != null) {
                mapView.setMapCenter(lastLocation!!)
                mapView.postInvalidate()
            }

            if (autoZoom) {
                if (routeController?.resumeNavigation() == true) {
                    locationSyncButton.setText(R.string.sync_location_on)
                }
            } else {
                if (routeController?.pauseNavigation() == true) {
                    locationSyncButton.setText(R.string.sync_location_off)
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
        showViewOnUiThread(locationSyncButton)
    }

    /**
     * Replaces the attribution with the layer's own view; a layer without one hides the container,
     * which also makes onAttributionClick do nothing.
     */
    private fun showAttribution(layerImpl: TiledMapLayer) {
        val view = layerImpl.getAttributionView(this, attributionContainer, layoutInflater)
        if (view != null) {
            attributionContainer.removeAllViews()
            attributionContainer.addView(view)
            attributionContainer.visibility = View.VISIBLE
        } else {
            attributionContainer.visibility = View.GONE
        }
    }

    /**
     * Places overlay 11, the scale bar, using the toolbar height as its bottom offset.
     */
    private fun updateScaleBar() {
        val bottomOffset = AppUtils.getToolbarHeight(this, mapView, toolbarAtBottom)
        gridOverlay?.setOverlayOffset(11, bottomOffset)
    }

    /**
     * Status bits decide the status strip: a waiting message with an indeterminate bar, or a ready
     * message without a bar; any other status fades a shown strip out. The waiting check comes
     * first, so it wins when both match.
     */
    private fun updateStatusBar(newStatus: Int) {
        if (BitFlags.hasFlag(newStatus, 54)) {
            statusTV.setText(R.string.status_waiting)
            statusTV.visibility = View.VISIBLE
            statusPgrBar.visibility = View.VISIBLE
            statusPgrBar.setIndeterminate(true)
            ViewAnimations.showWithAnimation(this, statusContainer)
        } else if (BitFlags.hasFlag(newStatus, 256)) {
            statusTV.setText(R.string.status_ready)
            statusTV.visibility = View.VISIBLE
            statusPgrBar.visibility = View.GONE
            ViewAnimations.showWithAnimation(this, statusContainer)
        } else if (statusContainer.visibility != View.GONE) {
            ViewAnimations.fadeOut(this, statusContainer)
        }
    }

    /**
     * Keeps at most one status fragment under the tag frg_toverlay_state. Hiding removes it;
     * showing updates an existing one with the layer, or adds a new one into main_info_block, or
     * into the map container when that view is missing. A newly added fragment is not given the
     * layer here.
     */
    private fun showOverlayStateFragment(show: Boolean, layer: TiledMapLayer?) {
        val fragStateOverlay = supportFragmentManager.findFragmentByTag("frg_toverlay_state")

        if (!show) {
            if (fragStateOverlay != null) {
                supportFragmentManager.beginTransaction().remove(fragStateOverlay).commit()
            }
        } else {
            val view = mapContainer.findViewById<View>(R.id.main_info_block)

            val v = view ?: mapContainer
            if (fragStateOverlay != null) {
                if (layer != null) {
                    (fragStateOverlay as TileLayerStatusFragment).showLayer(layer)
                }
            } else {
                val ft = supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.fragment_enter, R.anim.fragment_exit
                    )
                    .add(v.id, TileLayerStatusFragment(), "frg_toverlay_state")
                ft.commit()
            }
        }
    }

    /**
     * Recomputes the scale bar's bottom offset from what covers the bottom of the map. With the
     * toolbar at the top it is the initial offset plus the shown data fields' height plus the
     * banner height, for example 20 + 120 + 50 = 170. With the toolbar at the bottom it is the
     * toolbar height unless ignore_toolbar_offset is set. The map redraws only when
     * setYBottomOffset reports a change.
     */
    private fun adjustScalebarOffset() {
        val overlayManager = gridOverlay
        if (overlayManager != null && overlayManager.hasOverlay(11)) {
            val overlay = overlayManager
                .getOverlay(11) as ScaleBarOverlay

            val dfContainerHeight = if (datafieldContainer?.isShownAndVisible() == true) {
                datafieldHeight
            } else {
                0f
            }

            val offsetChanged = if (!toolbarAtBottom) {
                overlay.setYBottomOffset(overlay.initialYBottomOffset + dfContainerHeight + lastScale)
            } else {
                if (!resources.getBoolean(R.bool.ignore_toolbar_offset)) overlay.setYBottomOffset(
                    AppUtils.getToolbarHeight(
                        this, mapView, toolbarAtBottom
                    )
                ) else false
            }
            if (offsetChanged) {
                mapView.redrawWithOverlays()
            }
        }
    }

    /**
     * Applies a tracking-service state to the screen. Bit 128 selects Track mode first; goto,
     * route, compass and locate-me are then tested as one if-else chain, so a match there
     * overrides serviceMode. Following and compass modes seed the map with the service's last
     * location, the data fields update, navigation starts or stops only when its masked bits
     * changed, and the menu and buttons refresh.
     */
    private fun handleMenuAction(currentState: Int, oldState: Int) {
        gpsSubMenu?.close()

        // locationSyncActive is rebuilt for each state; every mode that follows the location sets
        // it again below.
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

        if (BitFlags.hasFlag(currentState, 512)) { // goto navigation
            newState = true
            serviceMode = ServiceStateMapper.ServiceMode.Goto

            locationSyncActive = true
        } else if (BitFlags.hasFlag(currentState, 1024)) { // route navigation
            newState = true
            serviceMode = ServiceStateMapper.ServiceMode.Route

            //zoom level >= 16
            if (mapView.zoomLevel < 16) {
                // Route navigation zooms in to 16 only when the base layer actually offers that
                // level.
                val layer = mapView.tiledMapLayer
                if (layer != null && layer.maxZoom >= 16) {
                    zoomToLevel(16)
                }
            }

            locationSyncActive = true
        } else if (BitFlags.hasFlag(currentState, 2048)) { // compass mode
            compassOnly = true
        } else if (BitFlags.hasFlag(currentState, 4096)) { // locate me
            serviceMode = ServiceStateMapper.ServiceMode.LocateMe
            boxZoombyLayer = true

            locationSyncActive = true
        }

        // Following and compass modes pull the service's last location once, so the map does not
        // wait for the next callback to show it.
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

        // Locate-me counts as a locate state through boxZoombyLayer, although newState stays false
        // for it.
        val locateState = newState || boxZoombyLayer
        updateLocateMode(currentState, locateState, serviceMode)

        // Navigation is started or stopped only on a transition of the masked bits, not on every
        // status update with the same bits.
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

        // In a following mode both the sync and north-up buttons are shown, and the north-up
        // button mirrors the orientation setting.
        if (locationSyncActive) {
            if (autoZoom) {
                updateLocationSyncButton()
            } else {
                syncLocationButton()
            }

            updateNorthUpButton()
            northUpButton.setNorthUpMode(!autoCenterEnabled)
        } else {
            updateLocationSyncButton()
        }

        // With the beep preference on, the volume keys control the ring stream when the state is 0
        // and the notification stream otherwise.
        if (preferences.getBoolean("cb_beep_on_fix", true)) {
            setVolumeControlStream(if (currentState == 0) AudioManager.STREAM_RING else AudioManager.STREAM_NOTIFICATION)
        }
    }

    /**
     * Action to run once the drawer has been closed.
     */
    private var pendingAction: Runnable? = null

    /**
     * Switches between the overlay controls and the overlay opacity slider.
     */
    private lateinit var viewSwitcherOverlayOpacity: ViewSwitcher

    private lateinit var tvZoomScale: TextView

    /**
     * Needs the feature flag, a bound service, a resumed activity and an idle service (state 0).
     * It is called both after binding and from onMapViewReady, so whichever of the two comes later
     * can trigger it; viewModel.zoomLevel is passed on to the rating check.
     */
    private fun scheduleTrackingCheck() {
        if (resources.getBoolean(R.bool.trackingCheckEnabled) && trackingBound && isResumedFlag && trackingService != null) {
            if (trackingService?.state == 0) {
                // Show the prompt after a short delay so the map finishes settling.
                mapContainer.postDelayed({ RatingDialogFragment.showIfEligible(this, viewModel.zoomLevel) }, 1500L)
            }
        }
    }

    /**
     * Set in onResume and cleared in onPause; scheduleTrackingCheck uses it to act only while the
     * activity is in the foreground.
     */
    private var isResumedFlag = false

    /**
     * Becomes true on the first connection and nothing in this class resets it; until then
     * isTracking reports false.
     */
    private var trackingStateKnown = false

    private fun hideViewOnUiThread(view: View) {
        if (view.visibility != View.GONE) {
            runOnUiThread { ViewAnimations.fadeOut(this, view) }
        }
    }

    private fun zoomToArea(area: MapArea?) {
        if (area != null) {
            zoomToBoundingBox(area.boundingBox, area.minZoomLevel, area.maxZoomLevel)
        }
    }

    /**
     * A base scale above 1 shows as, for example, 2.0x, and an overzoom step shows as +N. A scale
     * of 1 or less and a step of 0 hide the labels with INVISIBLE, so they keep their layout
     * space.
     */
    private fun updateZoomScaleViews(scale: Float, overZoom: Int) {
        if (scale > 1f) {
            tvZoomScale.text = "${scale}x"
            tvZoomScale.visibility = View.VISIBLE
        } else {
            tvZoomScale.visibility = View.INVISIBLE
        }
        if (overZoom > 0) {
            tvOverZoom.text = "+$overZoom"
            ViewAnimations.showWithAnimation(this, tvOverZoom)
        } else {
            tvOverZoom.visibility = View.INVISIBLE
        }
    }

    /**
     * Whether the tracking service reports one of the tracking states.
     */
    private val isTracking: Boolean
        get() {
            // Before the first service connection the screen behaves as if nothing is tracked.
            if (!trackingStateKnown)
                return false
            return BitFlags.hasFlag(trackingService?.state ?: 0, 384)
        }

    private fun refreshState() {
        refreshTrackingState()
        scheduleTrackingCheck()
    }

    private fun updateFirstRunFlag() {
        val isServiceActive = try {
            trackingService != null && trackingService?.state != 0
        } catch (e: RemoteException) {
            AppLog.logErrorTag(e)
            false
        }

        if (isServiceActive && autoZoom)
            autoZoom = false
    }

    /**
     * Loads a track segment into the overlay manager on the IO dispatcher, returning its bounds.
     * Back on the main thread it hides any progress fragment and, when asked, zooms to the bounds
     * with one level of margin. Without an overlay manager nothing is launched.
     */
    private fun setTrackSegmentAsync(trackId: Long, trksegId: Int, doZoom: Boolean) {
        val o = gridOverlay ?: return

        CoroutineScope(Dispatchers.Main).launch {
            val bbox: BoundingBox? = withContext(Dispatchers.IO) {

                return@withContext TrackSegmentBoundsLoader(this@TileMapActivity, o, trackId, trksegId, doZoom)
            }

            // The activity may have been destroyed while the IO work ran; the view must not be
            // touched then.
            if (!DeviceUtils.isActivityAlive(this@TileMapActivity)) return@launch
            hideProgressFragment()
            if (doZoom && bbox != null)
                zoomToBoundingBox(bbox, -1)

            mapView.invalidate()
        }
    }

    /**
     * Reached through a post on the zoom controls from onZoomLevelChanged, so the controls update
     * on their own thread.
     */
    private fun scheduleZoomLevel(level: Int) {
        updateZoomControls(level)
    }

    private fun maybeShowLocationDialog(): Boolean {

        if (trackingService == null) return true
        try {
            val state = trackingService?.state ?: 0
            if (ItemTypeDialogFragment.isValidState(state)) {
                val df = ItemTypeDialogFragment()
                DialogHelper.showInActivity(this@TileMapActivity, df)
                return false
            }

        } catch (e: RemoteException) {
            AppLog.logErrorTag(e)
        }
        return true
    }

    /**
     * Two stages: the ids are loaded on the IO dispatcher, then the list goes to
     * internalShowWaypointsAsync, which launches its own coroutine; a null or empty load shows
     * nothing.
     */
    private fun internalFetchAndShowWaypointsAsync(wpIds: LongArray) {

        CoroutineScope(Dispatchers.Main).launch {
            val result: ArrayList<Waypoint>? = withContext(Dispatchers.IO) {

                return@withContext FetchWaypointsJob(this@TileMapActivity, wpIds).run()
            }

            if (!result.isNullOrEmpty())
                internalShowWaypointsAsync(result)
        }
    }

    /**
     * An empty id array or a missing overlay manager returns before anything is launched; zooming
     * leaves one level of margin around the tracks.
     */
    private fun setTracksAsync(tracksIds: LongArray, doZoom: Boolean) {
        if (tracksIds.isEmpty()) return
        val o = gridOverlay ?: return

        CoroutineScope(Dispatchers.Main).launch {
            val bbox: BoundingBox? = withContext(Dispatchers.IO) {

                return@withContext TracksBoundsLoader(o, tracksIds, this@TileMapActivity, doZoom)
            }

            if (!DeviceUtils.isActivityAlive(this@TileMapActivity)) return@launch
            if (doZoom && bbox != null)
                zoomToBoundingBox(bbox, -1)

            mapView.invalidate()
        }
    }

    /**
     * Toggle semantics: a different layer replaces the current overlay and returns true; the same
     * layer, or null, clears the overlay and returns false. Example: with overlay 7 shown, passing
     * layer 7 removes it.
     */
    private fun toggleTiledOverlay(layer: TiledMapLayer?): Boolean {
        val currentLayer = mapView.tiledOverlay
        if (layer != null && (currentLayer == null || currentLayer.id != layer.id)) {
            setTiledOverlayLayer(layer)
            mapView.redrawWithOverlays()
            return true
        }
        setTiledOverlayLayer(null)
        mapView.redrawWithOverlays()
        return false
    }

    /**
     * Following is switched off first, so the next location update does not pull the map away. The
     * job fills the waypoint overlay and computes the target, which is applied only if the
     * activity is still alive.
     */
    private fun internalShowWaypointsAsync(waypoints: ArrayList<Waypoint>?) {
        if (waypoints == null) return

        CoroutineScope(Dispatchers.Main).launch {
            setLocationFollowing(false)

            val mapPos: MapPosition? = withContext(Dispatchers.IO) {

                return@withContext ShowWaypointsJob(this@TileMapActivity, waypoints).run()

            }

            if (!DeviceUtils.isActivityAlive(this@TileMapActivity)) return@launch
            if (mapPos != null) {
                val view = mapView
                view.setMapCenter(mapPos.center)
                view.setZoomLevelIfSupported(mapPos.zoom)
                view.invalidate()
            }

        }

    }

    private fun syncLocationButton() {
        showViewOnUiThread(locationSyncButton)
    }

    /**
     * An unbound service counts as stopped, and a RemoteException keeps the default of true.
     */
    private val isTrackingStopped: Boolean
        get() {
            var result = true
            if (trackingService != null) {
                try {
                    result = trackingService?.state == 0
                } catch (e: RemoteException) {
                    AppLog.logErrorTag(e)
                }
            }
            return result
        }

    /**
     * Ensure the datafieldContainer instance is ready to display data field from the service.
     */
    private fun ensureDatafieldContainer() {
        // The ViewStub can be inflated only once, so once the container exists later calls return
        // here.
        if (datafieldContainer != null) return

        val vs = findViewById<ViewStub>(R.id.datafieldStub)
        val lp = vs.layoutParams as ViewGroup.MarginLayoutParams
        val res = resources
        val horizontal = res.getBoolean(R.bool.datafieldHorizontal)

        // In a horizontal layout the computed width sets the stub's width, otherwise its height.
        // datafieldHeight takes the stub's height in both cases, for the scale bar offset.
        val lpRules = OnMapDatafieldContainer.computeLayout(this)
        lp.topMargin = res.getDimensionPixelOffset(R.dimen.datafieldTopMargin)
        val w = lpRules.width

        if (horizontal) lp.width = w else lp.height = w
        datafieldHeight = lp.height.toFloat()

        datafieldContainer = vs.inflate() as OnMapDatafieldContainer
        // positionInfo is Left for horizontal fields; for vertical ones it is Top with a bottom
        // toolbar and Bottom with a top toolbar.
        val position = if (horizontal) {
            ViewAnimations.Direction.Left
        } else {
            if (toolbarAtBottom) ViewAnimations.Direction.Top else ViewAnimations.Direction.Bottom
        }
        datafieldContainer?.positionInfo = position

        datafieldContainer?.setOnClickListener {
            openTripMaster()
        }
        // Starts positioning the new container and, when the navigation bar is hidden, refreshes
        // the scale bar offset.
        onFullscreenChanged(true)
    }

    /**
     * In a following mode the button only switches following back on; otherwise the tracking
     * helper decides which GPS dialog to show.
     */
    private fun toggleLocationSync() {
        if (locationSyncActive) {

            setLocationFollowing(true)

            return
        }

        TrackingServiceUtils.handleGpsDialogState(this, trackingService)
    }

    /**
     * Updates the overlay controls based on the given layer:
     *
     * 1. Existence of the layer means the overlay controls are made `VISIBLE`,
     *    otherwise they are hidden (`GONE`).
     * 2. The slider position is set from the layer's opacity.
     *
     * @param layer the layer informations.
     */
    private fun updateOverlayControls(layer: TiledMapLayer?) {
        if (layer != null) {
            seekbarOverlayOpacity.setLabel(layer.getLabel(this))
            (seekbarOverlayOpacity.valueMapper as WideSeekbar.PercentValueMapper).setValue(layer.opacity)
            viewSwitcherOverlayOpacity.visibility = View.VISIBLE
        } else {
            viewSwitcherOverlayOpacity.visibility = View.GONE
        }
    }

    private fun showVersionInfoFor(version: Int) {
        showTutorial(version)
    }

    /**
     * Wraps the results so runWhenReady can queue them until the map is ready.
     */
    private fun createSearchResultsRunnable(searchResults: ArrayList<SearchResult>): Runnable {
        return Runnable { showSearchResultsOnMap(searchResults) }
    }

    /**
     * Flips between child 0 and child 1 of the switcher; only when child 1, the slider, is shown
     * is it synced to the overlay's current opacity.
     */
    private fun onToggleOverlayOpacityClick(v: View) {
        viewSwitcherOverlayOpacity.displayedChild = if (viewSwitcherOverlayOpacity.displayedChild == 0) 1 else 0
        if (viewSwitcherOverlayOpacity.displayedChild == 1) {
            mapView.tiledOverlay?.let { to ->
                (seekbarOverlayOpacity.valueMapper as WideSeekbar.PercentValueMapper).setValue(to.opacity)
            }

            updateOverlayControls(mapView.tiledOverlay)
            mapView.redrawWithOverlays()
        }
    }

    /**
     * Returns to child 0 and makes visible again the overlay that refreshLocationMenuItem hid and
     * kept in layerOverlay.
     */
    private fun onOverlayResetClick(v: View) {

        viewSwitcherOverlayOpacity.displayedChild = 0
        showLayerOverlay()
        mapView.redrawWithOverlays()
    }

    private var readyForActions = false
    private var flagHasPermissionFINE_LOCATION = false
    private var flagWasOffline = false

    private lateinit var btnToggleScaleBar: ImageButton
    private lateinit var progressBar: AProgressbar

    private var flagShowOverzoomHint = false

    private var fadeButton: FadeButton? = null

    /**
     * Loads the routes into the overlay manager on the IO dispatcher and zooms to their bounds
     * with one level of margin. A single route opens its info sheet unless the service is in one
     * of the states masked by 3168; several routes dismiss any sheet.
     */
    private fun showRoutesAsync(ls: LongArray) {
        val layerManager = gridOverlay ?: return

        CoroutineScope(Dispatchers.Main).launch {
            val bounds: BoundingBox? = withContext(Dispatchers.IO) {
                RoutesBoundsLoader(layerManager, ls)
            }

            if (!DeviceUtils.isActivityAlive(this@TileMapActivity)) return@launch
            if (bounds != null) {
                zoomToBoundingBox(bounds, -1)
            }

            if (ls.size == 1) {
                trackingService?.apply {
                    if (!BitFlags.hasFlag(state, 3168)) {
                        getMapEventHandler()?.showRouteInfoSheet(ls.first())
                    }
                }
            } else {
                getMapEventHandler()?.dismissBottomSheet()
            }
        }
    }

    /**
     * Wraps ready waypoints for runWhenReady.
     */
    private fun createWPointsRunnable(wPoints: ArrayList<Waypoint>) = Runnable {
        internalShowWaypointsAsync(wPoints)
    }

    /**
     * Wraps waypoint ids for runWhenReady; the waypoints are loaded only when the runnable runs.
     */
    private fun createWPointIdsRunnable(ids: LongArray) = Runnable {
        internalFetchAndShowWaypointsAsync(ids)
    }

    private fun loadTracksIfNotEmpty(trackIds: LongArray?, doZoom: Boolean) {
        if (trackIds != null && trackIds.isNotEmpty()) {
            setTracksAsync(trackIds, doZoom)
        }
    }

    /**
     * The container is visible only when the layer supplied an attribution view; then a tap opens
     * the drawer at the right edge.
     */
    private fun onAttributionClick(view: View) {
        if (attributionContainer.visibility == View.VISIBLE) {
            drawerLayout.openDrawer(Gravity.RIGHT)
        }
    }

    /**
     * Once the hint dialog no longer shows for the key overzoom_tv_hint, a tap on the +N label
     * toggles feature 16, the feature the cb_overzoom preference controls; before that it shows
     * the explanation.
     */
    private fun onOverzoomTvHintClick(view: View) {
        if (!CheckBoxDialogFragment.shouldShow(this, "overzoom_tv_hint")) mapView.setFeatureEnabled(16, !mapView.isFeatureEnabled(16))
        else {
            val dialog = CheckBoxDialogFragment()

            val args = Bundle()
            args.putString("title", getString(R.string.overzoom_tv_hint_title))
            args.putString("msg", getString(R.string.overzoom_hint_msg))
            args.putString("pref_key", "overzoom_tv_hint")
            dialog.arguments = args

            DialogHelper.showInActivity(this, dialog)
        }
    }

    /**
     * Removes only the first fragment found, in the order the tags are given, and reports whether
     * one was removed, so each back press closes one layer.
     */
    private fun removeFragmentsByTag(vararg tags: String): Boolean {
        var i = 0
        val fm = supportFragmentManager

        var fragment: Fragment?
        while (i < tags.size) {
            fragment = fm.findFragmentByTag(tags[i])
            i++
            if (null != fragment) {
                fm.beginTransaction().setCustomAnimations(R.anim.slide_in, R.anim.slide_out).remove(fragment).commit()
                return true
            }
        }
        return false
    }

    /**
     * Returns true when the intent was recognized; onCreate keeps the result for the launch
     * intent. Most branches defer their work through runWhenReady because onCreate calls this
     * before the map view is ready.
     */
    private fun handleIntent(intent: Intent): Boolean {
        // 1. Handle Start Locate Me
        val extras = intent.extras
        // A locate-me request is honoured with any intent action, not only ACTION_VIEW.
        if (extras != null && extras.containsKey("as_action")) {
            val action = extras.getString("as_action") // getString returns String?

            if (action == "start_locate_me") {
                runWhenReady { LocateMeHelper.startLocateMe(this, trackingService) }
                return true // We handled the intent
            }
        }

        // 2. Handle ACTION_VIEW
        if (intent.action != Intent.ACTION_VIEW) return false

        val what = extras?.getString("com.miberen.view.what")

        val uri = intent.dataString

        // geo: URIs become one temporary waypoint with id -1 and zoom 14, named from the qname
        // extra, or geo when that extra is absent.
        if (intent.scheme != null && uri != null && uri.startsWith("geo:")) {
            val loc = com.miberen.mapapp.ShareUtils.parseGeoUri(uri)
            if (loc != null) {
                val extras = loc.extras
                val wpName = if (extras != null && extras.containsKey("qname")) {
                    extras.getString("qname")
                } else {
                    "geo"
                }
                val waypoint = Waypoint(-1L, wpName ?: "", loc, 14)
                runWhenReady(createWPointsRunnable(arrayListOf(waypoint)))
                return true
            }
        } else {
            // Some branches below return true even when their extras are missing or empty, while
            // the view-route, edit-route, track and waypoint-id branches fall through to false in
            // that case.
            AppLog.debugLog("parseIntent: what $what")
            // Null-safe when on the string
            when (what) {
                "measurement" -> {
                    // what is read from extras, so reaching a matching branch means extras is
                    // non-null.
                    val id = extras!!.getLong("measure_info_id", -1L)
                    if (id != -1L) {
                        runWhenReady { selectWaypoint(id) }
                    }
                    return true
                }
                "measure_wps" -> {
                    if (intent.hasExtra("wps_ids")) {
                        val wpIds = intent.getLongArrayExtra("wps_ids")
                        if (wpIds != null) runWhenReady { applyWaypointIds(wpIds) }
                    }
                    return true
                }
                "calc_route" -> {
                    // At least two points are required; applyTwoPoints uses only the first two, as
                    // start and end.
                    val wayPoints = extras!!.getParcelableArrayList<GeoPoint>("agPoints")
                    if (wayPoints != null && wayPoints.size >= 2) runWhenReady {
                        applyTwoPoints(wayPoints)
                    }
                    return true
                }
                "com.miberen.view.bbox" -> {
                    // With a zoom extra the bbox only supplies the center; without one the map
                    // fits the whole bbox.
                    if (extras!!.containsKey("bbox")) {
                        runWhenReady {
                            val bbox: BoundingBox? = extras.getParcelable("bbox")
                            if (bbox != null) {
                                if (extras.containsKey("zoom")) {
                                    mapView.setMapCenter(bbox.getCenter())
                                    mapView.setZoomLevelIfSupported(extras.getInt("zoom"))
                                    mapView.redrawWithOverlays()
                                } else {
                                    zoomToBoundingBox(bbox)
                                }
                            }
                        }
                    }
                    return true
                }
                "com.miberen.view.route" -> {
                    val routeIds: LongArray? = intent.extras!!.getLongArray("routeIds")
                    if (routeIds != null && routeIds.isNotEmpty()) {
                        runWhenReady { applyLayerIds(routeIds) }
                        return true
                    }
                }
                "com.miberen.edit.route" -> {
                    val id = intent.extras!!.getLongArray("routeIds")
                    if (id != null && id.isNotEmpty()) {
                        runWhenReady {
                            // The route overlay, overlay 10, is removed before editing starts.
                            gridOverlay?.removeOverlay(10)
                            routeController?.startRouteEdit(id[0])
                        }
                        return true
                    }
                }
                "view_new_msgs" -> {
                    MapAppSpecificsLoader.getSpecifics(this).showNewMessages()
                    return true
                }
                "com.miberen.cached_layer" -> {
                    // The id defaults to -1 when the extra is absent and is passed on unchanged.
                    val blkDlId = intent.getLongExtra("blkDlId", -1L)
                    runWhenReady { applyLayerFromDb(blkDlId) }
                    return true
                }
                "com.miberen.view.track", "com.miberen.view.tracks" -> {
                    val tIds: LongArray? = intent.getLongArrayExtra("trackIds")
                    if (tIds != null && tIds.isNotEmpty()) {
                        // centerMapOnTrack defaults to true, so the map zooms to the tracks unless
                        // the sender turns it off.
                        val center = intent.getBooleanExtra("centerMapOnTrack", true)
                        runWhenReady { loadTracksIfNotEmpty(tIds, center) }
                        return true
                    }
                }
                "com.miberen.view.wpoints" -> {
                    val wpPrep = intent.getParcelableArrayListExtra<Waypoint>("wps")
                    if (wpPrep != null && wpPrep.isNotEmpty()) {
                        runWhenReady(createWPointsRunnable(wpPrep))
                    }
                    return true
                }
                "com.miberen.view.wpoints_ids" -> {
                    // Without the wps_ids extra this intent counts as not handled.
                    if (!intent.hasExtra("wps_ids")) {
                        return false
                    }
                    val ids = intent.getLongArrayExtra("wps_ids")
                    if (ids != null && ids.isNotEmpty()) {
                        runWhenReady(createWPointIdsRunnable(ids))
                        return true
                    }
                }
                "com.miberen.view.track_segment" -> {
                    val trackId = intent.getLongExtra("trackId", -1L)
                    val segmentIdx = intent.getIntExtra("track.segment", -1)
                    // Both the track id and the segment index must be present; otherwise the
                    // intent is still consumed but nothing is shown.
                    if (trackId != -1L && segmentIdx != -1) {
                        val centerOnTrack = intent.getBooleanExtra("centerMapOnTrack", true)
                        runWhenReady { setTrackSegmentAsync(trackId, segmentIdx, centerOnTrack) }
                    }
                    return true
                }
                "com.miberen.view.searchresults" -> {
                    var parList = intent.getParcelableArrayListExtra<SearchResult>("searchResults")
                    if (parList != null && parList.isNotEmpty()) {
                        runWhenReady(createSearchResultsRunnable(parList))
                    }
                    return true
                }
                "bd_am" -> {
                    runWhenReady { restoreTrimBBox(intent) }
                    return true
                }
                "com.miberen.view.vector_fts" -> {
                    val shapeId = intent.getLongExtra("shapeId", -1L)
                    // The vector features go into overlay 27 and the map fits their bounds; any
                    // failure is logged and shown as a long Toast.
                    runWhenReady {
                        try {
                            val store = ShapeStore.holder.getInstance(this)
                            val geoFeatures = store.loadCollection(this, shapeId)

                            if (geoFeatures != null) {
                                val vo = gridOverlay?.getOverlay(27) as VectorOverlay?
                                vo?.setFeatures(geoFeatures)
                                zoomToBoundingBox(geoFeatures.boundingBox)
                                mapView.redrawWithOverlays()
                            }
                        } catch (e: Exception) {
                            AppLog.logError(e)
                            Toast.makeText(this, e.getMessageOrDefault(), Toast.LENGTH_LONG).show()
                        }
                    }
                    return true
                }
            }
        }

        return false
    }

    /**
     * Runs the action at once after onMapViewReady has set mapReady; before that, actions wait in
     * arrival order and onMapViewReady runs them.
     */
    private fun runWhenReady(runnable: Runnable) {
        if (mapReady) {
            runnable.run()
        } else {
            pendingActions.add(runnable)
        }
    }

    /**
     * Shown from the snackbar's help action; overzoom_hint is the same key that
     * CheckBoxDialogFragment.shouldShow checks in onCreate to set overzoomHintEnabled.
     */
    private fun showOverzoomHint(v: View) {
        val dialog = CheckBoxDialogFragment()

        val args = Bundle()
        args.putString("title", getString(R.string.overzoom_hint_title))
        args.putString("msg", getString(R.string.overzoom_hint_msg))
        args.putString("pref_key", "overzoom_hint")
        dialog.arguments = args

        DialogHelper.showInActivity(this, dialog)

        flagShowOverzoomHint = false
    }

    /**
     * In the service states masked by 5760 the button switches between track-up and north-up,
     * resetting the rotation when north-up is chosen; in other states it only rotates the map back
     * to north.
     */
    private fun toggleNorthUp(v: View) {
        try {
            val service = trackingService
            if (service != null && BitFlags.hasFlag(service.state, 5760)) {
                autoCenterEnabled = !autoCenterEnabled
                northUpButton.setNorthUpMode(!autoCenterEnabled)
                if (!autoCenterEnabled) {
                    mapView.rotateTo(0f, true)
                    mapView.redrawWithOverlays()
                }
            } else {
                mapView.rotateTo(0f, true)
                mapView.redrawWithOverlays()

                ViewAnimations.showWithAnimation(this@TileMapActivity, northUpButton)
            }
        } catch (e: RemoteException) {
            AppLog.logError(e)
        }
    }

    private fun onSelectionButtonClick(v: View) {
        toggleLocationSync()
    }

    private fun onZoomScaleClick(v: View) {
        showZoomScaleFragment()
    }

    private fun showLayerToggle() {
        DialogHelper.showInActivity(this@TileMapActivity, createDialogFragment(), "layerToggle")
    }

    /**
     * Adds the zoom scale fragment unless there is no route controller or it has an active mode.
     *
     * @return true if the fragment is shown
     */
    private fun showZoomScaleFragment(): Boolean {
        val route = routeController
        if (route == null || route.hasActiveMode()) {
            return false
        }
        val fm = supportFragmentManager
        // The zscl tag is the one onInterceptTouch looks for when it removes this fragment while
        // ZoomScaleHint is active.
        var fragment = fm.findFragmentByTag("zscl")
        if (null == fragment) {
            fragment = ZoomControlFragment()
            fm.beginTransaction()
                .add(rootView.id, fragment, "zscl")
                .commit()
        }
        return true
    }

    /**
     * Views already visible are skipped so their show animation does not replay.
     */
    private fun showViewOnUiThread(v: View) {
        if (v.visibility != View.VISIBLE) {
            runOnUiThread { ViewAnimations.showWithAnimation(this, v) }
        }
    }

    private var stateRestored = false
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var actionButton: ImageButton
    private var legendVisible = false
    private var layerChanged = false
    private var datafieldsHidden = false
    private var mapLayerId = 0L
    private var saveMapPosition = false
    private var northUpButtonHidden = false
    private var autoHideControls = false
    private var controlsShown = true
    private var firstResume = true
    /**
     * Both stores are resolved on first access through the trackManager and trackStore getters.
     */
    private val waypointStore = lazy { WaypointStore.getInstance(this) }
    private val routeStore = lazy { RouteStore.getInstance(this) }

    /**
     * Connectivity path for API levels below 24: the broadcast's noConnectivity extra switches the
     * map's offline mode.
     */
    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val noConnectivity = intent.getBooleanExtra("noConnectivity", false)
            mapView.setOffline(noConnectivity)
        }
    }

    /**
     * Connectivity path for API 24 and above, following the default network; only regaining a
     * network triggers a redraw.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mapView.setOffline(false)
            mapView.redrawWithOverlays()
        }

        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    /**
     * Shows a bulk download: unless its layer is already the base layer, it sets that layer on the
     * view directly, without the clamping and checks of applyTiledMapLayer. It then outlines the
     * bbox in overlay 14 with the name and zoom range and moves to the bbox center at fromZoom. If
     * the layer is already shown, nothing moves.
     */
    private fun applyLayerFromDb(layerId: Long) {
        try {
            val dbLayer = BulkDownloadStore.getInstance(this).getDownload(layerId)
            if (dbLayer != null) {
                val tiledLayerId = dbLayer.tcId
                val tiledMapLayer = mapView.tiledMapLayer
                if (!(tiledMapLayer != null && tiledLayerId == tiledMapLayer.layerId)) {
                    val tml = layerManager.getLayer(this, tiledLayerId)
                    if (tml != null) {
                        mapView.setTiledMapLayer(tml)
                        val bbox = dbLayer.bbox
                        if (bbox != null) {
                            val bboxOverlay = gridOverlay?.getOverlay(14) as BboxOverlay?
                            bboxOverlay?.let {
                                it.setBbox(bbox)
                                // The label puts the download name on the first line and the
                                // localized zoom-levels text with the from and to levels on the
                                // second.
                                it.setLabel("${dbLayer.name}\n${getString(R.string.zoom_levels)}: ${dbLayer.fromZoom}  - ${dbLayer.toZoom}")
                            }
                            mapView.setMapCenter(bbox.getCenter())
                            mapView.setZoomLevelIfSupported(dbLayer.fromZoom)
                            mapView.redrawWithOverlays()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            Toast.makeText(this@TileMapActivity, e.getMessageOrDefault(), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Without an active measurement editor a new measurement starts from the stored one; an active
     * editor just loads it.
     */
    private fun selectWaypoint(id: Long) {
        val mp = routeController?.getMeasurementEditor()
        if (mp == null || !mp.isActive()) {
            routeController?.startMeasurement(id)
        } else mp.setStoredMeasurement(id)
    }

    /**
     * Same pattern for a set of waypoint ids: a new measurement starts, or the active editor takes
     * them as its initial waypoints.
     */
    private fun applyWaypointIds(wpIDs: LongArray) {
        val mp = routeController?.getMeasurementEditor()
        if (mp == null || !mp.isActive()) {
            routeController?.startMeasurementForWaypoints(wpIDs)
        } else {
            mp.setInitialWaypoints(wpIDs)
        }
    }

    /**
     * The saved RectF is read from trimBBoxState; a missing extra passes null to startTrimBox.
     */
    private fun restoreTrimBBox(intent: Intent) {
        Toast.makeText(this, "TODO: restore action mode", Toast.LENGTH_LONG).show()
        val r = intent.getParcelableExtra<RectF?>("trimBBoxState")
        routeController?.startTrimBox(r)
    }

    /**
     * Persists the map state read back in onCreate and onMapViewReady.
     */
    private fun saveMapState() {
        val preferences = this.preferences
        val editor = preferences.edit()
        // The position is written only after the start layer has initialised the map, so a failed
        // start does not overwrite the last saved view.
        if (saveMapPosition) {
            val center = mapView.getMapCenter()
            editor.putInt("map.lat", GeoPoint.toE6(center.latitude))
            editor.putInt("map.lon", GeoPoint.toE6(center.longitude))
            editor.putInt("map.zoom", mapView.zoomLevel)
            editor.putFloat("map.scale", mapView.baseScale)
        }
        editor.putLong("map.layer.id", baseLayerId)
        val tiledOverlay = mapView.tiledOverlay
        if (tiledOverlay != null) {
            PrefsHelper.putLongList(editor, "map.tiledoverlays.ids", listOf(tiledOverlay.layerId))
        } else {
            editor.remove("map.tiledoverlays.ids")
        }
        // scount grows by one on each save; the first save writes 2 because the default is 1.
        editor.putInt("scount", preferences.getInt("scount", 1) + 1)
        editor.apply()
    }

    /**
     * print.png is shared by the render request and onDialogResult, so both refer to the same
     * file.
     */
    private fun getPrintFile(): File {
        return ShareUtils.createSharedFile(this, "print.png")
    }

    private fun applyTwoPoints(points: ArrayList<GeoPoint>) {
        routeController?.startRouteCalc(points[0], points[1])
    }

    /**
     * Creates an orange waypoint at the map center, named by the store's next name for the
     * track-record label. Offline it is stored at once; online the same work is posted to a
     * main-dispatcher coroutine.
     */
    private fun saveTrackRecord() {
        val store = WaypointStore.getInstance(this)
        val center = mapView.getMapCenter()
        val now = System.currentTimeMillis()

        val wp = Waypoint(store.nextFolderName(getString(R.string.track_record)), center.latitude, center.longitude, now)
        wp.index = IconFactory.IconCategoryValue.WAYPOINT_ORANGE.id
        if (!NetworkUtils.isOnline(this)) {
            saveTrackAndNotify(store, this, wp)
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                saveTrackAndNotify(store, this@TileMapActivity, wp)
            }
        }
    }

    /**
     * Inserts into the store, adds to the waypoint overlay (2), redraws and shows the name in a
     * Toast; it touches views, so callers run it on the main thread.
     */
    private fun saveTrackAndNotify(store: WaypointStore, activity: TileMapActivity, wp: Waypoint) {
        store.insertWaypoint(wp)
        (activity.gridOverlay?.getOverlay(2) as WaypointOverlay?)?.addWaypoint(wp)
        activity.mapView.redrawWithOverlays()
        Toast.makeText(activity, activity.getString(R.string.waypoint_saved, wp.name), Toast.LENGTH_SHORT).show()
    }

    /**
     * Get the [RouteStore].
     */
    private fun getRouteStoreOf(): RouteStore {
        return routeStore.value
    }

    /**
     * An explicit layerId extra wins and is removed from the intent, so a recreation falls back to
     * the saved layer. Otherwise map.layer.id is used, and a missing value (-1) is clamped to 0.
     */
    private fun getLayerId(prefs: SharedPreferences, intent: Intent?): Long {
        if (intent != null && intent.hasExtra("layerId")) {
            val layerId = intent.getLongExtra("layerId", 0L)
            intent.removeExtra("layerId")
            return layerId
        }
        return Math.max(0L, prefs.getLong("map.layer.id", -1L))
    }

    /**
     * Registers exactly one of the two listeners, chosen by the API level; both only change the
     * map's offline state.
     */
    private fun registerConnectivityListener(manager: ConnectivityManager) {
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

    /**
     * The callback is unregistered before unbinding so the service stops calling into this
     * activity; if unregistering throws, the unbind and the flag reset are skipped.
     */
    private fun unbindTrackingService() {
        if (trackingBound) {
            try {
                trackingService?.unregisterCallback(connectivityCallback)
                unbindService(trackingConnection)
                trackingBound = false
            } catch (e: RemoteException) {
                AppLog.logError(e)
            }
        }
    }

    /**
     * Replays the current state against an old state of 0, so every set navigation bit counts as a
     * change; an unbound service replays state 0.
     */
    private fun refreshTrackingState() {
        try {
            val service = trackingService
            handleMenuAction(service?.state ?: 0, 0)
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    /**
     * Shows progress while SaveRouteJob runs on the IO dispatcher. Afterwards editing finishes if
     * requested and, when RouteListHelper says so, the route list opens at the marker's sortKey as
     * the parent folder.
     */
    private fun saveRouteASync(route: Marker, finishEditing: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            showProgressFragment(getString(R.string.saving_route))
            val result = withContext(Dispatchers.IO) {
                SaveRouteJob(route, this@TileMapActivity).run()
            }
            hideProgressFragment()
            if (finishEditing) {
                routeController?.getRouteEditor()?.finishEditing()
            }
            if (RouteListHelper.shouldOpenRouteList(this@TileMapActivity)) {
                openRouteList(result.second)
            }
        }
    }

    private fun getWaypointStoreOf(): WaypointStore {
        return waypointStore.value
    }

    /**
     * Releases whichever listener registerConnectivityListener created.
     */
    private fun unregisterConnectivityListener() {
        val receiver = connectivityReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
        if (Build.VERSION.SDK_INT >= 24) {
            val callback = networkCallback
            if (callback != null) {
                val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                manager.unregisterNetworkCallback(callback)
            }
        }
    }

    /**
     * Returns false when a promotion is shown instead. Otherwise it returns true at once while the
     * layer loads on the IO dispatcher; the layer is applied only when no errors were collected,
     * and any messages are shown either way.
     */
    override fun addLayer(layerInfo: LayerManager.LayerInfo, mapViewId: Int): Boolean {
        if (viewModel.showLayerPromo(this, layerInfo)) {
            return false
        }
        CoroutineScope(Dispatchers.Main).launch {
            val errorReport = MessageCollector()
            val layer = withContext(Dispatchers.IO) {
                layerManager.loadLayer(this@TileMapActivity, layerInfo.id, errorReport)
            }
            if (layer != null && !errorReport.hasErrors()) {
                applyTiledMapLayer(layer, true)
            }
            onErrorReport(errorReport)
        }
        return true
    }

    /**
     * The default adjustment of 0 gives the tightest fit, clamped by getCenterZoomForBbox.
     */
    fun zoomToBoundingBox(bbox: BoundingBox, zoomAdjustment: Int = 0) {
        val position = getCenterZoomForBbox(bbox, zoomAdjustment)
        val view = mapView
        view.setMapCenter(position.center)
        view.setZoomLevelIfSupported(position.zoom)
        view.redrawWithOverlays()
    }

    /**
     * Dispatches confirmed dialogs by action code. 2315 is the code checkOnlineRequirements puts
     * on its mobile-data warning, so confirming it continues with resetOverlays; 2316 comes from
     * showPendingLayerInfo and carries the LayerInfo to apply.
     */
    override fun onPositive(actionCode: Int, returnData: Intent?) {
        super.onPositive(actionCode, returnData)
        when (actionCode) {
            2314 -> showLayerToggle()
            2315 -> resetOverlays()
            2316 -> {
                val layerInfo = returnData?.getParcelableExtra<LayerInfo>("layer_info")
                if (layerInfo != null) {
                    applyMapMode(layerInfo)
                }
            }
            // Zooms to the bounds of the shown overlay; no overlay does nothing.
            623476 -> {
                val tiledOverlay = mapView.tiledOverlay ?: return
                zoomToBoundingBox(tiledOverlay.bounds)
            }
            // Moves the map toward the overlay's zoom range: below the minimum it jumps to the
            // minimum, otherwise to the maximum. With a range of 8 to 14, zoom 5 goes to 8, and
            // zoom 10 or 16 goes to 14.
            623477 -> {
                val tiledOverlay = mapView.tiledOverlay ?: return
                if (mapView.zoomLevel < tiledOverlay.minZoomLevel) {
                    mapView.setZoomLevelIfSupported(tiledOverlay.minZoomLevel)
                } else {
                    mapView.setZoomLevelIfSupported(tiledOverlay.maxZoomLevel)
                }
                mapView.redrawWithOverlays()
            }
        }
    }

    fun showBannerAd(): Unit? = bannerController?.showBanner(this)

    /**
     * Ids picked elsewhere are loaded and shown like the intent path.
     */
    fun onIdsSelected(ids: LongArray) {
        internalFetchAndShowWaypointsAsync(ids)
    }

    /**
     * Hides the fields and remembers doing so, so hideDatafieldIfNeeded can restore them later;
     * fields that were not visible stay as they are and are not remembered.
     */
    fun hideDatafieldsTemporarily() {
        val container = datafieldContainer
        if (container != null && container.visibility == View.VISIBLE) {
            setDatafieldsVisible(false)
            datafieldsHidden = true
        }
    }

    /**
     * Showing creates the container on first use; hiding never creates it.
     */
    protected open fun showDatafields(show: Boolean) {
        if (show && datafieldContainer == null) {
            ensureDatafieldContainer()
        }
        setDatafieldsVisible(show)
    }

    protected open fun autoHideControlsIfShown() {
        if (autoHideControls && controlsShown) {
            showControls(false)
        }
    }

    private fun showControls(show: Boolean) {
        controlsShown = show
        if (show) {
            showToolbar()
            showZoomControls()
        } else {
            ViewAnimations.fadeOut(this, toolbar)
            ViewAnimations.fadeOut(this, zoomCtrlsContainer)
        }
    }

    /**
     * Declining either overlay zoom dialog removes the overlay and its status fragment.
     */
    override fun onNegative(actionCode: Int, returnData: Intent?) {
        super.onNegative(actionCode, returnData)
        when (actionCode) {
            623476, 623477 -> {
                toggleTiledOverlay(null)
                mapView.redrawWithOverlays()
                val fragment: Fragment? = supportFragmentManager.findFragmentByTag("frg_toverlay_state")
                if (fragment != null) {
                    supportFragmentManager.beginTransaction().remove(fragment).commit()
                }
            }
        }
    }

    override fun onDismissed(actionCode: Int) {}

    fun hideNorthUpButton() {
        if (northUpButton.visibility == View.VISIBLE) {
            ViewAnimations.fadeOut(this, northUpButton)
            northUpButtonHidden = true
        }
    }

    private lateinit var hintText: TextView
    private lateinit var contentView: View

    private lateinit var zoomCtrlsContainer: View

    /**
     * Id of the current base map layer.
     */
    override fun getOverlayId(mapViewId: Int): Long {
        return baseLayerId
    }

    open fun applyLayerIds(ls: LongArray?) {
        if (ls == null || ls.isEmpty()) return
        showRoutesAsync(ls)
    }

    /**
     * Switches the base layer, remembering the old id first. The view gets the layer, the zoom is
     * clamped into its range, and the attribution and zoom controls update. For layers with
     * bounds, an out-of-bounds center opens the download dialog. Annotations show last.
     */
    open fun applyTiledMapLayer(tiledMapLayer: TiledMapLayer, canCheckToBounds: Boolean) {
        // Read before baseLayerId is overwritten, so the out-of-bounds dialog can offer a
        // switch back to the earlier layer.
        val previousLayerId = baseLayerId
        baseLayerId = tiledMapLayer.id

        val mapView = this.mapView
        mapView.setTiledMapLayer(tiledMapLayer)

        // z is the zoom before clamping; it is reused below for the bounds check. Zoom 18 on a
        // layer with max 17 is set to 17.
        val z = mapView.zoomLevel
        if (z > tiledMapLayer.maxZoom) {
            mapView.setZoomLevelIfSupported(tiledMapLayer.maxZoom)
        } else if (z < tiledMapLayer.minZoom) {
            mapView.setZoomLevelIfSupported(tiledMapLayer.minZoom)
        }

        mapView.postInvalidate()
        showAttribution(tiledMapLayer)
        updateZoomControls(mapView.zoomLevel)

        DialogHelper.dismissDialog(this)

        // If the current center lies outside the layer's bounds at that zoom, the download dialog
        // offers the bounds and a switch back to the earlier layer, which is also kept in
        // pendingLayerId.
        if (canCheckToBounds && tiledMapLayer is BaseOobTileLayer) {
            val center = mapView.getMapCenter()
            if (!tiledMapLayer.isLatLonInBounds(center.latitude, center.longitude, z)) {
                pendingLayerId = previousLayerId

                val dialog = DownloadConfirmFragment()
                val args = Bundle()
                args.putParcelable("bbox", tiledMapLayer.layerBounds)
                args.putInt("minz", tiledMapLayer.minZoom)
                args.putInt("maxz", tiledMapLayer.maxZoom)
                args.putLong("prevLayerId", previousLayerId)
                args.putBoolean("showSwitchBt", true)
                dialog.arguments = args

                DialogHelper.showOrAdd(this.supportFragmentManager, dialog, true)
            }
        }

        // Annotation info is shown per layer id key for as long as
        // AnnotationDialogHelper.shouldShow allows it.
        tiledMapLayer.getAnnotationInfo(this)?.let {
            val prefKey = tiledMapLayer.id.toString()
            if (AnnotationDialogHelper.shouldShow(this, prefKey))
                AnnotationDialogHelper.showAnnotation(this, tiledMapLayer.getTitle(this), it, prefKey)
        }
    }

    /**
     * Item 300 starts selection mode in onOptionsItemSelected; subclasses may supply another item.
     */
    protected open fun addSearchMenuItem(menu: Menu): MenuItem {
        return menu.add(0, 300, 0,
            R.string.map_menu_loadlocation).setIcon(R.drawable.jk_tb_search_vector)
    }

    /**
     * Replaces any existing progress fragment, so only the latest message shows.
     * commitAllowingStateLoss lets coroutines call it even after the state has been saved; a null
     * message uses the generic in-progress text.
     */
    fun showProgressFragment(msg: String?) {
        val fm = supportFragmentManager
        var fragment = fm.findFragmentByTag("frg_pgr")
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
        fragment = ProgressDialogFragment()
        val args = Bundle()
        args.putString("msg", msg ?: getString(R.string.op_in_progress))
        args.putBoolean("lck_or", true)
        fragment.arguments = args
        fm.beginTransaction().add(R.id.fragment_container, fragment, "frg_pgr")
            .commitAllowingStateLoss()

    }

    /**
     * Uses the same frg_pgr tag as showProgressFragment; nothing happens when no progress fragment
     * is shown.
     */
    fun hideProgressFragment() {
        val fm = supportFragmentManager
        val fragment = fm.findFragmentByTag("frg_pgr")
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
    }

    /**
     * Only the fallback-URL error reacts: the base layer reloads through recycle, and the shown
     * overlay just redraws.
     */
    override fun onLayerError(
        tcInfo: TiledMapLayer,
        errCode: TiledMapLayer.LayerListener.LayerErrorCode, errMessage: String?
    ) {
        if (errCode == TiledMapLayer.LayerListener.LayerErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK) {
            if (tcInfo === mapView.tiledMapLayer) {
                mapView.recycle()
            } else if (mapView.tiledOverlay === tcInfo) mapView.redrawWithOverlays()
        }
    }

    /**
     * Hides overlay 11 and keeps it in layerOverlay, so showLayerOverlay can bring it back later.
     */
    fun refreshLocationMenuItem() {
        val overlayManager = gridOverlay
        if (overlayManager != null) {
            val hasLocationOverlay = overlayManager.hasOverlay(11)
            if (hasLocationOverlay) {
                val o = gridOverlay?.getOverlay(11)
                o?.isVisible = false
                this.layerOverlay = o
            }
        }
    }

    /**
     * The view gets the overlay (null removes it), its annotation may show, and the opacity
     * controls follow.
     */
    protected open fun setTiledOverlayLayer(overlayLayer: TiledMapLayer?) {
        this.mapView.tiledOverlay = overlayLayer

        overlayLayer?.getAnnotationInfo(this)?.let {
            val prefKey = overlayLayer.id.toString()
            if (AnnotationDialogHelper.shouldShow(this, prefKey))
                AnnotationDialogHelper.showAnnotation(this, overlayLayer.getTitle(this), it, prefKey)
        }

        updateOverlayControls(overlayLayer)
    }

    fun showToolbarHint(): Boolean {
        ViewAnimations.showWithAnimation(this, toolbar)
        return toolbar.visibility == View.VISIBLE
    }

    fun zoomToBoundingBox(bbox: BoundingBox, minZoom: Int, maxZoom: Int) {
        with(mapView) {
            setMapCenter(bbox.getCenter())
            // The fitting zoom level is clamped into [minZoom, maxZoom]. Example: 3 with min 5 and max 12
            // gives 5. If minZoom exceeds maxZoom, maxZoom wins because it is applied last.
            val z = getZoomLevelToFit(bbox).coerceAtLeast(minZoom).coerceAtMost(maxZoom)
            // zoomToLevel ignores a level above the base layer's maximum, so the map keeps its
            // zoom in that case.
            this@TileMapActivity.zoomToLevel(z)
            postInvalidate()
        }
    }

    /**
     * Before a base layer is set the controls are left untouched.
     */
    protected fun updateZoomControls(zoom: Int) {
        if (mapView.tiledMapLayer != null) {
            zoomControls.setZoomLevel(zoom)
            zoomControls.setIsZoomInEnabled(mapView.canZoomIn())
            zoomControls.setIsZoomOutEnabled(mapView.canZoomOut())
        }
    }

    /**
     * Resets the scale bar, removes the overlay status fragment, then vibrates and shows a
     * snackbar.
     */
    override fun onProjectionChanged(newProjection: Projection) {
        val gso = gridOverlay
        if (gso != null && gso.hasOverlay(11)) {
            val sbo = gso.getOverlay(11) as ScaleBarOverlay?
            sbo?.reset()
        }
        showOverlayStateFragment(false, null)
        notifyByVibration()

        Snackbar.make(rootView,
            R.string.chng_proj_changed_alert, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Relies on onCreate having created the overlay manager already.
     */
    override fun getOverlayManager(mapViewId: Int): OverlayManager {
        return this.gridOverlay!!
    }

    /**
     * Gates map downloads with checks in a fixed order: the layer allows downloads, the app is
     * licensed, the cache directory exists, tracking is idle, then the network. Each failure shows
     * its own dialog and returns false. Wi-Fi passes; other connections get a warning whose
     * confirmation, action 2315, continues in onPositive.
     */
    fun checkOnlineRequirements(): Boolean {
        val tl = mapView.tiledMapLayer
        if (tl != null && !tl.supportsDownload) {
            val dialogFragment = AlertDialogFragment()
            val args = Bundle()

            args.putString("msg", getString(R.string.msg_not_licensed_for_map))
            args.putString("bt.pos.txt", getString(android.R.string.ok))
            args.putBoolean("bt.neg.visible", false)
            dialogFragment.arguments = args
            DialogHelper.showInActivity(this, dialogFragment)
            return false
        }

        if (!AppUtils.isLicensed(application)) {
            AppUtils.showDefaultDialog(this)
            return false
        }

        val cacheRootDir = AppUtils.getCacheRootDir(this)
        if (!cacheRootDir.exists()) {
            val dialogFragment = AlertDialogFragment()
            val args = Bundle()
            val absPath = cacheRootDir.absolutePath

            args.putBoolean("bt.pos.visible", false)
            args.putString("title", getString(R.string.title_missing_sd_card_dir))
            args.putString("msg", getString(R.string.msg_missing_sd_card_dir, absPath))
            dialogFragment.arguments = args
            DialogHelper.showInActivity(this, dialogFragment)
            return false
        }

        // Downloads are refused while the service is in any state other than 0; the dialog names
        // that state.
        try {
            val binder = this.trackingService
            val state = binder?.state ?: 0

            if (state != 0) {
                val dialogFragment = AlertDialogFragment()
                val args = Bundle()
                args.putString("msg",
                    TrackingServiceUtils.describeServiceState(this, state) + "\n\n" + getString(
                        R.string.currently_restricted
                    ))

                args.putBoolean("bt.pos.visible", false)
                args.putString("bt.neg.txt", getString(android.R.string.ok))
                dialogFragment.arguments = args
                DialogHelper.showInActivity(this, dialogFragment)
                return false
            }
        } catch (e: RemoteException) {
            AppLog.logError(e)
        }

        // A LocalRenderedTiledMapLayer skips the network check and passes at once.
        val isRenderedCache = tl is LocalRenderedTiledMapLayer
        if (isRenderedCache) return true

        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        val alertFrag: AlertDialogFragment

        if (networkInfo == null || !networkInfo.isConnected) {
            alertFrag = AlertDialogFragment()
            val args = Bundle()
            args.putString("msg", getString(R.string.msg_no_network_so_no_download))
            args.putString("bt.neg.txt", getString(android.R.string.cancel))
            args.putBoolean("bt.pos.visible", false)
            alertFrag.arguments = args
        } else if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
            return true
        } else {
            alertFrag = AlertDialogFragment()
            val args = Bundle()
            // Roaming selects a different warning text than a normal mobile connection.
            val msg = if (networkInfo.isRoaming)
                R.string.whatsnew_86_tut_txt2_roaming
            else
                R.string.whatsnew_86_tut_txt2_connected
            args.putString("msg", getString(msg))
            args.putString("bt.pos.txt", getString(R.string.lbl_continue))

            args.putInt("action", 2315)
            alertFrag.arguments = args
        }
        DialogHelper.showInActivity(this, alertFrag)
        return false
    }

    fun showZoomControlsHint(): Boolean {
        ViewAnimations.showWithAnimation(this, zoomCtrlsContainer)
        return zoomCtrlsContainer.visibility == View.VISIBLE
    }

    /**
     * Shows the selected search results on the map.
     *
     * @param searchResults
     */
    override fun onWaypointsSelected(searchResults: List<SearchResult>) {
        showSearchResultsOnMap(searchResults)
    }

    /**
     * -1 when no overlay is shown.
     */
    override fun getActiveTiledOverlayId(mapViewId: Int): Long {
        return mapView.tiledOverlay?.id ?: -1L
    }

    override fun onItemsSelected(
        actionCode: Int,
        selected: Array<ExpandableListViewDialogFragment.ReturnItem>,
        returnData: Intent?
    ) {
    }

    /**
     * For action code 4, each value in selected is added as a data field; other codes and a
     * missing container or controller are ignored.
     */
    override fun onPermissionResult(actionCode: Int, selected: IntArray) {
        if (actionCode == 4) {
            val container = datafieldContainer
            if (container != null) {
                container.datafieldController?.let { controller ->
                    for (id in selected) {
                        controller.addDatafield(id)
                    }
                }
            }
        }
    }

    /**
     * Shows the error report if it contains messages.
     *
     * @param errorReport
     */
    protected open fun onErrorReport(errorReport: MessageCollector) {
        if (errorReport.hasMessages()) {
            DialogHelper.showInActivity(this,
                DialogHelper.newTitledDialog(errorReport.title, errorReport.buildMessage()))
        }
    }

    /**
     * Close the drawer and run the given action once it is closed.
     *
     * @param r The action to be run.
     */
    fun closeDrawerThen(r: Runnable?) {
        pendingAction = r
        drawerLayout.closeDrawer(Gravity.LEFT)
    }

    /**
     * Attaches the data fields to the bound service for the new mode; without a binder they stay
     * unattached.
     */
    protected open fun onTrackingModeChanged(mode: ServiceStateMapper.ServiceMode) {
        ensureDatafieldContainer()
        trackingService?.let {
            datafieldContainer?.attach(this, it, mode)
        }
    }

    fun updateNorthUpButton() {
        showViewOnUiThread(northUpButton)
    }

    /**
     * Promotions block the change. Selecting the overlay that is already shown removes it, and the
     * status fragment follows the toggle result.
     */
    override fun onLayerSelected(layerInfo: LayerManager.LayerInfo, mapViewId: Int): Boolean {
        if (viewModel.showLayerPromo(this, layerInfo)) return false

        val layer = layerManager.getLayer(this, layerInfo.id)
        val wasSet = toggleTiledOverlay(layer)
        showOverlayStateFragment(wasSet, layer)
        return wasSet
    }

    protected open fun createDialogFragment(): DialogFragment {
        return MapLayerToggleTabsDialogFragment()
    }

    /**
     * Any failure while setting up the banner is logged and leaves the screen without one.
     */
    protected open fun initBanner() {

        try {
            val viewStub = findViewById<ViewStub>(R.id.banner_stub)

            bannerController = MapAppSpecificsLoader.getSpecifics(this).getAdProvider(this)
            bannerController?.loadBanner(this, viewStub, object : AbstractBannerAd.BannerListener() {
                override fun shouldShowBanner(): Boolean {
                    return false
                }

                override fun onBannerInflated(banner: View) {
                    // The banner's height, but at least banner_min_height, is kept in lastScale
                    // and feeds the scale bar offset.
                    lastScale = max(resources.getDimension(R.dimen.banner_min_height), banner.height.toFloat())
                    adjustScalebarOffset()
                }

                override fun onBannerClick() {
                    AppUtils.initLicenseCheck(this@TileMapActivity)
                }
            })
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    /**
     * The scale bar is re-offset only when the resources declare the navigation bar not visible.
     */
    protected open fun onFullscreenChanged(fullscreen: Boolean) {
        val navVisible = resources.getBoolean(R.bool.nav_bar_visible)
        if (fullscreen) {
            datafieldContainer?.startPositioning()
        } else {
            datafieldContainer?.stopPositioning()
        }

        if (!navVisible) adjustScalebarOffset()
    }

    /**
     * Keeps zoom controls and scale labels in step with the view, and may show the overzoom
     * snackbar.
     */
    override fun onScaleChanged(scale: Float) {
        updateZoomControls(mapView.zoomLevel)
        val overZoomStep = mapView.overZoomStep
        updateZoomScaleViews(mapView.baseScale, overZoomStep)

        val now = System.currentTimeMillis()

        // The hint needs the preference, a deeper overzoom step than last hinted, and more than 15
        // s since the last hint. Hinted at step 1, step 2 twenty seconds later hints again;
        // returning to step 1 does not.
        if (overzoomHintEnabled && overZoomStep > lastHintedOverZoomStep && now - lastOverZoomTime > 15000) {
            notifyByVibration()
            Snackbar.make(rootView, R.string.val_use_other_layers, Snackbar.LENGTH_LONG)
                .setAction(R.string.lbl_help) {
                    showOverzoomHint(it)
                }
                .show()

            lastOverZoomTime = now
            lastHintedOverZoomStep = overZoomStep
        }
    }

    /**
     * Put one or more search results on the map.
     *
     * @param searchResults
     */
    fun showSearchResultsOnMap(searchResults: List<SearchResult>) {
        // The loader runs on the Default dispatcher and returns a position, while the ObjectRef
        // receives a single result to select, or stays empty.
        if (searchResults.isEmpty()) return

        CoroutineScope(Dispatchers.Main).launch {
            showProgressFragment(null)

            val sr = Ref.ObjectRef<SearchResult>()

            val position = withContext(Dispatchers.Default) {
                SearchResultsLoader(searchResults, this@TileMapActivity, sr)
            }
            hideProgressFragment()

            if (DeviceUtils.isActivityAlive(this@TileMapActivity) && position != null) {
                val mapView = mapView
                mapView.setMapCenter(position.center)
                mapView.setZoomLevelIfSupported(position.zoom)
                mapView.invalidate()

                // A selected result is highlighted in overlay 28 and opens its sheet through the
                // controller.
                sr.element?.let { selected ->
                    val resultsOverlay = gridOverlay?.getOverlay(28) as SearchResultsOverlay?
                    resultsOverlay?.setSelected(selected)

                    routeController?.showSearchResultSheet(selected)
                }
            }
        }
    }

    fun showTutorial(versionToPresent: Int) {
        // Also posted with a delay from onMapViewReady, so it must not add a fragment once the
        // activity is finishing or destroyed.
        if (isFinishing || destroyRequested) return

        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.tutorial_in, R.anim.tutorial_out)
            .add(R.id.fragment_container, MapTutorialFragment(), "frg_tut")
            .commitAllowingStateLoss()
    }

    /**
     * The scroll start point goes to the controller as a tap, and the event is always consumed.
     */
    override fun onScroll(startX: Float, startY: Float): Boolean {
        routeController?.onTap(startX, startY)
        return true
    }

    /**
     * Posted to the zoom controls, so the update runs on their thread.
     */
    override fun onZoomLevelChanged(zoomLevel: Int) {
        zoomControls.post { scheduleZoomLevel(zoomLevel) }
    }

    lateinit var rootView: RelativeLayout

    protected var navigationDrawerFragment: NavigationDrawerFragment? = null
        private set

    private var useAlternativeLayout = false

    private val tmpRect = Rect()

    /**
     * Stops recording, unbinds, then stops the service, since a started service otherwise keeps
     * running after finish.
     */
    fun exitApp() {
        try {
            trackingService?.stopRecordingIfRunning()
        } catch (e: RemoteException) {
            AppLog.logError(e)
        }
        unbindTrackingService()
        stopService(Intent(this, TrackingService::class.java))
        finish()
    }

    /**
     * Subclass hook, called right after setContentView with the root layout.
     */
    protected open fun setupMainLayout(main: RelativeLayout) {
        // no-op
    }

    /**
     * Request 323 shares print.png: result 0 opens it through a viewer chooser, and any other
     * result shares it with a caption holding the map center in the user's coordinate format.
     */
    override fun onDialogResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 323) {
            val uri = ShareUtils.getShareUri(this, getPrintFile())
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
                com.miberen.mapapp.ShareUtils.shareFileWithText(
                    this, uri, getString(com.miberen.mapapp.R.string.share_map), sb.toString(), null, "image/png"
                )
            }
        }
    }

    /**
     * Sets the view's base scale and refreshes the scale and overzoom labels to match.
     */
    fun applyBaseScale(baseScale: Float) {
        mapView.baseScale = baseScale
        updateZoomScaleViews(baseScale, mapView.overZoomStep)
    }

    /**
     * The controller gets the first claim on touches. Otherwise a touch removes the zoom-scale
     * fragment while its hint is active, or a first or additional finger going down stops
     * following. Returning false lets the map handle the gesture.
     */
    override fun onInterceptTouch(event: MotionEvent): Boolean {
        if ((routeController != null) && routeController!!.onTouch(event)) return true

        if (ZoomScaleHint.isActive()) {
            val fm = supportFragmentManager
            val fragment = fm.findFragmentByTag("zscl")
            if (fragment != null) fm.beginTransaction().remove(fragment).commit()
        } else {
            val action = event.action and MotionEvent.ACTION_MASK
            if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN)) {
                setLocationFollowing(false)
            }
        }
        return false
    }

    override fun onLongPress(event: MotionEvent) {
    }

    override fun getMapView(mapViewId: Int): ScreenTileMapView2 {
        return mapView
    }

    fun onMapViewStateChanged(state: Int) {
    }

    /**
     * Any nonzero heading leaves north-up mode and brings back a hidden button; heading 0 keeps
     * the current mode.
     */
    fun onHeadingChanged(heading: Float) {
        if (heading != 0f) {
            northUpButton.setNorthUpMode(false)
        }
        northUpButton.setHeading(heading)
        northUpButton.postInvalidate()
        if (heading != 0f && northUpButton.visibility != View.VISIBLE) {
            runOnUiThread { refreshNorthUpButton() }
        }
    }

    /**
     * A base layer change drops any overlay together with its status fragment, after passing the
     * tracking state to the overlays.
     */
    fun onMapLayerChanged(layerId: Int) {
        try {
            gridOverlay?.updateTrackingStatus(trackingService?.state ?: 0)
            if (mapView.tiledOverlay != null) {
                toggleTiledOverlay(null)
                mapView.redrawWithOverlays()
                val fm = supportFragmentManager
                val fragment = fm.findFragmentByTag("frg_toverlay_state")
                if (fragment != null) fm.beginTransaction().remove(fragment).commit()
            }
        } catch (e: RemoteException) {
            AppLog.logError(e)
        }
    }

    /**
     * Only results carrying routeInfoId are handled. 2311 saves and finishes editing, 2312 saves
     * and keeps editing, and other codes return without saving. A route not found in the store is
     * created with the chosen name; description and parent folder are applied first.
     */
    override fun onNameSelected(requestCode: Int, name: String, ids: LongArray?, extras: Bundle?) {
        if (extras != null && extras.containsKey("routeInfoId")) {
            val routeInfoId = extras.getLong("routeInfoId")
            val routeInfo = trackStore.getRouteInfo(routeInfoId) ?: Marker(routeInfoId, name)
            if (extras.containsKey("desc")) {
                routeInfo.description = extras.getString("desc")
            }
            if (extras.containsKey("parentFolderId")) {
                routeInfo.sortKey = extras.getLong("parentFolderId", -1L)
            }
            val newRoute = when (requestCode) {
                2311 -> true
                2312 -> false
                else -> return
            }
            saveRouteASync(routeInfo, newRoute)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        }
    }

    /**
     * Subclasses may return another layout; here useAlternativeLayout selects between the two
     * variants.
     */
    protected open fun getLayoutResId(toolbarAtBottom: Boolean): Int {
        return if (useAlternativeLayout) com.miberen.mapapp.R.layout.activity_default_tilemap_wc_topbar else com.miberen.mapapp.R.layout.activity_default_tilemap_topbar
    }

    /**
     * Looked up on each access, so it always reflects the default preferences file.
     */
    val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    /**
     * Non-OK results are ignored. 2315 resets the overlays; other codes go to the geo import
     * launcher first, and to the map import launcher only if that did not handle them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != RESULT_OK) return
        if (requestCode == 2315) {
            resetOverlays()
            return
        }
        if (GeoImportLauncher.handleActivityResult(this, requestCode, resultCode, data)) return
        MapImportLauncher.onActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * Set at the end of onMapViewReady; until then runWhenReady queues its actions.
     */
    private var mapReady = false

    /**
     * Runs once the map view is ready. It restores the saved overlay before running the queued
     * intent actions, so those actions see it; then it applies the saved scale and start position,
     * updates the controls and may post the tutorial.
     */
    override fun onMapViewReady() {
        // Only the first saved overlay id is restored; a load error is logged and shown as a
        // Toast.
        val ids = PrefsHelper.getLongList(preferences, "map.tiledoverlays.ids")
        val hasActiveLayers = ids.isNotEmpty()
        if (hasActiveLayers) {
            val messages = MessageCollector()
            val newOverlay = layerManager.loadLayer(this, ids.first(), messages)
            if (messages.hasErrors() || (newOverlay == null)) {
                AppLog.debugLog(messages.buildMessage())
                Toast.makeText(this, messages.buildMessage(), Toast.LENGTH_SHORT).show()
            } else {
                mapView.tiledOverlay = newOverlay
                updateOverlayControls(newOverlay)
            }
        }
        for (r in pendingActions) r.run()
        pendingActions.clear()
        val prefs = preferences

        if (prefs.getBoolean("cb_scale", true)) updateScaleBar()

        if (prefs.getBoolean("cb_gridoverlay_enabled", false)) gridOverlay?.getOverlay(12)

        if (mapView.tiledMapLayer != null) {
            val baseScale = prefs.getFloat("map.scale", 1f)
            // Scales of 1 or less are the default and skip the call.
            if (baseScale > 1f) applyBaseScale(baseScale)
        }
        // When the launch intent's frst.strt extra was true, the map centers on the current
        // location.
        if (!followLocation && (viewModel.promptDisabled == true)) {
            centerOnCurrentLocation()
        }

        updateZoomControls(mapView.zoomLevel)

        if (mapView.overZoomStep > 0) {
            updateZoomScaleViews(mapView.baseScale, mapView.overZoomStep)
        }

        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mapLegendFragment?.refreshLegend()
        }

        val shownVersion = prefs.getInt("pres.tut.version", 0)
        // A tutorial newer than the last shown version is posted 1.5 s later.
        if (shownVersion < MapTutorialFragment.getVersion()) {
            rootView.postDelayed({ showTutorial(shownVersion) }, 1500L)
        }
        mapReady = true
        scheduleTrackingCheck()
    }

    /**
     * Negative levels and levels above the layer's maximum are ignored, and nothing happens before
     * a base layer exists.
     */
    fun zoomToLevel(zoomLevel: Int) {
        val layer = mapView.tiledMapLayer
        if (layer != null) {
            if ((zoomLevel < 0) || (zoomLevel > layer.maxZoomLevel)) return
            mapView.setZoomLevelIfSupported(zoomLevel)
        }
    }

    fun openAddWaypoint(lat: Double, lon: Double) {
        val i = Intent(this, AddWaypointFromCoordinatesActivity::class.java)
        i.putExtra("coords.latlon", doubleArrayOf(lat, lon))
        startActivity(i)
    }

    /**
     * Action 34542 saves the measurement with values[0] and values[1] as its two texts; fewer than
     * two values do nothing.
     */
    override fun onMultiTextResult(actionCode: Int, values: Array<String>, extra: Bundle) {
        if (actionCode == 34542 && intent != null && values.size > 1) {
            routeController?.getMeasurementEditor()?.saveMeasurement(values[0], values[1])
        }
    }

    /**
     * At the layer's maximum zoom, overzoom is cleared and the map steps out one level before the
     * trim box starts.
     */
    fun resetOverlays() {
        val layer = mapView.tiledMapLayer
        if ((layer != null) && (mapView.zoomLevel == layer.maxZoomLevel)) {
            mapView.resetOverZoom()
            mapView.zoomOut(null)
        }
        routeController?.startTrimBox()
    }

    /**
     * The route is shown only when route recording actually started.
     */
    open fun onTrackSelected(id: Long) {
        val service = trackingService
        if (service != null && TrackingServiceUtils.startRouteRecording(this, service, id)) {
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

    /**
     * Fit zoom plus adjustment, clamped to at least the layer minimum and the view's unique tile
     * zoom and at most the layer maximum (16 and 0 without a layer). The maximum applies last and
     * wins. Fit 15, adjustment -1, min 3, unique 5, max 18 gives 14; fit 2 gives 5.
     */
    fun getCenterZoomForBbox(bbox: BoundingBox, zoomLevelAdjustment: Int): MapPosition {
        var newZoom = mapView.getZoomLevelToFit(bbox)
        newZoom += zoomLevelAdjustment

        val layer = mapView.tiledMapLayer
        val zoomLevelMax = layer?.maxZoomLevel ?: 16
        val minZoomLevel = layer?.minZoomLevel ?: 0
        val uniqueTileZoom: Int = mapView.uniqueTileZoomLevel

        val zoomLevel: Int = Math.min(zoomLevelMax, Math.max(uniqueTileZoom, Math.max(minZoomLevel, newZoom)))

        val newCenter: GeoPoint2 = bbox.getCenter()
        return MapPosition(newCenter, zoomLevel)
    }

    fun openManageLayers() {
        startActivity(Intent(this, ManageLayersListFragmentActivity::class.java))
    }

    /**
     * The base layer reloads through recycle, the shown overlay redraws, and any other layer is
     * ignored.
     */
    override fun onLayerInitialized(tcInfo: TiledMapLayer, what: String?) {
        if (tcInfo === mapView.tiledMapLayer) {
            mapView.recycle()
        } else {
            val tiledOverlay = mapView.tiledOverlay
            if ((tiledOverlay != null) && (tiledOverlay === tcInfo)) {
                mapView.redrawWithOverlays()
            }
        }
    }

    /**
     * The folder id is passed only to the older list, and -1 omits it.
     */
    fun openRouteList(parentFolderID: Long) {
        if (AppUtils.isNewListsEnabled(this)) {
            startActivity(Intent(this, RouteListActivity::class.java))
        } else {
            val intent = Intent(this, P2PRouteListFragmentActivity::class.java)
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
        routeController?.onIdsChanged(itemType, action, *selectedIDs)
    }

    private var startIntentHandled = false

    /**
     * Reset in onResume; while tracking runs, a second back press finishes the activity.
     */
    private var backPressedOnce = false

    private var showStopAction = false

    private var lastTouchX = 0f

    private var lastTouchY = 0f

    private var selectedItemId = -1L

    /**
     * Builds the screen. The layout is chosen from the toolbar preference, views and listeners are
     * wired up, and the service is started. The launch intent is parsed before the start layer
     * loads in the background, so its map work waits for onMapViewReady.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = preferences

        // viewModel.zoomLevel is read from app_sc and later handed to the rating check.
        viewModel.zoomLevel = preferences.getInt("app_sc", 0)

        toolbarAtBottom = prefs.getBoolean("map_tb_bottom", false)
        // The toolbar position must be known before inflating, because it selects the layout.
        setContentView(getLayoutResId(toolbarAtBottom))

        val mainLayout = findViewById<RelativeLayout>(R.id.mainlayout)
        rootView = mainLayout
        mapContainer = mainLayout
        setupMainLayout(mainLayout)

        overlayMapReady = false

        val intent = intent
        if (intent != null) {
            // frst.strt is removed once it is true, so a recreation does not repeat the
            // first-start behaviour.
            if (intent.hasExtra("frst.strt")) {
                viewModel.promptDisabled = intent.getBooleanExtra("frst.strt", false)
                if (viewModel.promptDisabled) {
                    intent.removeExtra("frst.strt")
                }
            }

            autoCenter = intent.getBooleanExtra("recovery_mode", false)
        }
        val mapDir = AppUtils.getCacheRootDir(this)
        val messages = MessageCollector()
        // getLayerId also strips the layerId extra from the intent.
        val layerId = getLayerId(prefs, getIntent())

        layerManager = LayerManager.getInstance(this)

        // The saved center and zoom default to 0,0 and level 1 on a first run.
        val lat = prefs.getInt("map.lat", 0)
        val lon = prefs.getInt("map.lon", 0)
        val z = prefs.getInt("map.zoom", 1)
        mapView = findViewById(R.id.mapview)

        // The initial offline state comes from the active network; the registered connectivity
        // listener keeps it current afterwards.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni = cm.activeNetworkInfo
        val connected = ni != null && ni.isConnected
        mapView.setOffline(!connected)

        gridOverlay = OverlayManager(this, mapView)

        routeController = MapActionController(this)

        zoomControls = findViewById(R.id.zoom_controls)
        if (prefs.getString("pref_list_map_zoombuttons_type", "normal") == "large") {
            zoomControls.type = SMZoomControls.ZoomType.Large
        }
        zoomControls.onZoomClickListener = object : SMZoomControls.ZoomClickListener {
            override fun onZoomLevelClick() {
                showZoomScaleFragment()
            }

            override fun onZoomInClick() {
                mapView.zoomIn(null)
            }

            override fun onZoomOutClick() {
                mapView.zoomOut(null)
            }

            override fun onZoomLongClick(): Boolean {
                return showZoomScaleFragment()
            }
        }

        zoomCtrlsContainer = findViewById(R.id.zoom_container)

        tvZoomScale = findViewById(R.id.tv_zoomscale)
        tvZoomScale.setOnClickListener { view ->
            onZoomScaleClick(view)
        }

        tvOverZoom = findViewById(R.id.tv_overzoom)
        tvOverZoom.setOnClickListener { view ->
            onOverzoomTvHintClick(view)
        }

        locationSyncButton = findViewById(R.id.btn_location_sync)
        locationSyncButton.setOnClickListener { view ->
            onSelectionButtonClick(view)
        }

        attributionContainer = findViewById(R.id.attribution_container)
        attributionContainer.setOnClickListener { view ->
            onAttributionClick(view)
        }

        viewSwitcherOverlayOpacity = findViewById(R.id.viewswitcher_overlay_opacity)
        btToggleOverlayOpacity = findViewById(R.id.bt_overlay_opacity_toggle)
        btCloseOverlayOpacity = findViewById(R.id.bt_overlay_opacity_close)
        seekbarOverlayOpacity = findViewById(R.id.sb_overlay_opacity)

        btToggleOverlayOpacity.setOnClickListener { view -> onToggleOverlayOpacityClick(view) }
        btCloseOverlayOpacity.setOnClickListener { view -> onOverlayResetClick(view) }

        val mp = WideSeekbar.PercentValueMapper()
        seekbarOverlayOpacity.setValueMapper(mp)
        // The layer is changed and redrawn at once, while storing the value runs on the Default
        // dispatcher. Slider value 5 becomes opacity 10; an unchanged value does nothing.
        mp.listener = object : WideSeekbar.ValueListener<Float> {
            override fun onValueChanged(newValue: Float, fromSeekBar: Boolean) {
                var newOpacity = newValue
                mapView.tiledOverlay?.let { tiledOverlayLayer ->
                    // keep the opacity within 10..100
                    newOpacity = min(100f, max(10f, newOpacity))
                    if (tiledOverlayLayer.opacity != newOpacity) {
                        tiledOverlayLayer.opacity = newOpacity
                        AppLog.logMessage("newOpacity: $newOpacity")
                        mapView.redraw()
                        CoroutineScope(Dispatchers.Default).launch {
                            LayerOpacityJob(this@TileMapActivity, tiledOverlayLayer, newOpacity).run()
                        }
                    }
                }
            }
        }

        // View behaviour is taken from preferences here; onSharedPreferenceChanged applies later
        // changes.
        mapView.apply {
            keepScreenOn = prefs.getBoolean("cb_keep_display_active", false)
            tapZoomEnabled = prefs.getBoolean("cb_tap_zoom", true)
            setShowZoomAnimation(prefs.getBoolean("cb_zoom_animation", false))
            setFeatureEnabled(
                16,
                prefs.getBoolean("cb_overzoom", true)
            )
            setFeatureEnabled(
                32,
                prefs.getBoolean("cb_dovl_on_zoom", true)
            )
            setFeatureEnabled(
                8,
                prefs.getBoolean("cb_map_pinch_rotate", true)
            )
        }

        // Track-up, the default, enables rotating to the heading; any other orientation value
        // turns it off.
        autoCenterEnabled = prefs.getString(
            "pref_list_map_orientation",
            "track_up"
        ) == "track_up"

        val defUnitsIdx = getString(R.string.default_value_cb_units_list)
        val idxUnits = prefs.getString("cb_units_list", defUnitsIdx) ?: defUnitsIdx

        // A non-numeric unit preference is logged and the previous unit stays in effect.
        try {
            UnitFormatter.mainUnit = idxUnits.toInt()

        } catch (e: NumberFormatException) {
            AppLog.logError(e)
        }

        try {
            val defCompassUnitIdx = getString(R.string.default_value_cb_units_compass_list)
            val idxCompassUnits =
                prefs.getString("cb_units_compass_list", defCompassUnitIdx)
                    ?: defCompassUnitIdx
            UnitFormatter.compassUnit = idxCompassUnits.toInt()

        } catch (e: NumberFormatException) {
            AppLog.logError(e)
        }

        // Unregistered in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(this)

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // Starting the service keeps it running regardless of binding; a failure to start is only
        // logged.
        try {
            startService(Intent(this, TrackingService::class.java))
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        registerConnectivityListener(cm)

        layerManager.setListener(this)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar);
        // Hide the title
        supportActionBar?.setTitle("")
        northUpButton = findViewById(R.id.northup)
        northUpButton.setOnClickListener { view -> toggleNorthUp(view) }

        val fm = supportFragmentManager
        // The layout must contain both drawer fragments; these casts fail otherwise.
        navigationDrawer = fm.findFragmentById(R.id.drawer_navigation) as NavigationDrawerFragment

        mapLegendFragment = fm.findFragmentById(R.id.drawer_map_legend) as MapLegendFragment

        drawerLayout = findViewById(R.id.drawer_layout) as DrawerLayout

        drawerLayout.setScrimColor(ContextCompat.getColor(this, R.color.winter))
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.drawer_open, R.string.drawer_close
        )
        // The listener forwards events to the toggle and manages the legend and the pending drawer
        // action.
        val drawerListener: DrawerLayout.DrawerListener = DrawerStateListener(toggle, this)
        drawerLayout.setDrawerListener(drawerListener)
        toggle.syncState()

        statusContainer = findViewById(R.id.containter_pgr)
        statusPgrBar = findViewById(R.id.pgr_bar)
        statusTV = findViewById(R.id.tv_pgr)

        overzoomHintEnabled = CheckBoxDialogFragment.shouldShow(
            this,
            "overzoom_hint"
        )

        if (savedInstanceState != null) {
            // activity is recreated: close the right drawer
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT)
            }
        }
        onErrorReport(messages)

        val launchIntent = getIntent()
        // The launch intent is parsed now, and any map work it needs waits in pendingActions.
        startIntentHandled = handleIntent(launchIntent)

        CoroutineScope(Dispatchers.Main).launch {
            // load the layer in the background
            val result = withContext(Dispatchers.IO) {
                LayerLoadJob(this@TileMapActivity, layerId).run()
            }

            // The saved zoom is clamped to the loaded layer: a saved 19 on a 0 to 17 layer starts
            // at 17. saveMapPosition becomes true only on this path.
            if (result.first != null) {
                result.first?.let { layer ->
                    showAttribution(layer)
                    // set center and zoom
                    val zoomToUse = max(layer.minZoom, min(layer.maxZoom, z))
                    mapView.init(
                        this@TileMapActivity,
                        mapDir,
                        layer,
                        this@TileMapActivity,
                        GeoPoint.fromE6(lat),
                        GeoPoint.fromE6(lon),
                        zoomToUse
                    )
                    // from now on the shown position is the one to keep
                    saveMapPosition = true
                }
            }
            // Messages are shown even when a layer loaded, for example after a fallback.
            onErrorReport(result.second)
        }

        // A route left in SharedState by an earlier instance is offered for saving again.
        showRoutePrompt(isRoutePromptPending())
    }

    /**
     * Item 35 is added exactly once: as an always-shown stop action when showStopAction is set and
     * the state has the bits masked by 384, otherwise as an if-room item after the quick-track
     * item. Item ids here must match onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var showPlayItem = true
        try {
            // tracking state
            val state = trackingService?.state ?: 0

            // first item depending on state
            if (showStopAction && BitFlags.hasFlag(state, 384)) {
                menu.add(0, 35, 0, R.string.stop)
                    .setIcon(R.drawable.menu_stop)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                showPlayItem = false
            } else {
                menu.add(0, 2, 0, R.string.menu_track_start)
                    .setIcon(StateIconResolver.getMiddleIcon(state))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                showPlayItem = true
            }
            buildOptionsMenu(menu, state)
        } catch (e: RemoteException) {
            AppLog.logError(e)
        }

        menu.add(
            0, 1, 0, R.string.quick_track
        )
            .setIcon(R.drawable.menu_play)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        if (showPlayItem) {
            menu.add(0, 35, 0, R.string.stop)
                .setIcon(R.drawable.menu_stop)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        addSearchMenuItem(menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(0, 11, 0, R.string.maplayers)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(0, 39, 0, R.string.delete_ovls)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(0, 15, 0, R.string.create_waypoint)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(0, 33, 0, R.string.btn_waypoints)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        val sub = menu.addSubMenu(0, 17, 0, R.string.cache_map)
        if (sub != null) {
            sub.add(0, 18, 0, R.string.menu_load)
            sub.add(0, 19, 0, R.string.track_continue_rec)
            sub.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        menu.add(0, 38, 0, R.string.img_import)

        menu.add(0, 22, 0, R.string.photo)

        val mgSub = menu.addSubMenu(0, 320, 0, R.string.msrg)
        mgSub.add(0, 321, 0, R.string.msrg)
        mgSub.add(0, 323, 0, R.string.calc_area)
        mgSub.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(0, 37, 0, R.string.help_map)

        return true
    }

    /**
     * destroyRequested is set first so delayed tutorial posts do nothing. Listeners from onCreate
     * and from the legend drawer are removed. Process-wide caches are released only when
     * finishing, not on a configuration change.
     */
    override fun onDestroy() {
        destroyRequested = true

        layerManager.setListener(null)

        gridOverlay?.release()

        if (actionModeActive) {
            mapLegendFragment?.let { fragment ->
                trackManager.removeListener(fragment)
                trackingConfig.removeListener(fragment)
                trackStore.removeListener(fragment)
                actionModeActive = false
            }
        }

        mapView.cancelPendingRequests()
        unregisterConnectivityListener()

        preferences.unregisterOnSharedPreferenceChangeListener(this)

        if (isFinishing) {
            ActivityHelper.getSpecifics(this).release()
            StorageHelper.clearCacheDirAsync(this)
        }
        bannerController?.destroyBanner(this)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_SEARCH -> {
                // The search key enters selection mode unless it is already active, and is always
                // consumed.
                val controller = routeController
                if (controller != null && !controller.isSelectionActive()) {
                    routeController?.startSelectionMode()
                }
                return true
            }
            KeyEvent.KEYCODE_L -> {
                drawerLayout.openDrawer(Gravity.RIGHT)
                return true
            }
            // Back closes things top down: tutorial, left drawer, right drawer, right embedded
            // fragment, the first of the tagged fragments, then the controller's own mode.
            KeyEvent.KEYCODE_BACK -> {
                // For the tutorial screen overlay!
                supportFragmentManager.also { fm ->
                    fm.findFragmentByTag("frg_tut")?.also {
                        fm.beginTransaction().setCustomAnimations(
                            R.anim.fragment_in,
                            R.anim.fragment_out
                        )
                            .remove(it).commit()
                        return true
                    }
                }

                /* close left drawer*/
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT)
                    return true
                }

                /* close right drawer*/
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                    return true
                }

                // try to close the right embedded fragment
                supportFragmentManager.also { fm ->
                    fm.findFragmentByTag("emb.frag.right")?.also { rightFragment ->
                        fm.beginTransaction().setCustomAnimations(
                            R.anim.slide_in_right,
                            R.anim.slide_out_right
                        )
                            .remove(rightFragment).commit()

                        return true
                    }
                }

                if (removeFragmentsByTag(
                        "emb.frag.left",
                        "emb.frag",
                        "emb.frag.right",
                        "dialog",
                        "layerToggle"
                    )
                ) {
                    return true
                }

                if (routeController?.onBackPressed() == true) {
                    return true
                }

                // While tracking runs, a first press shows a hint and a second one finishes; with
                // tracking stopped it returns false for the default handling.
                return if (!isTrackingStopped) {
                    if (!backPressedOnce) {
                        val toast = Toast.makeText(this, R.string.msg_press_home, Toast.LENGTH_SHORT)
                        toast.show()
                        backPressedOnce = true
                    } else {
                        finish()
                    }
                    true
                } else {
                    false
                }
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Called by LayerLoadJob with the id of the layer actually loaded.
     */
    protected fun setBaseLayerId(layerId: Long) {
        baseLayerId = layerId
    }

    private var northUpButtonPending = false

    private var updateZoomOnResume = false

    /**
     * Reads the keys that onSaveInstanceState writes. Following and north-up flags are restored
     * only when a following mode was active at save time.
     */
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
        isResumedFlag = true

        AppLog.logMessage("TileMapActivity: onResume()")
        // onPause unbinds, so each resume binds again; bindService's result becomes trackingBound,
        // and the callback registers in onServiceConnected.
        if (!trackingBound) {
            val intent = Intent(this, TrackingService::class.java)
            trackingBound = bindService(intent, trackingConnection, Context.BIND_AUTO_CREATE)
        }

        // Applies changes passed through SharedState by other screens: it refreshes the last
        // selected waypoint and removes the listed waypoint and route ids from their overlays.
        // onPause clears these values.
        gridOverlay?.let {
            if (SharedState.selectedId != -1L && it.hasOverlay(2))
                WaypointStore.get(this).findById(SharedState.selectedId)?.let { wp -> (it.getOverlay(2) as WaypointOverlay).updateWaypoint(wp) }

            val pendingIds = SharedState.pendingIds
            if (pendingIds != null && it.hasOverlay(2)) {
                (it.getOverlay(2) as WaypointOverlay).removeWaypoints(pendingIds)
            }
            val pendingRoutePointIds = SharedState.downloadIds
            if (pendingRoutePointIds != null && it.hasOverlay(10)) {
                (it.getOverlay(10) as P2PRouteOverlay).removeRoutes(pendingRoutePointIds)
            }
        }

        // A waypoint named by lastTileId is added once, overlay 24 is removed, and the id is reset
        // to -1.
        if (SharedState.lastTileId != -1L) {
            gridOverlay?.let {
                val wpDbTbl = WaypointStore.factory.get(this)
                val wp = wpDbTbl.findById(SharedState.lastTileId)
                if (wp != null) {
                    (it.getOverlay(2) as WaypointOverlay).addWaypoint(wp)
                    if (it.hasOverlay(24))
                        it.removeOverlay(24)
                    mapView.redrawWithOverlays()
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
        // A one-off message from the app specifics is shown and cleared; only when there is none
        // is a pending LayerInfo shown or applied.
        if (mapAppSpecifics.getLayerSetName() != null) {
            AlertDialogFragment().apply {
                val bundle = Bundle().apply {
                    putString("msg", mapAppSpecifics.getLayerSetName())
                    putBoolean("bt.neg.visible", false)
                }
                arguments = bundle
            }.also { d ->
                DialogHelper.showInActivity(this, d)
            }

            mapAppSpecifics.setLayerSetName(null)
        } else if (instanceState != null) {
            showPendingLayerInfo()
        }
    }

    /**
     * Keys here mirror onRestoreInstanceState; a pendingLayerId of -1 is not saved, so the
     * restored value keeps its default.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        gridOverlay?.saveOverlays(outState)

        mapView.tiledOverlay?.let {
            outState.putLong("bkey.overlay.id", it.layerId)
        }

        if (pendingLayerId != -1L) {
            outState.putLong("bkey.prev.layer.id", pendingLayerId)
        }

        if (locationSyncActive) {
            outState.putBoolean("bkey.need_check_loc_sync", true)
            outState.putBoolean("bkey.map_in_sync", autoZoom)
            outState.putBoolean("bkey.map_northup", !autoCenterEnabled)
        }

        routeController?.saveState(outState)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Every handled key ends with mapView.redrawWithOverlays(), except "map_tb_bottom". That one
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
                mapView.setFeatureEnabled(
                    16, sharedPreferences.getBoolean(
                        key,
                        true
                    )
                )
            }

            "pref_list_map_zoombuttons_type" -> {
                val zoomButtonsType = sharedPreferences.getString(
                    "pref_list_map_zoombuttons_type",
                    "normal"
                )
                zoomControls.type = if (zoomButtonsType == "large") {
                    SMZoomControls.ZoomType.Large
                } else {
                    SMZoomControls.ZoomType.Normal
                }
            }

            "cb_tap_zoom" -> {
                mapView.tapZoomEnabled =
                    sharedPreferences.getBoolean(
                        "cb_tap_zoom",
                        false
                    )
            }

            "cb_dovl_on_zoom" -> {
                mapView.setFeatureEnabled(
                    32, sharedPreferences.getBoolean(
                        key,
                        true
                    )
                )
            }

            "cb_units_list", "cb_units_compass_list" -> {
                // Both units are read again whichever of the two keys changed; a missing value
                // falls back to its default resource string.
                UnitFormatter.mainUnit = (sharedPreferences.getString("cb_units_list", null) ?: getString(R.string.default_value_cb_units_list)).toInt()
                UnitFormatter.compassUnit = (sharedPreferences.getString("cb_units_compass_list", null) ?: getString(R.string.default_value_cb_units_compass_list)).toInt()
                gridOverlay?.let {
                    if (it.hasOverlay(24)) {
                        (it.getOverlay(24) as DistanceBearingOverlay?)?.refreshLabel()
                    }
                }
            }

            "cb_scale" -> {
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
                // recreate rebuilds the activity, and onCreate then picks the layout for the new
                // toolbar position.
                recreate()
                reInit = false
            }

            "map.scale" -> {
                if (mapView.tiledMapLayer != null) {
                    applyBaseScale(sharedPreferences.getFloat("map.scale", 1f))
                }
            }

            "cb_map_pinch_rotate" -> {
                mapView.setFeatureEnabled(
                    8, sharedPreferences.getBoolean(
                        "cb_map_pinch_rotate",
                        true
                    )
                )
            }
        }

        // The controller sees every key, including those not handled above.
        routeController?.onSharedPreferenceChanged(sharedPreferences, key)

        if (reInit) {
            mapView.redrawWithOverlays()
        }
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return routeController?.onDown(e) ?: false
    }

    /**
     * The title and, when known, the search location (under loc.prc) are passed to the results
     * screen.
     */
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
        if (checkOnlineRequirements()) {
            resetOverlays()
        }
    }

    open fun requestRefresh() {
        refreshMapState()
    }

    override fun onWaypointsSelected(waypoints: ArrayList<Waypoint>?) {
        internalShowWaypointsAsync(waypoints)
    }
    fun getMapEventHandler(): MapActionController? {
        return routeController
    }

    fun startTrackingListener() = bannerController?.showBanner(this)

    override fun onMapViewChanged(viewId: Int) {
        openManageLayers()
    }

    fun showDatafieldContainer() {
        if (dataLoaded) {
            if (datafieldContainer?.visibility != View.VISIBLE) {
                setDatafieldsVisible(true)
                datafieldContainer?.requestUpdate()
                dataLoaded = false
            }
        }
    }

    /**
     * Status callbacks go through here, so a failure during the UI update is logged instead of
     * being thrown on the UI thread.
     */
    protected open fun applySafely(first: Int, second: Int) {
        try {
            handleMenuAction(first, second)
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    fun showNorthUpButton() {
        if (northUpButtonPending) {
            if (northUpButton.visibility != View.VISIBLE) {
                ViewAnimations.showWithAnimation(this, northUpButton)
                northUpButtonPending = false
            }
        }
    }

    /**
     * 2310 swaps the type of the data field given in used_field for the picked id. 2317 searches
     * for the picked text and shows the results on the map, or a Toast when nothing is found. The
     * controller then sees every result.
     */
    override fun onItemSelected(
        requestCode: Int,
        selected: ExpandableListViewDialogFragment.ReturnItem,
        data: Intent?
    ) {
        when (requestCode) {
            2310 -> {
                val dfc = datafieldContainer ?: return
                val dfController = dfc.datafieldController ?: return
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

                        // The search location prefers the dialog's searchLoc and falls back to the
                        // current location, which may be null.
                        val location: Location? = data?.getParcelableExtra("searchLoc")
                            ?: LocationFactory.getCurrentLocation(this@TileMapActivity)
                        val searchJob = ItemSearchJob(this@TileMapActivity, text, this@TileMapActivity, location)
                        val searchResultCategories =
                            withContext(Dispatchers.IO) {
                                searchJob.run()
                            }

                        hideProgressFragment()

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
        routeController?.onActionResult(requestCode, selected, data)
    }

    fun setLastScale(scale: Float) {
        lastScale = scale
    }

    fun showLayerOverlay() {
        layerOverlay?.isVisible = true
    }

    fun onTrackItemSelected(id: Long) = onTrackSelected(id = id)

    fun showToolbar() {
        ViewAnimations.showWithAnimation(this, toolbar)
    }

    fun showZoomControls() {
        ViewAnimations.showWithAnimation(this, zoomCtrlsContainer)
    }

    /**
     * With both title and message the user confirms first: the dialog carries the LayerInfo under
     * layer_info with action 2316, which onPositive applies. Otherwise it is applied at once. The
     * static slot is cleared either way, so each LayerInfo is handled once.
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
                applyMapMode(layerInfo)
            }
            instanceState = null
        }
    }

    protected open fun centerOnCurrentLocation() {
        val loc = LocationFactory.getCurrentLocation(this)

        val tml: TiledMapLayer? = mapView.tiledMapLayer
        if (loc != null) {
            // Layers that are not BaseOobTileLayer are centered on the fix. For BaseOobTileLayer,
            // zoomToLayerBounds runs only when the fix lies outside the layer bounds.
            if (tml !is BaseOobTileLayer) {
                mapView.let {
                    it.setMapCenter(loc)
                    it.setZoomLevelIfSupported(
                        12
                    )
                    it.postInvalidate()
                }
            } else {
                val bb = tml.bounds
                if (!bb.contains(loc.latitude, loc.longitude)) {
                    zoomToLayerBounds(tml)
                }
            }
        } else {
            // Without a location, a plain layer zooms out to at most level 2, lower when the
            // shorter screen side holds fewer whole tiles. A 1080 px side with 256 px tiles gives
            // floor(4.2) = 4, so level 2; a 400 px side gives 1, so level 1.
            if (tml !is BaseOobTileLayer) {
                if (tml != null) {
                    val display = windowManager.defaultDisplay
                    val size = Point()
                    display.getSize(size)
                    val tilesAcross = floor(
                        min(size.x, size.y).toDouble() / tml.tileSize
                    ).toInt()
                    mapView.let {
                        it.setZoomLevelIfSupported(
                            min(
                                2,
                                tilesAcross
                            )
                        )
                        it.postInvalidate()
                    }
                }
            } else {
                zoomToLayerBounds(tml)
            }
        }

        updateZoomControls(mapView.zoomLevel)
    }

    // ---- base

    private val pendingRunnables = ArrayList<Runnable>()

    /**
     * Evaluate what the user has selected.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handled items fall through to return true at the end; branches that return early choose
        // their own result.
        when (item.itemId) {
            3 -> openOptions()
            1 -> openTripMaster()
            12 -> refreshMapState()
            2 -> refreshTrackingState()
            18 -> checkAndProceed()
            // The layer icon dialog gets the current zoom, the center and the base layer id, or -1
            // without a layer.
            43 -> {
                val frag = LayerIconDialogFragment()
                val args = Bundle()
                args.putInt("zoom", mapView.zoomLevel)
                args.putParcelable("cp", mapView.getMapCenter())
                val layer = mapView.tiledMapLayer
                args.putLong("tc_id", layer?.layerId ?: -1L)
                frag.arguments = args
                DialogHelper.showInActivity(this, frag)
            }

            5 -> openHelp()
            324 -> {
                (gridOverlay?.getOverlay(12) as GridOverlay2?)?.apply {
                    setGridType(GridOverlay2.GridType.LATLON)
                }
                mapView.redrawWithOverlays()
            }
            325 -> {
                (gridOverlay?.getOverlay(12) as GridOverlay2?)?.apply {
                    setGridType(GridOverlay2.GridType.UTM)
                }
                mapView.redrawWithOverlays()
            }

            311 -> {
                GeoImportLauncher.startImport(this)
            }

            38 -> {
                DialogHelper.showInActivity(this, SettingsFragment())
            }

            // Only layers with bounds react: the map fits their bounds, and an outline of them is
            // drawn on top.
            31 -> {
                (mapView.tiledMapLayer as? BaseOobTileLayer?)?.let { layer ->
                    zoomToLayerBounds(layer)
                    mapView.bringOverlayToFront(
                        BboxOverlay(this, layer.layerBounds)
                    )
                    mapView.redrawWithOverlays()
                }
            }
            39 -> {
                routeController?.startMeasurement()
            }
            300 -> {
                routeController?.startSelectionMode()
            }
            34 -> {
            }
            // While tracking runs this stores a waypoint at the map center; otherwise it starts
            // add-waypoint mode.
            35 -> {
                if (isTracking) {
                    saveTrackRecord()
                }
                else {
                    routeController?.startAddWaypointMode()
                }
            }
            // Unlicensed use shows the default dialog instead of starting a new route.
            11 -> {
                if (!AppUtils.isLicensed(application)) {
                    AppUtils.showDefaultDialog(this@TileMapActivity)
                    return true
                }
                routeController?.startNewRoute()
            }
            15 -> datafieldContainer?.startPositioning()

            // Only layers with bounds open the download dialog with their bounds and zoom range.
            20 -> {
                val layer = mapView.tiledMapLayer
                if (layer is BaseOobTileLayer) {
                    val dialog = DownloadConfirmFragment()
                    val args = Bundle()
                    args.putString("msg", getString(R.string.bbox_dialog_msg) + "?")
                    args.putParcelable("bbox", layer.layerBounds)
                    args.putInt("minz", layer.minZoomLevel)
                    args.putInt("maxz", layer.maxZoomLevel)
                    dialog.arguments = args
                    DialogHelper.showInActivity(this, dialog)
                }
            }
            26 -> {
                gridOverlay?.getOverlay(102)
                mapView.redrawWithOverlays()
            }
            326 ->
                    mapView.getVisibleBoundingBox().also {
                        AppLog.logMessage("bbox: $it")
                    }
            42 -> {
                try {
                    trackingService?.setTestValues(14.42, 11780.0, 23.0, 23.0)
                } catch (e: RemoteException) {
                    AppLog.logError(e)
                }
            }

            // Exports on the IO dispatcher, then shares the file with its trimmed name as title,
            // or the waypoint label if the name is blank.
            46 -> {
                CoroutineScope(Dispatchers.Main).launch {
                    val file = withContext(Dispatchers.IO) {
                        ExportFileJob(this@TileMapActivity).run()
                    }
                    val fName = file.name
                    val title = if (!fName.isBlank()) fName.trim() else getString(R.string.waypoint)
                    ShareUtils.shareFile(
                        this@TileMapActivity,
                        file,
                        null,
                        title
                    )
                }
            }
            27 -> {
                gridOverlay?.getOverlay(103)
            }
            28 -> {
                gridOverlay?.getOverlay(12)
            }
            // Copies the temporary log into a shared file and mails it, then deletes the log; an
            // IO error is logged and shown in a Toast.
            310 -> {
                val file = AppLog.getTempFile()
                if (file != null && file.exists()) {
                    try {
                        val cal = Calendar.getInstance()
                        // Calendar.MONTH is zero-based, hence the +1; the date parts are not
                        // zero-padded.
                        val logFileName = "atlsend-${cal[Calendar.YEAR]}-${cal[Calendar.MONTH] + 1}-${cal[Calendar.DAY_OF_MONTH]}.log"
                        val logFile = ShareUtils.createSharedFile(this, logFileName)
                        FileUtils.copyFile(file, logFile)

                        ShareUtils.sendFileMail(
                            this,
                            logFile,
                            "",
                            file.name,
                            "",
                            "text/plain"
                        )

                        AppLog.deleteTempFile()

                        return true
                    } catch (e: IOException) {
                        AppLog.logError(e)
                        Toast.makeText(this@TileMapActivity, e.getErrorMessage(this@TileMapActivity), Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this@TileMapActivity, "No log file yet.", Toast.LENGTH_SHORT).show()
                }
            }

            // Copies the layer database to the app's external files folder and shows the path;
            // without that folder it returns at once.
            32 -> {
                try {
                    val targetFolder = getExternalFilesDir(null) ?: return true
                    Toast.makeText(
                        this,
                        layerManager.copyDatabaseTo(targetFolder).absolutePath,
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: IOException) {
                    AppLog.logError(e)
                }
                return true
            }

            19 -> {
                startActivity(Intent(this, CachedMapsListFragmentActivity::class.java))
            }
            // Toggles the overlay list fragment: removes it when present, otherwise adds it under
            // frag_44.
            44 -> {
                val fm = supportFragmentManager
                val fragment = fm.findFragmentByTag("frag_44")
                val transaction = fm.beginTransaction()
                (if (fragment != null) transaction.remove(fragment)
                else transaction.add(rootView.id, OverlayListFragment(), "frag_44")).commit()
                return true
            }
            321 -> {
                printMap()
            }
            323 -> {
                renderMapAsync(getPrintFile())
            }

            45 -> {
                mapView.applyDebugOptions(3)
                mapView.redrawWithOverlays()
                return true
            }

            // Renders the map into a bitmap of the view's size, writes it as PNG to render.png in
            // the cache directory and recycles the bitmap after compressing it.
            16 -> {
                try {
                    val bmp = Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)
                    mapView.snapshot(bmp)
                    val file = File(cacheDir, "render.png")
                    FileOutputStream(file).use { stream ->
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
                        bmp.recycle()
                    }
                    Toast.makeText(this, "Rendered map to " + file.absolutePath, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    AppLog.logError(e)
                }
            }

            6 -> {
                val center = mapView.getMapCenter()
                val uri = Uri.parse("geo:" + plainLatLon(center.latitude, center.longitude))
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            // Request code 21 comes back through onActivityResult to the import launchers.
            21 -> {
                val intent = Intent(this, FileBrowseActivity::class.java)
                intent.putExtra("start.dir", AppUtils.getAppDir(this).absolutePath)
                startActivityForResult(intent, 21)
            }
            22 -> {
                startActivity(Intent(this, ImageGridViewFragmentActivity::class.java))
            }
            23 -> showTutorial(0)
            // Toggles the drawer at gravity 5, the same value as Gravity.RIGHT.
            33 -> {
                if (!drawerLayout.isDrawerOpen(5)) {
                    drawerLayout.openDrawer(5)
                } else {
                    drawerLayout.closeDrawer(5)
                }
            }
            37 -> ToolLauncher.start(this)
            160914 -> {
                // starts the navigation along the single shown route if the user is near its start point
                if (gridOverlay?.hasOverlay(10) == true) {
                    val location = LocationFactory.getCurrentLocation(this)
                    if (location != null) {
                        val routeOverlay = gridOverlay?.getOverlay(10) as P2PRouteOverlay
                        if (routeOverlay.routeCount == 1) {
                            val routeIds = routeOverlay.getRouteIds()
                            if (routeIds.size == 1) {
                                val routeId = routeIds.first()
                                val startPoint = trackStore.firstPoint(routeId)
                                // 1000.0 is compared with GeoMath.distance between the current
                                // location and the route's first point; if any check fails, the
                                // item goes to the superclass.
                                if (startPoint != null && GeoMath.distance(GeoPoint.fromLocation(location), startPoint) <= 1000.0) {
                                    trackingService?.startRouteTracking(routeId)
                                    return true
                                }
                            }
                        }
                    }
                }
                return super.onOptionsItemSelected(item)
            }

            else -> return super.onOptionsItemSelected(item)
        }

        return true

    }

    /**
     * Item 15 shows only while tracking runs and the container exists but is not shown; a null
     * container yields null == false, which is false, and hides it.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(15)?.apply {
            isVisible = !isTrackingStopped && datafieldContainer?.shown == false
        }
        return true
    }

    /**
     * make sure we save the state of the map.
     */
    override fun onPause() {
        super.onPause()
        isResumedFlag = false
        AppLog.logMessage("TileMapActivity: onPause()")
        // SharedState values were consumed in onResume and are cleared here.
        SharedState.selectedId = -1L
        SharedState.downloadIds = null
        SharedState.pendingIds = null

        // Unbinding here is why onResume binds again.
        unbindTrackingService()

        saveMapState()

        datafieldContainer?.pauseUpdates()
        bannerController?.pause()

        // When finishing, the shared singletons are reset so the next start builds them anew.
        if (isFinishing) {
            AppLog.logMessage("TileMapActivity: shutDown()")

            LayerManager.LayerFactoryHolder.reset()
            WaypointStore.factory.clearInstance()
            TrackRepository.TrackManagerFactory.clearInstance()
            RouteStore.clearInstance()
            BulkDownloadStore.clearInstance()
            SearchRepository.clearInstance()

            MapAppSpecificsLoader.reset()
        }
    }

    /**
     * Intents for the running activity go through the same parser; the result is not recorded.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    // ---- members the drawer, the sheets, the action modes and the dialogs call

    override fun onTracksSelected(ids: LongArray) {
        // Selected tracks are loaded and the map zooms to them.
        setTracksAsync(ids, true)
    }

    // Folder selections are not shown on the map.
    override fun onItemsSelected(folders: List<ListItem>) {}

    override fun onRotate(angle: Float) = onHeadingChanged(angle)

    override fun removeLayer(layerInfo: LayerManager.LayerInfo, mapViewId: Int): Boolean {
        // Only the shown overlay can be removed; the base layer stays.
        if (mapView.tiledOverlay?.id != layerInfo.id) return false
        return toggleTiledOverlay(null)
    }

    // This screen has a single map view.
    override fun setMapView(mapViewId: Int) {}

    /**
     * Returns the overlay manager, which is null before onCreate creates it.
     */
    override fun getLayerManager(): OverlayManager? = gridOverlay

    override fun getBaseLayerId(): Long = baseLayerId

    override fun toggleOverlay(layerInfo: LayerManager.LayerInfo, mapViewId: Int): Boolean =
        onLayerSelected(layerInfo, mapViewId)

    override fun mapViewProvider(): MapView = mapView

    /**
     * Despite its name, resolves to the lazily created WaypointStore used by FetchWaypointsJob and
     * the legend registration.
     */
    val trackManager: WaypointStore get() = getWaypointStoreOf()

    val trackStore: RouteStore get() = getRouteStoreOf()

    fun getItemManager(): TrackRepository = trackingConfig

    fun getNavigationDrawer(): NavigationDrawerFragment? = navigationDrawer

    fun getOverlayController(): AbstractBannerAd? = bannerController

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    fun refreshMapState() {
        mapView.refresh()
    }

    fun showCurrentPosition() {
        centerOnCurrentLocation()
    }

    fun refreshLocationIfNeeded() {
        LocateMeHelper.startLocateMe(this, trackingService)
    }

    fun loadForeignMapLayer() {
        DialogHelper.showInActivity(this, SettingsFragment())
    }

    fun applyToolbarInsets() {
        adjustScalebarOffset()
    }

    /** Makes the bottom sheet's host visible before a sheet is added. */
    fun prepareBottomSheet() {
        findViewById<View>(R.id.bottom_sheet)?.visibility = View.VISIBLE
    }

    fun stopTrackingAndFinish() {
        exitApp()
    }

    /**
     * Fits the layer's bounds, clamped to its zoom range.
     */
    private fun zoomToLayerBounds(layer: BaseOobTileLayer) {
        zoomToBoundingBox(layer.layerBounds, layer.minZoomLevel, layer.maxZoomLevel)
    }

    private fun isRoutePromptPending(): Boolean = SharedState.mapSource != null

    private fun showRoutePrompt(pending: Boolean) {
        // A route left unsaved by an earlier instance is offered for saving again.
        val route = SharedState.mapSource
        if (pending && route != null) routeController?.showRouteSaveDialog(true, route)
    }

    /** A short vibration that draws the eye to a message or a new map mode. */
    fun notifyByVibration() {
        // The one-argument vibrate is deprecated on newer API levels, hence the suppression;
        // without a vibrator nothing happens.
        @Suppress("DEPRECATION")
        vibrator?.vibrate(40L)
    }

    /** Shows the data fields again that a map mode hid. */
    fun hideDatafieldIfNeeded() {
        if (datafieldsHidden) {
            setDatafieldsVisible(true)
            datafieldsHidden = false
        }
    }

    /**
     * Visibility goes through start and stop positioning, and the scale bar offset is recomputed
     * because it depends on whether the fields show.
     */
    private fun setDatafieldsVisible(visible: Boolean) {
        val container = datafieldContainer ?: return
        if (visible) container.startPositioning() else container.stopPositioning()
        adjustScalebarOffset()
    }

    /**
     * Process-wide slot for one LayerInfo handed over from other screens; every setter overwrites
     * the previous value, and showPendingLayerInfo clears it after use.
     */
    companion object {
        private var instanceState: LayerInfo? = null

        fun setPendingState(state: LayerInfo?) {
            instanceState = state
        }

        /**
         * Stores the layer info to be used by the activity.
         *
         * @param layerInfo the information.
         */
        fun dispatch(layerInfo: LayerInfo?) {
            instanceState = layerInfo
        }

        fun restoreLayerInfo(layerInfo: LayerInfo) {
            instanceState = layerInfo
        }

        // The names the wizards hand a new layer over with.
        fun setPendingLayerInfo(layerInfo: LayerInfo?) = dispatch(layerInfo)

        fun postLayerAdded(layerInfo: LayerInfo?) = dispatch(layerInfo)

        fun setLayerInfo(layerInfo: LayerInfo?) = dispatch(layerInfo)
    }
}
