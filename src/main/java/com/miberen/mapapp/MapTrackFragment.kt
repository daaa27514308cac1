/*
 * Plays back a recorded track on a tile map, with a marker that moves along the path. onCreateView
 * wires the play/pause button, seek bar and speed multiplier to a MapTrackAnimation in time mode,
 * then requests tiles for a layer, center and zoom taken from the arguments or from stored
 * preferences. When the map view reports ready, showTrack loads the track or segment, draws it on
 * the track overlay and hands the first segment's points to the animation. The animation then
 * reports back through onTrackStateChanged, which enables the controls and places the marker, and
 * through update, which moves the map center and the marker on each step.
 */
package com.miberen.mapapp

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.geo.PathPosition
import app.overlay.MarkerOverlay as MovingMarkerOverlay
import app.overlay.TrackOverlay as TrackOverlay2
import app.layers.LayerManager
import app.layers.TrackRepository as TrackManager
import app.track.GeoPoint
import app.track.Track
import app.track.TrackBoundsBuilder
import com.miberen.mapapp.ui.MultiplyButton
import projection.Projection

/**
 * Show a track in a animated way.
 *
 * Expects the following arguments:
 * 'item_id': the id of the item (track or segment)
 * 'item_type': the type of the item: Track or Segment of a track
 * 'segment': the index of the segment to show the animation for - only used if 'item_type' is Segment.
 * 'show_fs_bt': to allow the toggling of fullscreen mode by the user - optional
 * 'layer_id': the base layer optional
 * 'zoom': the initial zoom level optional
 */
class MapTrackFragment : Fragment(), TileMapViewCallback, MapTrackAnimation.AnimationListener {

    private lateinit var rootView: View
    private lateinit var mapView: ScreenTileMapView2
    private lateinit var mapTrackAnim: MapTrackAnimation
    private lateinit var btPlayPause: ImageButton
    private lateinit var tvDist: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var multiplyButton: MultiplyButton

    /**
     * Null until the first onTrackStateChanged creates the marker; after that, update and later
     * state changes move this same marker instead of adding new ones.
     */
    private var markerController: MovingMarkerOverlay.Marker? = null
    /**
     * Set from the "autostart" argument and cleared the first time onTrackStateChanged runs, so
     * playback starts by itself at most once.
     */
    private var autostart = false

    private lateinit var overlayMan: OverlayManager
    private lateinit var trackMan: TrackManager
    private lateinit var prefs: SharedPreferences

    /**
     * A "layer_id" argument takes precedence; otherwise the stored "map.layer.id" is used, with -1
     * when none is stored, and passed to the fallback lookup. A null result means onCreateView
     * requests no tiles.
     */
    private fun loadLayer(args: Bundle?): TiledMapLayer? {
        val ctx = context!!
        val layerMgr = LayerManager.getInstance(ctx)
        return if (args?.containsKey("layer_id") == true) {
            layerMgr.getLayer(ctx, args.getLong("layer_id"))
        } else {
            val id = prefs.getLong("map.layer.id", -1L)
            layerMgr.getLayerWithFallback(ctx, id, true)
        }
    }

    /**
     * Falls back to zoom 12 when no "zoom" argument is given.
     */
    private fun getInitialZoom(args: Bundle?): Int = if (args?.containsKey("zoom") == true) {
        args.getInt("zoom")
    } else {
        12
    }

    /**
     * Returns null when there are no arguments, when the type is missing (read as -1) or unknown,
     * or when type 2 comes without a "segment" index; in that case showTrack draws nothing.
     */
    private fun loadTrackItem(args: Bundle?): Track? {
        var result: Track? = null
        if (args != null) {
            val itemId = args.getLong("item_id")
            // item type 1: whole track, item type 2: single segment of a track
            if (args.getInt("item_type", -1) == 1) {
                result = trackMan.loadTrack(itemId)
            } else if (args.getInt("item_type", -1) == 2 && args.containsKey("segment")) {
                result = trackMan.loadTrack(itemId, args.getInt("segment"))
            }
        }
        return result
    }

    /**
     * A "map_center" argument must hold a GeoPoint when present. Otherwise the stored "map.lat"
     * and "map.lon" integers are converted with fromE6, and each defaults to 0 when it is not
     * stored.
     */
    private fun loadMapCenter(args: Bundle?): GeoPoint {
        return if (args?.containsKey("map_center") == true) {
            args.getParcelable("map_center")!!
        } else {
            val startLatE6 = prefs.getInt("map.lat", 0)
            val startLonE6 = prefs.getInt("map.lon", 0)
            GeoPoint(GeoPoint.fromE6(startLatE6), GeoPoint.fromE6(startLonE6))
        }
    }

    private fun showTrack() {
        val ctx = context ?: return

        val track = loadTrackItem(arguments)
        if (track != null) {
            // Stays -1 when the track has no trackInfo, and that id is then passed to the bounds
            // lookups.
            var trackId = -1L
            val ti = track.trackInfo
            if (ti != null) {
                trackId = ti.id
            }

            var segmentBounds: TrackBoundsBuilder?
            segmentBounds = trackMan.loadSegmentBounds(trackId)
            if (segmentBounds == null && trackMan.findTrackInfo(trackId) != null) {
                segmentBounds = trackMan.loadSegmentBounds(trackId)
            }

            // The overlay that OverlayManager returns for key 3 must be a TrackOverlay, or this
            // cast throws.
            val trackOverlay = overlayMan.getOverlay(3) as TrackOverlay2
            trackOverlay.addTrack(track, OverlayManager.trackColor(ctx, 0), segmentBounds)

            mapView.redrawWithOverlays()

            // Only the first segment is animated, and first() throws if the track has no segments.
            // When that segment's points are null, the animation is never initialised and the
            // controls stay disabled.
            track.segments.first().points?.let { mapTrackAnim.initASyncModeTime(it) }
        }
    }

