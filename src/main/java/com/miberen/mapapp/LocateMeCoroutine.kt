package com.miberen.mapapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LocateMeCoroutine(
    private val service: TrackingService,
    private val binder: TrackingService.TrackingServiceBinder
) {

    suspend operator fun invoke() {
        // The binder is queried on the IO dispatcher, and a null location ends the call with
        // nothing handled.
        withContext(Dispatchers.IO) {
            LastLocationCoroutine(binder).invoke()
        }?.let { location ->
            if (!service.hasFlag(4096)) {
                TrackingService.handleLocation(
                    this@LocateMeCoroutine.service,
                    location, true
                )
            }
        }
    }
}
