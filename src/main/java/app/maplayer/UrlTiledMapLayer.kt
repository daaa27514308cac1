/*
 * Map layer whose tile URLs come from a Bing tile source created in initialize from the configured
 * base URL. Until initialize runs, getTileUrl returns null.
 */
package app.maplayer

import android.content.Context
import com.miberen.mapapp.BaseTileSource
import com.miberen.mapapp.MessageCollector
import com.miberen.mapapp.TiledMapLayer

/**
 * Layer that loads its tiles from an url-based service.
 */
open class UrlTiledMapLayer : TiledMapLayer() {

    private var tileSource: BaseTileSource.BingTileSource? = null

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? = tileSource?.getTileUrl(tx, ty, zoomLevel)

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerParams, layerConfig: MessageCollector?) {
        super.initialize(ctx, initConfig, layerConfig)

        // A missing base URL becomes an empty string.
        tileSource = BaseTileSource.BingTileSource(initConfig.baseUrl ?: "", "?g=1062", appendLangAttr = false)
    }
}
