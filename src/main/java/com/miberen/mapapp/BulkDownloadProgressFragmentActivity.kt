package com.miberen.mapapp

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import app.layers.BulkDownloadStore
import app.layers.LayerManager
import app.lrt.LongRunningTaskClient

/**
 * Shows the progress of the offline area download in [BulkDownloadFragment].
 *
 * Extra "toStart_blDlInfo" (a [BulkDownloadStore.BulkDownloadInfo] with layer, bbox, zoom range and
 * scale) starts a new download, extra "toRestart_blDlInfoId" downloads a stored area again. Without
 * either the screen shows the download that is already running.
 */
class BulkDownloadProgressFragmentActivity : BaseActivity(), LongRunningTaskClient.ConnectionCallback {

    private var client: LongRunningTaskClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return

        if (intent.hasExtra("toStart_blDlInfo") || intent.hasExtra("toRestart_blDlInfoId")) {
            // The fragment attaches to the running task, so it is added once the task was started.
            client = LongRunningTaskClient(this, null, this)
        } else {
            showProgressFragment()
        }
    }

    override fun onConnected() {
        val task = createTask()
        if (task == null) {
            Toast.makeText(this, R.string.task_not_started, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        if (client?.runWithMessage(this, supportFragmentManager, task) == 1) {
            showProgressFragment()
        }
    }

    private fun createTask(): CacheMapBBoxLongRunningTask? {
        val store = BulkDownloadStore.get(this)
        if (intent.hasExtra("toRestart_blDlInfoId")) {
            val info = store.getDownload(intent.getLongExtra("toRestart_blDlInfoId", -1L)) ?: return null
            val layer = store.findMapLayer(this, info) ?: return null
            val bbox = info.bbox ?: return null
            return CacheMapBBoxLongRunningTask(this, layer, bbox, info.fromZoom, info.toZoom, info.baseScale, info.id)
        }

        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("toStart_blDlInfo", BulkDownloadStore.BulkDownloadInfo::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("toStart_blDlInfo")
        } ?: return null
        val layer = LayerManager.getInstance(this).getLayer(this, info.tcId) ?: return null
        val bbox = info.bbox ?: return null
        return CacheMapBBoxLongRunningTask(this, layer, bbox, info.fromZoom, info.toZoom, info.baseScale)
    }

    private fun showProgressFragment() {
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, BulkDownloadFragment())
            .commitAllowingStateLoss()
    }

    override fun onDestroy() {
        client?.unbind()
        super.onDestroy()
    }
}
