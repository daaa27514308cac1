/*
 * Draws one marker icon at an optional geo point set from outside, scaled by markerScale, and
 * draws nothing while no point is set. The point is kept across a Bundle save and restore under a
 * key derived from the caller's key.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import app.track.FloatPoint
import app.track.GeoPoint
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.MapView

class WaypointOverlay2(ctx: Context) : MapOverlay() {

    companion object {

    }

    /**
     * When null, draw skips the icon and saveState writes nothing.
     */
    private var markedLocation: GeoPoint? = null
    private var markerScale = 1f

    private val pixelPoint = FloatPoint()

    private val markerIcon = IconFactory(ctx).getSymbol(IconFactory.IconCategoryValue.WAYPOINT_ORANGE)!!

    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        markedLocation?.also {
            // Projects through geoToPixel and ignores the matrix argument.
            mapView.geoToPixel(it, pixelPoint)
            markerIcon.drawAt(canvas, pixelPoint, markerScale, true)
        }
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        val bKey = buildKey(key, "markedLoc")
        if (savedInstanceState.containsKey(bKey)) {
            markedLocation = savedInstanceState.getParcelable(bKey)
        }
    }

    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        // Returns early so a missing point leaves no key in the Bundle, and restoreState then
        // keeps the current value.
        markedLocation ?: return

        val bKey = buildKey(key, "markedLoc")
        outState.putParcelable(bKey, markedLocation!!)
    }

    fun setMarkerScale(scale: Float) {
        markerScale = scale
    }

    fun setMarkedLocation(location: GeoPoint?) {
        markedLocation = location
    }
}
