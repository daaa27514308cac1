package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.RemoteException
import android.os.Vibrator
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import app.dialog.EnterMultiTextDialogFragment
import app.dialog.ExpandableListViewDialogFragment
import com.miberen.mapapp.FolderBrowserFragment
import app.dialog.ItemPickerDialog
import app.dialog.NameInputDialog
import app.dialog.PermissionResultListener
import app.geo.AppLog
import app.geo.BitFlags
import app.geo.UnitFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import layers.LayerManager
import track.GeoPoint
import app.track.GeoPoint2
import kotlin.math.max
import kotlin.math.min

/**
 * The main map activity class.
 */
open class TileMapActivity : TrackingControlActivity(), TileMapViewCallback, MapViewHost,
    WaypointListFragment.WaypointSelectionCallback, TrackListFragment.OnTracksSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    NameInputDialog.NameSelectionListener, EnterMultiTextDialogFragment.EnterMultiTextListener,
    ItemPickerDialog.ResultListener, ExpandableListViewDialogFragment.ExpandableListViewDialogFragmentCallback,
    PermissionResultListener, OnIdsChangedListener, TiledMapLayer.LayerListener {

    override lateinit var mapContainer: RelativeLayout
    override lateinit var zoomControls: SMZoomControls

    private lateinit var overlayView: View

    /**
     * Holds a map center and a zoom level.
     */
    class CenterAndZoom(val center: GeoPoint2, val zoom: Int)

    private var followLocation = false

    private lateinit var tvZoomScale: TextView

    private var autoCenterEnabled = true

    private var autoCenter = false

    private var startIntentHandled = false

    private lateinit var vibrator: Vibrator

    /**
     * overzoom-message
     */
    private lateinit var tvOverZoom: TextView

    private lateinit var contentView: View

    private lateinit var progressBar: AProgressbar

    private lateinit var hintText: TextView

    private lateinit var northUpButton: NorthUpButton

    /**
     * Navigation-drawer
     */
    private lateinit var navigationDrawer: NavigationDrawerFragment

    /**
     * Map Legend-drawer
     */
    private var mapLegendFragment: MapLegendFragment? = null

    private lateinit var overlayOpacitySwitcher: ViewSwitcher
    private lateinit var seekbarOverlayOpacity: WideSeekbar
    private lateinit var btToggleOverlayOpacity: ImageButton
    private lateinit var btCloseOverlayOpacity: ImageButton
    private lateinit var locationSyncButton: FadeButton
    private lateinit var attributionContainer: LinearLayout
    private var actionModeActive = false

    private var bannerController: AbstractBannerAd? = null

    private var toolbarAtBottom = false

    private var overlayMapReady = false

    private var serviceBound = false

    private var lastLocation: Location? = null

    private var destroyRequested = false

    private var backPressedOnce = false

    private var overzoomHintShown = false

    private var showStopAction = false

    private var lastTouchX = 0f

    private var lastTouchY = 0f

    private var selectedItemId = -1L

    private val pendingActions = ArrayList<Runnable>()

    private lateinit var layerManager: LayerManager

    private var gridOverlay: OverlayManager? = null

    private var routeController: MapActionController? = null

    /**
     * Switches the map view between online and offline mode when the network state changes.
     */
    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
        /**
         * Coming back online triggers a redraw so the map can fill in tiles, while going offline
         * only flips the flag.
         */
        override fun onAvailable(network: Network) {
            mapView.isOffline = false
            mapView.redrawMap()
        }

        override fun onLost(network: Network) {
            mapView.isOffline = true
        }

        override fun onUnavailable() {
            mapView.isOffline = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = preferences

        viewModel.zoomLevel = preferences.getInt("app_sc", 0)

        toolbarAtBottom = prefs.getBoolean("map_tb_bottom", false)
        // The toolbar position must be read before setContentView because it picks the layout.
        // Every findViewById below depends on that layout.
        setContentView(getLayoutResId(toolbarAtBottom))

        val mainLayout = findViewById<RelativeLayout>(R.id.mainlayout)
        setupMainLayout(mainLayout)

        // The overlay-ready flag is cleared on every creation, including recreation.
        overlayMapReady = false

        val intent = intent
        if (intent != null) {
            if (intent.hasExtra("frst.strt")) {
                viewModel.promptDisabled = intent.getBooleanExtra("frst.strt", false)
                if (viewModel.promptDisabled) {
                    // The extra is removed only when it was true, so later reads of this intent no
                    // longer see it.
                    intent.removeExtra("frst.strt")
                }
            }

            // Without the extra, autoCenter is false.
            autoCenter = intent.getBooleanExtra("recovery_mode", false)
        }
        val mapDir = StorageHelper.getMapDir(this)
        val messages = MessageCollector()
        val layerId = getLayerIdFromIntentOrPrefs(prefs, getIntent())

        layerManager = LayerManager.getInstance(this)

        // The saved center is kept as two ints and converted with GeoPoint.fromE6. Both default to
        // 0 when nothing has been saved.
        val lat = prefs.getInt("map.lat", 0)
        val lon = prefs.getInt("map.lon", 0)
        val z = prefs.getInt("map.zoom", 1)
        mapView = findViewById(R.id.mapview)

        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This sets the starting offline state once. Later changes arrive through the callback
        // registered below.
        val ni = cm.activeNetworkInfo
        val connected = ni != null && ni.isConnected
        mapView.isOffline = !connected

        gridOverlay = OverlayManager(this, mapView, navigationDrawerHolder())

        routeController = MapActionController(this)

        zoomControls = findViewById(R.id.zoom_controls)
        // Any value other than "large", including a missing one, keeps the default control type.
        if (prefs.getString("pref_list_map_zoombuttons_type", "normal") == "large") {
            zoomControls.setType(SMZoomControls.Type.Large)
        }
        zoomControls.setOnZoomClickListener(object : SMZoomControls.ZoomClickListener {
            override fun onZoomLevelClick() {
                // The result is dropped here, but the long-click handler returns it as its
                // consumed flag.
                isLocationVisible(this@TileMapActivity)
            }

            override fun onZoomInClick() {
                mapView.zoomIn(null)
            }

            override fun onZoomOutClick() {
                mapView.zoomOut(null)
            }

            override fun onZoomLongClick(): Boolean {
                return isLocationVisible(this@TileMapActivity)
            }
        })

        overlayView = findViewById(R.id.zoom_container)

        tvZoomScale = findViewById(R.id.tv_zoomscale)
        tvZoomScale.setOnClickListener { view ->
            onZoomScaleClick(view)
        }

        tvOverZoom = findViewById(R.id.tv_overzoom)
        tvOverZoom.setOnClickListener { view ->
            onOverZoomClick(view)
        }

        locationSyncButton = findViewById(R.id.btn_location_sync)
        locationSyncButton.setOnClickListener { view ->
            onLocationSyncClick(view)
        }

        attributionContainer = findViewById(R.id.attribution_container)
        attributionContainer.setOnClickListener { view ->
            onAttributionClick(view)
        }

        overlayOpacitySwitcher = findViewById(R.id.viewswitcher_overlay_opacity)
        btToggleOverlayOpacity = findViewById(R.id.bt_overlay_opacity_toggle)
        btCloseOverlayOpacity = findViewById(R.id.bt_overlay_opacity_close)
        seekbarOverlayOpacity = findViewById(R.id.sb_overlay_opacity)

        btToggleOverlayOpacity.setOnClickListener { view -> onToggleOverlayOpacityClick(view) }
        btCloseOverlayOpacity.setOnClickListener { view -> onCloseOverlayOpacityClick(view) }

        val mp = WideSeekbar.PercentValueMapper()
        seekbarOverlayOpacity.setValueMapper(mp)
        mp.listener = object : WideSeekbar.ValueListener<Float> {
            override fun onValueChanged(newValue: Float, fromSeekBar: Boolean) {
                var newOpacity = newValue
                mapView.tiledOverlay?.let { tiledOverlayLayer ->
                    // keep the opacity within 10..100
                    newOpacity = min(100f, max(10f, newOpacity))
                    // Redraw and the opacity job run only on a real change, so repeated callbacks
                    // with the same clamped value, such as 4 and then 7 both giving 10, cost
                    // nothing.
                    if (tiledOverlayLayer.opacity != newOpacity) {
                        tiledOverlayLayer.opacity = newOpacity
                        AppLog.i("newOpacity: $newOpacity")
                        mapView.redrawMap()
                        // The new opacity is already set on the layer and redrawn above, so this
                        // background work never delays the visible change.
                        CoroutineScope(Dispatchers.Default).launch {
                            LayerOpacityJob(this@TileMapActivity, tiledOverlayLayer, newOpacity)
                        }
                    }
                }
            }
        }

        mapView.apply {
            isKeepScreenOn = prefs.getBoolean("cb_keep_display_active", false)
            isTapZoomEnabled = prefs.getBoolean("cb_tap_zoom", true)
            setShowZoomAnimation(prefs.getBoolean("cb_zoom_animation", false))
            setFeature(
                16,
                prefs.getBoolean("cb_overzoom", true)
            )
            setFeature(
                32,
                prefs.getBoolean("cb_dovl_on_zoom", true)
            )
            setFeature(
                8,
                prefs.getBoolean("cb_map_pinch_rotate", true)
            )
        }

        // Auto-centering is allowed only for the "track_up" orientation, which is also the
        // default.
        autoCenterEnabled = prefs.getString(
            "pref_list_map_orientation",
            "track_up"
        ) == "track_up"

        val defUnitsIdx = getString(R.string.default_value_cb_units_list)
        val idxUnits = prefs.getString("cb_units_list", defUnitsIdx) ?: defUnitsIdx

        // A non-numeric value is logged and the main unit is left as it was. Each unit has its own
        // try, so a bad main unit does not stop the compass unit from being set.
        try {
            UnitFormatter.setMainUnit(idxUnits.toInt())

        } catch (e: NumberFormatException) {
            AppLog.logError(e)
        }

        try {
            val defCompassUnitIdx = getString(R.string.default_value_cb_units_compass_list)
            val idxCompassUnits =
                prefs.getString("cb_units_compass_list", defCompassUnitIdx)
                    ?: defCompassUnitIdx
            UnitFormatter.setCompassUnit(idxCompassUnits.toInt())

        } catch (e: NumberFormatException) {
            AppLog.logError(e)
        }

        // This is paired with the unregister call in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(this)

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // Any failure to start the service is logged so that map setup continues.
        try {
            startService(Intent(this, TrackingService::class.java))
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        registerConnectivityCallback(cm)

        layerManager.setListener(this)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar);
        // Hide the title
        supportActionBar?.setTitle("")
        northUpButton = findViewById(R.id.northup)
        northUpButton.setOnClickListener { view -> onNorthUpClick(view) }

        val fm = supportFragmentManager
        navigationDrawer = fm.findFragmentById(R.id.drawer_navigation) as NavigationDrawerFragment

        mapLegendFragment = fm.findFragmentById(R.id.drawer_map_legend) as MapLegendFragment

        drawerLayout = findViewById(R.id.drawer_layout) as DrawerLayout

        drawerLayout.setScrimColor(ContextCompat.getColor(this, R.color.winter))
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.drawer_open, R.string.drawer_close
        )
        val drawerListener: DrawerLayout.DrawerListener = EndlessDrawerStateListener(toggle, this)
        drawerLayout.setDrawerListener(drawerListener)
        // syncState runs after the listener is attached so the toggle's indicator matches the
        // current drawer state.
        toggle.syncState()

        contentView = findViewById(R.id.containter_pgr)
        progressBar = findViewById(R.id.pgr_bar)
        hintText = findViewById(R.id.tv_pgr)

        overzoomHintShown = FolderBrowserFragment.wasShown(
            this,
            "overzoom_hint"
        )

        // A non-null bundle means the activity is being recreated rather than started fresh.
        if (savedInstanceState != null) {
            // activity is recreated: close the right drawer
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT)
            }
        }
        processMessages(messages)

        val launchIntent = getIntent()
        startIntentHandled = handleStartIntent(launchIntent)

        // The layer is loaded on the IO dispatcher, while onTileLayerChanged and initialize run
        // back on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            // load the layer in the background
            val result = withContext(Dispatchers.IO) {
                LayerLoadJob(this@TileMapActivity, layerId)
            }

            // When no layer could be loaded, initialize is skipped and the map view stays
            // uninitialized; only the collected messages are shown.
            if (result.first != null) {
                result.first?.let { layer ->
                    onTileLayerChanged(layer)
                    // set center and zoom
                    val zoomToUse = max(layer.minZoom, min(layer.maxZoom, z))
                    mapView.initialize(
                        this@TileMapActivity,
                        mapDir,
                        layer,
                        this@TileMapActivity,
                        GeoPoint.fromE6(lat),
                        GeoPoint.fromE6(lon),
                        zoomToUse
                    )
                }
            }
            // Messages from the load are processed whether or not a layer was found.
            processMessages(result.second)
        }

        showRoutePrompt(isRoutePromptPending())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        var showPlayItem = true
        // trackingService being null gives state 0. A RemoteException skips the first item and
        // buildOptionsMenu, and leaves showPlayItem true.
        try {
            // tracking state
            val state = trackingService?.state ?: 0

            // first item depending on state
            if (showStopAction && BitFlags.hasFlag(state, 384)) {
                // Item 35 is added exactly once: here as an always-shown action, or below as an
                // if-room action when showPlayItem is still true.
                menu.add(0, 35, 0, R.string.stop)
                    .setIcon(R.drawable.menu_stop)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                showPlayItem = false
            } else {
                menu.add(0, 2, 0, R.string.menu_track_start)
                    .setIcon(IconProvider.getMiddleIcon(state))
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
        // The sub-items and the show-as-action flag are set only when a submenu was returned.
        if (sub != null) {
            sub.add(0, 18, 0, R.string.menu_load)
            sub.add(0, 19, 0, R.string.track_continue_rec)
            sub.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        menu.add(0, 38, 0, R.string.img_import)

        val mgSub = menu.addSubMenu(0, 320, 0, R.string.msrg)
        mgSub.add(0, 321, 0, R.string.msrg)
        mgSub.add(0, 323, 0, R.string.calc_area)
        mgSub.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(0, 37, 0, R.string.help_map)

        return true
    }

    override fun onDestroy() {
        // This is set before any teardown step runs.
        destroyRequested = true

        layerManager.setListener(null)

        gridOverlay?.release()

        // Listeners are removed only when action mode is active and the legend fragment exists.
        // The flag is reset only in that case.
        if (actionModeActive) {
            mapLegendFragment?.let { fragment ->
                trackManager.removeListener(fragment)
                trackingConfig.removeListener(fragment)
                trackStore.removeListener(fragment)
                actionModeActive = false
            }
        }

        // Pending tile requests are cancelled before the connectivity callback and preference
        // listener are released.
        mapView.cancelTiles()
        unregisterConnectivityCallback()

        preferences.unregisterOnSharedPreferenceChangeListener(this)

        // The cache directory is cleared only when the activity is really finishing, not when it
        // is destroyed for recreation.
        if (isFinishing) {
            ActivityHelper.get(this).createTileSource(application).getMapActivityClass()
            StorageHelper.clearCacheDirAsync(this)
        }
        bannerController?.hideBanner(this)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_SEARCH -> {
                val controller = routeController
                // The search key is consumed even when no controller exists or selection mode is
                // already active.
                if (controller != null && !controller.isSelectionActive()) {
                    routeController?.startSelectionMode()
                }
                return true
            }
            KeyEvent.KEYCODE_L -> {
                drawerLayout.openDrawer(Gravity.RIGHT)
                return true
            }
            // Back is handled in a fixed order, stopping at the first step that applies: tutorial
            // overlay, left drawer, right drawer, right embedded fragment, the remaining tagged
            // fragments, the route prompt, and finally the double press while navigation is
            // active.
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

                // This runs only when none of the overlays or drawers above was open.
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

                // When the route controller wants its prompt, the back press is consumed and the
                // app stays put.
                if (routeController?.shouldShowPrompt() == true) {
                    return true
                }

                // The first press only shows a hint and the second press finishes the app. Without
                // active navigation, false passes back handling on to the system.
                return if (isNavigationActive()) {
                    if (!backPressedOnce) {
                        val toast = Toast.makeText(this, R.string.msg_press_home, Toast.LENGTH_SHORT)
                        toast.show()
                        backPressedOnce = true
                    } else {
                        finishApp()
                    }
                    true
                } else {
                    false
                }
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    companion object {

        fun setInitialMapState(state: MapState) {
            applyInitialMapState(state)
        }
    }
}
