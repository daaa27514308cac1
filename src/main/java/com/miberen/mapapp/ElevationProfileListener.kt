/*
 * Listener that is handed to the elevation axis view together with a data set. On error it shows
 * flipper child 2; when the data is ready it updates the fragment's elevation views and then
 * redraws the axis.
 */
package com.miberen.mapapp

import app.track.ElevationDataSet
import app.track.ElevationDataSet.DataSetListener

/**
 * Callback for elevation profile loading.
 */
class ElevationProfileListener(private val trackDetails: TrackDetailsFragment) :
    DataSetListener {

    override fun onError() {
        trackDetails.viewflipperElevProfile.displayedChild = 2
    }

    override fun onDataReady(elevationDataSet: ElevationDataSet) {
        trackDetails.updateElevationViews(elevationDataSet)
        trackDetails.axisViewElevation.invalidate()
    }
}
