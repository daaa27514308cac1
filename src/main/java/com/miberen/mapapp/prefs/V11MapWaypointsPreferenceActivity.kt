/*
 * Shows the waypoint preferences next to a map preview that holds one sample waypoint at the map
 * center. The size key rescales the waypoint overlay and refreshes the size summary in the
 * fragment. The four label keys rebuild the overlay's label settings. Every handled change ends in
 * a preview redraw.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import app.overlay.WaypointOverlay
import app.track.Waypoint
import com.miberen.mapapp.R
import com.miberen.mapapp.PrefsDefaults

/**
 * Preferences for Map Waypoints.
 *
 */
class V11MapWaypointsPreferenceActivity : BaseMapPreferenceActivity(R.layout.v_11_prefs_waypoints_with_map) {

    private lateinit var wpPreferenceFragment: V11MapWaypointsPreferenceFragment
    private var waypointOverlay: WaypointOverlay? = null
    /**
     * This keeps the sample waypoint so the label branch can focus the same one again. It stays
     * null until the map is ready.
     */
    private var waypoint: Waypoint? = null

    override fun onMapViewReady() {
        val mapView = mapPreviewFragment.getMapView(0) ?: return
        val center = mapView.getMapCenter()
        waypointOverlay = mapPreviewFragment.getOverlayManager(0).getOverlay(2) as WaypointOverlay?

        val wp = Waypoint(getString(R.string.waypoint), center.latitude, center.longitude, System.currentTimeMillis())
        // A fixed altitude gives the altitude label a value to show.
        wp.setAltitude(123f)
        waypointOverlay?.addWaypoint(wp)
        waypoint = wp

        mapView.setDoDraw(true)

        mapView.redrawWithOverlays()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This lookup must run before any preference change arrives, because the size branch uses
        // the lateinit field.
        wpPreferenceFragment = supportFragmentManager.findFragmentById(R.id.fragment_waypoints) as V11MapWaypointsPreferenceFragment
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "wp.size_100" -> {
                waypointOverlay?.setScale(PrefsDefaults.getWaypointSize(prefs))
                wpPreferenceFragment.updateSizeSummary()
                mapPreviewFragment.redrawMap()
            }
            "wp.alt",
            "wp.bear",
            "wp.coords",
            "wp.dist" -> {
                waypointOverlay?.also { overlay ->
                    overlay.getLabelConfig().also {
                        // All four flags are reread whichever one changed, so the label config
                        // follows the whole stored set. Altitude and coordinates default to on,
                        // bearing and distance to off.
                        it.alt = prefs.getBoolean("wp.alt", true)
                        it.bearing = prefs.getBoolean("wp.bear", false)
                        it.distance = prefs.getBoolean("wp.dist", false)
                        it.coords = prefs.getBoolean("wp.coords", true)
                    }
                    overlay.setFocusedWaypoint(waypoint)
                }
                mapPreviewFragment.redrawMap()
            }
            else -> mapPreviewFragment.redrawMap()
        }
    }
}
