/*
 * Removes a bulk download in order: its tile files first, then the empty directories left under
 * its cache path, then a tile update for any overlapping download IDs, and last the store entry.
 */
package app.lrt

import android.app.Activity
import app.layers.BulkDownloadStore
import com.miberen.mapapp.R
import java.io.File

class DeleteBulkDownloadTask(
        activity: Activity,
        private val bulkDownloadInfo: BulkDownloadStore.BulkDownloadInfo,
        intersectingIDs: LongArray?
) : CompoundTask(
        activity, "com.miberen.mapapp.lrt.DeleteBulkdownloadTask",
        activity.getString(R.string.delete_cached_data),
        DeleteTilesTask(activity, bulkDownloadInfo, true),
        RemoveEmptyDirsTask(activity, File(bulkDownloadInfo.tcCachePath), true)
) {

    private val store: BulkDownloadStore

    init {
        if (intersectingIDs != null && intersectingIDs.isNotEmpty()) {
            addTask(TileUpdateTask(activity, *intersectingIDs))
        }

        this.store = BulkDownloadStore.getInstance(activity)
    }

    override fun run() {
        super.run()
        // Reached even after a cancel or a failed sub task, because super.run() catches
        // exceptions.
        store.deleteDownload(bulkDownloadInfo.id)
    }

    companion object
}
