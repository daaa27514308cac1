/*
 * Provides a tile layer that builds WMS tile request URLs from settings kept as JSON. The layer
 * starts flagged as initializing; initialize requires a WmsInitConfig and copies bounds,
 * capabilities URL and layer names from its WmsExtra, then creates the URL provider. Until that
 * happens, getTileUrl yields null because urlBuilder is unset. WmsExtra is written by toJson and
 * read back by fromJson. label and lcName are not part of that JSON. getInfoItems offers a legend
 * only when both a capabilities URL and layer names are known.
 */
package com.miberen.mapapp

import android.content.Context
import app.track.BoundingBox
import app.track.SrsBounds
import org.json.JSONException
import org.json.JSONObject
import app.geo.AppLog
import app.wms.WMSCapsFetchingMapLegend
import app.wms.WmsTileUrlBuilderConfig
import app.wms.WmsTileUrlProvider

/**
 * A generic WMS Tile Layer
 *
 */
open class CustomWMSTiledMapLayer : BaseOobTileLayer() {

    /**
     * Null until initialize runs, so tile URLs are null before then even for tiles inside the
     * bounds.
     */
    var urlBuilder: WmsTileUrlProvider? = null

    private var capsUrl: String? = null
    private var layerNames: String? = null

    /**
     * Backing value for bounds. It starts as BoundingBox.createDefault() and is replaced by the
     * WmsExtra box in initialize.
     */
    private var bbox84 = BoundingBox.createDefault()

    init {
        // Keeps the layer marked not ready until initialize has built urlBuilder.
        setInitializing(true)
    }

