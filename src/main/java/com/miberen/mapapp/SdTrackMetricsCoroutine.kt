package com.miberen.mapapp

import app.track.MultiSegmentStats
import app.track.Route2
import app.track.Track
import app.track.TrackStatistics

/**
 * Computes the metrics of the given track.
 */
internal fun sdTrackMetricsCoroutine(track: Track, route: Route2): MultiSegmentStats =
    MultiSegmentStats(
        track,
        TrackStatistics.Options(
            true,
            route.hasSpeeds,
            route.hasAccuracies,
            true
        )
    )
