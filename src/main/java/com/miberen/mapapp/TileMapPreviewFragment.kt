/*
 * Shows a tile map preview inside a fragment: it sets up the map view, zoom controls, labels and a
 * layer toggle button, and adds waypoint, marker, track, route, bounding-box and feature overlays
 * on request. Requests that touch the map go through enqueueAction, which runs them at once when
 * the map is ready and otherwise queues them until the map view's ready callback drains the queue
 * in order. initMap needs the view to exist; it initializes the map view once and stores the
 * config that the ready and touch callbacks read later. Touches pass through the waypoint overlay
 * and the vector feature overlay before the map gets them, and route and track data load on the IO
 * dispatcher before being handed back as queued actions.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.SMZoomControls
import app.geo2.GeometryStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.overlay.BboxOverlay
import app.overlay.FeatureItem
import app.overlay.VectorOverlay
import app.overlay.MarkerOverlay
import app.overlay.CenterMarkerOverlay
import app.overlay.TrackOverlay
import app.overlay.WaypointOverlay
import app.layers.LayerManager
import app.layers.RouteStore
import app.layers.TrackRepository
import app.layers.WaypointStore
import app.track.BoundingBox
import app.track.GeoPoint
import app.track.Track
import app.track.TrackPoint
import app.track.TrackBoundsBuilder
import app.track.Waypoint
import projection.Projection
import app.geo.DeviceUtils
import app.geo.DialogHelper
import java.io.File

/**
 * Display a preview of a map.
 *
 * Overlay ids used with the overlay manager: 2 = waypoints, 3 = track, 27 = GeoData features.
 */
class TileMapPreviewFragment : Fragment(), ItemActionListener, MapViewHost {

    /**
     * Set only by initMap from the config's callback; it receives onMapViewReady only when the
     * hosting activity does not itself implement TileMapViewCallback.
     */
    var callback: TileMapViewCallback? = null
        private set

    /**
     * Gets confirmed single taps; when null, onSingleTapConfirmed reports the tap as not handled.
     */
    var tapListener: TapListener? = null

    /**
     * One shared box overlay for all bounding-box actions; created lazily by MaskOverlayAction and
     * dropped in onDestroyView so the next view builds a new one.
     */
    private var bboxOverlay: BboxOverlay? = null

    /**
     * Called with the hit feature when a feature gets selected, and with null when a tap deselects
     * it or misses every feature.
     */
    var featureSelectedCallback: ((FeatureItem?) -> Unit)? = null

    /**
     * Stays 0 until onViewCreated or the first layout after it reads the measured size.
     */
    var mapViewWidth: Int = 0
        private set
    var mapViewHeight: Int = 0
        private set

    private lateinit var rootView: RelativeLayout

    private lateinit var mapView: ScreenTileMapView2
    private lateinit var zoomCtrls: SMZoomControls

    lateinit var tvInitLabel: TextView
    private lateinit var tvCenterCoords: TextView
    private lateinit var tvMapLabel: TextView
    private var toggleButton: ImageButton? = null

    /**
     * Wanted visibility of the layer toggle button; starts true, so a false request in
     * setShowLayerToggleButton is the only way to change it.
     */
    private var visible = true

    private var coordsVisible = false
    private lateinit var coordStringProvider: CoordinateFormatter

    /**
     * Reused buffer that getMapCenter fills on each long press, so no new point is allocated per
     * press.
     */
    private val centerPoint = GeoPoint()

    private lateinit var overlayManager: OverlayManager

    /**
     * Stored last in initMap; read by onMapViewReady to re-apply centre and zoom, and by
     * onInterceptTouch for mapMovable.
     */
    private var mapConfig: MapInitConfig? = null
    private var label: String? = null
    /**
     * False until onMapViewReady has run; while false, enqueueAction queues work instead of
     * running it.
     */
    private var mapReady = false
        private set
    /**
     * Guards the one-time mapView.init call in initMap; later initMap calls skip it.
     */
    private var initialized = false
    var sizeListener: SizeListener? = null

    /**
     * Actions queued before the map is ready; run in insertion order and cleared in
     * onMapViewReady.
     */
    private var pendingActions = ArrayList<PreviewCallback>()

    private var markerOverlay: MarkerOverlay? = null
    private var waypointOverlay: WaypointOverlay? = null
    /**
     * Registered as listener in onCreate and removed in onDestroy, so add and remove stay paired
     * over the fragment's life.
     */
    private lateinit var wpMan: WaypointStore