    /**
     * Callback: toggles playing of the animation when the play/pause button is clicked
     *
     * @param view
     */
    private fun onPlayPauseClicked(view: View) {
        mapTrackAnim.togglePlayPause()
    }

    private fun onFullscreenClicked(view: View) {
        val activity = activity
        if (activity is FullscreenListener) {
            activity.switchFullscreen()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val result = inflater.inflate(R.layout.fragment_map_track, container, false)
        val ctx = requireContext()

        rootView = result.findViewById(R.id.root)

        btPlayPause = result.findViewById(R.id.bt_play_walk)
        // The button and the seek bar stay disabled until the animation reports its first state in
        // onTrackStateChanged.
        btPlayPause.isEnabled = false
        btPlayPause.setOnClickListener { onPlayPauseClicked(it) }

        tvDist = result.findViewById(R.id.tv_distance_walk)
        seekBar = result.findViewById(R.id.seekbar_walk)
        seekBar.isEnabled = false

        val mBt = result.findViewById<MultiplyButton>(R.id.multiplyBt)
        mBt.multiplyFactor = 4
        val factorChangedListener = object : MultiplyButton.FactorChangedListener {
            override fun onFactorChanged(factor: Int) {
                // Runs only when the factor changes, after mapTrackAnim has been assigned a few
                // lines below.
                mapTrackAnim.speed = factor
            }
        }
        mBt.setFactorChangedListener(factorChangedListener)
        multiplyButton = mBt
        // Passing this as listener routes the animation's progress back into update and
        // onTrackStateChanged.
        mapTrackAnim = MapTrackAnimation(ctx, MapTrackAnimation.AnimationMode.Time, rootView, btPlayPause, seekBar, this)

        prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        val args = arguments
        autostart = args?.getBoolean("autostart", false) ?: false

        val fsBt = result.findViewById<ImageButton>(R.id.fullscreenBt)
        fsBt.setOnClickListener { onFullscreenClicked(it) }
        // Bundle.getBoolean returns false for a missing key, so the button is hidden unless
        // "show_fs_bt" is true. It stays visible only when there are no arguments at all, because
        // null == false is false.
        if (args?.getBoolean("show_fs_bt") == false) {
            fsBt.visibility = View.GONE
        }

        mapView = result.findViewById(R.id.mapview)
        val layer = loadLayer(args)
        if (layer != null) {
            val cacheDir = StorageHelper.getCacheRootDir(ctx)
            val center = loadMapCenter(args)
            mapView.requestTiles(ctx, cacheDir, layer, this, center, getInitialZoom(args))
        }

        overlayMan = OverlayManager(ctx, mapView)
        trackMan = TrackManager.getInstance(ctx)

        return result
    }

    override fun onProjectionChanged(newProjection: Projection) {}

    override fun onZoomLevelChanged(newZoomLevel: Int) {}

    override fun onScaleChanged(factor: Float) {}

    override fun onSingleTapConfirmed(e: MotionEvent) = false

    override fun onInterceptTouch(e: MotionEvent) = false

    override fun onLongPress(event: MotionEvent) {}

    override fun onScroll(dX: Float, dY: Float) = false

    override fun onRotate(angle: Float) {}

    /**
     * Drawing waits for this callback so that the track and animation are set up on a map view
     * that is ready.
     */
    override fun onMapViewReady() {
        showTrack()
    }

    /**
     * Called on each animation step. It keeps the current position centered and moves the marker
     * only if onTrackStateChanged has already created it.
     */
    override fun update(pointOnPathResult: PathPosition, distString: String, formattedTime: String?) {
        mapView.setMapCenter(pointOnPathResult.position)
        if (markerController != null) {
            markerController!!.location.set(pointOnPathResult.position)
            markerController!!.setText(mapTrackAnim.infoText)
        }
        mapView.invalidate()
        // Shows an empty label when the animation provides no formatted time.
        tvDist.text = formattedTime ?: ""
    }

    override fun onTrackStateChanged(animationStarted: Boolean, pos: PathPosition) {
        btPlayPause.isEnabled = true
        btPlayPause.isSelected = true
        seekBar.isEnabled = true
        if (pos != null) {
            val gp = pos.position
            // The first call that reports a position adds the marker. Later calls move the marker
            // that markerController points to.
            val markerOverlay = overlayMan.getOverlay(104) as MovingMarkerOverlay
            val positionMarker = markerController ?: markerOverlay.addMarkerAt(gp)
            positionMarker.location.set(gp)
            positionMarker.setLabelVisible(true)
            positionMarker.setText(mapTrackAnim.infoText)
            markerController = positionMarker
            tvDist.text = mapTrackAnim.formattedTime

            mapView.setMapCenter(gp)
            // Zooms to the layer's maximum, capped at 21. For example, a maximum of 19 gives 19, a
            // maximum of 22 gives 21, and no layer gives 12.
            mapView.setZoomLevelIfSupported(Math.min(mapView.tiledMapLayer?.maxZoomLevel ?: 12, 21))

            mapView.redrawWithOverlays()
        }

        if (autostart) {
            // Cleared before toggling, so later state reports do not toggle playback again.
            autostart = false
            mapTrackAnim.togglePlayPause()
        }
    }

    interface FullscreenListener {

        /**
         * Callers that pass no mode send -1.
         */
        fun switchFullscreen(newMode: Int = -1)
    }

    companion object
}
