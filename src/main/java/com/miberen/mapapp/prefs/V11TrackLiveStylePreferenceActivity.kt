/*
 * Shows a live-track style preview map next to the preferences fragment from the layout. When the
 * map view is ready, it loads the newest track of item type 0 off the main thread. It puts that
 * track's first segment into overlay 5 and zooms to the track's bounds. With no usable track, it
 * draws a short sample line instead. Changes to the start icon and line width trigger a map
 * redraw.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import com.miberen.mapapp.R
import com.miberen.mapapp.LiveTrackOverlay2
import com.miberen.mapapp.MapView
import app.layers.TrackRepository
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.track.GeoPoint

class V11TrackLiveStylePreferenceActivity : BaseMapPreferenceActivity(R.layout.track_live_style_preferences) {

    /**
     * Assigned in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var prefsFragment: V11TrackLiveStylePreferenceFragment

    /**
     * Assigned inside the coroutine, so it stays null until then and every use goes through ?.
     */
    private var previewLayer: LiveTrackOverlay2? = null

    override fun onMapViewReady() {
        // Only map index 0 is used. If it is absent, no preview is drawn.
        val map = mapPreviewFragment.getMapView(0) ?: return
        showPreviewTrack(map)
    }

    private fun showPreviewTrack(map: MapView) {
        val ctx = applicationContext
        val trackRepo = TrackRepository.get(ctx)

        lifecycleScope.launch(Dispatchers.Main) {
            // Assumes overlay slot 5 of map 0 holds a LiveTrackOverlay2. Anything else throws
            // ClassCastException.
            previewLayer = mapPreviewFragment.getOverlayManager(0).getOverlay(5) as LiveTrackOverlay2

            val track = withContext(Dispatchers.IO) {
                // Sorting by _id DESC makes first() the highest-id track. An empty result gives
                // null, which takes the sample-line branch.
                val items = trackRepo.queryTrackInfos("itemType =?",
                    arrayOf("0"), "_id DESC")
                if (items.isNotEmpty()) trackRepo.loadTrack(items.first().id) else null
            }

            if (track?.hasSegments() == true) {
                val tId = track.trackInfo?.id ?: -1L
                // Uses the stored segment bounds if present. If not, it builds the fast-draw data
                // and reads them again. If that build fails, the result is null and bbox falls
                // back to the track's own bounding box.
                val trackMore = trackRepo.loadSegmentBounds(tId) ?: if (trackRepo.buildFastDrawData(tId)) trackRepo.loadSegmentBounds(tId) else null
                val bbox = trackMore?.getBounds() ?: track.getBoundingBox()
                // Only the first segment is previewed, and null points leave the overlay
                // unchanged.
                track.segments.first().points?.let { points ->
                    previewLayer?.setTrackPoints(points.map { it.vector })
                }

                map.setDoDraw(true)
                if (bbox != null) {
                    mapPreviewFragment.zoomToBBox(bbox)
                }
                map.redrawWithOverlays()

            } else {
                map.setDoDraw(true)
                map.redrawWithOverlays()

                // no recorded track: draw a short sample line across the middle of the view
                (map as View).postDelayed({
                    if (isDestroyed) return@postDelayed
                    val bbox = map.getVisibleBoundingBox()
                    val dlon4th = bbox.getWidth() / 4.0
                    val dlat4th = bbox.getHeight() / 4.0
                    // For a visible box south 40, north 44, west 10, east 18: dlat4th = 1 and
                    // dlon4th = 2, so the line runs from (42, 12) to (42, 16). That is a
                    // horizontal line at mid-latitude across the middle half.
                    val start = GeoPoint(bbox.south + (dlat4th * 2), bbox.west + dlon4th)
                    val end = GeoPoint(bbox.south + (dlat4th * 2), bbox.east - dlon4th)
                    this@V11TrackLiveStylePreferenceActivity.previewLayer?.setTrackPoints(
                        listOf(
                            start,
                            end
                        )
                    )

                    map.redrawWithOverlays()
                }, 250L)
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        prefsFragment =
            supportFragmentManager.findFragmentById(R.id.prefs_fragment) as V11TrackLiveStylePreferenceFragment
    }

    /**
     * Other keys are ignored here. Color changes reach the preview through the fragment's call to
     * redrawPreview.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "pref_live_track_style_show_start_icon" -> {
                mapPreviewFragment.redrawMap()
            }

            "pref_live_track_style_line_width_int" -> {
                mapPreviewFragment.redrawMap()
            }
        }
    }
}
