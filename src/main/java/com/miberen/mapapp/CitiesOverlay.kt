/*
 * Draws city labels from a local city database over the map. Each draw checks whether the map
 * centre or zoom has moved enough. If so, it starts a background thread that loads up to 50 cities
 * inside the visible bounding box and swaps them into the shared cities list. draw then iterates
 * that list under the same lock. A new query thread is started only after the previous one has
 * been interrupted and joined, so at most one query runs at a time.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import app.geo.AppLog
import app.overlay.MapOverlay
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint
import kotlin.math.abs

class CitiesOverlay(ctx: Context) : MapOverlay() {

    /**
     * Read only by queryCities, on the worker thread, through its caller reference.
     */
    private val database = CityDatabase.get(ctx.applicationContext).database

    /**
     * Inner class for the database query result.
     *
     * @param label label
     * @param lat latitude
     * @param lon longitude
     */
    private class CityPoint(val label: String, val lat: Double, val lon: Double)

    private val textPaint: Paint
    private val strokePaint: Paint

    init {
        // Centre alignment puts each label horizontally centred on its city's pixel position.
        val p = Paint()
        p.isAntiAlias = true
        p.textAlign = Paint.Align.CENTER
        p.textSize = ctx.resources.getDimension(R.dimen.city_label_text_size)
        p.color = Color.BLACK
        p.typeface = Typeface.DEFAULT_BOLD

        textPaint = p

        // Copies textPaint, so the outline has the same size, typeface and alignment; alpha 204 of
        // 255 makes the white outline about 80% opaque.
        val sp = Paint(textPaint)
        sp.strokeWidth = 1f
        sp.style = Paint.Style.STROKE
        sp.color = Color.WHITE
        sp.alpha = 204

        strokePaint = sp
    }

    /**
     * Draw a city's label.
     *
     * @param c the Canvas
     * @param mapView the map
     * @param city the city
     */
    private fun drawCity(c: Canvas, mapView: MapView, city: CityPoint) {
        // Writes into the shared scratchPoint, which is reused for every city.
        mapView.latLonToPixel(city.lat, city.lon, scratchPoint, true)
        // The white outline is drawn first so the black fill lands on top of it.
        c.drawText(city.label, scratchPoint.x, scratchPoint.y, strokePaint)
        c.drawText(city.label, scratchPoint.x, scratchPoint.y, textPaint)
    }

    private val scratchPoint = FloatPoint()
    /**
     * Written by the worker thread and read by draw; every access is inside synchronized(cities).
     */
    private val cities = ArrayList<CityPoint>()

    override fun getTitle(ctx: Context): String {
        return "Cities DB"
    }

    /**
     * Draw the cities.
     *
     * @param c the Canvas
     * @param mapView the map
     * @param sourceProjection the base projection
     */
    override fun draw(c: Canvas, mapView: MapView, sourceProjection: Matrix?) {
        refreshIfMoved(mapView)

        // Places the city count three text heights above the view's bottom; with centre alignment,
        // x = textSize centres it one text size from the left edge.
        val debugPosY = (mapView as View).height - textPaint.textSize * 3
        // The worker holds this lock only for its clear-and-add swap, so draw never sees a
        // half-filled list.
        synchronized(cities) {
            c.drawText("#${cities.size}", textPaint.textSize, debugPosY, textPaint)

            if (cities.isEmpty()) {
                return
            }

            for (city in cities) {
                drawCity(c, mapView, city)
            }
        }
    }

    private var lastLat = 0.0
    private var lastLon = 0.0
    /**
     * -1 differs from any zoom level the map reports other than -1, so the first draw always
     * queries.
     */
    private var lastZoom = -1
    private val bbox = BoundingBox()
    private val viewCenter = GeoPoint()

    private fun refreshIfMoved(mapView: MapView) {
        mapView.getMapCenter(viewCenter)
        val lat = viewCenter.latitude
        val lon = viewCenter.longitude
        val zoom = mapView.zoomLevel

        // Requeries on a zoom change or a latitude or longitude shift over 0.2 degrees.
        if (lastZoom != zoom || abs(lat - lastLat) > 0.2 || abs(lon - lastLon) > 0.2) {
            // Example at a fixed zoom: moving the centre from lat 48.00 to 48.15 (shift 0.15)
            // keeps the old cities; moving it to 48.25 (shift 0.25) requeries.
            mapView.getVisibleBoundingBox(bbox)
            startQuery(bbox)
            lastLat = lat
            lastLon = lon
            lastZoom = zoom
        }
    }

    /**
     * The most recent query thread, or null before the first query.
     */
    private var worker: Thread? = null

    companion object {
        /**
         * Query the city database.
         *
         * @param bbox the current bounding box
         * @param caller the caller
         */
        private fun queryCities(bbox: BoundingBox, caller: CitiesOverlay) {
            // Rows are collected outside the lock, so draw is not blocked while the database is
            // read.
            val tmpList = ArrayList<CityPoint>()

            val projection = arrayOf("label", "lat", "lon")
            val selection = "lat <=? AND lat >=? AND lon >=? AND lon <=?"
            val nw = GeoPoint()
            bbox.getNorthWest(nw)
            val se = GeoPoint()
            bbox.getSouthEast(se)
            // Example: nw (48.5, 11.0) and se (48.0, 11.8) bind as lat <= 48.5, lat >= 48.0, lon
            // >= 11.0, lon <= 11.8.
            val args = arrayOf(
                nw.latitude.toString(),
                se.latitude.toString(),
                nw.longitude.toString(),
                se.longitude.toString()
            )
            // The "50" limit caps the result at 50 rows. With no ordering, the database decides
            // which cities are returned. use closes the cursor, and a null cursor leaves tmpList
            // empty.
            caller.database.query(
                "cities", projection, selection,
                args, null, null, null, "50"
            )?.use {
                if (it.moveToFirst()) {
                    var city: String
                    var lat: Double
                    var lon: Double
                    do {
                        city = it.getString(it.getColumnIndex("label"))
                        lat = it.getDouble(it.getColumnIndex("lat"))
                        lon = it.getDouble(it.getColumnIndex("lon"))
                        tmpList.add(CityPoint(city, lat, lon))
                    } while (it.moveToNext())
                }
            }

            // An empty result, including a null cursor, clears the cities shown.
            synchronized(caller.cities) {
                caller.cities.clear()
                caller.cities.addAll(tmpList)
            }
        }
    }

    /**
     * Start a worker thread to query the city database.
     *
     * @param bbox the current bounding box
     */
    private fun startQuery(bbox: BoundingBox) {
        var w = worker
        if (w != null) {
            if (w.isAlive) {
                // join blocks the calling thread until the old query ends. An InterruptedException
                // is only logged, and the new thread still starts.
                w.interrupt()
                try {
                    w.join()
                } catch (ie: InterruptedException) {
                    AppLog.logErrorTag(ie)
                }
            }
        }

        // The thread reads the bbox object as it is when the query runs.
        w = Thread { queryCities(bbox, this@CitiesOverlay) }
        worker = w
        w.start()
    }
}
