/*
 * Base for map overlays fed by a location source; subclasses receive fixes, status changes and
 * bearing updates, and read the shared enable and active flags.
 */
package com.miberen.mapapp

import android.content.Context
import android.location.Location
import app.track.Orientation
import app.overlay.MapOverlay

abstract class AbstractLocationSource(ctx: Context) : MapOverlay() {
    /**
     * The application context is kept so the overlay does not hold on to the activity that created
     * it.
     */
    protected val appContext: Context = ctx.applicationContext
    protected var isEnabled = true
        protected set

    var isActive = true

    abstract fun onLocation(location: Location, orientation: Orientation?, isCached: Boolean)
    abstract fun onStatusChanged(status: Int)
    abstract fun onBearingChanged(bearing: Float)
}
