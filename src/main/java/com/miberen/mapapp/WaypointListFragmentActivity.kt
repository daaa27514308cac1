package com.miberen.mapapp

import android.app.Activity
import app.track.BrowseItem
import app.track.Waypoint

/**
 * This is the activity to host the [WaypointListFragment].
 *
 */
class WaypointListFragmentActivity : FragmentHostActivity() {
    override fun createFragment() = WaypointListFragment()

    /**
     * Return a single waypoint.
     *
     * @param wp
     */
    fun returnWaypoint(wp: Waypoint) = returnWaypoints(arrayListOf(wp))

    /**
     * Return a set of waypoints.
     *
     * @param wps
     */
    fun returnWaypoints(wps: ArrayList<Waypoint>) {
        // An empty list sets no result and leaves the activity open.
        if (wps.isNotEmpty()) {
            // The launching intent is reused as the result data.
            val intent = intent
            intent.putExtra("wps_ids", BrowseItem.toIdArray(wps))
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
