/*
 * Decides for each tile whether it falls inside the layer bounds, and for tiles outside swaps
 * normal network and disk handling for one asset bitmap. The cache key, URL, local path and loader
 * overrides all ask isTileInBounds, which converts tile corners to latitude and longitude and
 * tests them against bounds. The out-of-bounds loader reads appContext, so initialize or
 * attachContext must run before createTileLoader sees such a tile.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.res.AssetManager
import android.graphics.BitmapFactory
import app.geo.AppLog
import app.track.BoundingBox
import java.io.IOException

/**
 * Out-Of-Bounds tile layer that shows an asset tile instead of rendering an error tile,
 * if the requested tile is outside the reported layer bounds.
 *
 * @param oobTileAssetName Asset name of the [Bitmap] to be displayed, if the requested
 * tile is out-of-bounds.
 */
abstract class BaseOobTileLayer : TiledMapLayer, BBoxTiledMapLayer {

    protected var oobTileAssetName: String = "tile_oob_256.png"

    protected var appContext: Context? = null
        private set

    /**
     * Get the layer bounds.
     */
    abstract override var bounds: BoundingBox

    open val layerBounds: BoundingBox
        get() = bounds

    /**
     * Scratch objects reused by every intersectsBounds call; each check overwrites them, so
     * overlapping calls would see each other's values.
     */
    private val tileMath = TileMath()
    private val latLonBuffer = DoubleArray(2)
    private val tmpBounds = BoundingBox()

    protected constructor(oobTileAssetName: String = "tile_oob_256.png") {
        this.oobTileAssetName = oobTileAssetName
    }

    protected constructor(baseUrl: String?, labelResId: Int, localCacheName: String, imgFileExt: String, maxZoomLevel: Int) : super(baseUrl, labelResId, localCacheName, imgFileExt, maxZoomLevel)

    fun attachContext(ctx: Context) {
        this.appContext = ctx.applicationContext
    }

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerParams, initOptions: MessageCollector?) {
        super.initialize(ctx, initConfig, initOptions)
        appContext = ctx.applicationContext
    }

    /**
     * Every out-of-bounds tile maps to one key, so the asset tile is cached once: with
     * localCacheName "topo" the key is "topooob", and with null it is "oob".
     */
    override fun getTileCacheKey(tileX: Long, tileY: Long, zoomLevel: Int): String {
        return if (!isTileInBounds(tileX, tileY, zoomLevel)) {
            if (localCacheName == null) "oob" else "${localCacheName}oob"
        } else super.getTileCacheKey(tileX, tileY, zoomLevel)
    }

    /** The area the layer covers; tiles outside it show the out-of-bounds tile. */
    override fun getBoundingBox(): BoundingBox = bounds

    /**
     * A null URL for out-of-bounds tiles keeps them from being fetched over the network.
     */
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return if (!isTileInBounds(tx, ty, zoomLevel)) null else super.getTileUrl(tx, ty, zoomLevel)
    }

    override fun getTileLocalPath(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        return if (!isTileInBounds(tileX, tileY, zoomLevel)) oobTileLocalPath() else super.getTileLocalPath(tileX, tileY, zoomLevel)
    }

    open fun isTileInBounds(tileX: Long, tileY: Long, zoomLevel: Int): Boolean {
        return intersectsBounds(bounds, tileX, tileY, zoomLevel)
    }

    /**
     * Tests corners one by one and stops at the first one inside bbox: the (tileX, tileY) corner,
     * then the (tileX + 1, tileY + 1) corner, then the two mixed corners. If none is inside, a box
     * built from the tile's edges is tested for overlap, which catches a bbox lying wholly within
     * the tile.
     */
    protected fun intersectsBounds(bbox: BoundingBox, tileX: Long, tileY: Long, zoomLevel: Int): Boolean {
        tileToLatLon(tileX, tileY, zoomLevel, latLonBuffer)
        if (bbox.contains(latLonBuffer[0], latLonBuffer[1])) return true

        var yEnd = latLonBuffer[0]
        var xStart = latLonBuffer[1]

        tileToLatLon(tileX + 1, tileY + 1, zoomLevel, latLonBuffer)
        if (bbox.contains(latLonBuffer[0], latLonBuffer[1])) return true

        val yStart = latLonBuffer[0]
        val xEnd = latLonBuffer[1]

        if (bbox.contains(yStart, xStart)) return true
        if (bbox.contains(yEnd, xEnd)) return true

        tmpBounds.set(yEnd, xEnd, yStart, xStart)

        return bbox.intersects(tmpBounds)
    }

    protected fun tileToLatLon(tileX: Long, tileY: Long, zoomLevel: Int, latLonReuse: DoubleArray) {
        latLonReuse[0] = tileMath.tileYToLat(tileY, zoomLevel, tileSize)
        latLonReuse[1] = tileMath.tileXToLon(tileX, zoomLevel, tileSize)
    }

    /**
     * Checks the whole tile that contains the point, so a point just outside bounds still counts
     * as inside when its tile overlaps them.
     */
    open fun isLatLonInBounds(
            lat: Double,
            lon: Double,
            zoomLevel: Int
    ): Boolean {
        val tileX = tileMath.lonToTileX(lon, zoomLevel, tileSize)
        val tileY = tileMath.latToTileY(lat, zoomLevel, tileSize)
        return isTileInBounds(tileX, tileY, zoomLevel)
    }

    /**
     * appContext must already be set here, or the !! throws.
     */
    override fun createTileLoader(tile: TileFileInfo): TileJob? {
        return if (isOobEnabled && !isTileInBounds(tile.tileX, tile.tileY, tile.zoomLevel)) {
            OobTileLoader(appContext!!, tile, oobTileAssetName)
        } else {
            super.createTileLoader(tile)
        }
    }

    class OobTileLoader(
            ctx: Context,
            tile: TileFileInfo,
            private val assetName: String
    ) : TileBitmapLoader(tile) {

        private val assets: AssetManager = ctx.assets

        /**
         * The pending mark is removed in every case. A null bitmap ends with no callback,
         * IOException reports status 2, and OutOfMemoryError clears the memory cache instead of
         * reporting.
         */
        override fun run() {
            AppLog.d("OOB Runnable run() ...")
            try {
                assets.open(assetName).use {
                    val bmp = BitmapFactory.decodeStream(it)
                    if (bmp != null) {
                        fsProvider.putTileBitmap(tile, CachedTile(bmp))
                        fsProvider.notifyCallback(loadCallback, 1, tile)
                    }
                }
            } catch (e: IOException) {
                AppLog.e(e)
                fsProvider.notifyCallback(loadCallback, 2, tile)
            } catch (oom: OutOfMemoryError) {
                AppLog.e(oom)
                fsProvider.clearMemoryCache(loadCallback, tile)
            } finally {
                fsProvider.removePendingTile(tile)
            }
        }
    }
}