    /**
     * Callback handed to mapView.init; it holds the tap selection state and forwards readiness and
     * zoom changes.
     */
    private val mapViewCallback = object : TileMapViewCallback {

        // Last waypoint selected by a tap; tapping the same waypoint again clears it, so taps
        // toggle selection.
        private var selectedWaypoint: Waypoint? = null
        // Id of the selected feature, with -1 meaning none selected.
        private var selectedFeatureId = -1L

        override fun onProjectionChanged(newProjection: Projection) {
            // do nothing
        }

        override fun onScaleChanged(scaleFactor: Float) {
        }

        // Zoom changes from the map itself go to the parent fragment, while the zoom buttons call
        // notifyActivityZoomChanged and go to the activity.
        override fun onZoomLevelChanged(newZoomLevel: Int) {
            updateZoomControls(newZoomLevel)
            val p = parentFragment
            if (p is ZoomListener) {
                p.onZoomChanged(newZoomLevel)
            }
        }

        override fun onScroll(prevCanvasScale: Float, newCanvasScale: Float): Boolean {
            return false
        }

        override fun onMapViewReady() {
            mapConfig?.let {
                mapView.centerAt(it.lat, it.lon)
                mapView.zoomTo(it.zoom)
            }
            // Queued actions run after the config's centre and zoom are applied, so a queued
            // zoom-to-box wins over the stored position.
            pendingActions.forEach {
                it.run(mapView)
            }
            pendingActions.clear()
            // Set after the queue is drained and before the ready callback is forwarded.
            mapReady = true

            val act = activity
            // The ready event goes to exactly one receiver: the activity when it implements the
            // callback, otherwise the config callback.
            if (act is TileMapViewCallback) {
                act.onMapViewReady()
            } else {
                callback?.onMapViewReady()
            }
        }

        override fun onRotate(newCanvasScale: Float) {
        }

        // The waypoint overlay gets the touch first; if it consumes it, the feature overlay and
        // map-movement check are skipped and true is returned.
        override fun onInterceptTouch(e: MotionEvent): Boolean {
            val action = e.action and MotionEvent.ACTION_MASK

            if (overlayManager.isOverlayEnabled(2)) {
                val wmo = overlayManager.getOverlay(2) as WaypointOverlay
                if (wmo.onTouchEvent(e)) {
                    // Only ACTION_DOWN changes selection; later events of a consumed gesture still
                    // return true without changing state.
                    if (action == MotionEvent.ACTION_DOWN) {
                        var item = wmo.getFocusedWaypoint()
                        if (item != null) {
                            if (item == selectedWaypoint) {
                                wmo.clearFocus()
                                item = null
                            }
                            selectedWaypoint = item
                            mapView.invalidate()
                        }
                    }
                    return true
                }
            }

            // With the feature overlay enabled this branch always returns false after a miss or
            // non-down event, so the mapMovable check below is never reached.
            if (overlayManager.isOverlayEnabled(27)) {
                if (action == MotionEvent.ACTION_DOWN) {
                    val vo = overlayManager.getOverlay(27) as VectorOverlay
                    vo.hitTest(e.x, e.y)?.let { tmi ->
                        if (tmi.id == selectedFeatureId) {
                            vo.clearSelection()
                            selectedFeatureId = -1L
                        } else {
                            vo.selectById(tmi.id)
                            selectedFeatureId = tmi.id
                        }

                        // invalidate, so the update of the map-overlay get visible
                        mapView.invalidate()

                        // After a deselect selectedFeatureId is -1, so the listener gets null
                        // rather than the hit item.
                        featureSelectedCallback?.invoke(if (selectedFeatureId == -1L) null else tmi)
                        return true
                    }
                    // A down event that hits no feature clears any selection and reports null.
                    vo.clearSelection()
                    selectedFeatureId = -1L

                    mapView.invalidate()
                    featureSelectedCallback?.invoke(null)
                }
                return false
            }

            // Returns true when no config is set, and otherwise true only when the config does not
            // allow moving the map.
            return mapConfig?.let {
                !it.mapMovable
            } ?: true
        }

        override fun onLongPress(event: MotionEvent) {
            // Coordinates are only refreshed on long press when setCoordsVisible(true) was called.
            if (coordsVisible) {
                mapView.getMapCenter(centerPoint)
                tvCenterCoords.text = coordStringProvider.formatPoint(centerPoint)
            }
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            return tapListener?.onSingleTapConfirmed(e) ?: false
        }
    }

    /**
     * Views that get hidden by [hideControls] and shown again by [showControls].
     */
    private val hiddenViews = ArrayList<View>()

