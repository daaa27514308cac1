/*
 * Updates the elevation profile view flipper once an elevation data set has been computed. It
 * shows child 1 and redraws the elevation axis view when the set has data; otherwise it shows
 * child 2.
 */
package com.miberen.mapapp

import app.track.ElevationDataSet

/**
 * Callback for elevation profile computation, updates the elevation views.
 */
class ElevationChartListener(private val trackDetails: TrackDetailsFragment) :
    ElevationDataSet.DataSetListener {

    override fun onError() {
        trackDetails.viewflipperElevProfile.displayedChild = 2
    }

    override fun onDataReady(elevationDataSet: ElevationDataSet) {
        val hasData = elevationDataSet.hasData()

        // An empty set is handled like onError and shows child 2.
        if (hasData) {
            trackDetails.viewflipperElevProfile.displayedChild = 1
            trackDetails.axisViewElevation.invalidate()
        } else {
            trackDetails.viewflipperElevProfile.displayedChild = 2
        }
    }
}
