/*
 * Renders one tile through renderer.saveTile into the file resolved under root. On success, it
 * reports the written file's length. A null file, a false result or an exception reports a tile
 * error instead. Once the task is cancelled, neither callback is called.
 */
package com.miberen.mapapp

import app.geo.AppLog
import java.io.File

/**
 * Renders a tile into its file using the given renderer.
 */
class RenderTileTask(
    tile: TileFileInfo, fRoot: File,
    private val renderer: TileExporter,
    callback: TileDownloader.TileCallback
) : TileDownloader(tile, fRoot, callback) {

    override fun run() {
        try {
            val destFile = tile.resolveFile(root)
            if (destFile != null && (renderer.saveTile(tile.tileX, tile.tileY, tile.zoomLevel, destFile))) {
                if (!isCancelled) {
                    callback.onTileDownloaded(tile, destFile.length().toInt(), fileSize)
                }
                return
            }

            if (!isCancelled) {
                callback.onTileError(tile)
            }
        } catch (e: Exception) {
            AppLog.logErrorTag(e)
            if (!isCancelled) {
                callback.onTileError(tile)
            }
        }
    }
}
