/*
 * Renders map tiles locally from a Mapsforge .map vector file. initialize takes the map file path
 * and a RenderConfig from the layer params, and createExporter later turns both into one cached
 * TileRenderer, so initialize has to run first. createOverlayView lets the config's view push
 * changes back: each change re-initializes the cached renderer, advances sourceTimestamp and
 * forwards the event to the config-changed listener. openMapFile does not render anything; it
 * returns a MapFileInfo that reads only the file header for bounds and title and reports problems
 * through its ImportResult.
 */
package com.miberen.mapapp.mapsforge

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.miberen.mapapp.MapFileFormat
import com.miberen.mapapp.TileSourceBase
import com.miberen.mapapp.MessageCollector
import com.miberen.mapapp.ProjTransformer
import com.miberen.mapapp.LocalRenderedTiledMapLayer
import com.miberen.mapapp.ResultHandler
import com.miberen.mapapp.TileExporter
import com.miberen.mapapp.TiledMapLayer
import app.geo.AppLog
import app.mapsforge.RenderConfig
import app.mapsforge.TileRenderer
import app.track.BoundingBox
import java.io.File

class MapsforgeTileCacheInfo : LocalRenderedTiledMapLayer() {

    /**
     * Null until createExporter builds a renderer; after that the same instance is reused. If
     * construction throws, it stays null and a later createExporter call tries again.
     */
    private var tileLayer: TileExporter? = null

    private var renderConfig: RenderConfig? = null
    private var mapFile: File? = null

    init {
        setVectorBased(true)
    }

    /**
     * Starts as ".png"; setImageExtension replaces it, and null is also accepted.
     */
    private var _tileExtension: String? = ".png"

    private val _sourceName = "Mapsforge"

    override fun getSupportedExtensions(): Array<String> = arrayOf(".map")

    override fun getFormatName(): String = _sourceName

    override fun getImageExtension(): String? {
        return _tileExtension
    }

    override var bounds: BoundingBox
        get() = getStoredBoundingBox() ?: BoundingBox.FACTORY.world()
        /**
         * The bounds cannot be set from outside; the getter uses the stored box or the world.
         */
        set(value) {
            //NOP
        }

    /**
     * ctx and projectionRegistry are not used; the returned object catches its own read errors.
     */
    override fun openMapFile(ctx: Context, mapFile: File, projectionRegistry: ProjTransformer): TileSourceBase = MapFileInfo(mapFile)

    /**
     * The render config doubles as the extra overlay, so this is null until initialize has run.
     */
    override val extraOverlay: ResultHandler?
        get() = renderConfig

    override fun setImageExtension(s: String?) {
        _tileExtension = s
    }

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerParams, messageCollector: MessageCollector?) {
        super.initialize(ctx, initConfig, messageCollector)
        // Throws ClassCastException if the params are any other LayerParams type.
        val params = initConfig as LocalRenderedTiledMapLayer.RenderedTileCacheParams

        minZoom = 0
        // A null path leaves mapFile null, which createExporter then rejects.
        this.mapFile = params.vectorMapFilePath?.let { File(it) }

        val renderConfig = RenderConfig(ctx)
        renderConfig.loadState(params.renderConfigJson)
        this.renderConfig = renderConfig

    }

    override fun createExporter(ctx: Context): TileExporter? {
        // Both checks fail when initialize has not run or had no map file path.
        if (mapFile == null) {
            throw IllegalStateException("map file is null!!")
        }
        if (this.renderConfig == null) {
            throw IllegalStateException("renderConfig is null!!")
        }
        // A construction failure is only logged, so this returns null rather than throwing.
        if (tileLayer == null) {
            try {
                this.tileLayer = TileRenderer(ctx, mapFile!!, this.renderConfig!!)
            } catch (e: Exception) {
                AppLog.logError(e)
            }
        }
        return this.tileLayer
    }

    override fun createOverlayView(activity: Activity, inflater: LayoutInflater): View? {
        renderConfig?.setListener(object : ResultHandler.Listener {
            override fun onFileReady(ctx: Context, configNameSuggestion: String) {
                // Nothing is applied before createExporter has created a renderer. The timestamp
                // is set before the new config reaches the renderer.
                tileLayer?.let {
                    sourceTimestamp = System.currentTimeMillis()
                    // The renderer takes the current config again in place; it is not recreated.
                    it.initialize(ctx, renderConfig!!)
                    getConfigChangedListener()?.onFileReady(ctx, configNameSuggestion)
                }
            }

            override fun onFailure(errMsg: String) {
                //NOP
            }
        })
        // Null before initialize, because both the listener and the view depend on renderConfig.
        return renderConfig?.createView(activity, inflater)
    }

    /**
     * Try to read some info from a Mapsforge file.
     */
    private class MapFileInfo(mapFile: File) : TileSourceBase() {

        /**
         * Stays null when the header could not be read; bounds and getTitle then return null.
         */
        private var mapInfo: org.mapsforge.map.reader.header.MapFileInfo? = null

        override fun getPriority(): Int = 12

        override lateinit var overlayData: MapFileFormat.ImportResult

        override val bounds: BoundingBox?
            get() = mapInfo?.let {
                // Arguments go in the order max latitude, max longitude, min latitude, min
                // longitude, i.e. north, east, south, west.
                BoundingBox(
                    it.boundingBox.maxLatitude,
                    it.boundingBox.maxLongitude,
                    it.boundingBox.minLatitude,
                    it.boundingBox.minLongitude
                )
            }

        override fun getTitle(): String? = mapInfo?.comment

        /**
         * No error escapes construction, and every path assigns overlayData, so the lateinit
         * property is always set.
         */
        init {
            try {
                mapInfo = readMapInfo(mapFile)
                // A null header gives a failed result that names the absolute path.
                overlayData = if (mapInfo == null) {
                    MapFileFormat.ImportResult(false, "File info can not be read: ${mapFile.absolutePath}")
                } else {
                    MapFileFormat.ImportResult()
                }
            } catch (e: Exception) {
                // The message may be null, for example when the exception was thrown without one.
                overlayData = MapFileFormat.ImportResult(false, e.message)
            }
        }

        private fun readMapInfo(vectorMapFileOrFolder: File?): org.mapsforge.map.reader.header.MapFileInfo? {
            if (vectorMapFileOrFolder == null) {
                throw IllegalArgumentException("Map file must not be null !!")
            }
            if (!vectorMapFileOrFolder.isFile || !vectorMapFileOrFolder.exists()) {
                throw IllegalArgumentException("Map file is not a file or does not exist !!")
            }

            // The file is opened only to read its header and is closed in the finally block, even
            // if reading throws.
            val mf = org.mapsforge.map.reader.MapFile(vectorMapFileOrFolder)
            return try {
                mf.mapFileInfo
            } finally {
                mf.close()
            }
        }
    }
}