    override fun removeLayer(layerInfo: LayerManager.LayerInfo, mapViewId: Int): Boolean {
        return false
    }

    /**
     * The layer is looked up by id and set on the map; tiles are reset and redrawn 250 ms later.
     * The method returns true even when there is no context or no layer with that id.
     */
    override fun addLayer(layerInfo: LayerManager.LayerInfo, mapViewId: Int): Boolean {
        context?.let { ctx ->
            val lyrMan = LayerManager.getInstance(ctx)
            lyrMan.getLayer(ctx, layerInfo.id)?.let { layer ->
                mapView.setTiledMapLayer(layer)
                mapView.postDelayed({
                    mapView.resetTiles()
                    mapView.invalidate()
                }, 250L)
            }
        }
        return true
    }

    override fun setMapView(mapViewId: Int) {
        // do nothing
    }

    @Suppress("UNUSED_PARAMETER")
    override fun onItemsRemoved(type: ItemActionListener.ItemKind, ids: LongArray) {
    }

    override fun onItemsAdded(type: ItemActionListener.ItemKind, ids: LongArray) {
        // Only a single added waypoint is handled, and only once showWaypoint has created the
        // overlay; batches and other item kinds are ignored.
        if (type == ItemActionListener.ItemKind.WAYPOINT && waypointOverlay != null && ids.size == 1) {
            wpMan.loadWaypoints(longArrayOf(ids.last()))?.firstOrNull()?.let {
                waypointOverlay?.updateWaypoint(it)
                mapView.redraw()
            }
        }
    }

    override fun getOverlayId(mapViewId: Int): Long {
        // Returns -1 when the map view has no tiled layer.
        return mapView.tiledMapLayer?.id ?: -1L
    }

    override fun getOverlayManager(mapViewId: Int): OverlayManager {
        return overlayManager
    }

    override fun getMapView(mapViewId: Int): MapView {
        return mapView
    }

    override fun getActiveTiledOverlayId(mapViewId: Int): Long {
        return -1L
    }

