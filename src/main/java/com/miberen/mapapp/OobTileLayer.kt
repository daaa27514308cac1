package com.miberen.mapapp

import android.content.Context
import app.track.BoundingBox

/**
 * Out-Of-Bounds tile layer without network access that shows the out-of-bounds asset tile
 * instead of an error tile, if the requested tile is outside the layer bounds.
 */
abstract class OobTileLayer protected constructor(oobTileAssetName: String = "tile_oob_256.png") :
    BaseOobTileLayer(oobTileAssetName) {

    /**
     * Out-of-bounds checks in the base class read this value, so it must be set before any tile is
     * requested.
     */
    final override var bounds: BoundingBox

    protected var overrideBounds: BoundingBox? = null
        set(value) {
            field = value
            bounds = value ?: BoundingBox.FACTORY.world()
        }

    /**
     * The tiles come from the cache or the out-of-bounds asset and never from the network.
     */
    init {
        isCacheEnabled = true
        setNetworkEnabled(false)

        // overrideBounds is still null here; a subclass that sets it later updates bounds through
        // its setter.
        bounds = overrideBounds ?: BoundingBox.FACTORY.world()
    }

    /**
     * Returning null for the loader, local path and URL means tiles come from the cache or not at
     * all.
     */
    override fun createTileLoader(tile: TileFileInfo): TileJob? = null

    override fun getTileLocalPath(tileX: Long, tileY: Long, zoomLevel: Int): String? = null

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? = null

    override fun onLoadLayer(ctx: Context, callback: TiledMapLayer.LayerListener): Boolean = true

    /** Attach a cache pack (e.g. an offline archive file) to the layer. */
    fun addCachePack(ctx: Context, config: CachePackConfig, messages: MessageCollector?) {
        initialize(ctx, config, messages)
    }

    /**
     * Cache pack configuration.
     *
     * @param cachePackPath path to the cache pack.
     * @param imgExt img file extension.
     * @param tileSize tile size in pixel.
     * @param extra optional extra parameter.
     */
    class CachePackConfig(
        val cachePackPath: String?,
        private val bbox: BoundingBox,
        label: String,
        imgExt: String?,
        zoomFrom: Int,
        zoomTo: Int,
        tileSize: Int = 256,
        private val extra: String? = null) :
        TiledMapLayer.LayerParams("", label, null, imgExt, zoomFrom, zoomTo, tileSize, false, false)

}
