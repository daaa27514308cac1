/*
 * Shows a loading progress fragment, clears and reveals the track overlay in slot 3, then draws
 * segment segIdx of the given track using colour index 0.
 */
package com.miberen.mapapp

import app.overlay.TrackOverlay as TrackOverlay2
import app.track.BoundingBox
import app.track.Track

internal fun TrackSegmentBoundsLoader(
    activity: TileMapActivity,
    overlays: OverlayManager, trackId: Long,
    segIdx: Int,
    includeBounds: Boolean
): BoundingBox? {
    activity.showProgressFragment(activity.getString(R.string.loadingTrack))

    val trackOverlay = overlays.getOverlay(3) as TrackOverlay2
    trackOverlay.clear()
    trackOverlay.isVisible = true

    val track: Track? = activity.trackingConfig.loadTrack(trackId, segIdx)
    var bbox: BoundingBox? = null
    // A missing track, or one without segments, leaves the overlay empty and returns null. The
    // result is also null when includeBounds is false.
    if (track != null) {
        if (track.hasSegments()) {
            if (includeBounds) {
                bbox = track.getBoundingBox()
            }

            val prefs = activity.preferences
            val ctx = activity.applicationContext

            val color = OverlayManager.trackColor(ctx, 0)
            trackOverlay.addTrack(track, color)
        }
    }
    return bbox
}
