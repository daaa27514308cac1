/*
 * Shows the route overlay in slot 10 and loads the given routes into it, returning their bounding
 * box or null.
 */
package com.miberen.mapapp

import app.track.BoundingBox

internal fun RoutesBoundsLoader(overlays: OverlayManager, routeIds: LongArray): BoundingBox? {
    val routeOverlay = overlays.getOverlay(10) as P2PRouteOverlay

    routeOverlay.isVisible = true

    return routeOverlay.loadRoutes(routeIds)
}
