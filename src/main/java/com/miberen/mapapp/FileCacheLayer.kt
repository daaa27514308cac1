/*
 * Serves map tiles from a local folder instead of the network. The layer starts disabled, with no
 * base URL and 256-pixel tiles. initialize turns it on only when the config gives a base path, and
 * then marks it local-only with online access off. Tile paths for getTileLocalPath and for the
 * file handed to each TileFileLoadTask both come from one TileSource built from that path and the
 * configured file extension.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.TileSource
import app.geo.TileUrlProvider
import java.io.File

/**
 * Tile layer for files in a filesystem cache.
 */
class FileCacheLayer : TiledMapLayer() {

    private lateinit var localPathBuilder: TileSource
    private var tilesAvailable = true

    init {
        setBaseUrl(null)
        tileSize = 256
        setDisabled(true)
    }

    /**
     * Needs a successful initialize with a non-null basePath first; otherwise reading the lateinit
     * localPathBuilder throws.
     */
    private fun buildLocalPath(tileX: Long, tileY: Long, zoomLevel: Int): String {
        return localPathBuilder.getTileUrl(tileX, tileY, zoomLevel)
    }

    override fun getTileLocalPath(tileX: Long, tileY: Long, zoomLevel: Int): String {
        return buildLocalPath(tileX, tileY, zoomLevel)
    }

    fun getAlternateTileUrl(tx: Long, ty: Long, zoom: Int): String? = null

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerParams, messageCollector: MessageCollector?) {
        super.initialize(ctx, initConfig, messageCollector)
        val localPath = initConfig.basePath
        if (localPath != null) {
            val localDir = File(localPath)

            // A missing folder is only reported; setup continues and the layer is still enabled.
            if (!localDir.exists()) {
                messageCollector?.addError(
                    "An error occurred",
                    "The given dir " + localDir.absolutePath + " does not exist!"
                )
            }

            setLocalCacheRootPath(localPath)
            setLocalOnly(true)
            setOnlineAccess(false)
            val sb = StringBuilder(localPath)
            // Ensures the prefix ends in a separator, so "/sdcard/tiles" becomes "/sdcard/tiles/",
            // while a path already ending in / or \ is left unchanged.
            if (!localPath.endsWith("\\") && !localPath.endsWith("/")) {
                sb.append("/")
            }
            localPathBuilder = TileSource.SimpleTileSource(sb.toString(), initConfig.fileExtension)
            setDisabled(false)
        } else {
            messageCollector?.addError("An error occurred", "The path to the cache is not set!")
        }
    }

    override val isTilesAvailable: Boolean
        get() = tilesAvailable

    override fun createTileLoader(tile: TileFileInfo): TileJob {
        val tileFile = File(buildLocalPath(tile.tileX, tile.tileY, tile.zoomLevel))
        return TileFileLoadTask(tile, tileFile)
    }

    override val supportsDownload: Boolean
        get() = false

    fun getAlternateTilePath(tileX: Long, tileY: Long, zoomLevel: Int): String? = null
}
