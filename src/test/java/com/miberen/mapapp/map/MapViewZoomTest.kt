/*
 * Checks zooming and overzoom, panning, rotation and overlays added straight to
 * ScreenTileMapView2, over a local layer whose tiles are all painted one colour. Zoom steps are
 * animated, so tests advance the paused main looper before reading the level. Drags are sent as
 * synthetic touch events and judged by how the map centre moved. Overlays are judged by countNot,
 * the number of sampled pixels that differ from the tile colour.
 */
package com.miberen.mapapp.map

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.location.Location
import app.overlay.BboxOverlay
import app.overlay.LocationOverlay
import app.track.BoundingBox
import app.track.GeoPoint
import com.miberen.mapapp.FileCacheLayer
import com.miberen.mapapp.LatLonGridOverlay
import com.miberen.mapapp.MessageCollector
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TiledMapLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Zoom (with overzoom) and pan of the map view; overlays added to the view are drawn over the tiles.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class MapViewZoomTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val ctx: Context
        get() = RuntimeEnvironment.getApplication()

    private val tile = Color.rgb(0x40, 0xA0, 0x40)

    private fun localLayer(maxZoom: Int): TiledMapLayer {
        val dir = tmp.newFolder()
        // Writes all 4^z tiles for each zoom up to maxZoom, 1 + 4 + 16 = 21 files for maxZoom 2,
        // so level 2 is the last real level, which the overzoom tests depend on.
        for (z in 0..maxZoom) for (x in 0 until (1 shl z)) for (y in 0 until (1 shl z)) {
            writeTile(File(dir, "$z/$x/$y.png"), tile)
        }
        return FileCacheLayer().apply {
            initialize(ctx, TiledMapLayer.LayerParams("", "local", dir.absolutePath, ".png", 0, maxZoom), MessageCollector())
        }
    }

    private fun loaded(view: ScreenTileMapView2): Bitmap = drawUntil(view) { near(it.getPixel(128, 128), tile) }

    private fun countNot(bmp: Bitmap, color: Int): Int {
        var n = 0
        // Samples every second pixel on both axes with a tolerance of 24, so thresholds count
        // samples, not pixels.
        for (x in 0 until bmp.width step 2) for (y in 0 until bmp.height step 2) if (!near(bmp.getPixel(x, y), color, 24)) n++
        return n
    }

    @Test
    fun zoomsInToOverzoomAndPans() {
        val cb = RecordingCallback()
        // Starts one level below the layer's last level 2; the callback records scale and zoom
        // changes.
        val view = mapView(ctx, tmp.newFolder("c"), localLayer(2), 0.0, 0.0, 1, cb = cb)
        loaded(view)
        assertTrue(view.zoomIn(null))
        // the zoom is animated; the level is set when the animation ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, view.zoomLevel)
        // beyond the layer's last level the tiles are scaled up
        assertTrue(view.zoomIn(null))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The level stays at 2, the last real one, while the tiles are scaled up instead.
        assertEquals(2, view.zoomLevel)
        assertTrue(view.overZoomFactor > 1f)
        assertTrue(cb.scales.isNotEmpty())
        // The scaled-up tiles must still show the tile colour at the centre.
        assertTrue(near(loaded(view).getPixel(128, 128), tile))

        // drag the map to the left: the centre moves east
        val t = SystemClock.uptimeMillis()
        // The finger goes down at x 200 and moves 100 px left to x 100 in two steps, with y fixed
        // at 128.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 128f, 0))
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150f, 128f, 0))
        view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100f, 128f, 0))
        view.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100f, 128f, 0))
        // With no overzoom, 100 px at zoom 2 is about 35 degrees in a 1024 px world; overzoom
        // divides that by its factor, which still leaves it far above 1 degree.
        assertTrue(view.getMapCenter(GeoPoint()).longitude > 1.0)
    }

    @Test
    fun overzoomShrinksTheMetersPerPixelByItsFactor() {
        // Starting at the layer's last level means the next zoom-in can only overzoom.
        val view = mapView(ctx, tmp.newFolder("c"), localLayer(2), 0.0, 0.0, 2)
        loaded(view)
        val before = view.metersPerPixel
        // at the layer's last level a zoom-in scales the tiles up
        assertTrue(view.zoomIn(null))
        // No looper idle comes before this check, so the factor must be set as soon as zoomIn
        // returns.
        assertTrue(view.overZoomFactor > 1f)
        // The tolerance is 0.1 percent of the expected value.
        assertEquals(before / view.overZoomFactor, view.metersPerPixel, before / view.overZoomFactor * 0.001)
    }

    @Test
    fun gridAndBoxOverlaysAreDrawnOverTheTilesAndRemoved() {
        val view = mapView(ctx, tmp.newFolder("c"), localLayer(3), 10.0, 10.0, 3)
        assertEquals(0, countNot(loaded(view), tile))

        val grid = LatLonGridOverlay(ctx).apply { isVisible = true }
        // The grid goes in through addOverlay; hasOverlay must then report it, and removeOverlay
        // must return true.
        view.addOverlay(grid)
        assertTrue(view.hasOverlay(grid))
        val withGrid = drawUntil(view) { countNot(it, tile) > 0 }
        assertTrue("grid lines drawn", countNot(withGrid, tile) > 0)
        assertTrue(view.removeOverlay(grid))
        assertEquals(0, countNot(drawUntil(view) { countNot(it, tile) == 0 }, tile))

        // A red box 4 degrees on a side around the centre 10/10, about 23 px across at zoom 3 with
        // a 2048 px world.
        val box = BboxOverlay(ctx, BoundingBox(12.0, 12.0, 8.0, 8.0), null, Color.RED).apply { isVisible = true }
        // The box goes in through addMapOverlay, unlike the grid above.
        view.addMapOverlay(box)
        val withBox = drawUntil(view) { countNot(it, tile) > 20 }
        assertTrue("box outline drawn", countNot(withBox, tile) > 20)
    }

    @Test
    fun locationIsDrawnWithItsAccuracyCircle() {
        val view = mapView(ctx, tmp.newFolder("c"), localLayer(3), 10.0, 10.0, 3)
        assertEquals(0, countNot(loaded(view), tile))
        val overlay = LocationOverlay(ctx).apply {
            isVisible = true
            // An accuracy of 200 km makes the circle span many pixels even at zoom 3.
            location = Location("gps").apply { latitude = 10.0; longitude = 10.0; accuracy = 200_000f }
        }
        view.addMapOverlay(overlay)
        // The position is at the view centre, so the wait ends when pixel 128,128 changes.
        val bmp = drawUntil(view) { !near(it.getPixel(128, 128), tile, 24) }
        assertTrue("position drawn at the centre", !near(bmp.getPixel(128, 128), tile, 24))
        // the accuracy circle reaches beyond the position marker
        assertTrue(countNot(bmp, tile) > 100)
    }

    @Test
    fun aRotatedMapPansAlongItsTurnedAxes() {
        val view = mapView(ctx, tmp.newFolder("c"), localLayer(3), 0.0, 0.0, 3)
        loaded(view)
        // Turns the map 90 degrees without animation; the idle runs whatever that posted to the
        // main looper.
        view.rotateTo(90f, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(view.mapRotation != 0f)
        // a drag to the left now moves the centre along the meridian, not east
        val t = SystemClock.uptimeMillis()
        // The same 100 px drag to the left as in the unrotated pan test.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 128f, 0))
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150f, 128f, 0))
        view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100f, 128f, 0))
        view.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100f, 128f, 0))
        val c = view.getMapCenter(GeoPoint())
        // Longitude must stay within 1 degree of 0 while latitude moves more than 5 degrees, so
        // the drag followed the turned axes.
        assertEquals(0.0, c.longitude, 1.0)
        assertTrue(Math.abs(c.latitude) > 5.0)
    }
}
