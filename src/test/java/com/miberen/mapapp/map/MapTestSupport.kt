package com.miberen.mapapp.map

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.preference.PreferenceManager
import app.track.GeoPoint
import com.miberen.mapapp.CentralAmericaMapsActivity
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.geodata.bindTrackingService
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.TiledMapLayer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import projection.Projection
import org.mapsforge.core.util.MercatorProjection
import java.io.File

/** Opens a new MBTiles file with its two tables and the given metadata; the caller adds tiles and closes it. */
fun mbtilesFile(file: File, name: String, minZoom: Int, maxZoom: Int, bounds: String): SQLiteDatabase {
    val db = SQLiteDatabase.openOrCreateDatabase(file, null)
    db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
    db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
    for ((k, v) in listOf("name" to name, "format" to "png", "minzoom" to "$minZoom", "maxzoom" to "$maxZoom", "bounds" to bounds)) {
        db.execSQL("INSERT INTO metadata VALUES (?, ?)", arrayOf(k, v))
    }
    return db
}

/** Writes a plain PNG tile of the given colour. */
fun writeTile(file: File, color: Int, size: Int = 256) {
    file.parentFile!!.mkdirs()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    bmp.eraseColor(color)
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** Records the map view's callbacks. */
class RecordingCallback : TileMapViewCallback {
    var ready = false
    val zoomLevels = ArrayList<Int>()
    val scales = ArrayList<Float>()
    override fun onProjectionChanged(p: Projection) {}
    override fun onScaleChanged(scale: Float) { scales += scale }
    override fun onZoomLevelChanged(zoomLevel: Int) { zoomLevels += zoomLevel }
    override fun onScroll(x: Float, y: Float): Boolean = false
    override fun onMapViewReady() { ready = true }
    override fun onRotate(angle: Float) {}
    override fun onInterceptTouch(e: MotionEvent): Boolean = false
    override fun onLongPress(event: MotionEvent) {}
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = false
}

/** A map view of the given size showing the layer, initialised as the app does. */
fun mapView(ctx: Context, cacheRoot: File, layer: TiledMapLayer, lat: Double, lon: Double, zoom: Int,
            size: Int = 256, cb: TileMapViewCallback = RecordingCallback()): ScreenTileMapView2 {
    val view = ScreenTileMapView2(ctx, Robolectric.buildAttributeSet().build())
    view.init(ctx, cacheRoot, layer, cb, lat, lon, zoom)
    val spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
    view.measure(spec, spec)
    view.layout(0, 0, size, size)
    return view
}

/**
 * Draws the view until [done] holds for the drawn bitmap (tiles load on worker threads) or the
 * time is up; returns the last bitmap.
 */
fun drawUntil(view: View, timeoutMs: Long = 10_000, done: (Bitmap) -> Boolean): Bitmap {
    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        bmp.eraseColor(Color.TRANSPARENT)
        view.draw(Canvas(bmp))
        if (done(bmp) || System.currentTimeMillis() > end) return bmp
        Thread.sleep(30)
    }
}

/** The centre of the tile x/y at [zoom]. */
fun tileCentre(x: Int, y: Int, zoom: Int) = GeoPoint(
    (MercatorProjection.tileYToLatitude(y.toLong(), zoom.toByte()) + MercatorProjection.tileYToLatitude(y + 1L, zoom.toByte())) / 2,
    (MercatorProjection.tileXToLongitude(x.toLong(), zoom.toByte()) + MercatorProjection.tileXToLongitude(x + 1L, zoom.toByte())) / 2)

/**
 * Opens the map screen on the stored layer [layerId] at [at] and [zoom], as a later start does
 * (the settings hold the last layer and place), and draws its map until the pixel a little off its
 * centre (where the crosshair is) is near [color]; returns that pixel.
 */
fun mapScreenPixel(app: Application, layerId: Long, at: GeoPoint, zoom: Int, color: Int): Int {
    PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", layerId)
        .putInt("map.lat", GeoPoint.toE6(at.latitude)).putInt("map.lon", GeoPoint.toE6(at.longitude)).putInt("map.zoom", zoom).commit()
    bindTrackingService(app)
    val screen = Robolectric.buildActivity(CentralAmericaMapsActivity::class.java).setup().get()
    val end = System.currentTimeMillis() + 20_000
    while (screen.mapView.tiledMapLayer?.id != layerId && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    val view = screen.mapView
    val x = view.width / 2 + 20; val y = view.height / 2 + 20
    return drawUntil(view, 20_000) { near(it.getPixel(x, y), color) }.getPixel(x, y)
}

/** The colours match within a small tolerance per channel. */
fun near(a: Int, b: Int, tol: Int = 8): Boolean =
    Math.abs(Color.red(a) - Color.red(b)) <= tol && Math.abs(Color.green(a) - Color.green(b)) <= tol &&
            Math.abs(Color.blue(a) - Color.blue(b)) <= tol && Math.abs(Color.alpha(a) - Color.alpha(b)) <= tol

/** The web-service stand-in's Mapsforge map file (one forest area a little larger than the zoom-8 tile 68/120). */
fun forestMapFile(file: File): File = file.apply { writeBytes(com.miberen.mapapp.LocalWebService.forestMap()) }
