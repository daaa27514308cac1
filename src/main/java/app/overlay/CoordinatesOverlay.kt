/*
 * On every draw, reads the map center, formats its latitude and longitude with a formatter built
 * from the pref_def_coords_latlon key and epsg:4326, and hands the text to MapLabelOverlay as the
 * label before it draws.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix

import app.track.GeoPoint
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.MapView

class CoordinatesOverlay(ctx: Context) : MapLabelOverlay(ctx) {

    private val geoPoint = GeoPoint()
    private val coordFormatter: CoordinateFormatter

    init {
        coordFormatter = CoordFormatFactory.createFormatter(ctx, "pref_def_coords_latlon", "epsg:4326")
    }

    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        mapView.getMapCenter(geoPoint)
        val msg = coordFormatter.formatLatLon(geoPoint.latitude, geoPoint.longitude)
        setLabel(msg)

        super.draw(canvas, mapView, matrix)
    }

}
