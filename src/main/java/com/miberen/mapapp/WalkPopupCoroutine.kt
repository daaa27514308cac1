/*
 * Builds a track interpolator over the simplified or full route points and calls getPointAt at 0.0
 * with the walk state, returning null when neither list is set.
 */
package com.miberen.mapapp

import app.geo.TrackInterpolator

suspend fun P2PRouteDetailsFragment.walkPopupCoroutine(): TrackInterpolator? {

    // Unlike the elevation path, this uses an empty simplified list as it is.
    val pts = simplifiedPoints ?: routePoints

    return if (pts != null) TrackInterpolator(pts).also { ti -> ti.getPointAt(0.0, walkState) } else null
}
