package app.wms

import com.miberen.mapapp.ProjTransformer
import projection.Projection

class WmsTileUrlBuilderConfig(
    wmsVersion: WmsVersion,
    getMapUrl: String,
    crsType: Int,
    layerNames: String?,
    imgFormat: String,
    style: String?
) {

    companion object {

        /**
         * Factory method to create an instance.
         *
         * @param wmsVersionString The WMS-version (e.g. "1.1.1" or "1.3.0").
         * @param getMapUrl        The WMS GetMap base URL e.g.
         * "http://example.example.com/service?".
         * @param crsType          The CRS's code.
         * @param layerNames       The comma separated layer-names.
         * @param imgFormat        The image format (e.g. "image/png" or "image/jpg").
         * @param style            The style.
         */
        fun create(
            wmsVersionString: String,
            getMapUrl: String,
            crsType: Int,
            layerNames: String?,
            imgFormat: String,
            style: String?
        ): WmsTileUrlBuilderConfig {
            // Any string other than exactly "1.3.0" yields V1_1_1, including "1.3" and unknown
            // versions.
            return WmsTileUrlBuilderConfig(
                when (wmsVersionString) {
                    "1.3.0" -> WmsVersion.V1_3_0
                    else -> WmsVersion.V1_1_1
                },
                getMapUrl,
                crsType,
                layerNames,
                imgFormat,
                style
            )
        }
    }

    val version = wmsVersion

    val baseUrl = getMapUrl

    val crsCode = crsType

    var format = imgFormat

    val style = style

    /**
     * Only spaces are percent-encoded, e.g. "roads, rivers" becomes "roads,%20rivers". A null
     * layerNames gives an empty LAYERS value.
     */
    val layers = layerNames?.replace(" ", "%20") ?: ""

    var exceptions: String? = null

    var transparent = false

    /**
     * The default is the provider's allParams order. It does not match paramOrder, so the provider
     * adds "?" or "&" to the base URL itself.
     */
    var params: Array<WmsTileUrlProvider.WmsParam> = WmsTileUrlProvider.getAllParams()

    var coordinateOrder: AxisOrder = AxisOrder.XY

    var suffix: String? = null

    /**
     * Sets the WIDTH and HEIGHT of every tile and the tile grid used for the bounding box.
     */
    var tileSize: Int = 256

    var projection: Projection? = null

    /**
     * The provider calls this from its constructor, so these values must be set before the
     * provider is built.
     */
    fun validate() {
        if (baseUrl.isBlank()) {
            throw IllegalArgumentException("service base must not be blank !!")
        }
        if (format.isBlank()) {
            throw IllegalArgumentException("image format must be given !!")
        }
        // 432623857 is tiled with a web mercator projection, so it needs no extra projection
        if (projection == null && !ProjTransformer.isWebMercator(crsCode) && crsCode != 432623857) {
            throw IllegalArgumentException("For CRS != 3857 a map tile projection must be given !!")
        }
    }
}
