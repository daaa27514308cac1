/*
 * Background job that saves one map tile to a file through an exporter made from the tile's layer,
 * then reports the outcome to the retriever. Code 3 is sent when saveTile returns true, and 4 on
 * false, a null exporter or an exception; nothing is reported once cancelled.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.AppLog
import java.io.File

/**
 * Tile download request wrapper.
 *
 */
internal class TileDownloadTask(
    ctx: Context,
    private val retriever: MapTileRenderExecutor,
    tile: TileFileInfo,
    private val outFile: File,
    private val callback: IndexedItemListener
) : TileTask(tile) {

    /**
     * Created once per task from the tile's layer; a null exporter makes the save count as failed.
     */
    private val tileSource = tile.layer.createExporter(ctx)

    override fun run() {
        try {
            isFinished = true
            val result = tileSource?.saveTile(tile.tileX, tile.tileY, tile.zoomLevel, outFile) ?: false
            if (!isCancelled) {
                retriever.notifyTileFailed(callback, if (result) 3 else 4, tile)
            }
        } catch (e: Exception) {
            AppLog.logError(e)
            if (!isCancelled) {
                retriever.notifyTileFailed(callback, 4, tile)
            }
        } finally {
            // Runs in finally, so the retriever drops the request after success, failure or an
            // exception alike.
            retriever.removeRequest(tile)
            isFinished = false
        }
    }
}
