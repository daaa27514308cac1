/*
 * Returns the tracking binder's last location, possibly null, when invoked.
 */
package com.miberen.mapapp

import android.location.Location

internal class LastLocationCoroutine(
    private val binder: TrackingService.TrackingBinder
) {

    operator fun invoke(): Location? {
        return binder.lastLocation
    }
}
