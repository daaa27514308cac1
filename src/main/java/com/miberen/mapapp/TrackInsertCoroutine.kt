package com.miberen.mapapp

import app.layers.TrackRepository
import app.track.MultiSegmentStats
import track.TrackInfo
import app.geo.DateFormatter

internal class TrackInsertCoroutine(
    private val service: TrackingService,
    private val name: String?
) {

    var trackName: String? = null
    var info: MultiSegmentStats? = null

    operator fun invoke(): Long {
        val ctx = service.applicationContext
        val tm = TrackRepository.TrackManagerFactory.get(ctx)
        // A null or blank name falls back to the current time formatted by DateFormatter.
        trackName = if (name.isNullOrBlank()) DateFormatter.formatNow() else name
        val trackId = tm.insertTrack(TrackInfo(trackName.orEmpty(), "", ""))
        val route = tm.getTrack(trackId)

        // info stays null when the inserted track cannot be read back.
        if (route != null) {
            info = MultiSegmentStats(route)
        }

        return trackId
    }
}
