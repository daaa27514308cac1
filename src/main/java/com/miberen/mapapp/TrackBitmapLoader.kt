package com.miberen.mapapp

import android.graphics.Bitmap
import app.geo2.GeometryStore
import app.geo2.LineShape
import app.geo2.MapSnapshotRenderer
import app.geo2.PolylineStyle

/**
 * Renders the points of the track into a bitmap, or returns null if no points are available.
 */
internal fun trackBitmapLoader(trackDetails: TrackDetailsFragment): Bitmap? {
    val context = trackDetails.context
    val geometryStore = GeometryStore()
    // context!! throws if the fragment has no context.
    val trackStyle = PolylineStyle(context!!)
    // One line with id 1 holds all points; it is the only path in the store.
    val line = LineShape(context, 1L, trackStyle)
    val trackPoints = trackDetails.trackSegments?.trackPoints2
    // Null segments give null; an empty point list still renders a bitmap.
    return if (trackPoints != null) {
        for (gp in trackPoints) {
            line.addPoint(gp)
        }
        geometryStore.addPath(line)
        MapSnapshotRenderer().renderBitmap(geometryStore)
    } else null
}
