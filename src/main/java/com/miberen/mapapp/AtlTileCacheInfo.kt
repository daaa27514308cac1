/*
 * Describes online tile layers whose server address is resolved when the layer loads. onLoadLayer
 * hands the work to a TileServerResolver, and the callbacks onTileServerResolved or
 * onTileServerResolveFailed then build a TileSource from the resolved URL. buildTileUrl passes
 * tile coordinates to that source, so until one exists it yields null and getTileUrl yields an
 * empty string. The nested classes configure concrete base maps and overlays, adding info items,
 * info views, URL suffixes, zoom limits or their own TileSource construction.
 */
package com.miberen.mapapp

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.geo.AppLog
import app.geo.HtmlText

/**
 * Base data holder for used online tile cache information.
 *
 * Provide cache name, min, max zoom level, http request uri
 *
 */
open class AtlTileCacheInfo(
    labelResId: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoomLevel: Int,
    cacheable: Boolean,
    isTiledOverlay: Boolean,
    atlId: String,
    private val fallbackBaseUrl: String?
) : TiledMapLayer("", labelResId, localCacheName, imgFileExt, maxZoomLevel, 256, cacheable, isTiledOverlay), IAtlTileCacheInfo {

    /**
     * Set only by the resolver callbacks below; while it is null, buildTileUrl returns null.
     */
    var tileSource: TileSource? = null

    /**
     * Shorter form for sources that have a fallback URL; these layers are always cacheable and
     * never an overlay.
     */
    constructor(
        labelResId: Int,
        localCacheName: String,
        imgFileExt: String,
        maxZoomLevel: Int,
        atlId: String,
        fallbackUrl: String?
    ) : this(labelResId, localCacheName, imgFileExt, maxZoomLevel, true, atlId, fallbackUrl)

    /**
     * Form without the overlay flag, so the layer is never an overlay, and the fallback URL
     * defaults to null.
     */
    constructor(
        labelResId: Int,
        localCacheName: String,
        imgFileExt: String,
        maxZoomLevel: Int,
        cacheable: Boolean,
        atlId: String,
        fallbackBaseUrl: String? = null
    ) : this(labelResId, localCacheName, imgFileExt, maxZoomLevel, cacheable, false, atlId, fallbackBaseUrl)

    /**
     * Receives this layer together with the id and the fallback URL, and later supplies
     * resolvedUrl and resolvedSuffix.
     */
    private val tileSourceConfig = TileServerResolver(this, atlId, fallbackBaseUrl)

    /**
     * Reports ready from the start; whether server resolution has finished is reported separately
     * by isResolved.
     */
    override var isReady: Boolean = true

    /**
     * Turns a missing URL into an empty string for callers that need a non-null value.
     */
    override fun getTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String {
        return computeTileUrl(tileX, tileY, zoomLevel) ?: ""
    }

    /**
     * Null whenever no tile source has been built yet.
     */
    override fun buildTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return tileSource?.getTileUrl(tx, ty, zoomLevel)
    }

    override fun isResolved(): Boolean {
        // Only says that resolution is no longer pending, not that it produced a URL.
        return !tileSourceConfig.isPending
    }

    override fun onLoadLayer(ctx: Context, callback: TiledMapLayer.LayerListener): Boolean {
        // The resolver is given the context and the listener, and its Boolean result is returned
        // unchanged.
        return tileSourceConfig.resolve(ctx, callback)
    }

    /**
     * Lets subclasses read the resolved URL and suffix when they build their own TileSource.
     */
    protected val config: TileServerResolver
        get() = tileSourceConfig

    /**
     * The URL suffix the tile server resolver returned with the base URL, or "".
     */
    protected val urlSuffix: String
        get() = tileSourceConfig.resolvedSuffix ?: ""

    /**
     * On a tile download error: recreate the tile source if a resolved base URL is available.
     */
    override fun onTileServerResolveFailed(errMsg: String?) {
        // Without a non-blank resolved URL the current tileSource is kept as it is, which may
        // still be null.
        val resolvedUrl = tileSourceConfig.resolvedUrl
        if (!resolvedUrl.isNullOrBlank()) {
            tileSource = createTileSource()
        }
    }

    override fun onTileServerResolved() {
        // Builds a new source on each successful resolution, replacing any earlier one.
        tileSource = createTileSource()
    }

    /**
     * Overload your own TileSource here for special sources.
     */
    protected open fun createTileSource(): TileSource? {
        // A resolved URL wins over the fallback. For example, AtlHillshadingOverlay has no
        // fallback, so it only gets a source once the resolver supplies a URL.
        val baseUrl = tileSourceConfig.resolvedUrl ?: fallbackBaseUrl
        return if (baseUrl != null) {
            // Always uses the "osm" source type, whichever layer calls it.
            TileSourceFactory.createTileSource(
                "osm",
                baseUrl
            )
        } else {
            AppLog.debugLog("AtlTileCacheInfo: baseURL is null !!!")
            null
        }
    }

    // Known tile servers

    open class AtlOSMMapnikTileCacheInfo : AtlTileCacheInfo(
        R.string.osm_mapnik,
        "OsmMapnik",
        ".png",
        18,
        true,
        false,
        "osm",
        "http://203.0.113.10/osm/"
    ) {

        /**
         * Shared by the info item and by the terms link in the info view.
         */
        private val copyrightUrl = "https://openstreetmap.org/copyright"

        override fun getInfoItems(ctx: Context): List<@JvmSuppressWildcards TileOverlayInfo> {
            return listOf(
                TileOverlayInfo.DescriptionItem(
                    ctx.getString(R.string.osm_copyright),
                    copyrightUrl
                )
            )
        }

        override fun createInfoView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View {
            // The attribution text and the terms link are filled in here in code rather than taken
            // from the layout.
            val view = inflater.inflate(R.layout.osm_tile_cache_info, container, false)

            val tvAttribution = view.findViewById<TextView>(R.id.tv_attribution)
            tvAttribution.text = "\u00A9 OpenStreetMap"

            val tvCopyrightLink = view.findViewById<TextView>(R.id.tv_copyright_link)

            val sbCopyright = "<a href=\"" + copyrightUrl + "\">(Terms)</a>"
            tvCopyrightLink.text = HtmlText.fromHtml2(sbCopyright)
            tvCopyrightLink.isClickable = true
            // Without this movement method the anchor is displayed, but tapping it does nothing.
            tvCopyrightLink.movementMethod = LinkMovementMethod.getInstance()

            return view
        }

        override fun buildTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
            // The resolver's URL suffix goes after the complete tile URL from the source; when no
            // suffix was resolved, nothing is added.
            val base = super.buildTileUrl(tx, ty, zoomLevel) ?: return null
            return base + urlSuffix
        }
    }

    class AtlOpenSeaMapTiledOverlayCacheInfo : AtlTileCacheInfo(
        R.string.openseamap,
        "OpenSeaMap",
        ".png",
        17,
        true,
        true,
        "oseam",
        "http://t1.openseamap.org/seamark/"
    ) {

        /**
         * Shown only from zoom 11 up to its max of 17, and marked transparent because it is drawn
         * as an overlay.
         */
        init {
            minZoom = 11
            isTransparent = true
        }

        override fun getInfoItems(ctx: Context): List<@JvmSuppressWildcards TileOverlayInfo> {
            return listOf(TileOverlayInfo.LinkItem("http://map.openseamap.org/legend.php?page=harbour"))
        }

        override fun buildTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
            // Handles the suffix the same way as the Mapnik layer, appending it after the source's
            // tile URL.
            val base = super.buildTileUrl(tx, ty, zoomLevel) ?: return null
            val sb = StringBuilder(base)
            sb.append(urlSuffix)
            return sb.toString()
        }
    }

    class OutdoorsTCInfo :
        KeyedTileCacheInfo(R.string.tf_outdoors, "TfOutdoors", 18, "tfOutd", "https://tile.thunderforest.com/outdoors") {

        override fun getInfoItems(ctx: Context): List<@JvmSuppressWildcards TileOverlayInfo> {
            return listOf(TileOverlayInfo.DescriptionItem(ctx.getString(R.string.tf_outdoors_info)))
        }
    }

    class LandscapeTCInfo :
        KeyedTileCacheInfo(R.string.tf_landscape, "TFLandscape", 18, "tfLS", "https://tile.thunderforest.com/landscape/") {

        override fun getInfoItems(ctx: Context): List<@JvmSuppressWildcards TileOverlayInfo> {
            return listOf(TileOverlayInfo.DescriptionItem(ctx.getString(R.string.tf_landscape_info)))
        }
    }

    /**
     * Fixed to PNG tiles, cacheable and non-overlay; subclasses only choose the label, cache name,
     * max zoom, id and fallback URL.
     */
    open class KeyedTileCacheInfo protected constructor(
        labelResId: Int,
        localCacheName: String,
        maxZoom: Int,
        atlId: String,
        fallbackUrl: String
    ) :
        AtlTileCacheInfo(
            labelResId,
            localCacheName,
            ".png",
            maxZoom,
            true,
            false,
            atlId,
            fallbackUrl
        ) {

        /**
         * Decodes the embedded encoded string with Base64Utils. On a DecodeException the error is
         * logged and an empty string is returned instead.
         */
        private fun loadApiKey(): String {
            val encKeyV1 = "WB8HEVAIBgYCExZURQtQEwtZTl0NEl4IQgkPRw1YTlhZQltaR1cPQQwNFwo="
            return try {
                Base64Utils.decode(encKeyV1, "XOR_KEY_PLACEHOLDER")
            } catch (e: Base64Utils.DecodeException) {
                AppLog.logErrorTag(e)
                ""
            }
        }

        override fun createTileSource(): TileSource? {
            // Unlike the base class, this path never falls back to fallbackUrl: without a resolved
            // URL no source is built.
            if (config.resolvedUrl != null)
                // The decoded value is passed as the second argument to the OSM tile source.
                return BaseTileSource.OsmTileSource(config.resolvedUrl!!, loadApiKey())

            AppLog.debugLog("AtlTileCacheInfo: baseURL is null !!!")
            return null
        }
    }

    /**
     * Thunderforest OpenCycleMap
     */
    class OCMTCInfo :
        KeyedTileCacheInfo(R.string.opencyclemap, "OpenCycle", 18, "tfOcm", "https://tile.thunderforest.com/cycle") {

        override fun getInfoItems(ctx: Context): List<@JvmSuppressWildcards TileOverlayInfo> {
            return listOf(TileOverlayInfo.DescriptionItem(ctx.getString(R.string.opencyclemap_info)))
        }
    }

    class OpenTopoMapsTileCacheInfo : AtlTileCacheInfo(
        R.string.opentopomap, "OpenTopoMap",
        ".png", 17, "otm", "https://tile.opentopomap.org/"
    ) {

        override fun createTileSource(): TileSource? {
            // Expects a resolved URL by the time it runs, because a null one makes the non-null
            // assertion throw; ".png" goes in the slot where keyed layers pass their decoded
            // value.
            return BaseTileSource.OsmTileSource(config.resolvedUrl!!, ".png")
        }

        override fun getAttribution(ctx: Context): TiledMapLayer.Attribution? {
            return TiledMapLayer.Attribution(R.string.opentopomap_attribution)
        }

        override fun getInfoItems(ctx: Context): List<@JvmSuppressWildcards TileOverlayInfo> {
            // getAttribution above never returns null, so this assertion always holds.
            return listOf(TileOverlayInfo.AnnotationItem(getAttribution(ctx)!!, "https://opentopomap.org/about#verwendung"))
        }
    }

    /**
     * An overlay with no fallback URL, so it depends entirely on the resolver for its base URL.
     */
    class AtlHillshadingOverlay : AtlTileCacheInfo(
        R.string.hillshading,
        "HillshadingV3",
        ".atlp",
        15,
        true,
        true,
        "atlhll",
        null
    )

    class AtlContourLinesOverlay : AtlTileCacheInfo(
        R.string.contour_lines,
        "olConourLines",
        ".atlp",
        14,
        true,
        true,
        "atlOlCl",
        null
    ) {
        /**
         * Together with the max zoom of 14, this limits the contour lines to zoom levels 9 through
         * 14.
         */
        init {
            minZoom = 9
        }
    }
}
