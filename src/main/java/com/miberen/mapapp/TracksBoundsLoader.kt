/*
 * Clears and reveals the track overlay in slot 3, then draws each listed track that has segments,
 * coloured by its index in trackIds. When includeBounds is set, each drawn track's bounds are
 * merged into one box. Bounds from loadSegmentBounds are preferred, with the track's own box as
 * the fallback.
 */
package com.miberen.mapapp

import app.overlay.TrackOverlay as TrackOverlay2
import app.track.BoundingBox
import app.geo.AppLog

internal fun TracksBoundsLoader(
    overlays: OverlayManager, trackIds: LongArray,
    activity: TileMapActivity, includeBounds: Boolean
): BoundingBox? {
    val trackOverlay = overlays.getOverlay(3) as TrackOverlay2
    trackOverlay.clear()
    trackOverlay.isVisible = true

    var bbox: BoundingBox? = null
    trackIds.indices.forEach { idx ->
        val trackId = trackIds[idx]

        activity.trackingConfig.loadTrack(trackId)?.also { track ->
            if (track.hasSegments()) {
                // When loadSegmentBounds gives null, the track is reloaded and the bounds are
                // requested once more. If they are still null, that null is passed to addTrack.
                val trackFull = activity.trackingConfig.loadSegmentBounds(trackId)
                    ?: if (activity.trackingConfig.loadTrack(trackId) != null) activity.trackingConfig.loadSegmentBounds(
                        trackId
                    ) else null

                if (includeBounds) {
                    val dbgStart = System.currentTimeMillis()
                    val trackBbox = trackFull?.getBounds() ?: track.getBoundingBox()
                    // The first drawn track's box becomes bbox, and later boxes are merged into it
                    // with union.
                    if (bbox == null) {
                        bbox = trackBbox
                    } else {
                        bbox?.union(trackBbox)
                    }
                    val dbgTaken = System.currentTimeMillis() - dbgStart
                    AppLog.debugLog("bbox took $dbgTaken")
                }

                val prefs = activity.preferences
                val ctx = activity.applicationContext

                val color = OverlayManager.trackColor(ctx, idx)
                trackOverlay.addTrack(track, color, trackFull)
            }
        }
    }

    return bbox
}
