/*
 * Declares a single callback that receives a map view and returns a Boolean.
 */
package app.overlay

import com.miberen.mapapp.MapView

interface MapTouchListener {

    fun onMapTouch(mapView: MapView): Boolean
}
