package com.miberen.mapapp.mapsforge

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.miberen.mapapp.MapFileFormat
import com.miberen.mapapp.MapItem
import com.miberen.mapapp.MessageCollector
import com.miberen.mapapp.ProjTransformer
import com.miberen.mapapp.RenderedTileCacheLayer
import com.miberen.mapapp.ResultHandler
import com.miberen.mapapp.TileOverlay
import com.miberen.mapapp.TiledMapLayer
import app.geo.AppLog
import app.mapsforge.RenderConfig
import app.mapsforge.TileRenderer
import app.track.BoundingBox
import java.io.File

/**
 * Layer for Mapsforge ".map" vector files. Tiles come from a TileRenderer, which is built on first
 * request and then reused.
 */
class MapsforgeTileCacheInfo : RenderedTileCacheLayer() {

    private var tileLayer: TileOverlay? = null

    private var renderConfig: RenderConfig? = null
    private var mapFile: File? = null

    init {
        setVectorBased(true)
    }

    private var _tileExtension: String? = ".png"

    private val _sourceName = "Mapsforge"

    override val supportedExtensions: Array<String> = arrayOf(".map")

    override val formatName: String
        get() = _sourceName

    override fun getImageExtension(): String? {
        return _tileExtension
    }

    override fun getBoundingBox(): BoundingBox {
        // With no stored bounding box, the layer claims the whole world.
        return getStoredBoundingBox() ?: BoundingBox.FACTORY.world()
    }

    override fun openMapFile(ctx: Context, mapFile: File, projectionRegistry: ProjTransformer): MapItem = MapFileInfo(mapFile)

    override fun getConfigHandler(): ResultHandler? {
        return renderConfig
    }

    override fun setImageExtension(s: String?) {
        _tileExtension = s
    }

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerParams, y: MessageCollector?) {
        super.initialize(ctx, initConfig, y)
        // Throws ClassCastException if the params are not RenderedTileCacheParams.
        val params = initConfig as RenderedTileCacheLayer.RenderedTileCacheParams

        setMinZoom(0)
        this.mapFile = params.getMapFile()

        val renderConfig = RenderConfig(ctx)
        renderConfig.applySettings(params.getRenderSettings())
        this.renderConfig = renderConfig

    }

    /**
     * Both checks throw, so this must run after initialize. If building the renderer fails, the
     * error is logged and null is returned, and the next call tries again.
     */
    override fun getTileOverlay(ctx: Context): TileOverlay? {
        if (getMapFile() == null) {
            throw IllegalStateException("map file is null!!")
        }
        if (this.renderConfig == null) {
            throw IllegalStateException("renderConfig is null!!")
        }
        if (tileLayer == null) {
            try {
                this.tileLayer = TileRenderer(ctx, getMapFile()!!, this.renderConfig!!)
            } catch (e: Exception) {
                AppLog.logError(e)
            }
        }
        return this.tileLayer
    }

    /**
     * The bounds cannot be set from outside; getBoundingBox uses the stored box or the world.
     */
    override fun setBoundingBox(value: BoundingBox) {
        //NOP
    }

    override fun createConfigView(activity: Activity, inflater: LayoutInflater): View? {
        renderConfig?.setListener(object : ResultHandler.Listener {
            override fun onFileReady(ctx: Context, configNameSuggestion: String) {
                // Nothing is applied before getTileOverlay has created a renderer. The timestamp
                // is set before the new config reaches the renderer.
                tileLayer?.let {
                    setTileCacheClearedOnAreaChanged(System.currentTimeMillis())
                    it.applyConfig(ctx, renderConfig!!)
                    resultListener?.onFileReady(ctx, configNameSuggestion)
                }
            }

            // Failures are ignored; the renderer keeps its current config.
            override fun onFailure(errMsg: String) {
                //NOP
            }
        })
        return renderConfig?.createView(activity, inflater)
    }

    /**
     * Try to read some info from a Mapsforge file.
     */
    private class MapFileInfo(mapFile: File) : MapItem() {

        private var mapInfo: x5.c_2? = null

        override val priority: Int
            get() = 12

        /**
         * Every path in init assigns this, including the catch, so reading it never hits an
         * uninitialized lateinit.
         */
        override lateinit var status: MapFileFormat.ImportResult

        override fun getBounds(): BoundingBox? {
            return mapInfo?.let {
                BoundingBox(
                    it.a.a,
                    it.a.d,
                    it.a.g,
                    it.a.i
                )
            }
        }

        override val title: String?
            get() = mapInfo?.k

        init {
            try {
                mapInfo = readMapInfo(mapFile)
                status = if (mapInfo == null) {
                    MapFileFormat.ImportResult(false, "File info can not be read: ${mapFile.absolutePath}")
                } else {
                    MapFileFormat.ImportResult()
                }
            } catch (e: Exception) {
                status = MapFileFormat.ImportResult(false, e.message)
            }
        }

        private fun readMapInfo(vectorMapFileOrFolder: File?): x5.c_2? {
            if (vectorMapFileOrFolder == null) {
                throw IllegalArgumentException("Map file must not be null !!")
            }
            // A directory or missing path throws here; init's catch turns that into a failed
            // status holding the message.
            if (!vectorMapFileOrFolder.isFile || !vectorMapFileOrFolder.exists()) {
                throw IllegalArgumentException("Map file is not a file or does not exist !!")
            }

            return w5.d_2(vectorMapFileOrFolder).k()
        }
    }
}
