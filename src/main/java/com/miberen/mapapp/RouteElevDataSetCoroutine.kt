package com.miberen.mapapp

import app.track.ElevationDataSet
import app.track.GeoPoint
import app.track.Marker

/**
 * The prepared data set records the route's index as its source.
 */
suspend fun routeElevDataSetCoroutine(pts: ArrayList<GeoPoint>, r: Marker): ElevationDataSet? =
    ElevationDataSet().prepareData(pts).also { it.source = r.index }
