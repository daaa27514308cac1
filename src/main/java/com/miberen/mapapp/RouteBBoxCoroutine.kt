/*
 * Caches the route's points, and the contour for enabled routes, on the fragment and returns their
 * bounding box, or an empty box when no points load.
 */
package com.miberen.mapapp

import app.track.BoundingBox
import app.track.Marker

suspend fun P2PRouteDetailsFragment.routeBBoxCoroutine(
    routeId: Long,
    r: Marker,
): BoundingBox? = routeMan.getRoutePoints(routeId).also {
    routePoints = it
    if (r.isEnabled) {
        simplifiedPoints = routeMan.getContour(routeId)
    }
}?.let { BoundingBox.FACTORY.fromPoints(it) } ?: BoundingBox.FACTORY.empty()
