/*
 * Puts search results on the map and chooses where to move the view. Results of type 1 are looked
 * up as stored waypoints and shown on the waypoint overlay, and all other results go to the
 * search-results overlay. With a single result, that result is stored in resultRef and the view
 * centres on it at zoom 16. Several results are fitted by their combined bounding box, and an
 * empty list gives null.
 */
package com.miberen.mapapp

import geocode.SearchResult
import app.overlay.SearchResultsOverlay
import app.overlay.WaypointOverlay
import app.track.BoundingBox
import app.track.Waypoint
import kotlin.jvm.internal.Ref

internal fun SearchResultsLoader(
    results: List<SearchResult>,
    activity: TileMapActivity,
    resultRef: Ref.ObjectRef<SearchResult>
): TileMapActivity.MapPosition? {
    val (searchResultsWaypoints, openStreetMapResults) = results.partition { it.type == 1 }

    if (searchResultsWaypoints.isNotEmpty()) {
        val wpList = ArrayList<Waypoint>()
        searchResultsWaypoints.forEach { sr ->
            val waypointManager = (activity.trackManager)
            // Ids with no stored waypoint are skipped, so wpList can be shorter than
            // searchResultsWaypoints.
            waypointManager.findById(sr.id)?.also {
                wpList.add(it)
            }
        }

        val wpOv = activity.gridOverlay?.getOverlay(2) as WaypointOverlay?
        wpOv?.setWaypoints(wpList)
    }

    if (openStreetMapResults.isNotEmpty()) {
        val searchOverlay = activity.gridOverlay?.getOverlay(28) as SearchResultsOverlay?
        searchOverlay?.setResults(openStreetMapResults)
    }

    return when {
        results.size == 1 -> {
            val sr = results.first()
            resultRef.element = sr
            TileMapActivity.MapPosition(sr, 16)
        }
        results.size > 1 -> {
            activity.getCenterZoomForBbox(BoundingBox.fromPoints(results), -1)
        }

        else -> null
    }
}
