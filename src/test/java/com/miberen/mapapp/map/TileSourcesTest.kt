/*
 * Checks how the app's tile layers build tile addresses and whether they draw: URL schemes from
 * the source factory, layers that take their host from the tile server preference, a layer that
 * marks tiles outside its area, and a WMS layer. The drawing tests start a local tile server that
 * answers with one colour, render a map view and sample its centre pixel until it shows that
 * colour. A server's request log then proves which paths the map asked for. JUnit makes a new
 * instance per test, so the listener's counts start empty in each test.
 */
package com.miberen.mapapp.map

import android.app.Application
import android.content.Context
import android.graphics.Color
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.miberen.mapapp.AtlBingTileCacheInfo
import com.miberen.mapapp.AtlTileCacheInfo
import com.miberen.mapapp.CentralAmericaTopoTileCacheInfo
import com.miberen.mapapp.CustomWMSTiledMapLayer
import app.track.BoundingBox
import app.track.SrsBounds
import com.miberen.mapapp.TileFileInfo
import com.miberen.mapapp.TileServerResolver
import com.miberen.mapapp.TileSourceFactory
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.stub.LocalTileServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.Locale

/**
 * The app's tile layers: URL schemes, the tile server setting, the out-of-bounds tile.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class TileSourcesTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val ctx: Context
        get() = RuntimeEnvironment.getApplication()

    /**
     * Counts successful layer loads and keeps each error code, for the assertions after
     * onLoadLayer.
     */
    private val listener = object : TiledMapLayer.LayerListener {
        var initialized = 0
        val errors = ArrayList<TiledMapLayer.LayerListener.LayerErrorCode>()
        override fun onLayerInitialized(layer: TiledMapLayer, message: String?) { initialized++ }
        override fun onLayerError(layer: TiledMapLayer, errCode: TiledMapLayer.LayerListener.LayerErrorCode, message: String?) { errors += errCode }
    }

    @Test
    fun urlSchemesAddressTheTile() {
        assertEquals("http://h/3/4/2.png", TileSourceFactory.createTileSource("osm", "http://h", ".png").getTileUrl(4, 2, 3))
        // TMS counts rows from the bottom
        assertEquals("http://h/3/4/5.png", TileSourceFactory.createTileSource("tms", "http://h/", ".png").getTileUrl(4, 2, 3))
        // The tms scheme flips the row: zoom 3 has 8 rows, so y=2 becomes 8-1-2=5.
        assertEquals("http://h/3/2/4", TileSourceFactory.createTileSource("zyx", "http://h/").getTileUrl(4, 2, 3))
        // The zyx scheme puts the row before the column and adds no extension; the google scheme
        // passes x, y and z as query parameters.
        assertEquals("http://h/?x=4&y=2&z=3", TileSourceFactory.createTileSource("google", "http://h/?").getTileUrl(4, 2, 3))
        // Bing quad key: x=3, y=5 at level 3
        assertEquals("http://h/213", TileSourceFactory.createTileSource("bing", "http://h/").getTileUrl(3, 5, 3))
    }

    @Test
    fun settingPointsResolvedLayersAtThisMachineAndTheMapDrawsThem() {
        val server = LocalTileServer(Color.MAGENTA).start()
        try {
            // commit writes at once, so the layers loaded next already resolve their host to the
            // stub server.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(TileServerResolver.PREF_TILE_SERVER, server.baseUrl).commit()
            val osm = AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo()
            osm.onLoadLayer(ctx, listener)
            assertEquals(1, listener.initialized)
            // x=1, y=2, zoom 3 gives the path /osm/3/1/2 under the server's base address.
            assertEquals(server.baseUrl + "/osm/3/1/2", osm.getTileUrl(1, 2, 3))

            val bing = AtlBingTileCacheInfo.BRoadTC()
            bing.onLoadLayer(ctx, listener)
            val loc = Locale.getDefault()
            // The Bing road layer uses the same quad key 213 as above and adds mkt from the
            // default locale's language and country.
            assertEquals(server.baseUrl + "/brd/213?mkt=${loc.language}-${loc.country}", bing.getTileUrl(3, 5, 3))

            val view = mapView(ctx, tmp.newFolder("root"), osm, 10.0, 10.0, 3)
            // The predicate and the assertion after it test the same centre pixel, so a bitmap
            // that never turns magenta fails the test.
            val bmp = drawUntil(view) { near(it.getPixel(128, 128), Color.MAGENTA) }
            assertTrue(near(bmp.getPixel(128, 128), Color.MAGENTA))
            // The request log shows that the drawn pixels came from zoom 3 tiles fetched from the
            // stub server.
            assertTrue(server.requests.any { it.startsWith("/osm/3/") })
        } finally {
            server.stop()
        }
    }

    @Test
    fun tilesOutsideTheLayerBoundsShowTheOutOfBoundsTile() {
        val layer = CentralAmericaTopoTileCacheInfo()
        layer.attachContext(ctx)
        // Zoom 8 tile over Europe: outside Central America, no address, one shared cache key
        val outside = TileFileInfo(layer, 135, 86, 8)
        assertNull(outside.url)
        assertEquals("AtlTopoCntrloob", outside.cacheKey)

        val view = mapView(ctx, tmp.newFolder("root"), layer, 50.0, 10.0, 8)
        // The out-of-bounds tile is expected to draw as light grey, 0xE0 in each channel.
        val oob = Color.rgb(0xE0, 0xE0, 0xE0)
        val bmp = drawUntil(view) { near(it.getPixel(128, 128), oob) }
        assertTrue(near(bmp.getPixel(128, 128), oob))
    }

    @Test
    fun wmsLayerAsksForTheTileBoxAndIsDrawn() {
        val server = LocalTileServer(Color.YELLOW).start()
        try {
            // The SrsBounds below are the Web Mercator (EPSG:3857) extent of ±20037508.34 metres
            // on each axis.
            val world = BoundingBox(85.0, 180.0, -85.0, -180.0)
            val extra = CustomWMSTiledMapLayer.WmsExtra("1.1.1", 3857, server.baseUrl + "/wms?request=GetCapabilities",
                server.baseUrl + "/wms?", "base", "", "image/png",
                SrsBounds(-20037508.34, -20037508.34, 20037508.34, 20037508.34, 3857), world)
            val layer = CustomWMSTiledMapLayer()
            layer.initialize(ctx, CustomWMSTiledMapLayer.WmsInitConfig(extra, "wms", "Wms", ".png", 0, 18), null)
            // Tile x=0, y=0 at zoom 1; the URL must be a GetMap request to the layer's map address
            // that names EPSG:3857 and carries a BBOX.
            val url = layer.getTileUrl(0, 0, 1)!!
            assertTrue(url, url.startsWith(server.baseUrl + "/wms?"))
            assertTrue(url, url.contains("REQUEST=GetMap", ignoreCase = true) && url.contains("EPSG:3857") && url.contains("BBOX=", ignoreCase = true))

            val view = mapView(ctx, tmp.newFolder("root"), layer, 0.0, 0.0, 1)
            val bmp = drawUntil(view) { near(it.getPixel(128, 128), Color.YELLOW) }
            assertTrue(near(bmp.getPixel(128, 128), Color.YELLOW))
            // The log must hold a GetMap request, which shows the map view fetched through the WMS
            // layer's URL.
            assertTrue(server.requests.any { it.contains("GetMap", ignoreCase = true) })
        } finally {
            server.stop()
        }
    }
}
