/*
 * Shows a tiled map with zoom controls and a toolbar that offers layer choice and location. The
 * map is set up in one of two ways. If startWithConfig has stored a MapInitConfig, that config is
 * used; otherwise onCreateView restores the saved layer, position and zoom from preferences and
 * adds a child MapFragment. The fragment is the map view's callback: zoom changes keep the
 * controls' enabled state in sync, and onMapViewReady re-applies the pending centre and zoom. It
 * is also the layer dialog's callback, where choosing a layer swaps the base layer. applyConfig
 * reads the lateinit views, so it only works after onCreateView has assigned them.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.SMZoomControls
import app.track.GeoPoint
import projection.Projection
import app.layers.LayerManager
import app.geo.DialogHelper

/**
 * Fragment displaying a tiled map together with zoom controls and a toolbar.
 */
class TileMapFragment : Fragment(), TileMapViewCallback, MapLayerToggleDialogCallback {

    /**
     * Assigned in onCreateView and readable from outside; the setter is private.
     */
    lateinit var mapView: ScreenTileMapView2
        private set
    lateinit var zoomCtrls: SMZoomControls
    lateinit var overlayManager: OverlayManager
        private set
    private lateinit var toolbar: Toolbar

    /**
     * The last config passed to startWithConfig. onCreateView, onMapViewReady and onInterceptTouch
     * all read it.
     */
    private var pendingConfig: TileMapPreviewFragment.MapInitConfig? = null
    /**
     * If set, it is run with the map view once onMapViewReady fires.
     */
    private var pendingAction: TileMapPreviewFragment.PreviewCallback? = null
    /**
     * Guards one-time setup, so setDoDraw and mapView.init run only on the first applyConfig of
     * this fragment instance.
     */
    private var configApplied: Boolean = false

    private var mapReady: Boolean = false

    /**
     * Item ids 1 and 2 must match the cases in onMenuItemSelected.
     */
    private fun addMenuItems(menu: Menu) {
        menu.add(0, 1, 0, R.string.layers).apply {
            setIcon(R.drawable.ic_stack_gray_24dp)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        menu.add(0, 2, 0, R.string.location).apply {
            setIcon(StateIconResolver.getMiddleIcon(0))
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    private fun onMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                // The dialog reports to this fragment, as the hosting activity is no layer host.
                DialogHelper.showInActivity(activity, MapLayerToggleDialogFragment().apply {
                    arguments = Bundle().apply { putBoolean(MapLayerToggleDialogFragment.PARAM_SHOW_MANAGE_BT, false) }
                    setTargetFragment(this@TileMapFragment, 0)
                }, "layerToggle")
                return true
            }
            2 -> {
                (activity as? TrackingControlActivity)?.let {
                    // This works only when the host is a TrackingControlActivity; otherwise the
                    // tap is still reported as handled, with no effect.
                    TrackingServiceUtils.handleGpsDialogState(it, it.trackingService)
                }
                return true
            }
        }
        return false
    }

    /**
     * Applies all necessary config parameters
     */
    private fun applyConfig(mapConfig: TileMapPreviewFragment.MapInitConfig) {
        val ctx = requireContext()
        val mapView = mapView

        if (configApplied.not()) {
            mapView.setDoDraw(mapConfig.doDraw)

            // A null cacheRoot falls back to the app-wide cache root directory.
            mapView.init(
                ctx,
                mapConfig.cacheRoot ?: AppUtils.getCacheRootDir(ctx.applicationContext),
                mapConfig.mapLayer,
                this,
                mapConfig.lat,
                mapConfig.lon,
                mapConfig.zoom
            )
            configApplied = true
        }

        // The settings from here on are applied on every call, not only the first.
        mapView.setOffline(mapConfig.offline)
        mapView.tapZoomEnabled = mapConfig.zoomOnDoubleTap

        mapView.setMapCenter(mapConfig.lat, mapConfig.lon)
        mapView.setZoomLevelIfSupported(mapConfig.zoom)
        mapView.setShowZoomAnimation(mapConfig.showZoomAnimation)

        // This method only hides the controls; it never makes them visible again.
        if (!mapConfig.showZoomControls) {
            zoomCtrls.visibility = View.GONE
        }
    }

    /**
     * Updates the zoom controls to reflect the current state of the map.
     */
    private fun ensureZoomControlsState(zoomLevel: Int) {
        // Without a tiled layer the controls stay as they are. For a layer with zoom range 2–18:
        // at 18, zoom in is disabled; at 2 with overZoomStep 0, zoom out is disabled, but it stays
        // enabled if overZoomStep is 1.
        mapView.tiledMapLayer?.let { currentLayer ->
            zoomCtrls.apply {
                setIsZoomInEnabled(zoomLevel < currentLayer.maxZoomLevel)
                setIsZoomOutEnabled(
                    zoomLevel > currentLayer.minZoomLevel || mapView.overZoomStep > 0
                )
                setZoomLevel(zoomLevel)
            }
        }
    }


    override fun getMapView(mapViewId: Int): MapView = mapView

    override fun getOverlayManager(mapViewId: Int): OverlayManager = overlayManager

    /**
     * Returns -1 while no tiled layer is set.
     */
    override fun getOverlayId(mapViewId: Int): Long = mapView.tiledMapLayer?.id ?: -1L

    override fun getActiveTiledOverlayId(mapViewId: Int): Long = -1L

