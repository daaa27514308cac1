package com.miberen.mapapp

import app.track.Route2

/**
 * Computes the elevation data set of the given route.
 */
internal fun elevationDataCoroutine(trackDetails: TrackDetailsFragment, route: Route2) =
    trackDetails.loadElevationProfile(route)
