package com.miberen.mapapp

import android.view.View

/**
 * Function object to hide the label of the map preview.
 */
class MapHideCallback(private val trackDetails: TrackDetailsFragment) : () -> Unit {

    override fun invoke() {
        // GONE, not INVISIBLE, so the label takes no layout space.
        trackDetails.mapFrag.tvInitLabel.visibility = View.GONE
    }
}
