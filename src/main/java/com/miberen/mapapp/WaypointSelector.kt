package com.miberen.mapapp

import geocode.SearchResult

/**
 * Hosts that take the search results a list picks.
 */
interface WaypointSelector {

    interface WaypointSelectionCallback {
        fun onWaypointsSelected(searchResults: List<SearchResult>)
    }
}
