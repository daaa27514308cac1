/*
 * Saves the current recording as a new track and loads it back to compute its statistics,
 * returning the new track id; trackName and info are set inside invoke, so they are meaningful
 * only after it returns.
 */
package com.miberen.mapapp

import app.layers.TrackRepository
import app.track.MultiSegmentStats
import app.track.Route2
import app.geo.DateFormatter

internal class TrackInsertCoroutine(
    private val service: TrackingService,
    private val name: String?
) {

    var trackName: String? = null
    var info: MultiSegmentStats? = null

    operator fun invoke(): Long {
        val ctx = service.applicationContext
        val tm = TrackRepository.getInstance(ctx)
        // Null or blank names fall back to the current timestamp.
        trackName = if (name.isNullOrBlank()) DateFormatter.nowTimestamp() else name
        val trackId = tm.saveRecordingAsTrack(Route2(trackName.orEmpty(), "", ""))
        val route = tm.loadTrack(trackId)

        // info stays null when the saved track cannot be loaded back.
        if (route != null) {
            info = MultiSegmentStats(route)
        }

        return trackId
    }
}
