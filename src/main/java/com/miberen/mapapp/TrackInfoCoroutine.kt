package com.miberen.mapapp

import app.layers.TrackRepository
import app.track.Route2
import app.track.Track

/**
 * Loads route and track data of the given track id from the repository.
 */
internal fun trackInfoCoroutine(
    repository: TrackRepository,
    trackId: Long,
    trackDetails: TrackDetailsFragment
): Pair<Route2?, Track?> {
    val route = repository.getTrackInfo(trackId)
    // Only the fragment's current segment is loaded; route and track may each be null.
    val track = repository.loadTrack(trackId, trackDetails.segmentIndex)
    return Pair(route, track)
}
