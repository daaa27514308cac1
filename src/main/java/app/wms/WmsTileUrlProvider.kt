/*
 * Turns a WMS configuration into per-tile GetMap URLs for a tile source. The constructor validates
 * the config, builds a fixed query prefix once from the base URL and the ordered parameter list,
 * and resolves the tile projection. Each tile request then computes the tile's bounds into one
 * shared bounds object, formats them as BBOX, and adds WIDTH, HEIGHT and the config suffix to a
 * copy of that prefix. Config fields read only in the constructor (params, format, layers, style,
 * exceptions, transparent, version, crsCode) have no effect once it is built; suffix, tileSize and
 * coordinateOrder are read on every call.
 */
package app.wms

import app.geo.AppDependencies
import app.geo.WmsBboxFormatter
import app.track.SrsBounds
import com.miberen.mapapp.TileSource
import projection.Projection
import projection.ProjectionFactory
import projection.TileBoxCalculator
import projection.WebMercatorProjection

/**
 * Builds WMS GetMap tile URLs from a [WmsTileUrlBuilderConfig].
 */
open class WmsTileUrlProvider(wmsTileUrlBuilderConfig: WmsTileUrlBuilderConfig) : TileSource {

    /**
     * Each entry selects one query parameter; the order of a config's params array decides the
     * order of the parameters in the URL.
     */
    enum class WmsParam {
        Layers,
        Format,
        Service,
        Version,
        Request,
        Styles,
        SRS,
        Exceptions,
        Transparent
    }

    companion object {
        /**
         * The default parameter list and order; getAllParams hands out this same array, not a
         * copy.
         */
        private val allParams = arrayOf(
            WmsParam.Service,
            WmsParam.Request,
            WmsParam.Version,
            WmsParam.SRS,
            WmsParam.Layers,
            WmsParam.Styles,
            WmsParam.Exceptions,
            WmsParam.Format,
            WmsParam.Transparent
        )

        // With this parameter order only a trailing "&" is added to the base URL.
        private val paramOrder = arrayOf(
            WmsParam.Layers,
            WmsParam.Format,
            WmsParam.Service,
            WmsParam.Version,
            WmsParam.Request,
            WmsParam.Styles,
            WmsParam.SRS
        )

        fun getAllParams(): Array<WmsParam> = allParams
    }

    /**
     * The init block reads this config's fields once; later edits to params, format or transparent
     * do not change the URL prefix.
     */
    val config: WmsTileUrlBuilderConfig = wmsTileUrlBuilderConfig

    override val minZoom = 0

    private val bboxCalculator = WmsBboxFormatter()
    private val tileBoxCalculator = TileBoxCalculator()

    /**
     * Reports the configured GetMap base URL as the layer name.
     */
    override val layerName: String
        get() = config.baseUrl
    /**
     * The config suffix, which buildUrlForBBox also appends unchanged to the end of every URL.
     */
    override val attribution: String?
        get() = config.suffix

    private val serviceType = "WMS"
    override val description: String
        get() = serviceType

    private val projection: Projection
    /**
     * Overwritten by every buildUrl call; the URL is built from it before the call returns.
     */
    private val reusableBBox = SrsBounds()
    private val bboxLazy = lazy { AppDependencies() }

    private val urlTemplate: String

    init {
        // Validation runs first, so a blank base URL, a blank format or a missing projection fails
        // with IllegalArgumentException before anything is built.
        config.validate()

        val sb = StringBuilder(config.baseUrl)

        // contentEquals compares elements and their order, so only a params list in exactly the
        // paramOrder sequence takes this branch.
        if (config.params.contentEquals(paramOrder)) {
            if (config.baseUrl.endsWith("&") == false) {
                sb.append("&")
            }
        } else if (config.baseUrl.endsWith("?") == false
            && config.baseUrl.endsWith("&") == false
            && (config.baseUrl.endsWith("/") == false || config.baseUrl.contains("?") == false)
        ) {
            if (config.baseUrl.contains("?") == false) {
                sb.append("?")
            } else {
                sb.append("&")
            }
        }

        // The index goes to appendSeparator, which gives index 0 no separator because the base URL
        // handling above has already ended it with one.
        config.params.forEachIndexed { index, wmsParam ->
            when (wmsParam) {
                WmsParam.Service -> {
                    // The check is case-insensitive, so a base URL that already has "service=WMS"
                    // or "SERVICE=wms" is not given a second one.
                    if (sb.toString().lowercase().contains("service=wms") == false) {
                        appendSeparator(sb, index)
                        sb.append("SERVICE=WMS")
                    }
                }

                WmsParam.Layers -> {
                    appendSeparator(sb, index)
                    sb.append("LAYERS=").append(config.layers)
                }

                WmsParam.Format -> {
                    appendSeparator(sb, index)
                    sb.append("FORMAT=").append(config.format)
                }

                WmsParam.Request -> {
                    appendSeparator(sb, index)
                    sb.append("REQUEST=GetMap")
                }

                WmsParam.Version -> {
                    appendSeparator(sb, index)
                    sb.append("VERSION=").append(config.version.versionString)
                }

                WmsParam.SRS -> {
                    appendSeparator(sb, index)
                    appendSrs(sb)
                }

                WmsParam.Styles -> {
                    appendSeparator(sb, index)
                    sb.append("STYLES=").append(config.style ?: "")
                }

                WmsParam.Exceptions -> {
                    // EXCEPTIONS is written only when set, and TRANSPARENT only when true; all
                    // other parameters are always written, even with an empty value.
                    if (config.exceptions != null) {
                        appendSeparator(sb, index)
                        sb.append("EXCEPTIONS=").append(config.exceptions)
                    }
                }

                WmsParam.Transparent -> {
                    if (config.transparent) {
                        appendSeparator(sb, index)
                        sb.append("transparent=TRUE")
                    }
                }
            }
        }

        this.urlTemplate = sb.toString()

        this.projection = resolveProjection(config)
    }

