package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.track.BoundingBox
import projection.Projection
import java.io.File

/**
 * Base class of the tiled map layers: a tile source addressed by x, y and zoom level, with its
 * zoom range, tile size, cache name and image extension. Tiles are fetched from [getTileUrl] and
 * kept in the tile cache under [localCacheName].
 */
open class TiledMapLayer() {

    constructor(baseUrl: String?, labelResId: Int, localCacheName: String?, imgFileExt: String?, maxZoomLevel: Int) : this() {
        this.baseUrl = baseUrl
        this.labelResId = labelResId
        this.localCacheName = localCacheName
        this.imgFileExt = imgFileExt
        this.maxZoom = maxZoomLevel
    }

    constructor(baseUrl: String?, labelResId: Int, localCacheName: String?, imgFileExt: String?, maxZoomLevel: Int,
                tileSize: Int, cacheable: Boolean, isOverlay: Boolean) :
            this(baseUrl, labelResId, localCacheName, imgFileExt, maxZoomLevel) {
        this.tileSize = tileSize
        this.isCacheable = cacheable
        this.isOverlay = isOverlay
    }

    /** The unique id of the layer row in the layer database, -1 if unknown. */
    var id: Long = -1

    val layerId: Long
        get() = id

    var labelResId: Int = -1
    /** A label given by the user or the layer database; wins over [labelResId]. */
    var label: String? = null

    var baseUrl: String? = null
        private set

    var localCacheName: String? = null
    /** The image file extension of the tiles, with the leading dot, e.g. ".png". */
    var imgFileExt: String? = null

    open var minZoom: Int = 0
    open var maxZoom: Int = 18
    var tileSize: Int = 256

    val minZoomLevel: Int
        get() = minZoom
    val maxZoomLevel: Int
        get() = maxZoom

    var isCacheable: Boolean = true
    var isOverlay: Boolean = false
    var isTransparent: Boolean = false
    var layerType: LayerType = LayerType.BaseLayer
    /** Layer opacity from 0 to 1. */
    var opacity: Float = 1f

    var isInitialized: Boolean = false
        private set
    var isInitializing: Boolean = false
        private set
    var isDisabled: Boolean = false
        private set
    var isLocalOnly: Boolean = false
        private set
    var isOnlineAccess: Boolean = true
        private set
    var isCacheEnabled: Boolean = true
    var isNetworkEnabled: Boolean = true
        private set
    /** The tiles are rendered on this device (from a vector map). */
    var isLocallyRendered: Boolean = false
    var isVectorBased: Boolean = false
        private set
    /** Show the out-of-bounds asset tile for tiles outside the layer bounds. */
    var isOobEnabled: Boolean = true
    /** Root folder of the tile files if the layer keeps them outside the cache root. */
    var localCacheRootPath: String? = null
        private set

    open val isTilesAvailable: Boolean
        get() = true

    open val supportsDownload: Boolean
        get() = isCacheable

    open val hasInfoView: Boolean
        get() = false

    /** The file extensions (lower case, with the dot) of source files this layer reads; null for any. */
    open fun getSupportedExtensions(): Array<String>? = null

    /** The image file extension of the tiles, with the leading dot. */
    open fun getImageExtension(): String? = imgFileExt

    open fun setImageExtension(s: String?) {
        imgFileExt = s
    }

    open fun getRetryPolicy(): RetryPolicy = RetryPolicy.Retry

    /** The EPSG code of the layer's tile projection. */
    open val projectionId: Int
        get() = 3857

    /** The projection of the tiles; null for Web Mercator. */
    open val projection: Projection?
        get() = null

    /** How many levels the layer's zoom levels are above the EPSG:3857 levels. */
    open val zoomLevelOffset: Int
        get() = 0

    /** The pixel offset of tile 0 at the zoom level, for tile grids not starting at the world's edge. */
    open fun getPixelOffsetX(zoomLevel: Int): Int = 0

    open fun getPixelOffsetY(zoomLevel: Int): Int = 0

