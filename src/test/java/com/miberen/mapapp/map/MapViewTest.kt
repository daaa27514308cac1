package com.miberen.mapapp.map

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import app.overlay.WaypointOverlay
import app.track.GeoPoint
import app.track.Waypoint
import com.miberen.mapapp.FileCacheLayer
import com.miberen.mapapp.GridOverlay2
import com.miberen.mapapp.MapSnapshotRenderer
import com.miberen.mapapp.MessageCollector
import com.miberen.mapapp.OverlayManager
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.StorageHelper
import com.miberen.mapapp.TiledMapLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Overlays of the overlay manager drawn over the tiles, the map rendered to a bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class MapViewTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val ctx: Context
        get() = RuntimeEnvironment.getApplication()

    private val tile = Color.rgb(0x40, 0xA0, 0x40)

    private fun localLayer(maxZoom: Int = 3): TiledMapLayer {
        val dir = tmp.newFolder()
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
        for (x in 0 until bmp.width step 2) for (y in 0 until bmp.height step 2) if (!near(bmp.getPixel(x, y), color, 24)) n++
        return n
    }

    @Test
    fun overlaysAreDrawnOverTheTiles() {
        val view = mapView(ctx, tmp.newFolder("c"), localLayer(), 10.0, 10.0, 3)
        val overlays = OverlayManager(ctx, view)
        assertEquals(0, countNot(loaded(view), tile))

        val grid = overlays.getOverlay(12) as GridOverlay2
        grid.isVisible = true
        val withGrid = drawUntil(view) { countNot(it, tile) > 0 }
        assertTrue("grid lines drawn", countNot(withGrid, tile) > 0)
        overlays.removeOverlay(12)
        assertEquals(0, countNot(drawUntil(view) { countNot(it, tile) == 0 }, tile))

        val wps = overlays.getOverlay(2) as WaypointOverlay
        wps.addWaypoint(Waypoint("here", 10.0, 10.0, System.currentTimeMillis()))
        val withWp = drawUntil(view) { !near(it.getPixel(128, 128), tile, 24) || countNot(it, tile) > 20 }
        assertTrue("waypoint icon drawn", countNot(withWp, tile) > 20)
    }

    @Test
    fun mapAndRouteAreRenderedToBitmaps() {
        val layer = TiledMapLayer().apply {
            initialize(ctx, TiledMapLayer.LayerParams("http://127.0.0.1:9/", "snap", "Snap", ".png", 0, 5), null)
        }
        // the snapshot reads the tile cache under the cache root
        val root = StorageHelper.getCacheRootDir(ctx)
        for (x in 0..3) for (y in 0..3) writeTile(File(root, "${layer.localCacheName}/2/$x/$y.png"), Color.CYAN)
        val renderer = MapSnapshotRenderer(ctx, 128, 128, MapSnapshotRenderer.ShapeType.Square)
        val map = renderer.renderCentered(layer, GeoPoint(0.0, 0.0), 2)
        assertTrue(near(map.getPixel(64, 64), Color.CYAN))

        val route = listOf(GeoPoint(0.0, 0.0), GeoPoint(1.0, 1.0), GeoPoint(2.0, 0.5))
        val bmp = renderer.renderRoute(route, MapSnapshotRenderer.DefaultRouteConfig(ctx))
        assertTrue("route drawn", countNot(bmp, Color.TRANSPARENT) > 0)
    }
}
