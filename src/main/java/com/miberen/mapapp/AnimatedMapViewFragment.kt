/*
 * Hosts a tiled map surface that opens on a start position and plays a zoom animation once the map
 * reports it is ready. onCreate reads the layer, zoom range, start position or waypoint and icon
 * id from the fragment arguments and registers with the WaypointStore until onDestroy.
 * onCreateView requests tiles, stacks the route, segment and waypoint overlays and applies the fav
 * button options. Work that needs a ready map goes through runWhenMapReady, and onMapViewReady
 * runs it. zoomToRoute, zoomToSegment and zoomToLevel touch mapView and the overlays, so they must
 * only be called after onCreateView.
 */
package com.miberen.mapapp

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.geo.AppLog
import app.geo.GeoMath
import app.layers.LayerManager
import app.layers.WaypointStore
import app.overlay.BboxOverlay
import app.overlay.WaypointOverlay
import app.track.BoundingBox
import app.track.GeoPoint
import app.track.Waypoint
import com.google.android.material.floatingactionbutton.FloatingActionButton
import projection.Projection
import kotlin.math.floor

/**
 * Map view fragment that animates zoom level and map center changes.
 *
 */
class AnimatedMapViewFragment : Fragment(), TileMapViewCallback, ItemActionListener {

    /**
     * The hosting activity implements this to get fav button clicks; if the activity does not
     * implement it, the click does nothing.
     */
    interface FavButtonListener {
        /**
         * Will be called when the user clicked on the fav button.
         */
        fun onFavButtonClick()
    }

    /**
     * Assigned in onCreateView; reading it earlier throws because it is lateinit.
     */
    lateinit var mapView: ScreenTileMapSurfaceView

    /**
     * Created by the first showBboxOnMap call and reused after that, so later calls only move its
     * box; the mask mode and fill color are fixed when it is created.
     */
    private var highlightOverlay: BboxOverlay? = null

    private lateinit var favButton: FloatingActionButton

    private lateinit var mapLabelViewGroup: ViewGroup
    private lateinit var mapLabelTextView: TextView

    private lateinit var waypointManager: WaypointStore

    /**
     * An initial position for the map center. Can be overriden by a waypoint
     */
    private var startPos: GeoPoint? = null

    /**
     * Set only together with startPos from EXTRA_START_WP; onMapViewReady draws it and adds its
     * point to visited.
     */
    private var startWaypoint: Waypoint? = null

    /**
     * Range of the opening zoom animation, 8 to 12 unless the arguments override it;
     * onMapViewReady clamps both to the layer's zoom range.
     */
    private var zoomStart = 8.0
    private var zoomEnd = 12.0

    private lateinit var waypointOverlay: WaypointOverlay
    private lateinit var routeOverlay: P2PRouteOverlay
     lateinit var routeDebugOverlay : SegmentOverlay

    private val timeByPosition: HashMap<GeoPoint, Long> = HashMap()
    private var defaultId: Long = 1L
    /**
     * -1 means no layer was passed; onCreateView then falls back to the "map.layer.id" preference.
     */
    private var layerId: Long = -1L

    private var wpMapIconId = -1

    private val visited = ArrayList<GeoPoint>()


    /**
     * Gets clicks on the fragment's root view; while null, those clicks are ignored.
     */
    var extraClickListener: View.OnClickListener? = null

    /**
     * Give this view a label.
     */
    var mapLabel: CharSequence? = null
        set(value) {
            field = value
            // Before the map is ready the setter only stores the value; onCreateView shows a
            // stored label if it is not blank.
            if (mapReady) {
                updateMapLabel(value)
            }
        }

    private fun updateMapLabel(value: CharSequence?) {
        // A null or blank label hides the whole container instead of showing empty text.
        if (value.isNullOrBlank()) {
            mapLabelViewGroup.visibility = View.GONE
        } else {
            mapLabelTextView.text = value
            mapLabelViewGroup.visibility = View.VISIBLE
        }
    }