    /** The layer can deliver tiles. */
    open val isReady: Boolean
        get() = !isDisabled && !isInitializing

    /** Release what the layer holds for drawing; it is set up again on the next use. */
    open fun recycle() {}

    /**
     * Set up the layer from its parameters.
     */
    open fun initialize(ctx: Context, initConfig: LayerParams, messages: MessageCollector?) {
        initConfig.baseUrl?.let { if (it.isNotEmpty() || baseUrl == null) baseUrl = it }
        label = initConfig.label
        initConfig.localCacheName?.let { localCacheName = it }
        initConfig.fileExtension?.let { imgFileExt = it }
        minZoom = initConfig.minZoom
        maxZoom = initConfig.maxZoom
        tileSize = initConfig.tileSize
        isCacheable = initConfig.cacheable
        isOverlay = initConfig.isOverlay
        isInitialized = true
    }

    /**
     * Load what the layer needs before tiles can be shown (e.g. resolve its tile server).
     * The outcome is reported to the callback; true when loading has started or is not needed.
     */
    open fun onLoadLayer(ctx: Context, callback: LayerListener): Boolean = true

    fun setBaseUrl(url: String?) {
        baseUrl = url
    }

    fun setDisabled(disabled: Boolean) {
        isDisabled = disabled
    }

    fun setInitializing(initializing: Boolean) {
        isInitializing = initializing
    }

    fun setLocalOnly(localOnly: Boolean) {
        isLocalOnly = localOnly
    }

    fun setOnlineAccess(online: Boolean) {
        isOnlineAccess = online
    }

    fun setNetworkEnabled(enabled: Boolean) {
        isNetworkEnabled = enabled
    }

    fun setVectorBased(vectorBased: Boolean) {
        isVectorBased = vectorBased
    }

    fun setLocalCacheRootPath(path: String?) {
        localCacheRootPath = path
    }

    /** The label shown for the layer. */
    open fun getLabel(ctx: Context): String =
        label ?: if (labelResId != -1) ctx.getString(labelResId) else (localCacheName ?: "")

    fun getTitle(ctx: Context): String = getLabel(ctx)

    /** The zoom level a map of this layer first opens at. */
    open fun getDefaultZoomLevel(): Int = minZoom

    /** The label a new layer row is stored under (the layer manager's name for [getLabel]). */
    fun defaultLabel(ctx: Context): String = getLabel(ctx)

    /** Short names the layer manager stores the layer's settings under. */
    val burl: String?
        get() = baseUrl
    val lcName: String?
        get() = localCacheName
    val imgExt: String?
        get() = imgFileExt

    /** A longer description of the layer; none unless a layer gives one. */
    open fun getDescription(ctx: Context): String? = null

    /** The layer's coordinate reference system (EPSG code): Web Mercator unless a layer says otherwise. */
    open val crs: Int
        get() = 3857

    /**
     * The URL of the tile, or null if the tile can't be fetched from a server.
     */
    open fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? = computeTileUrl(tx, ty, zoomLevel)

