/*
 * Checks that ScreenTileMapView2 draws tiles from each kind of layer: a local tile folder, a tile
 * server with its disk cache and offline mode, an MBTiles file, a user-defined TMS server, an
 * overlay over a base layer and a Mapsforge file rendered to tiles. Each test writes solid-colour
 * tiles or a map file into a temporary folder, initialises a layer and hands it to mapView. Tiles
 * arrive from worker threads, so drawUntil redraws until a chosen pixel nears the expected colour.
 * The server tests read the request log of a LocalTileServer to tell fetched tiles from cached
 * ones.
 */
package com.miberen.mapapp.map

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import app.track.BoundingBox
import com.miberen.mapapp.FileCacheLayer
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.MessageCollector
import com.miberen.mapapp.LocalRenderedTiledMapLayer
import com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo
import app.mapsforge.RenderConfig
import com.miberen.mapapp.R
import com.miberen.mapapp.OobTileLayer
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.stub.LocalTileServer
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The map view draws the tiles of a layer from its source: a local z/x/y folder, a tile server
 * (with the disk cache and the offline mode), an MBTiles file.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class MapLayersTest {

    /**
     * Each test gets a fresh folder that JUnit deletes afterwards, so no tile cache survives
     * between tests.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val ctx: Context
        get() = RuntimeEnvironment.getApplication()

    private val red = Color.RED
    /**
     * The server tests build the tile server with this colour and compare drawn pixels to it
     * through near, within 8 per channel.
     */
    private val green = 0xFF00AA00.toInt()

    @Test
    fun localTileFolderIsDrawn() {
        val dir = tmp.newFolder("tiles")
        // Zoom 1 has 2 by 2 tiles, so x 0..1 and y 0..1 cover the whole world at that level.
        for (x in 0..1) for (y in 0..1) writeTile(File(dir, "1/$x/$y.png"), red)
        val layer = FileCacheLayer()
        val mc = MessageCollector()
        layer.initialize(ctx, TiledMapLayer.LayerParams("", "local", dir.absolutePath, ".png", 0, 5), mc)
        // The collector gathers problems found during initialisation, and none are allowed.
        assertFalse(mc.hasErrors())

        // A 256 px view centred on 0/0 at zoom 1 shows the middle of the 512 px world and cuts
        // into all four tiles; pixel 10,10 falls in tile 0/0.
        val view = mapView(ctx, tmp.newFolder("cache"), layer, 0.0, 0.0, 1)
        // The first draws may come before any tile has loaded; drawUntil retries for up to 10 s,
        // and the asserts then catch a timeout.
        val bmp = drawUntil(view) { near(it.getPixel(128, 128), red) }
        assertTrue(near(bmp.getPixel(128, 128), red))
        assertTrue(near(bmp.getPixel(10, 10), red))
    }

    @Test
    fun serverTilesAreCachedUnderTheCacheRootAndOfflineUsesTheCacheAlone() {
        // The server is stopped in finally, so a failed assert does not leave it running.
        val server = LocalTileServer(green).start()
        try {
            val root = tmp.newFolder("root")
            val online = layerAt(server.baseUrl + "/osm/")
            val view = mapView(ctx, root, online, 0.0, 0.0, 2)
            val bmp = drawUntil(view) { near(it.getPixel(128, 128), green) }
            assertTrue(near(bmp.getPixel(128, 128), green))
            // The request log shows that the green came over the network at zoom 2.
            assertTrue(server.requests.any { it.startsWith("/osm/2/") })
            // the tile around the centre at zoom 2 is x 1..2, y 1..2
            // the file may be written just after the tile is shown
            val cachedFile = File(root, "tilecache/Online/2/1/1.png")
            // Polls in 20 ms steps for up to 5 s, since the write may trail the drawing.
            val until = System.currentTimeMillis() + 5_000
            while (!cachedFile.isFile && System.currentTimeMillis() < until) Thread.sleep(20)
            assertTrue(cachedFile.isFile)

            // offline: cached tiles are shown, nothing is fetched
            val before = server.requests.size
            // A new view and layer over the same cache root, so the green has to come from the
            // files written there.
            val offline = mapView(ctx, root, layerAt(server.baseUrl + "/osm/"), 0.0, 0.0, 2)
            offline.setOffline(true)
            val cached = drawUntil(offline) { near(it.getPixel(128, 128), green) }
            assertTrue(near(cached.getPixel(128, 128), green))
            val other = mapView(ctx, root, layerAt(server.baseUrl + "/osm/"), 0.0, 0.0, 4)
            other.setOffline(true)
            // Zoom 4 was never fetched; because the done check is always false, the view is
            // redrawn for the full 600 ms and has time to issue any request before the count is
            // compared.
            drawUntil(other, 600) { false }
            assertEquals(before, server.requests.size)
        } finally {
            server.stop()
        }
    }

    @Test
    fun mbtilesFileIsDrawn() {
        val file = File(tmp.root, "one.mbtiles")
        // The file declares zoom 1..1 and world bounds; tiles go in below, and the database is
        // closed before the layer opens it.
        val db = mbtilesFile(file, "one", 1, 1, "-180,-85,180,85")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // MBTiles rows count from the bottom, but at zoom 1 both rows are written for each column,
        // so all four tiles exist whichever way the layer flips them.
        for (x in 0..1) for (row in 0..1) {
            db.execSQL("INSERT INTO tiles VALUES (1, ?, ?, ?)", arrayOf<Any>(x, row, png))
        }
        db.close()

        val layer = MBTilesTCInfo()
        val mc = MessageCollector()
        layer.initialize(ctx, OobTileLayer.CachePackConfig(file.absolutePath, BoundingBox(85.0, 180.0, -85.0, -180.0),
            "one", ".png", 1, 1), mc)
        // attachContext comes after initialize and before the view uses the layer.
        layer.attachContext(ctx)
        assertFalse(mc.hasErrors())

        val view = mapView(ctx, tmp.newFolder("cache"), layer, 0.0, 0.0, 1)
        val bmp = drawUntil(view) { near(it.getPixel(128, 128), Color.BLUE) }
        assertTrue(near(bmp.getPixel(128, 128), Color.BLUE))
    }

    @Test
    fun userDefinedTileServerLayerBuildsItsUrlsAndIsDrawn() {
        val server = LocalTileServer(green).start()
        try {
            val layer = CustomTileCacheInfo()
            val box = BoundingBox(60.0, 20.0, 40.0, -10.0)
            layer.configure(ctx, CustomTileCacheInfo.TileCacheParams("TMS", server.baseUrl + "/tms", ".png", "mine", "Mine",
                ".png", box, 0, 18, 256, true, false), null)
            // TMS counts rows from the bottom: y 2 at zoom 3 is row 5
            assertEquals(server.baseUrl + "/tms/3/4/5.png", layer.getTileUrl(4, 2, 3))
            // The third argument of the box passed in, 40, comes back as its south edge.
            assertEquals(40.0, layer.getBoundingBox().south, 1e-9)

            // The centre 50/5 lies between the box's 40 and 60 and between -10 and 20.
            val view = mapView(ctx, tmp.newFolder("root"), layer, 50.0, 5.0, 3)
            val bmp = drawUntil(view) { near(it.getPixel(128, 128), green) }
            assertTrue(near(bmp.getPixel(128, 128), green))
            assertTrue(server.requests.any { it.startsWith("/tms/3/") })
        } finally {
            server.stop()
        }
    }

    /**
     * Network layer whose third parameter, Online, is the folder name the cached tile path above
     * looks in.
     */
    private fun layerAt(url: String): TiledMapLayer = TiledMapLayer().apply {
        initialize(ctx, TiledMapLayer.LayerParams(url, "online", "Online", ".png", 0, 18, 256, true, false), null)
    }

    @Test
    fun anOverlayLayerIsDrawnOverTheBaseLayer() {
        val base = tmp.newFolder("base")
        val top = tmp.newFolder("top")
        for (x in 0..1) for (y in 0..1) writeTile(File(base, "1/$x/$y.png"), red)
        // the overlay covers the western half only
        for (y in 0..1) writeTile(File(top, "1/0/$y.png"), Color.BLUE)
        fun layer(dir: File, name: String) = FileCacheLayer().apply {
            initialize(ctx, TiledMapLayer.LayerParams("", name, dir.absolutePath, ".png", 0, 5), MessageCollector())
        }
        // At zoom 1 on 0/0, the left half of the view is tile column 0, so pixel 64 must show the
        // blue overlay and pixel 192 the red base.
        val view = mapView(ctx, tmp.newFolder("cache"), layer(base, "base"), 0.0, 0.0, 1)
        view.tiledOverlay = layer(top, "top")
        val bmp = drawUntil(view) { near(it.getPixel(64, 128), Color.BLUE) && near(it.getPixel(192, 128), red) }
        assertTrue(near(bmp.getPixel(64, 128), Color.BLUE))
        assertTrue(near(bmp.getPixel(192, 128), red))
    }

    @Test
    fun mapsforgeMapFileIsRenderedToTiles() {
        val file = forestMapFile(File(tmp.root, "forest.map"))
        assertTrue(file.length() < 10_000)
        val layer = MapsforgeTileCacheInfo()
        val cacheRoot = tmp.newFolder("cache")
        // the render configuration as the app stores it: the default theme of the settings' theme list
        val theme = ctx.resources.getStringArray(R.array.assetname_rendertheme)[0]
        // key turns the render configuration into the form the layer params take.
        val config = RenderConfig(ctx).apply { setThemeInfo(RenderConfig.RenderThemeInfo(theme, true)) }.key
        layer.initialize(ctx, LocalRenderedTiledMapLayer.RenderedTileCacheParams(ctx, file.absolutePath, "Forest", cacheRoot,
            "forest", ".png", null, 0, 20, 256, config, null), MessageCollector())
        // the centre of the tile, drawn in the render theme's forest colour
        val centre = tileCentre(68, 120, 8)
        // Centring on the tile's centre puts tile 68/120 under the view's middle pixel at zoom 8.
        val view = mapView(ctx, cacheRoot, layer, centre.latitude, centre.longitude, 8)
        val forest = Color.parseColor("#8dc56c")
        // Rendering a vector map to tiles takes longer than reading PNGs, so the wait is raised to
        // 20 s.
        val bmp = drawUntil(view, 20_000) { near(it.getPixel(128, 128), forest) }
        // The failure message is the drawn pixel in hex.
        assertTrue(Integer.toHexString(bmp.getPixel(128, 128)), near(bmp.getPixel(128, 128), forest))
        // the rendered tile is kept under the cache root
        assertTrue(File(cacheRoot, "tilecache/forest/8/68/120.png").isFile)
    }
}
