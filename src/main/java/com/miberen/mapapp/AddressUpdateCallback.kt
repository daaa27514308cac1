/*
 * Handles a looked-up address: a non-blank value becomes the coordinate's description and is shown
 * in the activity's address view, which is made visible.
 */
package com.miberen.mapapp

import android.view.View
import com.miberen.mapapp.AddWaypointFromCoordinatesActivity.CoordPoint

/**
 * Shows the address found for the given CoordPoint.
 */
internal class AddressUpdateCallback(
    private val coordinate: CoordPoint,
    private val activity: AddWaypointFromCoordinatesActivity
) :
    (String?) -> Unit {

    private fun showAddress(address: String?) {
        // A null or blank address leaves both the view and the description unchanged.
        if (address != null && !address.isBlank()) {
            coordinate.description = address
            val adrTV = activity.adrTV
            adrTV.text = address
            adrTV.visibility = View.VISIBLE
        }
    }

    override fun invoke(address: String?) = showAddress(address)
}