    /**
     * Tiles outside bounds get null so no request is built for them; tileSize is passed as both
     * width and height of the requested image.
     */
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return if (isTileInBounds(tx, ty, zoomLevel)) {
            val wmsUrl = urlBuilder?.buildUrl(tx, ty, zoomLevel, tileSize, tileSize)
            AppLog.debugLog("wmsUrl: $wmsUrl")
            wmsUrl
        } else null
    }

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerParams, initOptions: MessageCollector?) {
        // The type check runs before super.initialize, so a wrong config fails before the base
        // layer is set up.
        if (initConfig !is WmsInitConfig) throw IllegalArgumentException("initConfig must be of type WMSTCInitConfig!!")
        super.initialize(ctx, initConfig, initOptions)

        val wmsExtra = initConfig.wmsExtra
        setBaseUrl(initConfig.baseUrl)
        bounds = wmsExtra.bbox84

        val builderConfig = WmsTileUrlBuilderConfig.create(
            wmsExtra.wmsVersion,
            wmsExtra.getMapUrl,
            wmsExtra.crsType,
            wmsExtra.layerNames,
            wmsExtra.imgFormat,
            wmsExtra.styles
        )
        // transparent is not one of create's arguments, so it is copied onto the config
        // afterwards.
        builderConfig.transparent = wmsExtra.transparent
        capsUrl = wmsExtra.capsUrl
        layerNames = wmsExtra.layerNames

        urlBuilder = WmsTileUrlProvider(builderConfig)
        // Cleared only after urlBuilder exists; if any step above throws, the layer stays marked
        // as initializing.
        setInitializing(false)
    }

    override var bounds: BoundingBox
        get() = bbox84
        set(value) {
            bbox84 = value
        }

    override fun getTileLocalPath(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        return super.getTileLocalPath(tileX, tileY, zoomLevel).also { AppLog.debugLog("wmsLocalName: $it") }
    }

    override fun getInfoItems(ctx: Context): List<TileOverlayInfo>? {
        // capsUrl is optional in WmsExtra, so layers imported without it offer no legend.
        if(null == capsUrl) return null
        if(null == layerNames) return null

        // the legend is fetched for the first of the configured layers
        return listOf(
            WMSCapsFetchingMapLegend(capsUrl!!, layerNames!!.split(",").first())
        )
    }

    /**
     * Init parameter
     */
    class WmsInitConfig(
        addWMSExtra: WmsExtra,
        label: String,
        localCacheName: String,
        imgFileExt: String?,
        minZoomLevel: Int,
        maxZoomLevel: Int,
        tileSize: Int = 256,
        isOverlay: Boolean = false) : TiledMapLayer.LayerParams(
        addWMSExtra.getMapUrl,
        label,
        localCacheName,
        imgFileExt,
        minZoomLevel,
        maxZoomLevel,
        tileSize,
        true,
        isOverlay
    ) {
        /**
         * Holds the WMS details; the parent receives only getMapUrl from it, passed as the base
         * URL.
         */
        val wmsExtra = addWMSExtra
    }

    /**
     * Class for serializing the information of imported WMS layers
     */
    class WmsExtra(
        val wmsVersion: String,
        val crsType: Int,
        val capsUrl: String?,
        val getMapUrl: String,
        var layerNames: String,
        val styles: String,
        val imgFormat: String,
        private val projBounds: SrsBounds,
        val bbox84: BoundingBox
    ) : Feature() {

        /**
         * Not a constructor parameter, so it is set after construction; fromJson restores it only
         * when the key is present and leaves false otherwise.
         */
        var transparent: Boolean = false

        /**
         * Name and cache folder chosen for the new layer; kept in the layer's own columns, not in
         * the JSON.
         */
        var label: String? = null
        var lcName: String? = null

        /**
         * capsUrl is written only when non-null; projBounds and bbox84 are stored as strings from
         * toSrsString and toCsv, which fromJson parses back.
         */
        override fun toJson(): String {
            val json = JSONObject()

            json.put("wmsVersion", wmsVersion)
            json.put("crsType", crsType)
            capsUrl?.let { json.put("capsUrl", it) }
            json.put("getMapUrl", getMapUrl)
            json.put("layerNames", layerNames)
            json.put("styles", styles)
            json.put("imgFormat", imgFormat)
            json.put("transparent", transparent)
            json.put("projBounds", projBounds.toSrsString())
            json.put("bbox84", bbox84.toCsv())

            return json.toString()
        }

        companion object {

            /**
             * Returns null for null input, malformed JSON, any of the five checked keys missing,
             * or projBounds that SrsBounds.PARSER rejects; missing styles becomes "" and missing
             * capsUrl becomes null.
             */
            fun fromJson(jsonString: String?): WmsExtra? {
                if(null == jsonString) return null

                var obj: JSONObject
                val extra: WmsExtra?

                try {
                    obj = JSONObject(jsonString)
                    if (obj.has("wmsVersion").not()) return null
                    if (obj.has("crsType").not()) return null
                    if (obj.has("layerNames").not()) return null
                    if (obj.has("getMapUrl").not()) return null
                    if (obj.has("imgFormat").not()) return null
                    // getString throws JSONException when projBounds is absent, and the catch
                    // below turns that into null; the same holds for bbox84 further down.
                    val projBounds = SrsBounds.PARSER.parse(obj.getString("projBounds")) ?: return null

                    extra = WmsExtra(
                        wmsVersion = obj.getString("wmsVersion"),
                        crsType = obj.getInt("crsType"),
                        capsUrl = if(obj.has("capsUrl")) obj.getString("capsUrl") else null,
                        getMapUrl = obj.getString("getMapUrl"),
                        layerNames = obj.getString("layerNames"),
                        styles = if(obj.has("styles")) obj.getString("styles") else "",
                        imgFormat = obj.getString("imgFormat"),
                        projBounds = projBounds,
                        bbox84 = BoundingBox.FACTORY.parse(obj.getString("bbox84"))
                    )
                    if (obj.has("transparent")) {
                        extra.transparent = obj.getBoolean("transparent")
                    }

                } catch (e: JSONException) {
                    // Also reached when a value has the wrong type, such as a non-numeric crsType.
                    AppLog.logError(e)
                    return null
                }

                return extra
            }

        }
    }
}
