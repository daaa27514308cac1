/*
 * Declares what a compass display must offer: turning a destination on or off, showing its
 * distance and course, reporting mil mode and taking an orientation.
 */
package com.miberen.mapapp.views

import app.geo.Measure
import app.track.Orientation

interface CompassController {

    fun setDestinationEnabled(enabled: Boolean): Boolean
    fun hasDestination(): Boolean

    fun setDistanceLabel(distance: Measure)

    fun setCourseToDestination(course: Float)

    fun isMilMode() : Boolean

    fun setOrientation(orientation: Orientation)
}
