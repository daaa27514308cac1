package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.miberen.mapapp.R
import com.miberen.mapapp.MapView
import com.miberen.mapapp.OverlayManager
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layers.TrackRepository
import app.overlay.TrackOverlay
import app.track.Track
import app.track.TrackPoint

class V11TrackStylePreferenceActivity: BaseMapPreferenceActivity(R.layout.trackStylePrefsLayout) {

    private lateinit var styleFragment: V11TrackStylePreferenceFragment
    private var trackOverlay: TrackOverlay? = null
    /**
     * -1 means no track was requested, and loadTrack then picks the newest track.
     */
    private var trackId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This is -1 when the intent has no extras or no track id.
        trackId = intent.getLongExtra("trackId", -1L)

        styleFragment = supportFragmentManager.findFragmentById(R.id.trackStylePrefsFragment) as V11TrackStylePreferenceFragment

    }

    /**
     * Only these keys trigger a redraw. Colour changes reach the preview through redrawPreview,
     * called by the fragment.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "pref_track_style_show_start_icon",
            "pref_track_style_show_end_icon",
            "pref_track_style_line_width_int" -> mapPreviewFragment.redrawMap()
        }
    }

    /**
     * Every fourth track number uses the track color from the preferences (or the default color),
     * the others use the color from 'colorForIndex'.
     *
     * @param nr The current track number
     * @return The color for the given track number.
     */
    private fun trackColorFor(nr: Int): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Example: nr 4 gives idx 0 and the stored colour; nr 5 gives idx 1 and colorForIndex.
        val idx = nr % 4
        return if (idx == 0) {
            prefs.getInt("pref_track_style_color", ContextCompat.getColor(this, R.color.trackDefault))
        } else {
            OverlayManager.colorForIndex(this, idx)
        }
    }


    private fun drawPreviewLine(mapView: MapView) {
        val track = Track()
        val box = mapView.getVisibleBoundingBox()
        // Draws a horizontal line at mid-height, a quarter of the width in from each side. For a
        // width of 8 it runs from west+2 to east-2.
        val w = box.getWidth() / 4
        val h = box.getHeight() / 4
        val segment = Track.TrackSegment()
        segment.addPoint(TrackPoint(box.south + h * 2, box.west + w))
        segment.addPoint(TrackPoint(box.south + h * 2, box.east - w))
        track.addSegment(segment)

        trackOverlay?.addTrack(track, trackColorFor(0))
        mapView.redrawWithOverlays()
    }

    /**
     * If no tracks are in the database, return null. If the 'trackId' is not set on instantiation,
     * return the most recent track in the database, otherwise return the track with the given ID.
     *
     * Note: This method should be run inside a Coroutine.
     *
     * @param trackRepo The [TrackRepository] to use.
     * @return A [Track] or null.
     */
    private suspend fun loadTrack(trackRepo: TrackRepository) =
        if (trackId != -1L) trackRepo.loadTrack(trackId) else trackRepo.queryTrackInfos("itemType =?", arrayOf("0"), "_id DESC").firstOrNull()?.let { trackRepo.loadTrack(it.id)}


    /**
     * Show a preview track with either the latest track from the database or the one associated with the ID
     * set on instantiation. If there is none, draw a straight line across the preview map instead.
     *
     * @param mapView The [MapView] to use.
     */
    private fun showPreviewTrack(mapView: MapView) {
        val trackRepo = TrackRepository.getInstance(applicationContext)

        // Runs on Main because the overlay and map view are touched here. Only the database read
        // is moved to IO.
        lifecycleScope.launch(Dispatchers.Main) {

            // 3 selects the track overlay
            trackOverlay = mapPreviewFragment.getOverlayManager(0).getOverlay(3) as TrackOverlay?

            val track = withContext(Dispatchers.IO) { loadTrack(trackRepo) }

            if (track != null && track.hasSegments()) {
                // A track without trackInfo falls back to -1.
                val id = track.trackInfo?.id ?: -1L
                val trackWithSegments = trackRepo.loadSegmentBounds(id) ?: if (trackRepo.buildFastDrawData(id)) trackRepo.loadSegmentBounds(id) else null

                // Segment bounds are preferred. If both sources are null, the preview keeps its
                // current view.
                val box = trackWithSegments?.getBounds() ?: track.getBoundingBox()

                mapView.setDoDraw(true)
                trackOverlay?.addTrack(track, trackColorFor(0), trackWithSegments)
                box?.let { mapPreviewFragment.zoomToBBox(it) }
                mapView.redrawWithOverlays()
            } else {
                mapView.setDoDraw(true)
                mapView.redrawWithOverlays()
                (mapView as View).postDelayed({ if (!isDestroyed) drawPreviewLine(mapView) }, 250L)
            }
        }
    }

    override fun onMapViewReady() {
        // With no map view there is no preview track.
        val mapView = mapPreviewFragment.getMapView(0) ?: return
        showPreviewTrack(mapView)
    }
}