    override fun onMapViewChanged(mapViewId: Int) {
        // do nothing
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The label is only set when the key is present; the toggle flag defaults to true, which
        // matches the initial state and so changes nothing.
        arguments?.let {
            if (it.containsKey(EXTRA_LABEL)) {
                setLabel(it.getString(EXTRA_LABEL))
            }
            setShowLayerToggleButton(it.getBoolean(EXTRA_SHOW_MAP_LAYER_TOGGLE_BTN, true))
        }

        requireContext().let { ctx ->
            wpMan = WaypointStore.getInstance(ctx).apply {
                addListener(this@TileMapPreviewFragment)
            }
            coordStringProvider = CoordFormatFactory.fromDefaultPreferences(ctx)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.frag_tilemap_preview, container, false)

        rootView = view.findViewById(R.id.root)

        mapView = view.findViewById(R.id.mapview)
        mapView.setShowZoomAnimation(false)

        // The corner radius comes from a dimension resource, so it is already in pixels.
        mapView.roundedCornersRadius = resources.getDimension(R.dimen.map_preview_corner_radius)

        zoomCtrls = view.findViewById(R.id.zoom_controls)

        tvInitLabel = view.findViewById(R.id.tv_label_init)
        tvMapLabel = view.findViewById(R.id.tv_label)
        tvCenterCoords = view.findViewById(R.id.tv_center_coords)

        toggleButton = view.findViewById(R.id.bt_map_layer_toggle)
        // Applies the toggle flag stored before the view existed, for example from the fragment
        // arguments in onCreate.
        setupLayerToggleButton(visible)

        // A label set before the view existed is shown here; setLabel alone only stored it.
        label?.let {
            tvMapLabel.text = it
            tvMapLabel.visibility = View.VISIBLE
        }

        // mapConfig is only set by initMap, which needs mapView, so this block runs only when the
        // view is recreated for a fragment that already holds a config.
        mapConfig?.let { config ->
            val act = requireActivity()
            val dir = StorageHelper.getCacheRootDir(act)
            mapView.init(
                act,
                dir,
                config.mapLayer,
                mapViewCallback,
                config.lat,
                config.lon,
                config.zoom
            )

            if (!config.showZoomControls) {
                zoomCtrls.visibility = View.GONE
            }
        }

        val ctx = requireContext()
        // A new overlay manager is built for each created view, bound to that view's map.
        overlayManager = OverlayManager(ctx, mapView)

        zoomCtrls.onZoomClickListener = (object : SMZoomControls.ZoomClickListener {
            override fun onZoomLevelClick() {
            }

            override fun onZoomLongClick(): Boolean {
                return false
            }

            override fun onZoomInClick() {
                // Controls and the activity are updated only when zoomIn reports that the zoom
                // changed.
                if (mapView.zoomIn(null)) {
                    updateZoomControls(mapView.zoomLevel)
                    notifyActivityZoomChanged(mapView.zoomLevel)
                }
            }

            override fun onZoomOutClick() {
                if (mapView.zoomOut(null)) {
                    updateZoomControls(mapView.zoomLevel)
                    notifyActivityZoomChanged(mapView.zoomLevel)
                }
            }
        })

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        wpMan.removeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending tile requests are cancelled before the view's resources are recycled.
        mapView.cancelPendingRequests()
        mapView.recycle()
        // Overlay references are dropped so the lazy creation in addMarkerAt, showWaypoint and
        // MaskOverlayAction builds new overlays for the next view.
        waypointOverlay = null
        markerOverlay = null
        bboxOverlay = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mv = mapView
        // If the map is already laid out, the size is reported at once; otherwise a one-shot
        // layout listener waits. A sizeListener set after this point misses the event when the
        // size is already known.
        if (ViewCompat.isLaidOut(mv) && !mv.isLayoutRequested) {
            mapViewWidth = mapView.measuredWidth
            mapViewHeight = mapView.measuredHeight
            sizeListener?.onMapViewSizeKnown()
        } else {
            mv.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view1: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself on the first layout, so the size is reported
                    // once per created view.
                    view1.removeOnLayoutChangeListener(this)
                    mapViewWidth = mapView.measuredWidth
                    mapViewHeight = mapView.measuredHeight
                    sizeListener?.onMapViewSizeKnown()
                }
            })
        }
    }

    /**
     * Reads the stored layer id (0 when none is stored) and asks the layer manager for that layer
     * or a fallback; returns null when no layer comes back. The config it returns is not offline,
     * not movable and without double-tap zoom.
     */
    fun createInitConfig(ctx: Context, lat: Double = 0.0, lon: Double = 0.0, zoom: Int = 0): MapInitConfig? {
        val appCtx = ctx.applicationContext
        return PreferenceManager.getDefaultSharedPreferences(appCtx).let {
            val layerId = it.getLong("map.layer.id", 0L)
            LayerManager.getInstance(appCtx).getLayerWithFallback(appCtx, layerId, true)?.let { layer ->
                MapInitConfig(layer, lat, lon, zoom, false, false, false)
            }
        }
    }

    fun addMarker(ctx: Context, gp: GeoPoint): MarkerOverlay.Marker? {
        return addMarkerAt(ctx, gp.latitude, gp.longitude)
    }

    fun cleanupMapView() {
        mapView.recycle()
    }

    /**
     * The marker overlay is created and added on the first marker, and later markers go into the
     * same overlay.
     */
    private fun addMarkerAt(ctx: Context, lat: Double, lon: Double): MarkerOverlay.Marker? {
        if (markerOverlay == null) {
            markerOverlay = MarkerOverlay(ctx)
            mapView.addOverlay(markerOverlay!!)
        }
        return markerOverlay!!.addMarker(lat, lon)
    }

    /**
     * Buttons are enabled only strictly inside the layer's range: with maximum 18, level 18
     * disables zoom in. Without a layer both bounds are 0, so at level 5 zoom in is off and zoom
     * out is on.
     */
    private fun updateZoomControls(zoomLevel: Int) {
        mapView.tiledMapLayer.let { layer ->
            zoomCtrls.let {
                it.setIsZoomInEnabled(zoomLevel < (layer?.maxZoomLevel ?: 0))
                it.setIsZoomOutEnabled(zoomLevel > (layer?.minZoomLevel ?: 0))
                it.setZoomLevel(zoomLevel)
            }
        }
    }

    /**
     * Hides the layer toggle button and the zoom controls.
     */
    fun hideControls() {
        // The toggle button is hidden directly, without being recorded in hiddenViews.
        toggleButton?.let {
            if (it.visibility == View.VISIBLE) {
                it.visibility = View.GONE
            }
        }
        // The zoom controls are recorded only when currently visible, so controls already hidden
        // by a config are not shown again by showControls.
        if (zoomCtrls.visibility == View.VISIBLE) {
            hiddenViews.add(zoomCtrls)
        }
        for (v in hiddenViews) {
            v.visibility = View.GONE
        }
        rootView.postInvalidate()
    }

    /**
     * Shows the views hidden by [hideControls] again.
     */
    fun showControls() {
        for (v in hiddenViews) {
            v.visibility = View.VISIBLE
        }
        rootView.postInvalidate()
    }

    fun redrawMap() {
        mapView.redraw()
    }

    fun getVectorOverlay(): VectorOverlay? {
        // Returns null while overlay 27 is not enabled, so callers must check before use.
        if (overlayManager.isOverlayEnabled(27)) {
            return overlayManager.getOverlay(27) as VectorOverlay
        }
        return null
    }

    fun showGDFeatures(gdFeatureCollection: GeometryStore, zoomTo: Boolean = true) {
        // The old features are reset at once, while the new ones are set through the queue; a zoom
        // requested here is queued after them and runs after the features are set.
        val vo = overlayManager.getOverlay(27) as VectorOverlay
        vo.reset()
        enqueueAction { vo.setFeatures(gdFeatureCollection) }
        if (zoomTo) {
            zoomToBBox(gdFeatureCollection.boundingBox)
        }
    }

    /**
     * Allows to center the map view to the given location and show a marker.
     */
    fun showLocation(lat: Double, lon: Double, zoomLevel: Int = 12) {
        // The activity is looked up when the action runs, not when it is queued; every call adds
        // another center marker overlay.
        enqueueAction { mv ->
            activity?.let { act ->
                val marker = CenterMarkerOverlay(act).apply { setPosition(lat, lon) }
                mv.zoomTo(zoomLevel)
                mv.centerAt(lat, lon)
                mv.addOverlay(marker)
                mv.redraw()
            }
        }
    }

    /**
     * Zooms to the given bounding box.
     */
    fun zoomToBBox(bbox: BoundingBox) {
        enqueueAction { mv ->
            mv.zoomTo(mv.getZoomLevelToFit(bbox) - 1)
            mv.setMapCenter(bbox.getCenter())
            mv.redraw()
        }
    }

    /**
     * Zooms and centers to the given bounding box and shows it as overlay.
     */
    fun showBBox(bbox: BoundingBox) {
        enqueueBBoxAction(bbox, false, 0, zoomToBox = true, moveToBox = true)
    }

    /**
     * Shows the given bounding box with a mask around it.
     */
    fun showMaskedBBox(bbox: BoundingBox) {
        // No zoom and no move; the mask is drawn in the semi-transparent black parsed from the
        // ARGB string.
        enqueueBBoxAction(bbox, true, Color.parseColor("#66000000"), false, false)
    }

    /** Zoom and centre the map to the box (same as [zoomToBBox]). */
    fun fitBBox(bbox: BoundingBox) = zoomToBBox(bbox)

    /** Zoom and centre the map to the box and mask the area around it. */
    fun fitBBoxWithMask(bbox: BoundingBox) {
        enqueueBBoxAction(bbox, true, Color.parseColor("#66000000"), zoomToBox = true, moveToBox = true)
    }

    /** Show the track (same as [showTrackAsync]). */
    fun showTrack(track: Track, zoomTo: Boolean) = showTrackAsync(track, zoomTo)

    /** Same as [initWithDefaults]: the map of the stored layer and position. */
    fun applyDefaultConfig(activity: Activity): Boolean = initWithDefaults(activity)

    fun initWithDefaults(activity: Activity): Boolean {
        // Returns false, leaving the map uninitialized, when createInitConfig finds no layer.
        return createInitConfig(activity)?.let { initMap(activity.applicationContext, it); true } ?: false
    }

    fun setLabel(label: String?) {
        this.label = label
        // Before the view exists only the field is set; onCreateView shows it later. A null label
        // hides the view.
        if (::tvMapLabel.isInitialized) {
            tvMapLabel.text = label ?: ""
            tvMapLabel.visibility = if (label != null) View.VISIBLE else View.GONE
        }
    }

    fun showWaypoint(waypoint: Waypoint) {
        context?.let { ctx ->
            if (waypointOverlay == null) {
                val res = ctx.resources
                val wmo = WaypointOverlay(ctx, res.getDimension(R.dimen.waypoint_overlay_size))
                mapView.addOverlay(wmo)
                waypointOverlay = wmo
            }
            enqueueAction {
                waypointOverlay?.let {
                    it.clear()
                    it.addWaypoint(waypoint)
                }
            }
        }
    }

    private fun notifyActivityZoomChanged(zoomLevel: Int) {
        val p = activity
        if (p is ZoomListener) {
            p.onZoomChanged(zoomLevel)
        }
    }

    fun showRouteAsync(routeId: Long, loadPoints: Boolean) {
        // Points are loaded on the IO dispatcher and the action is queued back on the main thread.
        // If no points are asked for or none are found, the route is instead drawn by
        // RouteOverlayAction from its id.
        activity?.applicationContext?.let { ctx ->
            CoroutineScope(Dispatchers.Main).launch {
                val (points, bbox) = withContext(Dispatchers.IO) {
                    var routePoints: ArrayList<GeoPoint>? = null
                    var routeBBox: BoundingBox? = null
                    if (loadPoints) {
                        RouteStore.getInstance(ctx).getRoutePoints(routeId)?.let {
                            routePoints = it
                            routeBBox = BoundingBox.fromPoints(it)
                        }
                    }
                    Pair(routePoints, routeBBox)
                }

                // If the activity is gone or not alive after loading, nothing is queued.
                activity?.let { act ->
                    if (!DeviceUtils.isActivityAlive(act)) {
                        return@launch
                    }

                    val action: PreviewCallback = when {
                        points != null && bbox != null -> TrackOverlayAction(act, bbox, points)
                        else -> RouteOverlayAction(act, routeId)
                    }
                    enqueueAction(action)
                }
            }
        }
    }

    /** The form most screens call [initMap] in. */
    fun applyConfig(ctx: Context, initConfig: MapInitConfig) = initMap(ctx, initConfig)

    fun initMap(ctx: Context, initConfig: MapInitConfig) {
        // The map view is initialized only on the first call; later calls keep the first layer and
        // callback and only update offline mode, tap zoom, centre, zoom and zoom animation. A null
        // cacheRoot falls back to the default cache directory.
        if (!initialized) {
            val dir = initConfig.cacheRoot ?: StorageHelper.getCacheRootDir(ctx)
            val act = requireActivity()
            mapView.init(
                act,
                dir,
                initConfig.mapLayer,
                mapViewCallback,
                initConfig.lat,
                initConfig.lon,
                initConfig.zoom
            )
            mapView.setDoDraw(initConfig.doDraw)
            callback = initConfig.callback
            initialized = true
        }
        mapView.let { mv ->
            mv.setOffline(initConfig.offline)
            mv.tapZoomEnabled = initConfig.zoomOnDoubleTap
            mv.centerAt(initConfig.lat, initConfig.lon)
            mv.zoomTo(initConfig.zoom)
            mv.setShowZoomAnimation(initConfig.showZoomAnimation)
        }
        // A false flag hides the button; true only wires the click handler and does not make a
        // hidden button visible.
        setupLayerToggleButton(initConfig.showLayerToggleButton)
        if (!initConfig.showZoomControls) {
            zoomCtrls.visibility = View.GONE
        }
        // Stored last so that the ready callback and touch handling use this config from now on.
        mapConfig = initConfig
    }

    fun showRoutePoints(bbox: BoundingBox, routePoints: ArrayList<GeoPoint>) {
        enqueueAction(TrackOverlayAction(requireActivity(), bbox, routePoints))
    }

    /**
     * Allows to set/show the given track.
     */
    fun showTrackAsync(
        track: Track,
        zoomTo: Boolean,
        gdwId: Long = -1L,
        startIndex: Int = -1,
        isReadyCallback: () -> Unit = {}
    ) {
        activity?.applicationContext?.let { ctx ->
            CoroutineScope(Dispatchers.Main).launch {
                // With zoomTo false the result is (null, null), so TrackViewAction draws the track
                // without moving the map.
                val result = withContext(Dispatchers.IO) {
                    var bbox: BoundingBox? = null
                    var gdwTrack: TrackBoundsBuilder? = null
                    if (zoomTo) {
                        bbox = track.getBoundingBox()
                        // With a gdwId, segment bounds come from the repository; if none are found
                        // but the track loads, the lookup is tried once more. Found bounds replace
                        // the track's own box.
                        if (gdwId != -1L) {
                            val trackRepo = TrackRepository.get(ctx)
                            gdwTrack = trackRepo.loadSegmentBounds(gdwId, startIndex)
                            if (gdwTrack == null && trackRepo.loadTrack(gdwId) != null) {
                                gdwTrack = trackRepo.loadSegmentBounds(gdwId, startIndex)
                            }
                            gdwTrack?.let {
                                bbox = it.getBounds()
                            }
                        }
                    }

                    Pair(bbox, gdwTrack)
                }

                activity?.let { act ->
                    if (!DeviceUtils.isActivityAlive(act)) {
                        return@launch
                    }

                    // The action gets the fragment to reach its overlay manager; the ready
                    // callback runs right after queuing, even when the map is not ready yet and
                    // the track is still pending.
                    val action = TrackViewAction(result, this@TileMapPreviewFragment, track, act.applicationContext)
                    enqueueAction(action)
                    mapView.redraw()
                    isReadyCallback()
                }
            }
        }
    }

    /**
     * Sets up the click handler of the layer toggle button or hides the button.
     */
    private fun setupLayerToggleButton(visible: Boolean) {
        if (visible) {
            // Opens the layer dialog with this fragment as target under request code 123, and with
            // the manage-and-clear button turned off.
            toggleButton?.setOnClickListener {
                val dlg = MapLayerToggleDialogFragment().apply {
                    arguments = Bundle().apply {
                        putBoolean("show.manage_and_clear.bt", false)
                    }
                    setTargetFragment(this@TileMapPreviewFragment, 123)
                }

                DialogHelper.showDialog(parentFragmentManager, dlg)
            }
        } else {
            toggleButton?.visibility = View.GONE
        }
    }

    /** True once the map view is set up and draws. */
    fun isMapReady(): Boolean = mapReady

    /** Same as [setShowLayerToggleButton]; the form most screens call. */
    fun setToggleVisible(visible: Boolean) = setShowLayerToggleButton(visible)

    /** Show the centre's coordinates while the map is moved. */
    fun setCoordsVisible(visible: Boolean) {
        coordsVisible = visible
    }

    /** Release the map view's tiles (same as [cleanupMapView]). */
    fun releaseMap() = cleanupMapView()

    fun setShowLayerToggleButton(visible: Boolean) {
        // Repeated calls with the same value return early; before the view exists only the flag is
        // stored, and onCreateView applies it.
        if (visible == this.visible) {
            return
        }

        toggleButton?.let {
            if (visible) {
                // Showing only changes a button that is GONE, so an INVISIBLE button stays
                // invisible.
                if (it.visibility == View.GONE) {
                    it.visibility = View.VISIBLE
                }
            } else {
                it.visibility = View.GONE
            }
        }

        this.visible = visible
    }

    private fun enqueueAction(e: PreviewCallback) {
        if (mapReady) {
            e.run(mapView)
        } else {
            pendingActions.add(e)
        }
    }

    private fun enqueueBBoxAction(
        bbox: BoundingBox,
        useMask: Boolean,
        maskColor: Int,
        zoomToBox: Boolean,
        moveToBox: Boolean
    ) {
        enqueueAction(
            MaskOverlayAction(
                this,
                bbox,
                zoomToBox,
                moveToBox,
                useMask,
                maskColor
            )
        )
    }

    /**
     * lat, lon and zoom are vars, so a stored config can be changed; initMap and onMapViewReady
     * read them when they run.
     */
    class MapInitConfig(
        val mapLayer: TiledMapLayer,
        var lat: Double,
        var lon: Double,
        var zoom: Int,
        val offline: Boolean = false,
        var mapMovable: Boolean = false,
        var zoomOnDoubleTap: Boolean = false
    ) {
        var cacheRoot: File? = null
        var showZoomAnimation = false
        var callback: TileMapViewCallback? = null
        var showZoomControls = true
        var doDraw = true
        var showLayerToggleButton = true

        /** The names screens set these options under. */
        var showMapToggle: Boolean
            get() = showLayerToggleButton
            set(value) {
                showLayerToggleButton = value
            }
        var cacheDir: File?
            get() = cacheRoot
            set(value) {
                cacheRoot = value
            }
    }

    /**
     * Declared as a fun interface so callers can pass a lambda to enqueueAction.
     */
    fun interface PreviewCallback {
        fun run(mapView: MapView)
    }

    /**
     * Implemented by the parent fragment for zoom changes from the map, and by the activity for
     * zoom button clicks.
     */
    interface ZoomListener {
        fun onZoomChanged(zoom: Int)
    }

    interface TapListener {
        fun onSingleTapConfirmed(e: MotionEvent): Boolean
    }

    /**
     * Called once the map view's measured size is stored in mapViewWidth and mapViewHeight.
     */
    interface SizeListener {
        fun onMapViewSizeKnown()
    }

    /**
     * Every call reuses the fragment's single BboxOverlay. Mode and mask color are applied only
     * when it is first created; later calls only move the box, so the first call's mask settings
     * stay in place.
     */
    private class MaskOverlayAction(
        private val fragment: TileMapPreviewFragment,
        private val bbox: BoundingBox,
        private val zoomToBox: Boolean,
        private val moveToBox: Boolean,
        private val useMask: Boolean,
        private val maskColor: Int
    ) : PreviewCallback {

        override fun run(mapView: MapView) {
            if (zoomToBox) {
                mapView.zoomTo(mapView.getZoomLevelToFit(bbox) - 1)
            }
            if (moveToBox) {
                mapView.setMapCenter(bbox.getCenter())
            }
            if (fragment.bboxOverlay == null) {
                fragment.context?.let { ctx ->
                    val mask = BboxOverlay(ctx, bbox)
                    if (useMask) {
                        mask.setMode(BboxOverlay.DrawMode.MASK)
                        mask.setFillColor(maskColor)
                    }
                    mapView.addOverlay(mask)
                    fragment.bboxOverlay = mask
                }
            } else {
                fragment.bboxOverlay?.setBbox(bbox)
            }
            mapView.redraw()
        }
    }

    /**
     * Turns plain route points into a one-segment Track and draws it with the track color and
     * width from preferences; every run adds a new overlay.
     */
    private class TrackOverlayAction(
        private val act: Activity,
        private val bbox: BoundingBox,
        private val routePoints: ArrayList<GeoPoint>
    ) : PreviewCallback {

        override fun run(mapView: MapView) {
            mapView.zoomTo(mapView.getZoomLevelToFit(bbox) - 1)
            mapView.setMapCenter(bbox.getCenter())

            val ctx = act.applicationContext
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            // Falls back to the default track color resource when no color preference is stored.
            val color = prefs.getInt("pref_track_style_color", ContextCompat.getColor(ctx, R.color.track_default))
            val width = PrefsDefaults.getTrackLineWidth(ctx, prefs)
            val lo = TrackOverlay(act, IconFactory.IconCategoryValue.TrackStart, IconFactory.IconCategoryValue.TrackEnd, color, width)
            val track = Track()
            val segment = Track.TrackSegment()
            for (point in routePoints) {
                segment.addPoint(TrackPoint(point.latitude, point.longitude))
            }
            track.addSegment(segment)
            lo.addTrack(track, color)

            mapView.addOverlay(lo)

            mapView.invalidate()
        }
    }

    /**
     * Draws one route by id with the route color and width from preferences; every run adds a new
     * route overlay.
     */
    private class RouteOverlayAction(
        private val act: Activity,
        private val routeId: Long
    ) : PreviewCallback {

        override fun run(mapView: MapView) {
            val ctx = act.applicationContext
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val pdb = PrefsDefaults.get(ctx)
            val color = pdb.getIntPref(prefs, "pref_route_style_color")
            val width = PrefsDefaults.getRouteLineWidth(ctx, prefs)
            val lo = P2PRouteOverlay(act, color, width)
            lo.loadRoutes(longArrayOf(routeId))

            mapView.addOverlay(lo)

            mapView.invalidate()
        }
    }

    private class TrackViewAction(
        private val result: Pair<BoundingBox?, TrackBoundsBuilder?>,
        private val fragment: TileMapPreviewFragment,
        private val track: Track,
        private val ctx: Context
    ) : PreviewCallback {

        /**
         * Drawing is turned off while zoom, centre and track overlay change, and always turned
         * back on at the end, even when the config had set doDraw to false.
         */
        override fun run(mapView: MapView) {
            mapView.setDoDraw(false)

            val bbox = result.first
            val gdwTrack = result.second

            // A null box leaves the map position unchanged; otherwise it zooms one level below the
            // fitting level, like zoomToBBox.
            bbox?.let {
                mapView.zoomTo(mapView.getZoomLevelToFit(it) - 1)
                mapView.setMapCenter(it.getCenter())
            }

            // Overlay id 3 must be registered as a TrackOverlay, otherwise this cast throws. The
            // previous track is cleared first.
            val o = fragment.overlayManager.getOverlay(3) as TrackOverlay
            o.clear()
            o.addTrack(track, ContextCompat.getColor(ctx, R.color.track_preview), gdwTrack)

            mapView.setDoDraw(true)
        }
    }

    /**
     * Argument keys read in onCreate for the label and the layer toggle button.
     */
    companion object {
        private const val EXTRA_LABEL = "label"
        private const val EXTRA_SHOW_MAP_LAYER_TOGGLE_BTN = "show_map_toggle_button"
    }
}