    private var mapReady = false
    private var pendingMapAction: TileMapPreviewFragment.PreviewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each value is read only if its key is present, so the field defaults stay otherwise.
        arguments?.let { args ->
            if (args.containsKey(EXTRA_LAYER_ID))
                layerId = args.getLong(EXTRA_LAYER_ID)

            if (args.containsKey(EXTRA_MAP_ZOOMSTART))
                zoomStart = args.getDouble(EXTRA_MAP_ZOOMSTART)

            if (args.containsKey(EXTRA_MAP_ZOOMEND))
                zoomEnd = args.getDouble(EXTRA_MAP_ZOOMEND)

            if (args.containsKey(EXTRA_DEFAULT_WP_ICON_ID))
                wpMapIconId = args.getInt(EXTRA_DEFAULT_WP_ICON_ID)

            if (args.containsKey(EXTRA_START_POS)) {
                startPos = args.getParcelable(EXTRA_START_POS)
            }
            // Read after EXTRA_START_POS, so a non-null waypoint overrides the plain start
            // position; a null waypoint leaves startPos as it was.
            if (args.containsKey(EXTRA_START_WP)) {
                val wp = args.getParcelable<Waypoint>(EXTRA_START_WP)
                if (wp != null) {
                    startPos = wp.geoPoint
                    startWaypoint = wp
                }
            }
        }

        // Registered here and removed in onDestroy, so the fragment gets waypoint changes for its
        // whole lifetime, including when it has no view.
        requireContext().let { ctx ->
            waypointManager = WaypointStore.get(ctx)
            waypointManager.addListener(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.animated_mapview, container, false)

        mapView = root.findViewById(R.id.mapview)
        favButton = root.findViewById(R.id.bt_fab)

        mapLabelViewGroup = root.findViewById(R.id.mapLabelContainer)
        mapLabelTextView = root.findViewById(R.id.tvLabel)
        mapLabel?.let {
            if (!it.isBlank()) {
                updateMapLabel(it)
            }
        }

        requireContext().let { ctx ->
            if (layerId == -1L)
                layerId = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("map.layer.id", -1L)

            val tilesCacheDir = StorageHelper.getCacheRootDir(ctx)
            val layerMgr = LayerManager.get(ctx)
            val layer = layerMgr.getLayer(ctx, layerId)

            // The map opens centered on the start waypoint, else the start position, else latitude
            // 0, longitude 0.
            val initCenter = startWaypoint?.geoPoint ?: startPos ?: GeoPoint(0.0, 0.0)

            // The !! throws if no layer matches layerId, including when no layer id was passed and
            // the preference is unset.
            mapView.requestTiles(ctx, tilesCacheDir, layer!!, this, initCenter, 0)

            val routePrefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            routeOverlay = P2PRouteOverlay(ctx, PrefsDefaults.get(ctx).getIntPref(routePrefs, "pref_route_style_color"), PrefsDefaults.getRouteLineWidth(ctx, routePrefs))
            // The overlays are added in the order route, segment, waypoint.
            mapView.bringOverlayToFront(routeOverlay)

            routeDebugOverlay = SegmentOverlay(ctx).apply {
                mapView.bringOverlayToFront(this)
            }

            waypointOverlay = WaypointOverlay(ctx, ctx.resources.getDimension(R.dimen.default_marker_size)).apply {
                mapView.bringOverlayToFront(this)
            }

            // The fav button's visibility and icon change only when their keys are present;
            // otherwise they keep the layout's values.
            arguments?.let {
                if (it.containsKey(EXTRA_FAV_BUTTON_SHOW)) {
                    favButton.visibility = if (it.getBoolean(EXTRA_FAV_BUTTON_SHOW)) View.VISIBLE else View.GONE
                }

                if (it.containsKey(EXTRA_FAV_BUTTON_ICON_RES_ID)) {
                    favButton.setImageResource(it.getInt(EXTRA_FAV_BUTTON_ICON_RES_ID))
                }

                if (it.containsKey(EXTRA_ROUND_CORNER_RADIUS)) {
                    mapView.roundedCornersRadius = it.getFloat(EXTRA_ROUND_CORNER_RADIUS, 0f)
                }
            }

            favButton.setOnClickListener {
                (activity as? FavButtonListener)?.onFavButtonClick()
            }
            root.setOnClickListener { extraClickListener?.onClick(it) }
        }

        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the listener registration made in onCreate.
        waypointManager.removeListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapView.releaseResources()
    }

