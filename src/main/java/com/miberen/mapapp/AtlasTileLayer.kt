/*
 * Serves tile URLs for an atlas layer whose server address is found at load time. onLoadLayer
 * hands the work to a TileServerResolver built with this layer, and its result callbacks build the
 * URL source that getTileUrl then uses.
 */
package com.miberen.mapapp

import android.content.Context

/**
 * Base class for atlas tile layers.
 *
 * @param atlId the atlas ID.
 * @param fallbackUrl optional fallback URL.
 */
abstract class AtlasTileLayer(
    labelResId: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoomLevel: Int,
    atlId: String,
    fallbackUrl: String? = null) :
    BaseOobTileLayer("", labelResId, localCacheName, imgFileExt, maxZoomLevel), IAtlTileCacheInfo {

    private var urlProvider: TileSource? = null
    private var atlasEnabled = true
    private val atlasResolver = TileServerResolver(this, atlId, fallbackUrl)

    /**
     * Returns null for tiles outside the layer bounds, and for every tile while no URL source has
     * been built yet.
     */
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return if (urlProvider != null && isTileInBounds(
                tx,
                ty,
                zoomLevel,
            )
        ) {
            urlProvider!!.getTileUrl(tx, ty, zoomLevel)
        } else null
    }

    override fun isResolved(): Boolean = !atlasResolver.isPending

    override fun onLoadLayer(ctx: Context, callback: TiledMapLayer.LayerListener) =
        atlasResolver.resolve(ctx, callback)

    override fun onTileServerResolved() {
        urlProvider = createUrlProvider()
    }

    protected open fun createUrlProvider(): TileSource =
        TileSourceFactory.createTileSource("osm", atlasResolver.resolvedUrl!!)

    /**
     * A failed resolve still builds a URL source when the resolver holds a non-blank URL. With a
     * null or blank URL, urlProvider stays as it was.
     */
    override fun onTileServerResolveFailed(errMsg: String?) {
        atlasResolver.resolvedUrl?.let {
            if (!it.isBlank()) {
                urlProvider = createUrlProvider()
            }
        }
    }
}
