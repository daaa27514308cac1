package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import app.track.BoundingBox
import app.geo.FileUtils
import java.io.File

/**
 * Base class for tile layers whose tiles are rendered locally from a vector map file.
 */
abstract class LocalRenderedTiledMapLayer protected constructor(oobTileAssetName: String = "tile_oob_black_256.png") :
    BaseOobTileLayer(oobTileAssetName), MapFileFormat {

    var vectorMapFile: File? = null
        private set
    private var bbox: BoundingBox? = null

    private var configChangedListener: ResultHandler.Listener? = null

    /** Receives the render configuration the layer's config panel produces. */
    fun setConfigChangedListener(listener: ResultHandler.Listener?) {
        configChangedListener = listener
    }

    protected fun getConfigChangedListener(): ResultHandler.Listener? = configChangedListener

    /** The render configuration (JSON) the layer was set up with, null if none. */
    var renderConfigJson: String? = null
        protected set

    /** The lowest zoom level offered for a new layer from a map file. */
    open val defaultMinZoom: Int
        get() = minZoom

    /** Release the map file and what the layer holds for drawing. */
    open fun close() {
        recycle()
    }

    var sourceTimestamp: Long = -1

    /** The bounds given when the layer was set up, null if none. */
    fun getStoredBoundingBox(): BoundingBox? = this.bbox

    init {
        isLocallyRendered = true
    }

    /**
     * Return an extra [ResultHandler] if any.
     */
    open val extraOverlay: ResultHandler?
        get() = null

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerParams, messageCollector: MessageCollector?) {
        super.initialize(ctx, initConfig, messageCollector)

        // super.initialize has already run when this throws, so only the base setup is done for a
        // params object of another type.
        if (initConfig !is RenderedTileCacheParams) {
            throw IllegalArgumentException("Init config must be of type LocalRenderedTCInitConfig !")
        }

        val c = initConfig
        vectorMapFile = c.vectorMapFilePath?.let { File(it) }
        renderConfigJson = c.renderConfigJson

        // Missing bounds in the params fall back to the default bounds, so both bbox and the layer
        // bounds are always set after this.
        bbox = c.bounds ?: BoundingBox.FACTORY.getDefault()
        bounds = bbox ?: BoundingBox.FACTORY.getDefault()

        isCacheEnabled = false

        // A missing map file does not stop initialization; it is only reported, and only when a
        // collector is given.
        if (vectorMapFile != null && !vectorMapFile!!.exists() && messageCollector != null) {
            messageCollector.addWarning("File not found", "File ${vectorMapFile!!.absolutePath} could not be found!")
        }
    }

    /**
     * If the source file was changed and the timestamp of the cached tile file is
     * older than that, the cached tile is considered to be outdated.
     */
    override fun isOutdated(ctx: Context, file: File): Boolean {
        // A sourceTimestamp of zero or less, like the default -1, means unknown, so no tile is
        // outdated. With sourceTimestamp 1000 and a tile file modified at 900, the tile is
        // outdated.
        return sourceTimestamp > 0 && file.lastModified() < this.sourceTimestamp
    }

    /**
     * Make sure the selected source file works within this layer.
     *
     * @param ctx The app context.
     * @param vectorMapFile The vector map file.
     * @return `true` if the file exists and its extension is supported (or no extensions are restricted), `false` otherwise.
     */
    fun isSupportedFile(ctx: Context, vectorMapFile: File?): Boolean {
        // Directories and missing files are rejected before the extension is checked.
        if (vectorMapFile == null || !vectorMapFile.exists() || !vectorMapFile.isFile) {
            return false
        }

        val ext = FileUtils.getFileExtension(vectorMapFile)
        if (ext == null) {
            return false
        }

        // A null list means no restriction, so any file with an extension passes.
        val supportedExts = getSupportedExtensions() ?: return true
        // The entries must be lowercase and start with a dot to match; for example, ext "MAP"
        // gives ".map".
        val withDot = ".${ext.lowercase()}"

        return supportedExts.any { it == withDot }
    }

    open fun createOverlayView(activity: Activity, inflater: LayoutInflater): View? = null

    /**
     * Config to initialize the layer.
     * Contains various params to define the layer.
     */
    class RenderedTileCacheParams(
        private val context: Context,
        val vectorMapFilePath: String?,
        label: String,
        cacheRoot: File?,
        lcName: String?,
        imgFExt: String?,
        bounds: BoundingBox?,
        minZoomLevel: Int,
        maxZoomLevel: Int,
        tileSize: Int,
        val renderConfigJson: String?,
        extra: String?
    ) : TiledMapLayer.LayerParams(label, label, lcName, imgFExt, minZoomLevel, maxZoomLevel, tileSize, true, false) {

        private var extraParams: String? = extra
        var tileListener: ProjTransformer? = null
        val bounds: BoundingBox? = bounds
        /** Where to store the cache. */
        val cacheRoot: File? = cacheRoot

        /** The projection registry the map file is read with. */
        fun setDataStore(ds: ProjTransformer?) {
            tileListener = ds
        }
    }

}
