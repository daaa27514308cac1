/*
 * Handles the result of an elevation lookup. When the status is OK, it reads the stored profile
 * for the fragment's trackId and segmentIndex, stores it in the fragment, shows flipper child 1
 * and hands the set to the elevation axis view. An ElevationProfileListener goes with it. For
 * every other status, the flipper is set to child 1 and the result's error message is shown as a
 * long toast.
 */
package com.miberen.mapapp

import android.content.Context
import android.widget.Toast
import app.layers.ElevationDatabase
import app.layers.ElevationDatabase.ElevationCallback
import app.layers.ElevationDatabase.ElevationResult
import app.layers.ElevationDatabase.ElevationResult.Status

/**
 * Handles the result of the elevation lookup and shows the elevation profile if data is available.
 */
class ElevationLoadCallback(
    private val elevationDatabase: ElevationDatabase,
    private val trackDetails: TrackDetailsFragment, private val context: Context
) :
    ElevationCallback {

    override fun onResult(result: ElevationResult) {
        when (result.status) {
            Status.OK -> {
                val elevationDataSet = elevationDatabase.getProfile(
                    trackDetails.trackId,
                    trackDetails.segmentIndex
                )
                // When getProfile returns null, neither the flipper nor the views are touched.
                if (elevationDataSet != null) {
                    trackDetails.setElevationData(elevationDataSet)
                    //available data is set
                    trackDetails.viewflipperElevProfile.displayedChild = 1
                    // The listener then updates the fragment's elevation views once the data is
                    // ready.
                    trackDetails.axisViewElevation.setDataSet(
                        elevationDataSet,
                        ElevationProfileListener(trackDetails)
                    )
                }
            }
            else -> {
                trackDetails.viewflipperElevProfile.displayedChild = 1
                Toast.makeText(context, result.errorMessage, Toast.LENGTH_LONG).show()
            }
        }
    }
}
