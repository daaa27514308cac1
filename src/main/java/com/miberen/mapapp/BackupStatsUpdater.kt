/*
 * Runs the stats loader on the IO dispatcher, then shows the stored counts in the given views and
 * enables sharing only when there is something to back up. The view updates run on the caller's
 * dispatcher after withContext returns, so update belongs in a coroutine on the main thread.
 */
package com.miberen.mapapp

import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load the stats for the backup activity and update the corresponding ui views.
 */
class BackupStatsUpdater(
    private val waypointCountView: TextView,
    private val activity: BackupActivity,
    private val trackCountView: TextView,
    private val routeCountView: TextView,
    private val showPhotos: Boolean,
    private val photoCountView: TextView,
    private val shareButton: Button
) {

    suspend fun update() {
        withContext(Dispatchers.IO) {
            BackupStatsLoader(activity, showPhotos).load()
        }

        // The values are read back from the activity, where the loader stored them.
        waypointCountView.text = "${BackupActivity.getWaypointCount(activity)}"
        trackCountView.text = "${BackupActivity.getTrackCount(activity)}"
        routeCountView.text = "${BackupActivity.getRouteCount(activity)}"

        if (showPhotos) {
            photoCountView.text = "${BackupActivity.getPhotoCount(activity)}"
        } else {
            // The photo count view is hidden entirely when photos are not counted.
            photoCountView.visibility = View.GONE
        }

        // Photos alone never enable sharing; e.g. 0 waypoints, 0 tracks and 2 routes enable it,
        // while photos with no other data do not.
        shareButton.isEnabled =
            (BackupActivity.getWaypointCount(activity) > 0
                    || BackupActivity.getTrackCount(activity) > 0
                    || BackupActivity.getRouteCount(activity) > 0)
    }

}
