package com.miberen.mapapp

import android.view.View

/**
 * Function object that shows the map overlays and the collapse/expand button again.
 */
class MapRefreshCallback(private val trackDetails: TrackDetailsFragment) : () -> Unit {

    /**
     * Same restore steps as the non-print branch of PdfExportCallback.
     */
    override fun invoke() {
        trackDetails.mapFrag.showControls()
        trackDetails.btCollapseExpandWalk.visibility = View.VISIBLE
    }
}
