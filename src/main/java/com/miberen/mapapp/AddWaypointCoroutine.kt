package com.miberen.mapapp

import app.layers.WaypointStore
import app.track.Waypoint
import com.miberen.mapapp.AddWaypointFromCoordinatesActivity.CoordPoint

/**
 * Create a new waypoint.
 */
private suspend fun AddWaypointFromCoordinatesActivity.addWaypointCoroutine(
    label: String,
    coordPoint: CoordPoint,
    aClass: AddWaypointFromCoordinatesActivity,
    title1: String?
): Waypoint {
    // The creation time is taken from the clock in epoch milliseconds.
    val wp = Waypoint(label, coordPoint.latitude, coordPoint.longitude, System.currentTimeMillis())
    // A null or whitespace-only title leaves the waypoint's description unset.
    if (title1 != null && !title1.isBlank()) {
        wp.description = title1
    }

    if (getHasAltitude(aClass)) {
        wp.altitude = getAltitude(aClass)
    }

    // A folder id of -1 is skipped, so sortKey keeps its default value then.
    if (getFolderId(aClass) != -1L) {
        wp.sortKey = getFolderId(aClass)
    }

    wp.zoomLevel = 12

    val wpLayerManager = WaypointStore.getInstance(aClass)
    wpLayerManager.addWaypoint(wp)

    return wp
}