    /**
     * Shows the chosen layer as the base layer; false when it can't be loaded.
     */
    override fun addLayer(layerInfo: LayerManager.LayerInfo, mapViewId: Int): Boolean {
        // Returns false if the fragment is detached or the layer id is unknown. On success the
        // tiles are reset so that no tiles from the old layer are shown.
        val ctx = context ?: return false
        val layer = LayerManager.getInstance(ctx).getLayer(ctx, layerInfo.id) ?: return false
        mapView.setTiledMapLayer(layer)
        mapView.resetTiles()
        mapView.redraw()
        return true
    }

    /**
     * Removing layers is always refused here.
     */
    override fun removeLayer(layerInfo: LayerManager.LayerInfo, mapViewId: Int): Boolean = false

    override fun onMapViewChanged(mapViewId: Int) {}

    override fun setMapView(mapViewId: Int) {}

    override fun getLayerManager(): OverlayManager = overlayManager

    /**
     * The -1 is ignored, because getOverlayId does not use its argument.
     */
    override fun getBaseLayerId(): Long = getOverlayId(-1)

    override fun toggleOverlay(layerInfo: LayerManager.LayerInfo, mapViewId: Int): Boolean = false

    /**
     * Choosing a layer in the dialog is handled the same way as adding it.
     */
    override fun onLayerSelected(layerInfo: LayerManager.LayerInfo, mapViewId: Int): Boolean = addLayer(layerInfo, mapViewId)

    override fun mapViewProvider(): MapView = mapView

    override fun onProjectionChanged(newProjection: Projection) {}

    override fun onScaleChanged(scale: Float) {}

    override fun onZoomLevelChanged(zoomLevel: Int) {
        ensureZoomControlsState(zoomLevel)
    }

    override fun onScroll(x: Float, y: Float): Boolean = false

    /**
     * The pending centre and zoom are set again once the view is ready, then the pending action
     * runs.
     */
    override fun onMapViewReady() {
        pendingConfig?.let {
            mapView.apply {
                setMapCenter(it.lat, it.lon)
                setZoomLevelIfSupported(it.zoom)
            }
        }

        pendingAction?.run(mapView)

        mapReady = true
    }

    override fun onRotate(angle: Float) {
    }

    /**
     * Without a pending config, every touch passes through to the map. With mapMovable false,
     * every touch is consumed, so the map cannot be panned.
     */
    override fun onInterceptTouch(e: MotionEvent): Boolean {
        // consume taps if this is a read-only map, means "movable == false"
        return pendingConfig?.let {
            it.mapMovable.not()
        } ?: false
    }

    override fun onLongPress(event: MotionEvent) {

    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    /**
     * Use this method to have the map initialized with some map config instead without any knowledge
     * about previous selections.
     */
    fun startWithConfig(ctx: Context, initConfig: TileMapPreviewFragment.MapInitConfig) {
        // The config is applied before it is stored, so mapView and zoomCtrls must already be
        // assigned by onCreateView.
        applyConfig(initConfig)
        pendingConfig = initConfig
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ctx = requireContext()
        val view = inflater.inflate(R.layout.f_tilemap_layer, container, false)
        mapView = view.findViewById(R.id.mapview)
        zoomCtrls = view.findViewById(R.id.zoom_controls)
        toolbar = view.findViewById(R.id.toolbar)

        // also returns the config itself, so the run block executes only when pendingConfig is
        // null.
        pendingConfig?.also { config ->
            applyConfig(config)
        } ?: run {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            // -1 is the default when no layer was saved; getLayerWithFallback is given that id
            // either way.
            val initialLayerId: Long = prefs.getLong("map.layer.id", -1)
            val tm = LayerManager.getInstance(ctx)
            val layer = tm.getLayerWithFallback(ctx, initialLayerId, true)
            // The position is stored as ints and converted by GeoPoint.fromE6; with nothing saved,
            // lat, lon and zoom all start at 0.
            val lat = GeoPoint.fromE6(prefs.getInt("map.lat", 0))
            val lon = GeoPoint.fromE6(prefs.getInt("map.lon", 0))
            val zoom = prefs.getInt("map.zoom", 0)

            mapView.init(ctx, AppUtils.getCacheRootDir(ctx), layer, this, lat, lon, zoom)

            // The child MapFragment is added only on this preference path, never when a config was
            // given.
            childFragmentManager.beginTransaction().add(R.id.map_fragment_cnt, MapFragment()).commit()
        }

        zoomCtrls.onZoomClickListener = (object : SMZoomControls.ZoomClickListener {
            override fun onZoomLevelClick() {
            }

            override fun onZoomInClick() {
                // The controls are refreshed only when zoomIn returns true; zoomOut below works
                // the same way.
                if (mapView.zoomIn(null)) {
                    ensureZoomControlsState(mapView.zoomLevel)
                }
            }

            override fun onZoomOutClick() {
                if (mapView.zoomOut(null)) {
                    ensureZoomControlsState(mapView.zoomLevel)
                }
            }

            override fun onZoomLongClick(): Boolean {
                return false
            }
        })

        // Created once per view with the application context around the current mapView.
        overlayManager = OverlayManager(ctx.applicationContext, mapView)
        addMenuItems(toolbar.menu)
        toolbar.setOnMenuItemClickListener { onMenuItemSelected(it) }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Pending tile requests are cancelled before the tiles are cleared, when the view is
        // destroyed.
        mapView.cancelPendingRequests()
        mapView.resetTiles()
    }

    companion object
}
