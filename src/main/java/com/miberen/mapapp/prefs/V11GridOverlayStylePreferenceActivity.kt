/*
 * Shows a map preview for the grid overlay settings. When the map is ready, it shows or hides the
 * grid overlay from the stored enabled flag and draws the map. Later preference changes redraw the
 * preview.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import com.miberen.mapapp.R

/**
 * Preferences for grid overlay.
 *
 */
class V11GridOverlayStylePreferenceActivity : BaseMapPreferenceActivity(R.layout.v_11_prefs_with_map) {
    override fun onMapViewReady() {
        mapPreviewFragment.getMapView(0).also { mapView ->
            val overlay = mapPreviewFragment.getOverlayManager(0).getOverlay(12)
            overlay?.isVisible = prefs.getBoolean("cb_gridoverlay_enabled", true)

            mapView.setDoDraw(true)

            mapView.redrawWithOverlays()
        }
    }

    override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
        // Only the five grid keys reach the redraw below. Any other key returns without redrawing,
        // so unrelated preference writes cost nothing.
        when (key) {
            "cb_gridoverlay_enabled",
            "list_gridoverlay_type",
            "pref_gridoverlay_line_width" -> {
            }
            "list_gridoverlay_labelsize" -> {
            }
            "pref_gridoverlay_line_color" -> {
            }
            else -> return
        }

        mapPreviewFragment.getMapView(0)?.redrawWithOverlays()
    }
}
