/*
 * Fetches the route's stored info by id from the route manager.
 */
package com.miberen.mapapp

import app.track.Marker

suspend fun P2PRouteDetailsFragment.loadRouteCoroutine(
    routeId: Long,
): Marker? = routeMan.getRouteInfo(routeId)
