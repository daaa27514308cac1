package com.miberen.mapapp

import android.location.Location

internal class LastLocationCoroutine(
    private val binder: TrackingService.TrackingServiceBinder
) {

    /**
     * May return null; callers must handle having no location yet.
     */
    operator fun invoke(): Location? {
        return binder.lastLocation()
    }
}