    /**
     * The tile URL from the layer's URL scheme. The default is the z/x/y scheme below the base URL.
     */
    open fun buildTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        val base = baseUrl
        if (base.isNullOrEmpty()) return null
        val sb = StringBuilder(base)
        if (!base.endsWith("/")) sb.append('/')
        sb.append(zoomLevel).append('/').append(tx).append('/').append(ty)
        getImageExtension()?.let { sb.append(it) }
        return sb.toString()
    }

    protected fun computeTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        if (isDisabled || isLocalOnly || !isNetworkEnabled) return null
        return buildTileUrl(tx, ty, zoomLevel)
    }

    /**
     * The key under which the tile is kept in the memory cache, unique over all layers.
     */
    open fun getTileCacheKey(tileX: Long, tileY: Long, zoomLevel: Int): String =
        "${localCacheName ?: id}/$zoomLevel/$tileX/$tileY"

    /**
     * The tile file's path relative to the cache root: `tilecache/<cache name>/<z>/<x>/<y><ext>`
     * (the layer's folder that StorageHelper.getTileCacheFile names), or null if the layer keeps
     * no tiles on disk.
     */
    open fun getTileLocalPath(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        val name = localCacheName ?: return null
        return "tilecache/$name/$zoomLevel/$tileX/$tileY${getImageExtension() ?: ""}"
    }

    protected fun oobTileLocalPath(): String? = localCacheName?.let { "tilecache/$it/oob${getImageExtension() ?: ""}" }

    /**
     * Create the job that loads the tile from its file or source; null if it has none.
     */
    open fun createTileLoader(tile: TileFileInfo): TileJob? = TileBitmapLoader(tile)

    /**
     * Create a runnable that fetches the tile in the download queue, or null to download the
     * tile's URL.
     */
    open fun createTileRequestRunnable(tile: TileFileInfo, queue: TileRequestQueue, callback: MapOperations): TileTask? = null

    /**
     * The renderer used to draw tiles of locally rendered layers into files.
     */
    open fun createExporter(ctx: Context): TileExporter? = null

    open fun supportsMultiThreadedRendering(): Boolean = false

    /** Tiles are stored in the app's cache dir, not below the cache root. */
    open fun isCacheInAppDir(): Boolean = !isCacheable

    /** A cached tile file older than the layer's source is outdated. */
    open fun isOutdated(ctx: Context, file: File): Boolean = false

    open fun requiresCustomSsl(): Boolean = false

    open fun getAttribution(ctx: Context): Attribution? = null

    open fun getAnnotationInfo(ctx: Context): AnnotationInfo? = null

    open fun getInfoItems(ctx: Context): List<@JvmSuppressWildcards TileOverlayInfo>? = null

    /**
     * The view describing the layer's source and terms; by default its attribution as text.
     */
    open fun createInfoView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View? {
        val attribution = getAttribution(ctx) ?: return null
        return TextView(ctx).apply { text = ctx.getString(attribution.annotationResId) }
    }

    fun getAttributionView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View? =
        createInfoView(ctx, container, inflater)

    /** The area the layer has tiles for. */
    open var bounds: BoundingBox = BoundingBox(85.0, 180.0, -85.0, -180.0)

    /** Estimated size of one stored tile in bytes, for download size estimates. */
    open val averageTileSize: Long = 20000L

    override fun toString(): String = "${javaClass.simpleName}[id=$id, cache=$localCacheName]"

    /**
     * The parameters to initialize a layer with.
     */
    open class LayerParams(
        val baseUrl: String?,
        val label: String,
        val localCacheName: String?,
        val fileExtension: String?,
        val minZoom: Int,
        val maxZoom: Int,
        val tileSize: Int = 256,
        val cacheable: Boolean = true,
        val isOverlay: Boolean = false
    ) {
        /** For layers reading local tile folders the cache name holds the folder's path. */
        val basePath: String?
            get() = localCacheName
    }

    /**
     * Receives the outcome of loading a layer.
     */
    interface LayerListener {
        fun onLayerInitialized(layer: TiledMapLayer, message: String?)

        fun onLayerError(layer: TiledMapLayer, errCode: LayerErrorCode, message: String?)

        enum class LayerErrorCode {
            ERR_UNKNOWN,
            ERR_NO_NETWORK_RETRY,
            ERR_NO_TILESERVER_URL_USING_FALLBACK
        }
    }

    /**
     * Ordinals are stored in the layer database's overlay column.
     */
    enum class LayerType {
        BaseLayer,
        Overlay,
        BaseLayerAndOverlay
    }

    enum class RetryPolicy {
        Retry,
        NoRetry
    }

    /**
     * A note about the layer shown to the user, as string resource.
     */
    open class AnnotationInfo(val annotationResId: Int)

    /**
     * The attribution of the layer's source, as string resource.
     */
    class Attribution(resId: Int) : AnnotationInfo(resId)
}
