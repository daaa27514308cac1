/*
 * Counts waypoints, other tracks and routes, and optionally photos whose files still exist. It
 * stores the counts on the activity through BackupActivity's static setters. It reads the stores
 * directly and blocks, which is why BackupStatsUpdater runs it on the IO dispatcher.
 */
package com.miberen.mapapp

import app.geo.MathUtils
import app.layers.RouteStore
import app.layers.TrackRepository
import app.layers.WaypointStore
import java.io.File

/**
 * Background loader to the existing data stats.
 */
class BackupStatsLoader(
    private val activity: BackupActivity,
    private val countPhotos: Boolean
) {

    fun load() {
        val ctx = activity.applicationContext
        val wpStore = WaypointStore.factory.get(ctx)
        // Negative store counts are clamped to 0; e.g. -1 is stored as 0.
        BackupActivity.setWaypointCount(activity, MathUtils.maxOf(0L, wpStore.countWaypoints()))
        val trStore = TrackRepository.get(ctx)
        BackupActivity.setTrackCount(activity, MathUtils.maxOf(0L, trStore.countOtherTracks()))
        val rStore = RouteStore.get(ctx)
        BackupActivity.setRouteCount(activity, MathUtils.maxOf(0L, rStore.countRoutes()))

        if (countPhotos) {
            val photos = wpStore.queryPhotos()
            // Adds one for each photo whose file exists to the count already stored, without
            // resetting it first; photos whose files are missing are skipped.
            for (photo in photos) {
                val file = File(photo.fPath)
                if (file.exists()) {
                    BackupActivity.setPhotoCount(
                        activity,
                        BackupActivity.getPhotoCount(activity) + 1
                    )
                }
            }
        }
    }
}
