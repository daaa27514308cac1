package de.miberen.tilemapview.tcs

import android.content.Context
import app.track.BoundingBox
import com.miberen.mapapp.BBoxTiledMapLayer
import com.miberen.mapapp.MessageCollector
import com.miberen.mapapp.TileSource
import com.miberen.mapapp.TileSourceFactory
import com.miberen.mapapp.TiledMapLayer

/**
 * A tile server layer the user defined: base URL, URL scheme (osm, google, bing, zyx, tms)
 * and an optional suffix appended after the tile path.
 */
open class CustomTileCacheInfo : TiledMapLayer(), BBoxTiledMapLayer {

    /**
     * The settings of a user-defined tile server layer.
     */
    class TileCacheParams(
        val urlScheme: String,
        baseUrl: String,
        val urlSuffix: String?,
        label: String,
        localCacheName: String?,
        imgExt: String?,
        val bbox: BoundingBox?,
        minZoom: Int,
        maxZoom: Int,
        tileSize: Int,
        cacheable: Boolean,
        isOverlay: Boolean
    ) : TiledMapLayer.LayerParams(baseUrl, label, localCacheName, imgExt, minZoom, maxZoom, tileSize, cacheable, isOverlay)

    /** Builds the tile URLs; set by [initialize]. */
    lateinit var tileSource: TileSource
        private set

    override fun initialize(ctx: Context, initConfig: LayerParams, messages: MessageCollector?) {
        super.initialize(ctx, initConfig, messages)
        val params = initConfig as? TileCacheParams
        val scheme = params?.urlScheme ?: "osm"
        tileSource = TileSourceFactory.createTileSource(scheme.lowercase(), initConfig.baseUrl ?: "", params?.urlSuffix)
        params?.bbox?.let { bounds = it }
    }

    override fun getBoundingBox(): BoundingBox = bounds

    /** Same as [initialize]; the form the layer wizard calls. */
    fun configure(ctx: Context, params: TileCacheParams, messages: MessageCollector?) {
        initialize(ctx, params, messages)
    }

    override fun buildTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        if (!this::tileSource.isInitialized) return null
        return tileSource.getTileUrl(tx, ty, zoomLevel)
    }
}
