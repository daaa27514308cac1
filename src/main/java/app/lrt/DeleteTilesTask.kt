/*
 * Deletes the cached tile files of one bulk download. TileWalker visits every tile in the
 * download's bounding box and zoom range, and the matching file is removed. Run on its own, the
 * task reports percent progress and finishes through the service; as a sub task of a CompoundTask
 * it makes no service calls.
 */
package app.lrt

import android.app.Activity
import android.content.Context
import app.geo.TileWalker
import app.layers.BulkDownloadStore
import com.miberen.mapapp.R
import java.io.File

/**
 * @property bulkDownloadInfo The [BulkDownloadStore.BulkDownloadInfo] data object.
 * @param subTask Set to `true` if this task is a sub task from a [CompoundTask].
 */
class DeleteTilesTask(
        activity: Activity, private val bulkDownloadInfo: BulkDownloadStore.BulkDownloadInfo,
        private val subTask: Boolean
) : LongRunningTask(activity) {

    private var lastPercent = 0

    private var deletedCount = 0L

    override fun run() {
        // Without a bounding box the task returns at once, without setting isRunning or finishing.
        val bbox = bulkDownloadInfo.bbox ?: return

        isRunning = true
        val tileWalker = TileWalker()
        // A sub task skips the count, since the count only feeds the percent, which a sub task
        // never reports.
        val countTiles = if (subTask)
            1L
        else
            tileWalker.countTiles(bbox, bulkDownloadInfo.fromZoom, bulkDownloadInfo.toZoom, bulkDownloadInfo.tileSize)

        if (!subTask) {
            taskService.setTaskMax(this, 100L)
        }

        tileWalker.forEachTile(bbox, bulkDownloadInfo.fromZoom, bulkDownloadInfo.toZoom, object : TileWalker.TileVisitor {
            override fun isCancelled(): Boolean = this@DeleteTilesTask.isCancelled

            override fun onTile(x: Long, y: Long, zoom: Int) {
                // For a cache path /tiles/osm, zoom 12, x 2200, y 1343 and fileExt .png this
                // builds /tiles/osm/12/2200/1343.png, then adds fileSfx if set. The slash is added
                // only when the path lacks one.
                val sb = StringBuilder(bulkDownloadInfo.tcCachePath!!)
                if (!bulkDownloadInfo.tcCachePath!!.endsWith("/")) {
                    sb.append("/")
                }
                sb.append(zoom).append("/").append(x).append("/").append(y)
                sb.append(bulkDownloadInfo.fileExt)
                if (bulkDownloadInfo.fileSfx != null) {
                    sb.append(bulkDownloadInfo.fileSfx!!)
                }
                val tilePath = sb.toString()
                val f = File(tilePath)
                if (f.exists()) {
                    f.delete()
                    // Counts every tile file found, whether or not delete() succeeded.
                    deletedCount++
                    if (!subTask) {
                        // The percent is an integer rounded down: with 2000 tiles, 19 deletions
                        // give 0 and 20 give 1. Tiles without a file are never counted, so the
                        // value can stay below 100.
                        val currentPercent = (deletedCount * 100 / countTiles).toInt()
                        // Reporting only on a change limits updates to one per percent. Since
                        // lastPercent starts at 0, 0% is never reported.
                        if (currentPercent != lastPercent) {
                            taskService.reportProgress(this@DeleteTilesTask, currentPercent.toLong(),
                                    appContext.getString(R.string.deleting_0, "$deletedCount / $countTiles"))
                            lastPercent = currentPercent
                        }
                    }
                }
            }

            override fun onZoomLevel(zoom: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {
            }

            override fun onFinish() {
                if (!subTask) {
                    taskService.finishTask(this@DeleteTilesTask, R.string.finished, true)
                }
                // isRunning is cleared here in the walker's finish callback, not after forEachTile
                // returns.
                isRunning = false
            }
        })
    }

    override fun getDescription(ctx: Context): String {
        return ctx.getString(R.string.deleting_0, "…")
    }

}
