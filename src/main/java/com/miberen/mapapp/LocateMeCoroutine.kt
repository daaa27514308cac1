/*
 * Reads the binder's last location on the IO dispatcher, then, back in the caller's context, asks
 * the service to show it; nothing happens when the location is null or when hasFlag finds 4096 set
 * in the binder state.
 */
package com.miberen.mapapp

import app.geo.BitFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LocateMeCoroutine(
    private val service: TrackingService,
    private val binder: TrackingService.TrackingBinder
) {

    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            LastLocationCoroutine(binder).invoke()
        }?.let { location ->
            if (!BitFlags.hasFlag(binder.state, 4096)) {
                this@LocateMeCoroutine.service.showLocation(
                    location, true
                )
            }
        }
    }
}