    /**
     * Runs the action at once if the map is ready; otherwise it is kept as the only pending
     * action, and a second call before the map is ready replaces the first.
     */
    private fun runWhenMapReady(action: TileMapPreviewFragment.PreviewCallback) {
        if (mapReady) {
            action.run(mapView)
        } else {
            pendingMapAction = action
        }
    }

    /**
     * Add an overlay to highlight the passed [BoundingBox].
     * Optionally zoom to the box and center the map on it.
     */
    private fun showBboxOnMap(bbox: BoundingBox, mask: Boolean, maskColor: Int, limitZoom: Boolean, forceRecenter: Boolean) {
        runWhenMapReady(object : TileMapPreviewFragment.PreviewCallback {
            override fun run(mapView: MapView) {
                if (limitZoom) {
                    // Goes one level out from the level that fits the box, for example 13 when 14
                    // fits.
                    val lvl = mapView.getZoomLevelToFit(bbox) - 1
                    mapView.setZoomLevelIfSupported(lvl)
                }

                if (forceRecenter) {
                    mapView.setMapCenter(bbox.getCenter())
                }

                if (highlightOverlay == null) {
                    // The !! throws if the fragment is no longer attached when the action runs.
                    val overlay = BboxOverlay(activity!!, bbox)
                    if (mask) {
                        overlay.setMode(BboxOverlay.DrawMode.MASK)
                        overlay.setFillColor(maskColor)
                    }
                    mapView.bringOverlayToFront(overlay)
                    highlightOverlay = overlay
                } else {
                    highlightOverlay?.setBbox(bbox)
                }
                mapView.redrawWithOverlays()
            }
        })
    }

    override fun onItemsAdded(type: ItemActionListener.ItemKind, ids: LongArray) {
        // Only the first id of a waypoint batch is looked up; if the store does not find it, the
        // overlay stays unchanged.
        if (type == ItemActionListener.ItemKind.WAYPOINT && ids.isNotEmpty()) {
            waypointManager.findById(ids.first())?.let {
                waypointOverlay.updateWaypoint(it)
            }
        }
    }

    override fun onItemsRemoved(type: ItemActionListener.ItemKind, ids: LongArray) {
    }

    override fun onZoomLevelChanged(zoom: Int) {
    }

    override fun onProjectionChanged(newProjection: Projection) {
    }

    override fun onInterceptTouch(e: MotionEvent): Boolean {
        return false
    }

    override fun onScaleChanged(scale: Float) {
    }

