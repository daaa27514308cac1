/*
 * Applies altitudes to the route's points, saves them on the route, and loads them into a new
 * elevation data set, with exceptions logged and handed back through the ref.
 */
package com.miberen.mapapp

import app.geo.AppLog
import app.track.ElevationDataSet
import kotlin.jvm.internal.Ref

suspend fun P2PRouteDetailsFragment.elevationDataSetCoroutine(error: Ref.ObjectRef<Throwable?>): ElevationDataSet? {

    var result: ElevationDataSet? = null
    try {
        // Prefer the simplified points, fall back to the full route points
        val pts = simplifiedPoints?.takeIf { it.isNotEmpty() } ?: routePoints
        if (pts != null && pts.isNotEmpty()) {
            // Without an attached context, nothing is fetched and null is returned.
            context?.let { ctx ->
                MiberenWebUtils.applyAltitudes(ctx, pts)
                routeMan.updateAltitudes(route, pts, ElevationDataSet.SRC_SRTM)
                result = ElevationDataSet().load(pts)
            }
        }
    } catch (e: Exception) {
        error.element = e
        AppLog.logErrorTag(e)
    }

    return result
}
