package com.miberen.mapapp

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.os.Bundle
import android.widget.ImageView
import androidx.preference.PreferenceManager
import app.navigation.NavigableRouteOverlay
import app.overlay.BboxOverlay
import app.overlay.CropOverlay
import app.overlay.CrosshairOverlay
import app.overlay.DistanceBearingOverlay
import app.overlay.LocationOverlay
import app.overlay.MapOverlay
import app.overlay.MarkerOverlay
import app.overlay.ScaleBarOverlay
import app.overlay.SearchResultsOverlay
import app.overlay.TrackOverlay
import app.overlay.VectorOverlay
import app.overlay.WaypointOverlay
import app.track.GeoPoint
import app.track.Orientation
import navigation.NavUpdate

/**
 * Creates the overlays of one map view on demand, keyed by the numbers the app uses for them
 * (2 waypoints, 3 tracks, 6 location, 10 routes, 11 scale bar, 12 grid, 28 search results, ...),
 * and feeds them the location, the recorded track and the navigation state.
 */
class OverlayManager(ctx: Context, private val mapView: MapView) {

    private val appContext: Context = ctx.applicationContext
    private val density = appContext.resources.displayMetrics.density

    /** The overlays in the order they were created. */
    private val overlays = LinkedHashMap<Int, MapOverlay>()

    private var trackingStatus = 0

    val trackOverlay: TrackOverlay?
        get() = getOverlay(3) as TrackOverlay?

    /**
     * The overlay under the key; created and added to the map view on first use. Null for a key
     * that names no overlay.
     */
    @Synchronized
    fun getOverlay(key: Int): MapOverlay? {
        overlays[key]?.let { return it }
        val overlay = createOverlay(key) ?: return null
        overlays[key] = overlay
        val layer = if (key == 11 || key == 1) MapView.OverlayLayer.TOPMOST else MapView.OverlayLayer.GROUND
        mapView.addOverlayAtLayer(overlay, layer)
        return overlay
    }

    @Synchronized
    fun hasOverlay(key: Int): Boolean = overlays.containsKey(key)

    /** The overlay exists and is shown. */
    fun isOverlayEnabled(key: Int): Boolean = overlays[key]?.isVisible == true

    @Synchronized
    fun removeOverlay(key: Int) {
        overlays.remove(key)?.let {
            mapView.removeOverlay(it)
            mapView.invalidate()
        }
    }

    /** The overlays this manager holds, in creation order. */
    @Synchronized
    fun getVisibleOverlays(): List<MapOverlay> = ArrayList(overlays.values)

    fun getOverlayTitle(ctx: Context, overlay: MapOverlay): String =
        overlay.getTitle(ctx) ?: overlay.javaClass.simpleName

    /**
     * Show or hide the overlay; true if its visibility changed.
     */
    fun setOverlayVisible(overlay: MapOverlay, visible: Boolean): Boolean {
        if (overlay.isVisible == visible) return false
        overlay.isVisible = visible
        mapView.invalidate()
        return true
    }

    /** Move the overlay (the scale bar, made on first use) up by the given offset in pixels. */
    fun setOverlayOffset(key: Int, offset: Float) {
        (getOverlay(key) as? ScaleBarOverlay)?.setYBottomOffset(offset)
        mapView.invalidate()
    }

    fun getTrimBBoxOverlay(): CropOverlay? = getOverlay(15) as CropOverlay?

    fun getInfoOverlay(): SearchResultsOverlay? = getOverlay(28) as SearchResultsOverlay?

    /**
     * A new location fix: shows or moves the location overlay and extends the live track.
     */
    fun updateLocation(location: Location?, orientation: Orientation?, satFix: Boolean) {
        if (location == null) return
        (getOverlay(6) as? LocationOverlay)?.let {
            it.location = location
            it.setOrientation(orientation)
        }
        (overlays[5] as? LiveTrackOverlay2)?.onLocation(location, orientation, satFix)
        mapView.invalidate()
    }

    /** A point recorded into the current track. */
    fun addRoutePoint(point: GeoPoint) {
        val live = overlays[5] as? LiveTrackOverlay2 ?: return
        val loc = Location("track")
        loc.latitude = point.latitude
        loc.longitude = point.longitude
        live.onLocation(loc, null, true)
        mapView.invalidate()
    }

    fun updateNavigation(navUpdate: NavUpdate) {
        val o = overlays[29] as? NavigableRouteOverlay ?: return
        navUpdate.location?.let { o.destination = o.destination ?: it }
        mapView.invalidate()
    }

