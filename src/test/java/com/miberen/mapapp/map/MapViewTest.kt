/*
 * Checks that overlays, snapshots and thumbnails are drawn, against a map whose tiles are all one
 * colour. localLayer paints every tile of zooms 0..maxZoom in that colour, so a loaded view holds
 * nothing else, and countNot counts the sampled pixels that differ. An overlay therefore shows as
 * a count above zero or above a small threshold. OverlayManager tests make an overlay visible,
 * give it content, wait for the count to rise, remove it and wait for the count to fall back to
 * zero. Snapshot and thumbnail tests write their tiles straight into the app's tile cache under
 * the layer's cache name.
 */
package com.miberen.mapapp.map

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.BitmapFactory
import android.location.Location
import app.layers.TrackRepository
import app.track.FloatPoint
import com.miberen.mapapp.IconFactory
import org.robolectric.RuntimeEnvironment
import app.overlay.WaypointOverlay
import app.track.GeoPoint
import app.track.Waypoint
import com.miberen.mapapp.FileCacheLayer
import com.miberen.mapapp.CitiesOverlay
import com.miberen.mapapp.ThumbnailProvider
import com.miberen.mapapp.TileMarkerRenderer
import app.layers.RouteStore
import app.track.Marker
import android.widget.ImageView
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import com.miberen.mapapp.GridOverlay2
import com.miberen.mapapp.P2PRouteOverlay
import app.overlay.MarkerOverlay
import app.overlay.SearchResultsOverlay
import app.overlay.TrackOverlay
import app.track.Track
import app.track.TrackPoint
import geocode.SearchResult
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

    /**
     * Any pixel far from this colour belongs to an overlay.
     */
    private val tile = Color.rgb(0x40, 0xA0, 0x40)

    private fun localLayer(maxZoom: Int = 3): TiledMapLayer {
        val dir = tmp.newFolder()
        // Writes 4^z tiles at each zoom z, 1 + 4 + 16 + 64 = 85 files for maxZoom 3, so the view
        // finds a tile anywhere up to that level.
        for (z in 0..maxZoom) for (x in 0 until (1 shl z)) for (y in 0 until (1 shl z)) {
            writeTile(File(dir, "$z/$x/$y.png"), tile)
        }
        return FileCacheLayer().apply {
            initialize(ctx, TiledMapLayer.LayerParams("", "local", dir.absolutePath, ".png", 0, maxZoom), MessageCollector())
        }
    }

    /**
     * A centre pixel in the tile colour is taken to mean that the tiles have loaded.
     */
    private fun loaded(view: ScreenTileMapView2): Bitmap = drawUntil(view) { near(it.getPixel(128, 128), tile) }

    private fun countNot(bmp: Bitmap, color: Int): Int {
        var n = 0
        // Samples every second pixel on both axes, 128 x 128 = 16384 samples for a 256 px view,
        // with a tolerance of 24 so scaled tile edges are not counted; thresholds such as 20 are
        // in samples.
        for (x in 0 until bmp.width step 2) for (y in 0 until bmp.height step 2) if (!near(bmp.getPixel(x, y), color, 24)) n++
        return n
    }

    @Test
    fun overlaysAreDrawnOverTheTiles() {
        val view = mapView(ctx, tmp.newFolder("c"), localLayer(), 10.0, 10.0, 3)
        // The manager hands out overlays by numeric key; key 12 is cast to GridOverlay2 below.
        val overlays = OverlayManager(ctx, view)
        // The loaded view must start as plain tile colour, so later counts come from the overlays
        // alone.
        assertEquals(0, countNot(loaded(view), tile))

        val grid = overlays.getOverlay(12) as GridOverlay2
        grid.isVisible = true
        val withGrid = drawUntil(view) { countNot(it, tile) > 0 }
        assertTrue("grid lines drawn", countNot(withGrid, tile) > 0)
        overlays.removeOverlay(12)
        // Removing key 12 must clear the grid lines again.
        assertEquals(0, countNot(drawUntil(view) { countNot(it, tile) == 0 }, tile))

        val wps = overlays.getOverlay(2) as WaypointOverlay
        wps.addWaypoint(Waypoint("here", 10.0, 10.0, System.currentTimeMillis()))
        // The waypoint is at the view centre 10/10, so its icon may change pixel 128,128; more
        // than 20 differing samples anywhere also ends the wait.
        val withWp = drawUntil(view) { !near(it.getPixel(128, 128), tile, 24) || countNot(it, tile) > 20 }
        assertTrue("waypoint icon drawn", countNot(withWp, tile) > 20)
    }

    @Test
    fun mapAndRouteAreRenderedToBitmaps() {
        val layer = TiledMapLayer().apply {
            // The layer points at a network address, but its tiles are written into its cache
            // folder below.
            initialize(ctx, TiledMapLayer.LayerParams("http://127.0.0.1:9/", "snap", "Snap", ".png", 0, 5), null)
        }
        // the snapshot reads the tile cache under the cache root
        val root = StorageHelper.getCacheRootDir(ctx)
        // Zoom 2 has 4 x 4 tiles, so x and y 0..3 cover the world in cyan.
        for (x in 0..3) for (y in 0..3) writeTile(File(root, "tilecache/${layer.localCacheName}/2/$x/$y.png"), Color.CYAN)
        val renderer = MapSnapshotRenderer(ctx, 128, 128, MapSnapshotRenderer.ShapeType.Square)
        // A 128 px square snapshot centred on 0/0 at zoom 2; its middle pixel 64,64 must be cyan.
        val map = renderer.renderCentered(layer, GeoPoint(0.0, 0.0), 2)
        assertTrue(near(map.getPixel(64, 64), Color.CYAN))

        val route = listOf(GeoPoint(0.0, 0.0), GeoPoint(1.0, 1.0), GeoPoint(2.0, 0.5))
        val bmp = renderer.renderRoute(route, MapSnapshotRenderer.DefaultRouteConfig(ctx))
        // The route bitmap is judged only by having some non-transparent pixels, the drawn line.
        assertTrue("route drawn", countNot(bmp, Color.TRANSPARENT) > 0)
    }

    @Test
    fun tracksRoutesGridsCitiesAndMarkersAreDrawn() {
        // At zoom 3 the world is 8 tiles across, so the view spans 45 degrees of longitude, about
        // -111.5 to -66.5 around -89, and the line from -95 to -84 falls inside it.
        val view = mapView(ctx, tmp.newFolder("c"), localLayer(), 14.0, -89.0, 3)
        val overlays = OverlayManager(ctx, view)
        assertEquals(0, countNot(loaded(view), tile))
        val line = listOf(GeoPoint(10.0, -95.0), GeoPoint(18.0, -84.0))
        // Maps each overlay key to the step that gives that overlay content; keys 102 and 103 are
        // only made visible and get no data.
        val fills = mapOf<Int, (Any) -> Unit>(
            3 to { o -> (o as TrackOverlay).addTrack(Track().apply { addSegment(Track.TrackSegment().apply {
                line.forEach { addPoint(TrackPoint(it.latitude, it.longitude)) } }) }, Color.RED) },
            10 to { o -> (o as P2PRouteOverlay).setSingleRoute(ArrayList(line)) },
            102 to { _ -> }, 103 to { _ -> },
            25 to { o -> (o as MarkerOverlay).addMarkerAt(GeoPoint(14.0, -89.0)) },
            28 to { o -> (o as SearchResultsOverlay).setResults(listOf(SearchResult("q", "Lake", 14.0, -89.0))) })
        // Each overlay is shown, filled, checked and removed in turn, and the view must return to
        // plain tiles before the next one, so no overlay's pixels are credited to another.
        for ((key, fill) in fills) {
            val o = overlays.getOverlay(key)!!
            o.isVisible = true
            fill(o)
            val bmp = drawUntil(view) { countNot(it, tile) > 20 }
            assertTrue("overlay $key drawn", countNot(bmp, tile) > 20)
            overlays.removeOverlay(key)
            assertEquals(0, countNot(drawUntil(view) { countNot(it, tile) == 0 }, tile))
        }
        // the city names are read from the app's city database on a worker
        view.addMapOverlay(CitiesOverlay(ctx))
        // The cities overlay is added straight to the view and is never removed.
        assertTrue("city labels drawn", countNot(drawUntil(view) { countNot(it, tile) > 20 }, tile) > 20)
    }

    @Test
    fun listThumbnailsAndTheMarkedTileAreRendered() {
        val id = RouteStore.get(ctx).saveRoute(Marker("Pass"), listOf(GeoPoint(13.0, -88.0), GeoPoint(13.5, -88.6)))
        var done = false
        val thumbs = ThumbnailProvider(ctx) { _, _ -> done = true }
        // Nothing is ready on the first call, so it returns null; the callback sets done once
        // rendering ends.
        assertTrue(thumbs.routeThumbnail(ctx, id, ImageView(ctx)) == null)
        val end = System.currentTimeMillis() + 10_000
        // Idles the main looper while waiting so that results posted there are delivered; the wait
        // gives up after 10 s.
        while (!done && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // The same call now returns the rendered bitmap, and the !! fails the test if it does not.
        val thumb = thumbs.routeThumbnail(ctx, id, ImageView(ctx))!!
        assertTrue("route drawn", countNot(thumb, Color.TRANSPARENT) > 0)

        // the small world tile with the position's crosshair in the marker colour
        val tile = TileMarkerRenderer(ctx).renderTile(13.7, -89.2)
        var n = 0
        // Every pixel of the tile is checked here, not every second; one pixel near the marker
        // colour is enough.
        for (x in 0 until tile.width) for (y in 0 until tile.height) if (near(tile.getPixel(x, y), 0xff44bb44.toInt(), 24)) n++
        assertTrue("crosshair drawn", n > 0)
    }

    @Test
    fun aMapThumbnailIsCentredOnItsPoint() {
        val layer = TiledMapLayer().apply {
            initialize(ctx, TiledMapLayer.LayerParams("http://127.0.0.1:9/", "snap", "Snap", ".png", 0, 5), null)
        }
        // at zoom 1 the four tiles meet at 0/0; each cached tile has its own colour
        val root = StorageHelper.getCacheRootDir(ctx)
        // A different colour for each tile lets each quadrant of the thumbnail be traced back to
        // its tile.
        val colours = mapOf((0 to 0) to Color.RED, (1 to 0) to Color.GREEN, (0 to 1) to Color.BLUE, (1 to 1) to Color.YELLOW)
        for ((xy, c) in colours) writeTile(File(root, "tilecache/${layer.localCacheName}/1/${xy.first}/${xy.second}.png"), c)
        var done = false
        val thumbs = ThumbnailProvider(ctx) { _, _ -> done = true }
        val shape = MapSnapshotRenderer.ShapeType.Circular
        // A 128 px circular thumbnail; the first request returns null and starts rendering.
        assertTrue(thumbs.mapPartThumbnail(ctx, layer, GeoPoint(0.0, 0.0), 1, ImageView(ctx), 0, shape, 128) == null)
        // The wait is asserted, so a render that never calls back fails here rather than at the !!
        // below.
        assertTrue(com.miberen.mapapp.layers.TaskServiceSupport.waitFor { done })
        val thumb = thumbs.mapPartThumbnail(ctx, layer, GeoPoint(0.0, 0.0), 1, ImageView(ctx), 0, shape, 128)!!
        // Pixel 32,32 lies about 45 px from the middle 64,64, inside a circle filling the 128 px
        // square, and it belongs to the upper left tile 0/0.
        assertTrue("north-west tile up left", near(thumb.getPixel(32, 32), Color.RED))
        assertTrue("south-east tile down right", near(thumb.getPixel(96, 96), Color.YELLOW))
    }

    @Test
    fun theRecordingIsDrawnAsLiveTrackAndGrowsWithEachPoint() {
        app.layers.reopenStores()
        // two points the recorder stored for the track being recorded
        val repo = TrackRepository.get(ctx)
        for ((lat, lon) in listOf(10.0 to -95.0, 14.0 to -89.0)) {
            // Stores two fixes stamped with the current time in the repository.
            repo.addPoint(Location("gps").apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() }, 0f, 0f)
        }
        val view = mapView(ctx, tmp.newFolder("c"), localLayer(), 14.0, -89.0, 3)
        val overlays = OverlayManager(ctx, view)
        assertEquals(0, countNot(loaded(view), tile))
        // the service's state says a track is being recorded (bit 128)
        overlays.updateTrackingStatus(128)
        // The count for the first two points is the baseline for the extension check.
        val drawn = countNot(drawUntil(view) { countNot(it, tile) > 20 }, tile)
        assertTrue("recorded track drawn", drawn > 20)
        // a newly recorded point extends the line
        overlays.addRoutePoint(GeoPoint(18.0, -80.0))
        assertTrue("track extended", countNot(drawUntil(view) { countNot(it, tile) > drawn + 20 }, tile) > drawn + 20)
        // the recording stops, and the next one is drawn again
        overlays.updateTrackingStatus(0)
        // Status 0 must hide the track completely, leaving no differing samples.
        assertEquals("stopped track hidden", 0, countNot(drawUntil(view) { countNot(it, tile) == 0 }, tile))
        overlays.updateTrackingStatus(128)
        // Setting bit 128 again must bring a drawn track back after the hide.
        assertTrue("second recording drawn", countNot(drawUntil(view) { countNot(it, tile) > 20 }, tile) > 20)
    }

    @Test
    fun waypointsAreDrawnWithTheirOwnIcons() {
        val view = mapView(ctx, tmp.newFolder("c"), localLayer(), 0.0, 0.0, 3)
        val overlays = OverlayManager(ctx, view)
        assertEquals(0, countNot(loaded(view), tile))
        // Two waypoints on the equator, 20 degrees west and east of the centre, each with its own
        // icon.
        val icons = listOf(-20.0 to IconFactory.IconCategoryValue.WAYPOINT_RED, 20.0 to IconFactory.IconCategoryValue.WAYPOINT_YELLOW)
        (overlays.getOverlay(2) as WaypointOverlay).setWaypoints(icons.map { (lon, icon) ->
            Waypoint("w$lon", 0.0, lon, 0L).apply { index = icon.id }
        })
        // At zoom 3 the world is 2048 px wide, so 20 degrees is about 114 px and the points fall
        // near x 14 and x 242, both inside the view.
        val bmp = drawUntil(view) { countNot(it, tile) > 40 }
        for ((lon, icon) in icons) {
            // the pin stands on the point: the middle of the icon lies half its height above it
            val own = BitmapFactory.decodeResource(ctx.resources, IconFactory(ctx).getSymbol(icon)!!.drawableId)
            // The !! fails the test if the point cannot be converted to a view pixel.
            val p = view.geoToPixel(GeoPoint(0.0, lon), FloatPoint())!!
            val shown = bmp.getPixel(p.x.toInt(), p.y.toInt() - own.height / 2)
            assertTrue("$icon shown", near(shown, own.getPixel(own.width / 2, own.height / 2), 24))
        }
    }
}
