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
import org.mapsforge.core.util.MercatorProjection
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

    @get:Rule
    val tmp = TemporaryFolder()

    private val ctx: Context
        get() = RuntimeEnvironment.getApplication()

    private val red = Color.RED
    private val green = 0xFF00AA00.toInt()

    @Test
    fun localTileFolderIsDrawn() {
        val dir = tmp.newFolder("tiles")
        for (x in 0..1) for (y in 0..1) writeTile(File(dir, "1/$x/$y.png"), red)
        val layer = FileCacheLayer()
        val mc = MessageCollector()
        layer.initialize(ctx, TiledMapLayer.LayerParams("", "local", dir.absolutePath, ".png", 0, 5), mc)
        assertFalse(mc.hasErrors())

        val view = mapView(ctx, tmp.newFolder("cache"), layer, 0.0, 0.0, 1)
        val bmp = drawUntil(view) { near(it.getPixel(128, 128), red) }
        assertTrue(near(bmp.getPixel(128, 128), red))
        assertTrue(near(bmp.getPixel(10, 10), red))
    }

    @Test
    fun serverTilesAreCachedUnderTheCacheRootAndOfflineUsesTheCacheAlone() {
        val server = LocalTileServer(green).start()
        try {
            val root = tmp.newFolder("root")
            val online = layerAt(server.baseUrl + "/osm/")
            val view = mapView(ctx, root, online, 0.0, 0.0, 2)
            val bmp = drawUntil(view) { near(it.getPixel(128, 128), green) }
            assertTrue(near(bmp.getPixel(128, 128), green))
            assertTrue(server.requests.any { it.startsWith("/osm/2/") })
            // the tile around the centre at zoom 2 is x 1..2, y 1..2
            // the file may be written just after the tile is shown
            val cachedFile = File(root, "tilecache/Online/2/1/1.png")
            val until = System.currentTimeMillis() + 5_000
            while (!cachedFile.isFile && System.currentTimeMillis() < until) Thread.sleep(20)
            assertTrue(cachedFile.isFile)

            // offline: cached tiles are shown, nothing is fetched
            val before = server.requests.size
            val offline = mapView(ctx, root, layerAt(server.baseUrl + "/osm/"), 0.0, 0.0, 2)
            offline.setOffline(true)
            val cached = drawUntil(offline) { near(it.getPixel(128, 128), green) }
            assertTrue(near(cached.getPixel(128, 128), green))
            val other = mapView(ctx, root, layerAt(server.baseUrl + "/osm/"), 0.0, 0.0, 4)
            other.setOffline(true)
            drawUntil(other, 600) { false }
            assertEquals(before, server.requests.size)
        } finally {
            server.stop()
        }
    }

    @Test
    fun mbtilesFileIsDrawn() {
        val file = File(tmp.root, "one.mbtiles")
        val db = mbtilesFile(file, "one", 1, 1, "-180,-85,180,85")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        for (x in 0..1) for (row in 0..1) {
            db.execSQL("INSERT INTO tiles VALUES (1, ?, ?, ?)", arrayOf<Any>(x, row, png))
        }
        db.close()

        val layer = MBTilesTCInfo()
        val mc = MessageCollector()
        layer.initialize(ctx, OobTileLayer.CachePackConfig(file.absolutePath, BoundingBox(85.0, 180.0, -85.0, -180.0),
            "one", ".png", 1, 1), mc)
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
            assertEquals(40.0, layer.getBoundingBox().south, 1e-9)

            val view = mapView(ctx, tmp.newFolder("root"), layer, 50.0, 5.0, 3)
            val bmp = drawUntil(view) { near(it.getPixel(128, 128), green) }
            assertTrue(near(bmp.getPixel(128, 128), green))
            assertTrue(server.requests.any { it.startsWith("/tms/3/") })
        } finally {
            server.stop()
        }
    }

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
        val view = mapView(ctx, tmp.newFolder("cache"), layer(base, "base"), 0.0, 0.0, 1)
        view.tiledOverlay = layer(top, "top")
        val bmp = drawUntil(view) { near(it.getPixel(64, 128), Color.BLUE) && near(it.getPixel(192, 128), red) }
        assertTrue(near(bmp.getPixel(64, 128), Color.BLUE))
        assertTrue(near(bmp.getPixel(192, 128), red))
    }

    /** Big-endian fields and Mapsforge's variable-length numbers and strings. */
    private class MapBytes : ByteArrayOutputStream() {
        fun int(v: Int) = repeat(4) { write(v ushr (24 - 8 * it)) }
        fun long(v: Long) = repeat(8) { write((v ushr (56 - 8 * it)).toInt()) }
        fun short(v: Int) { write(v ushr 8); write(v) }
        fun vu(v: Int) { var x = v; while (x > 0x7f) { write(x and 0x7f or 0x80); x = x ushr 7 }; write(x) }
        fun vs(v: Int) { var x = Math.abs(v); while (x > 0x3f) { write(x and 0x7f or 0x80); x = x ushr 7 }; write(x or (if (v < 0) 0x40 else 0)) }
        fun str(t: String) { val b = t.toByteArray(); vu(b.size); write(b) }
    }

    /**
     * A Mapsforge map file (format 3) of the zoom-8 tile x/y: one sub-file for zooms 0 to 20 with a
     * single block, holding one forest area a little larger than the tile.
     */
    private fun forestMapFile(file: File, x: Int, y: Int): File {
        fun micro(d: Double) = Math.round(d * 1e6).toInt()
        val n = micro(MercatorProjection.tileYToLatitude(y.toLong(), 8)); val s = micro(MercatorProjection.tileYToLatitude(y + 1L, 8))
        val w = micro(MercatorProjection.tileXToLongitude(x.toLong(), 8)); val e = micro(MercatorProjection.tileXToLongitude(x + 1L, 8))
        val way = MapBytes().apply {
            short(0xffff); write(0x51); vu(0); write(0) // all sub-tiles; layer 0, tag 0; no name, single delta
            val h = n - s + 2000; val wd = e - w + 2000
            vu(1); vu(5); vs(1000); vs(-1000) // one block of five nodes, from the block's top-left corner
            for ((dLat, dLon) in listOf(-h to 0, 0 to wd, h to 0, 0 to -wd)) { vs(dLat); vs(dLon) }
        }.toByteArray()
        val block = MapBytes().apply {
            for (z in 0..20) { vu(0); vu(if (z == 0) 1 else 0) } // POIs and ways per zoom level
            vu(0); vu(way.size); write(way)
        }.toByteArray()
        val start = 20 + 4 + 87L
        val fileSize = start + 5 + block.size
        val out = MapBytes().apply {
            write("mapsforge binary OSM".toByteArray()); int(87); int(3); long(fileSize); long(System.currentTimeMillis())
            int(s + 1000); int(w + 1000); int(n - 1000); int(e - 1000); short(256); str("Mercator"); write(0)
            short(0); short(1); str("landuse=forest")
            write(1); write(8); write(0); write(20); long(start); long(5L + block.size)
            write(ByteArray(4)); write(5) // the index: the block starts after the index's 5 bytes
            write(block)
        }
        file.writeBytes(out.toByteArray())
        return file
    }

    @Test
    fun mapsforgeMapFileIsRenderedToTiles() {
        val file = forestMapFile(File(tmp.root, "forest.map"), 68, 120)
        assertTrue(file.length() < 10_000)
        val layer = MapsforgeTileCacheInfo()
        val cacheRoot = tmp.newFolder("cache")
        layer.initialize(ctx, LocalRenderedTiledMapLayer.RenderedTileCacheParams(ctx, file.absolutePath, "Forest", cacheRoot,
            "forest", ".png", null, 0, 20, 256, null, null), MessageCollector())
        // the centre of the tile, drawn in the render theme's forest colour
        val lat = (MercatorProjection.tileYToLatitude(120, 8) + MercatorProjection.tileYToLatitude(121, 8)) / 2
        val lon = (MercatorProjection.tileXToLongitude(68, 8) + MercatorProjection.tileXToLongitude(69, 8)) / 2
        val view = mapView(ctx, cacheRoot, layer, lat, lon, 8)
        val forest = Color.parseColor("#8dc56c")
        val bmp = drawUntil(view, 20_000) { near(it.getPixel(128, 128), forest) }
        assertTrue(Integer.toHexString(bmp.getPixel(128, 128)), near(bmp.getPixel(128, 128), forest))
        // the rendered tile is kept under the cache root
        assertTrue(File(cacheRoot, "tilecache/forest/8/68/120.png").isFile)
    }
}