    fun updateTrackingStatus(status: Int) {
        val wasRecording = trackingStatus and 128 != 0
        trackingStatus = status
        // bit 128: a track is being recorded
        val recording = status and 128 != 0
        if (recording) {
            (getOverlay(5) as? LiveTrackOverlay2)?.let {
                // A new recording shows the live track again; later status changes keep the
                // user's choice from the overlay list.
                if (!wasRecording) it.isVisible = true
                it.fetchTrackDataAsync()
            }
        } else {
            overlays[5]?.isVisible = false
        }
        mapView.invalidate()
    }

    fun onServiceStateChanged(service: Any?, currentState: Int, oldState: Int) {
        if (currentState != oldState) updateTrackingStatus(currentState)
    }

    /**
     * Save the keys of the overlays and each overlay's state.
     */
    @Synchronized
    fun saveOverlays(outState: Bundle) {
        outState.putIntArray(KEY_OVERLAYS, overlays.keys.toIntArray())
        overlays.forEach { (k, o) -> o.saveState(outState, "ovl$k") }
    }

    fun restoreOverlays(ctx: Context, savedInstanceState: Bundle?) {
        val keys = savedInstanceState?.getIntArray(KEY_OVERLAYS) ?: return
        for (k in keys) {
            getOverlay(k)?.restoreState(ctx, savedInstanceState, "ovl$k")
        }
    }

    /** Take all overlays off the map view. */
    @Synchronized
    fun release() {
        overlays.values.forEach { mapView.removeOverlay(it) }
        overlays.clear()
    }

    private fun dp(v: Float) = v * density

    private fun createOverlay(key: Int): MapOverlay? {
        val ctx = appContext
        return when (key) {
            1 -> CrosshairOverlay(ctx, null, dp(1.5f), Color.BLACK, dp(3f), Color.WHITE, false, 0, dp(14f), Paint.Align.CENTER, true)
            2 -> WaypointOverlay(ctx, dp(13f))
            3 -> TrackOverlay(ctx, IconFactory.IconCategoryValue.TrackStart, IconFactory.IconCategoryValue.TrackEnd, trackColor(ctx, 0), dp(4f))
            5 -> LiveTrackOverlay2(ctx, Color.parseColor("#ccff3333"), dp(4f), IconFactory.IconCategoryValue.TrackStart)
            6 -> LocationOverlay(ctx)
            9 -> RouteEditOverlay(ctx, Color.parseColor("#cc3333cc"), dp(4f), ImageView(ctx), true)
            10 -> P2PRouteOverlay(ctx, Color.parseColor("#cc3333cc"), dp(4f))
            11 -> ScaleBarOverlay(ctx, (120 * density).toInt(), dp(8f), dp(8f), dp(2f), 0)
            12 -> GridOverlay2(ctx, GridOverlay2.GridType.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("list_gridoverlay_type", "latlon")!!.uppercase())).apply { isVisible = true }
            14 -> BboxOverlay(ctx)
            15 -> CropOverlay(dp(24f).toInt(), Color.parseColor("#66000000"), Color.parseColor("#ffff6600"), dp(2f))
            24 -> DistanceBearingOverlay(ctx, Color.parseColor("#cc0184fe"), dp(6f), dp(13f), null, null, null)
            25, 104 -> MarkerOverlay(ctx)
            26 -> MeasureTool(ctx, ImageView(ctx))
            27 -> VectorOverlay(ctx)
            28 -> SearchResultsOverlay(ctx)
            29 -> NavigableRouteOverlay(ctx)
            102 -> GridOverlay2(ctx, GridOverlay2.GridType.UTM)
            103 -> GridOverlay2(ctx, GridOverlay2.GridType.MGRS)
            else -> null
        }
    }

    companion object {
        private const val KEY_OVERLAYS = "ovlmgr_keys"

        private val TRACK_COLORS = intArrayOf(
            Color.parseColor("#ccff0000"),
            Color.parseColor("#cc0000ff"),
            Color.parseColor("#cc00aa00"),
            Color.parseColor("#ccff8800"),
            Color.parseColor("#ccaa00aa"),
            Color.parseColor("#cc008888")
        )

        /** The colour of the track with the given index, cycling through a fixed set. */
        fun colorForIndex(ctx: Context, idx: Int): Int = TRACK_COLORS[Math.floorMod(idx, TRACK_COLORS.size)]

        fun trackColor(ctx: Context, idx: Int): Int = colorForIndex(ctx, idx)

        /** The colour of the track at the given position in a list of shown tracks. */
        fun trackColorAt(prefs: android.content.SharedPreferences?, ctx: Context, idx: Int): Int = colorForIndex(ctx, idx)
    }
}
