package de.miberen.tilemapview.tcs

import android.content.Context
import app.track.BoundingBox
import com.miberen.mapapp.MessageCollector
import com.miberen.mapapp.TileSource
import com.miberen.mapapp.TileSourceFactory
import com.miberen.mapapp.TiledMapLayer

/**
 * A tile layer the user adds from a tile server: its tiles come from a URL scheme ("osm",
 * "google", "bing", "zyx", "tms") below a base URL, with an optional suffix.
 */
open class CustomTileCacheInfo : TiledMapLayer() {

    class TileCacheParams(
        val urlScheme: String, baseUrl: String, val urlSuffix: String?, label: String, localCacheName: String,
        fileExtension: String?, val bbox: BoundingBox?, minZoom: Int, maxZoom: Int, tileSize: Int,
        cacheable: Boolean, isOverlay: Boolean
    ) : LayerParams(baseUrl, label, localCacheName, fileExtension, minZoom, maxZoom, tileSize, cacheable, isOverlay)

    lateinit var tileSource: TileSource
        private set

    val burl: String? get() = baseUrl
    val lcName: String? get() = localCacheName
    val imgExt: String? get() = getImageExtension()

    fun defaultLabel(ctx: Context): String = getLabel(ctx)

    override fun initialize(ctx: Context, initConfig: LayerParams, messages: MessageCollector?) {
        super.initialize(ctx, initConfig, messages)
        if (initConfig is TileCacheParams) {
            tileSource = TileSourceFactory.createTileSource(initConfig.urlScheme, initConfig.baseUrl ?: "", initConfig.urlSuffix)
            initConfig.bbox?.let { bounds = it }
        }
    }

    override fun buildTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? =
        if (::tileSource.isInitialized) tileSource.getTileUrl(tx, ty, zoomLevel) else super.buildTileUrl(tx, ty, zoomLevel)
}