    private fun appendSeparator(sb: StringBuilder, currParamIdx: Int) {
        if (currParamIdx <= 0) {
            return
        }
        // Searches the whole builder, so "?" is written only while the URL has none yet, and "&"
        // after that.
        sb.append(if (sb.indexOf("?") == -1) "?" else "&")
    }

    /**
     * Appends the "SRS" parameter ("CRS" for WMS 1.3.0).
     */
    private fun appendSrs(sb: StringBuilder) {
        when (config.version) {
            WmsVersion.V1_1_1 -> sb.append("SRS=")
            WmsVersion.V1_3_0 -> sb.append("CRS=")
        }

        // Codes not listed become "EPSG:" plus the number, so 2056 gives "EPSG:2056".
        when (config.crsCode) {
            3857 -> sb.append("EPSG:3857")
            900913 -> sb.append("EPSG:900913")
            102100 -> sb.append("EPSG:102100")
            102113 -> sb.append("EPSG:102113")
            // 432623857: requested in EPSG:4326, tiled with a web mercator projection
            4326, 432623857 -> {
                // In 1.3.0 the geographic CRS is written as "CRS:84" rather than "EPSG:4326".
                if (config.version == WmsVersion.V1_3_0) {
                    sb.append("CRS:84")
                } else {
                    sb.append("EPSG:4326")
                }
            }

            else -> sb.append("EPSG:").append(config.crsCode)
        }
    }

    /**
     * Creates the tile projection for the given CRS code.
     *
     * @param crsType The CRS code.
     */
    private fun createProjection(crsType: Int): Projection {
        if (crsType == 432623857) {
            return WebMercatorProjection()
        }
        // Throws IllegalStateException when the factory returns null for the code.
        return ProjectionFactory.instance.createProjection(crsType)
            ?: throw java.lang.IllegalStateException("No projection found for $crsType")
    }

    private fun resolveProjection(config: WmsTileUrlBuilderConfig): Projection {
        // A projection set on the config takes precedence; a new one is created from the CRS code
        // only when it is null.
        return config.projection ?: createProjection(config.crsCode)
    }

    override fun getTileUrl(tx: Long, ty: Long, z: Int): String {
        // Tiles are square, with both sides taken from config.tileSize, for example 256 by 256.
        return buildUrl(tx, ty, z, config.tileSize, config.tileSize)
    }

    /**
     * Calculates the bounding box for the given tile-coordinates.
     *
     * @param tileX         The x-coordinate of the tile.
     * @param tileY         The y-coordinate of the tile.
     * @param zoom          The zoom-level.
     * @param width         Tile-width.
     * @param height        Tile-height.
     * @param projBBoxReuse The bounding box that receives the result.
     */
    private fun computeBBox(
        tileX: Long, tileY: Long, zoom: Int,
        width: Int, height: Int, projBBoxReuse: SrsBounds
    ): SrsBounds {
        // For the code that is requested in EPSG:4326 but tiled in web mercator, tileBBoxLatLon
        // fills the bounds; other codes use tileBBox. Both use config.tileSize.
        if (config.crsCode == 432623857) {
            tileBoxCalculator.tileBBoxLatLon(
                tileX,
                tileY,
                zoom,
                projection,
                projBBoxReuse,
                config.tileSize
            )
        } else {
            tileBoxCalculator.tileBBox(
                tileX,
                tileY,
                zoom,
                projection,
                projBBoxReuse,
                config.tileSize
            )
        }
        return projBBoxReuse
    }

    /**
     * Append the BBOX-parameter for the URL.
     */
    protected fun appendBBox(sb: StringBuilder, bbox: SrsBounds) {
        // Starts with "&" and so relies on the prefix already having a query part.
        sb.append("&BBOX=")
        val bboxStr = bboxCalculator.formatBbox(bbox, config.coordinateOrder)
        sb.append(bboxStr)
    }

    /**
     * Appends the SIZE-parameters for the URL (only WIDTH and HEIGHT info without "SIZE=").
     */
    fun appendSize(sb: StringBuilder, width: Int, height: Int) {
        // For 256 by 256 this adds "&WIDTH=256&HEIGHT=256".
        sb.append("&WIDTH=$width&HEIGHT=$height")
    }

    /**
     * Builds the URL.
     *
     * @param tileX   The x-coordinate of this tile.
     * @param tileY   The y-coordinate of this tile.
     * @param zoom    The tile's zoom-level.
     * @param width   The width of the tile.
     * @param height  The height of the tile.
     */
    fun buildUrl(tileX: Long, tileY: Long, zoom: Int, width: Int, height: Int): String {
        // Fills the shared reusableBBox in place; buildUrlForBBox then reads it.
        computeBBox(tileX, tileY, zoom, width, height, reusableBBox)
        return buildUrlForBBox(reusableBBox, width, height)
    }

    fun buildUrlForBBox(bbox: SrsBounds, width: Int, height: Int): String {
        // Each call copies the prefix, so the per-tile parameters never change urlTemplate itself.
        val sb = StringBuilder(urlTemplate)
        appendBBox(sb, bbox)
        appendSize(sb, width, height)
        if (attribution != null) {
            sb.append(attribution)
        }
        return sb.toString()
    }
}
