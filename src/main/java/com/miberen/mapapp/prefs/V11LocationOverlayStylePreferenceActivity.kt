/*
 * Shows the location overlay style preferences beside a map preview. When the map is ready, it
 * puts a sample location with a fixed orientation at the map center so the style has something to
 * draw. Of the preference keys, only the line width triggers a redraw here.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import app.overlay.LocationOverlay
import app.track.Orientation
import com.miberen.mapapp.R

/**
 * Preferences for the behaviour of location overlays.
 *
 */
class V11LocationOverlayStylePreferenceActivity : BaseMapPreferenceActivity(R.layout.v_11_prefs_loc_style_with_map) {

    private lateinit var locationFragment: V11LocationOverlayStylePreferenceFragment

    override fun onMapViewReady() {
        // Without a map view, nothing is placed or drawn.
        val mapView = mapPreviewFragment.getMapView(0) ?: return
        // The cast needs the overlay returned for 6 to be a LocationOverlay. A null result or
        // another type throws.
        val locationOverlay = mapPreviewFragment.getOverlayManager(0).getOverlay(6) as LocationOverlay
        val center = mapView.getMapCenter()
        // The location gets an empty provider name and takes only latitude and longitude from the
        // center.
        val loc = Location("")
        loc.latitude = center.latitude
        loc.longitude = center.longitude
        locationOverlay.location = loc
        locationOverlay.setOrientation(Orientation(45f, 42, Orientation.Source.GPS_DELTA))
        mapView.setDoDraw(true)
        mapView.redrawWithOverlays()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is looked up once, after super.onCreate. The cast needs the fragment under
        // R.id.fragment_location to be of this type.
        locationFragment = supportFragmentManager.findFragmentById(R.id.fragment_location) as V11LocationOverlayStylePreferenceFragment
    }

    /**
     * Only line-width changes redraw from here; color changes trigger a redraw from the fragment's
     * onColorSelected.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "pref_loc_overlay_style_line_width_int" -> {
                mapPreviewFragment.redrawMap()
            }
        }
    }
}