    override fun onRotate(angle: Float) {
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    override fun onLongPress(ev: MotionEvent) {
    }

    override fun onScroll(scrollBeginX: Float, scrollBeginY: Float): Boolean {
        return false
    }

    /**
     * The pending action runs before the start waypoint and the animation, and mapReady is set
     * only at the end.
     */
    override fun onMapViewReady() {
        pendingMapAction?.run(mapView)

        // The start waypoint and animation below need a start position. mapReady is set either
        // way, so later actions run at once.
        startPos?.let {
            startWaypoint?.let {wp ->
                waypointOverlay.addWaypoint(wp)
                visited += wp.geoPoint
            }

            val mapAnimation = OverlayRegistry()

            // With no tiled layer the zoom values are used unclamped.
            mapView.tiledMapLayer?.let {
                val minZoom = it.minZoom
                val maxZoom = it.maxZoom

                // Clamps the whole part and keeps the fraction. For example, 20.5 with a maximum
                // of 19 becomes 19 + 0.5 = 19.5, and 3.25 with a minimum of 5 becomes 5.25.
                if (zoomStart < minZoom || zoomStart > maxZoom) {
                    val floatPart = zoomStart - floor(zoomStart)
                    val intPart = Math.floor(zoomStart).toInt()
                    zoomStart = Math.max(minZoom, Math.min(maxZoom, intPart)) + floatPart
                    AppLog.i("zoomStart: $zoomStart")
                }

                if (zoomEnd < minZoom || zoomEnd > maxZoom) {
                    val floatPart = zoomEnd - floor(zoomEnd)
                    val intPart = Math.floor(zoomEnd).toInt()
                    zoomEnd = Math.max(minZoom, Math.min(maxZoom, intPart)) + floatPart
                    AppLog.i("zoomEnd: $zoomEnd")
                }
            }

            val duration = 1500L

            // Only the zoom is animated, so the center stays at the initial center passed to
            // requestTiles.
            mapAnimation.animations += ZoomAnimation(duration, zoomStart, zoomEnd)

            mapView.startAnimation(mapAnimation)
        }

        mapReady = true
    }

    /**
     * Zoom the view to the level of the route's bbox and at the same time translate to the route's center.
     */
    fun zoomToRoute(routeId: Long) {
        // If loadRoutes returns no box, nothing moves.
        routeOverlay.loadRoutes(longArrayOf(routeId))?.let { bbox ->
            val startCenter = bbox.getSouthWest(GeoPoint())
            val endCenter = bbox.getCenter()
            // The fit is computed for a fixed 320 by 320 area, not the view's actual size.
            val calcZoomLevel = GeoMath.zoomForBox(bbox, 320, 320)

                // Never below 12. For example, a fit of 9 gives max(12, 10) = 12 and animates 11
                // to 12, while a fit of 14 gives 15 and animates 14 to 15.
                val newZoom = Math.max(12, calcZoomLevel + 1)

                val mapAnimation = OverlayRegistry()

                mapAnimation.animations += ZoomAnimation(1500L, newZoom - 1.0, newZoom.toDouble())
                mapAnimation.animations += MapCenterAnimation(1500L, startCenter, endCenter)

                mapView.startAnimation(mapAnimation)

        }
    }

    fun highlightBbox(bbox: BoundingBox) {
        // Masks the box with translucent black, without zooming or recentering.
        showBboxOnMap(bbox, true, Color.parseColor("#66000000"), false, false)
    }

    /**
     * Zoom to level.
     */
    fun zoomToLevel(lvl: Int, scale: Float, animate: Boolean = false) {
        mapView.tiledMapLayer?.let {
            // A level outside the layer's range is ignored entirely, the scale included, and
            // nothing happens when there is no tiled layer.
            if (lvl >= it.minZoom && lvl <= it.maxZoom) {
                mapView.setBaseScale(scale)
                mapView.setZoomLevelIfSupported(lvl)
            }
        }
    }

    fun zoomToSegment( segment : ArrayList<GeoPoint> ) {

        val segmentBb: BoundingBox =
            BoundingBox.FACTORY.fromPoints(segment)

        val moveTo = segmentBb.getCenter()

        val mapAnimation = OverlayRegistry()

        // The level that fits the segment's box, but never below 11. For example, a fit of 8 gives
        // 11.
        val newZoom = Math.max(11, GeoMath.zoomForBox(segmentBb, 320, 320))
        // If the new zoom level is different from the current map's zoom level then start the zoom animation.

        if ( mapView.zoomLevel != newZoom ) {
            mapAnimation.animations += ZoomAnimation(1500L, mapView.zoomLevel.toDouble(), newZoom.toDouble())
        }

        val start = GeoPoint()
        mapView.getMapCenter(start)

        // The center always animates from the current center to the segment's middle, even when no
        // zoom animation was added.
        mapAnimation.animations += MapCenterAnimation(1500L, start, moveTo)

        mapView.startAnimation(mapAnimation)
        
        // The segment is handed to the debug overlay right away, before the animation finishes.
        routeDebugOverlay.setSegments( segment )
    }

    /**
     * Argument keys that callers put into the fragment's arguments before it is created.
     */
    companion object {
        const val EXTRA_START_POS = "startPos"

        const val EXTRA_FAV_BUTTON_SHOW = "fav_bt_show"
        const val EXTRA_FAV_BUTTON_ICON_RES_ID = "fav_bt_res_id"

        const val EXTRA_ROUND_CORNER_RADIUS = "rcradius"
        const val EXTRA_LAYER_ID = "layerId"
        const val EXTRA_MAP_ZOOMSTART = "zoomStart"
        const val EXTRA_MAP_ZOOMEND = "zoomEnd"
        const val EXTRA_DEFAULT_WP_ICON_ID = "wpMapIconId"
        const val EXTRA_START_WP = "startWp"
    }
}
