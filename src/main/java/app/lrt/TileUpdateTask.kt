/*
 * Recomputes, for each given bulk download id, how many of its tiles exist in the cache and how
 * much disk space they use. run looks each download up in BulkDownloadStore and finds its map
 * layer. It counts the expected tiles with TileWalker, then walks every tile with a
 * TileCountCallback. The callback tallies present files, missing files and bytes rounded up to the
 * file system block size. When the walk ends, the callback writes these totals back, or deletes
 * the download record if no tile exists. Ids, or layers, that cannot be found are logged and
 * skipped.
 */
package app.lrt

import android.app.Activity
import android.content.Context
import android.os.StatFs

import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.R
import com.miberen.mapapp.TiledMapLayer

import app.geo.AppLog
import app.geo.TileWalker
import app.layers.BulkDownloadStore

import java.io.File

/**
 * Task to update the size of downloaded tiles.
 */
class TileUpdateTask(activity: Activity, vararg blockIds: Long) : LongRunningTask(activity) {

    /**
     * One instance per download, holding that download's running totals.
     */
    private class TileCountCallback(private val layer: TiledMapLayer, private val file: File, private val blockSize: Int,
                                    private val task: TileUpdateTask,
                                    private val blkInfo: BulkDownloadStore.BulkDownloadInfo,
                                    private val tileCount: Long) : TileWalker.TileVisitor {

        private var totalCount: Int = 0
        private var totalBytes: Long = 0L
        private var totalMissing: Int = 0

        override fun onZoomLevel(zoomLevel: Int, minX: Long, minY: Long, maxX: Long, maxY: Long) {}

        override fun onTile(x: Long, y: Long, zoom: Int) {
            // Tiles without a local path are skipped and counted neither as present nor as
            // missing.
            val fileName = layer.getTileLocalPath(x, y, zoom) ?: return
            val tileFile = File(file, fileName)

            if (tileFile.exists()) {
                ++totalCount

                val tFileLen = tileFile.length()
                // Rounds up to whole blocks, with at least one. With blockSize 4096, a 5000-byte
                // file counts 8192 bytes and an empty file counts 4096.
                val tBytes = ((tFileLen + blockSize - 1) / blockSize).toInt().coerceAtLeast(1) * blockSize

                totalBytes += tBytes.toLong()

            } else ++totalMissing
        }

        override fun onFinish() {
            // A download with no tile on disk is removed rather than stored with zero counts.
            if (totalCount > 0) {
                task.tileDb.updateDownload(task.appContext, blkInfo.id, "", layer,
                        blkInfo.fromZoom, blkInfo.toZoom, tileCount, 0L, totalCount.toLong(), totalMissing.toLong(), totalBytes)
            } else {
                task.tileDb.deleteDownload(blkInfo.id)
            }
        }

        /**
         * Hands the owning task's cancel state to the walker.
         */
        override fun isCancelled(): Boolean = task.isCancelled
    }

    private val blockIds = blockIds
    private val tileDb = BulkDownloadStore.getInstance(appContext)

    override fun run() {
        val cacheRootDir = AppUtils.getCacheRootDir(appContext)
        val fs = StatFs(cacheRootDir.absolutePath)
        // Block size of the file system holding the cache root, used for every download in this
        // run.
        val blockSize = fs.blockSize

        val len = blockIds.size
        for (i in 0 until len) {
            val blkInfo = tileDb.getDownload(blockIds[i])
            if (blkInfo == null) {
                AppLog.logMessage("blkInfo is null!")
            } else {
                val tcInfo = tileDb.findMapLayer(appContext, blkInfo)
                if (tcInfo != null) {
                    val tileWalker = TileWalker()
                    // Every found download must have a bounding box. The expected tile count is
                    // passed through unchanged to updateDownload.
                    val tileCount = tileWalker.countTiles(blkInfo.bbox!!, blkInfo.fromZoom,
                            blkInfo.toZoom, blkInfo.tileSize)
                    val visitor = TileCountCallback(tcInfo, cacheRootDir, blockSize, this, blkInfo, tileCount)
                    tileWalker.forEachTile(blkInfo.bbox!!, blkInfo.fromZoom,
                            blkInfo.toZoom, visitor)
                } else {
                    AppLog.logMessage("tcInfo is null!")
                }
            }
        }
        // Run on its own, the task reports its end to the service; as a sub task its compound
        // task does.
        if (isAttached) {
            // The finish message depends on whether the task was cancelled.
            taskService.finishTask(this, if (isCancelled) R.string.cancelled else R.string.finished, true)
        }
    }

    override fun getDescription(context: Context): String {
        return context.getString(R.string.task_update_tile_view)
    }
}
