/*
 * Saves a new name and description for the fragment's route, then rereads its info.
 */
package com.miberen.mapapp

import android.content.ContentValues
import app.track.Marker

suspend fun P2PRouteDetailsFragment.saveRouteInfoCoroutine(
    vararg strings: String,
): Marker? =
    ContentValues().let { cv ->
        cv.put("name", strings[0])
        // Fewer than two strings throws before any update.
        cv.put("desc", strings[1])
        routeMan.updateRouteValues(routeId, cv)
        routeMan.getRouteInfo(routeId)
    }
