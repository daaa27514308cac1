/*
 * Accepts a map touch only when the map's zoom level lies between startZoom and endZoom, both
 * inclusive.
 */
package app.overlay

import com.miberen.mapapp.MapView

class ZoomRangeFilter(startZoom: Int, endZoom: Int) : MapTouchListener {

    private val startZoom = startZoom
    private val endZoom = endZoom

    override fun onMapTouch(mapView: MapView): Boolean {
        val zoomLevel = mapView.zoomLevel
        return startZoom <= zoomLevel && zoomLevel <= endZoom
    }
}
