/*
 * Shows the progress of a running map-tile caching task and lets the user stop or restart it from
 * a single menu item. In onResume a LongRunningTaskClient is created with taskListener. Once it
 * connects, onConnected attaches the running task, which must be a CacheMapBBoxLongRunningTask;
 * otherwise the activity finishes. Task callbacks are posted to rootView and read their counters
 * from currentTask. actionState decides what the menu item does and how it looks. onPause clears
 * the listener and unbinds the client, so updates only arrive between onResume and onPause.
 */
package com.miberen.mapapp

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import app.geo.DeviceUtils
import app.geo.FileUtils
import app.geo.Measure
import app.geo.UnitFormatter

import app.layers.BulkDownloadStore

import app.lrt.ITaskCallback
import app.lrt.LongRunningTask
import app.lrt.LongRunningTaskClient

import com.miberen.mapapp.views.CCirculaProgressView
import com.miberen.mapapp.views.CLabel
import com.miberen.mapapp.views.MultilineCLabel

import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * Fragment to display a bulk-download/cache process
 */
class BulkDownloadFragment : Fragment(), LongRunningTaskClient.ConnectionCallback, TrackChangeListener {

    /**
     * Created anew in every onResume and unbound in onPause. It is null before the first resume,
     * and menu actions that go through it do nothing while it is null.
     */
    private var taskRunner: LongRunningTaskClient? = null

    private lateinit var rootView: View
    private lateinit var bulkDownloadProgressView: BulkDownloadProgressView
    private lateinit var tvDetails: TextView
    private lateinit var dfProgress: CCirculaProgressView
    private lateinit var dfTimeRemain: CLabel
    private lateinit var dfTilesCount: MultilineCLabel
    private lateinit var clTilesLoad: CLabel
    private lateinit var clTilesExisting: CLabel
    private lateinit var clTilesFailed: CLabel
    private lateinit var clBytesLoad: CLabel
    private lateinit var clFreeSpace: CLabel
    private lateinit var clNetSpeed: CLabel

    private lateinit var cacheRoot: File

    /**
     * Set by attachTask. The listener reads every displayed counter from this task rather than
     * from the callback arguments.
     */
    private var currentTask: CacheMapBBoxLongRunningTask? = null

    /**
     * The getter returns a copy of the symbols, so the modified copy has to be assigned back.
     * Forcing '.' makes 1234567 show as "1.234.567" whenever grouping is used.
     */
    private val decimalFormat = (NumberFormat.getInstance() as DecimalFormat).apply {
        decimalFormatSymbols = decimalFormatSymbols.apply {
            groupingSeparator = '.'
        }
    }
    /**
     * This one Measure instance is passed to every UnitFormatter call in updateViews.
     */
    private val transferStats = Measure()

    /**
     * STOP cancels the running task. RESTART builds a new task from the stored download record.
     * DISABLED ignores taps and greys out the item.
     */
    private enum class ActionState {
        STOP, RESTART, DISABLED
    }

    private var actionState = ActionState.STOP

    /**
     * Handed to LongRunningTaskClient in onResume. Every view change is posted to rootView so it
     * runs on the UI thread.
     */
    private val taskListener = object : ITaskCallback.TaskListener {
        override fun onTaskFinished(taskTitle: String?, message: String?, success: Boolean) {

            val ctx = activity
            // If the activity is gone, nothing happens, and the task keeps its listener.
            if (ctx != null && DeviceUtils.isActivityAlive(activity)) {
                val t = currentTask ?: return

                // With success the ring is set to 100%. On failure calcProgress is false, so the
                // ring is not changed here; it is set below from the tile counts.
                updateProgress(100, 100, success)

                rootView.post {
                    if (message.isNullOrBlank()) {
                        tvDetails.setText(if (success) R.string.run_finished else R.string.run_execution_canceled)
                    } else {
                        tvDetails.text = message
                    }

                    // Restart looks the download up by blockId, so a task with blockId -1 ends in
                    // DISABLED even when it fails.
                    actionState = if (success || t.blockId == -1L) ActionState.DISABLED else ActionState.RESTART
                    ctx.invalidateOptionsMenu()

                    if (success) {
                        bulkDownloadProgressView.markFinished()
                        bulkDownloadProgressView.invalidate()

                        // On success this opens the cached maps list, preselecting this download
                        // when it has an id, and closes this activity.
                        val intent = Intent(context, CachedMapsListFragmentActivity::class.java)
                        if (t.blockId != -1L) intent.putExtra("selected_blkDlId", t.blockId)
                        ctx.startActivity(intent)
                        ctx.finish()
                    } else {
                        // Example: 300 downloaded plus 100 existing out of 1000 total gives 40.0.
                        val progress = ((t.tilesDownloaded + t.tilesExisting).toDouble() / t.totalTiles.toDouble()) * 100.0
                        dfProgress.valueView.apply {
                            currentProgress = progress
                            invalidate()
                        }
                    }
                }

                // Stops the finished task from calling the fragment's track and bounds callbacks.
                t.listener = null
            }
        }

        // Handles a newly started task, such as one launched by restart. A task that is not a
        // cache task is silently ignored here because attachTask returns false.
        override fun onTaskStarted(task: LongRunningTask) {
            attachTask(task)
        }

        override fun onTaskProgress(taskTitle: String?, progress: Long, maxVal: Long, message: CharSequence?) {
            updateProgress(progress, maxVal, true)
        }

        // Posting lets this be called from any thread.
        private fun updateProgress(progress: Long, maxVal: Long, calcProgress: Boolean) {
            rootView.post { updateViews(this@BulkDownloadFragment, calcProgress, progress, maxVal) }
        }

        // Example: progress 250 of maxVal 1000 gives 25.0 percent.
        private fun updateViews(fragment: BulkDownloadFragment, calcProgress: Boolean, progress: Long, maxVal: Long) {
            fragment.bulkDownloadProgressView.invalidate()
            if (calcProgress) {
                val p = progress.toDouble() / maxVal.toDouble() * 100
                fragment.dfProgress.valueView.apply {
                    currentProgress = p
                    invalidate()
                }
            }

            fragment.currentTask?.also { t ->
                fragment.dfTimeRemain.setValue(UnitFormatter.formatDuration(t.getRemainingTime(), fragment.transferStats))

                // Shows processed tiles (downloaded plus existing) over the total, e.g. "1.200"
                // above "5.000".
                fragment.dfTilesCount.valueView.text = "${fragment.decimalFormat.format(t.tilesDownloaded + t.tilesExisting)}\n${fragment.decimalFormat.format(t.totalTiles)}"
                fragment.clTilesLoad.valueView.text = t.tilesDownloaded.toString()
                fragment.clTilesExisting.valueView.text = t.tilesExisting.toString()
                fragment.clTilesFailed.valueView.text = t.tilesFailed.toString()
                fragment.clBytesLoad.setValue(UnitFormatter.formatBytes(t.bytesDownloaded, fragment.transferStats))
                // Free space under cacheRoot is queried again on every update.
                fragment.clFreeSpace.setValue(UnitFormatter.formatBytes(FileUtils.getAvailableBytesAt(fragment.cacheRoot), fragment.transferStats))
                fragment.clNetSpeed.setValue(UnitFormatter.formatBitrate(t.bytesPerSecond, fragment.transferStats))
                // The title line is written only on the first update after a task is attached. The
                // flag is set back to true each time a task is attached.
                if (fragment.updateDetails) {
                    fragment.tvDetails.text = "${fragment.buildTitle(t)} (${t.fromZoom} - ${t.toZoom})"
                }
                fragment.updateDetails = false
            }
        }
    }

    /**
     * Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called.
     */
    init {
        setHasOptionsMenu(true)
    }

    /**
     * Set in attachTask and cleared in updateViews after the title line is written.
     */
    private var updateDetails = true

    /**
     * Returns an empty string when the fragment has no context.
     */
    private fun buildTitle(cacheTask: CacheMapBBoxLongRunningTask): String {
        val ctx = context
        return if (ctx != null) getString(R.string.background_caching) + " " + cacheTask.layer.getLabel(ctx) else ""
    }

    /**
     * Returns true only for a CacheMapBBoxLongRunningTask. It makes the fragment the task's
     * listener so track and bounds changes reach bulkDownloadProgressView. It also seeds that view
     * with the task's tileBounds when they are known.
     */
    private fun attachTask(task: LongRunningTask?): Boolean {
        if (task != null && task is CacheMapBBoxLongRunningTask) {
            task.listener = this
            if (task.tileBounds != null) {
                val tb = task.tileBounds!!
                bulkDownloadProgressView.onBoundsChanged(tb.zoomLevel, tb.startTileX, tb.startTileY, tb.endTileX, tb.endTileY)
            }
            currentTask = task
            rootView.post {
                if (DeviceUtils.isActivityAlive(activity)) {
                    // The paused text stays until the next progress update, which replaces it with
                    // the title line because updateDetails is now true.
                    tvDetails.setText(R.string.lrt_paused)
                    updateDetails = true

                    activity?.title = buildTitle(currentTask!!)

                    // Any newly attached task starts with a stop action, whatever state the
                    // previous task left behind.
                    actionState = ActionState.STOP
                    activity?.invalidateOptionsMenu()
                }
            }
            return true
        }

        return false
    }

    /**
     * Resolves cacheRoot and caches every view reference. The listener uses all of these, so they
     * must exist before any task callback is posted.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ctx = requireContext()
        cacheRoot = AppUtils.getCacheRootDir(ctx)

        rootView = inflater.inflate(R.layout.fragment_bulk_download_progress, container, false)

        bulkDownloadProgressView = rootView.findViewById(R.id.bulkdownloadprogressview)
        tvDetails = rootView.findViewById(R.id.details)
        dfProgress = rootView.findViewById(R.id.progress_view)
        // The unit view may be absent, so the safe call skips it.
        dfProgress.unitView?.text = "%"
        dfProgress.valueView.colorRemain = ContextCompat.getColor(ctx, R.color.black_111)

        dfTimeRemain = rootView.findViewById(R.id.time_remain_value)
        dfTimeRemain.valueView.typeface = Typeface.DEFAULT_BOLD

        dfTilesCount = rootView.findViewById(R.id.tiles_count_value)
        dfTilesCount.valueView.typeface = Typeface.DEFAULT_BOLD

        clTilesLoad = rootView.findViewById(R.id.tiles_loaded_value)
        clTilesLoad.valueView.typeface = Typeface.DEFAULT_BOLD

        clTilesExisting = rootView.findViewById(R.id.tiles_existing_value)
        clTilesExisting.valueView.typeface = Typeface.DEFAULT_BOLD

        clTilesFailed = rootView.findViewById(R.id.tiles_failed_value)
        clTilesFailed.valueView.typeface = Typeface.DEFAULT_BOLD

        clBytesLoad = rootView.findViewById(R.id.bytes_loaded_value)
        clBytesLoad.valueView.typeface = Typeface.DEFAULT_BOLD

        clFreeSpace = rootView.findViewById(R.id.device_free_space_value)
        clFreeSpace.valueView.typeface = Typeface.DEFAULT_BOLD

        clNetSpeed = rootView.findViewById(R.id.bytes_per_sec_value)
        clNetSpeed.valueView.typeface = Typeface.DEFAULT_BOLD

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // The screen is kept on unless the preference is explicitly false; a missing key counts as
        // true.
        if (prefs.getBoolean("cb_keep_display_active", true)) {
            rootView.keepScreenOn = true
        }

        return rootView
    }

    /**
     * These callbacks come from the attached task and are forwarded unchanged to the progress
     * view.
     */
    override fun onTrackUpdated(trackId: Long, trackChangedMask: Long, trackChangedTimestamp: Int) {
        bulkDownloadProgressView.onTrackUpdated(trackId, trackChangedMask, trackChangedTimestamp)
    }

    override fun onBoundsChanged(zoom: Int, tileLeft: Long, tileTop: Long, tileRight: Long, tileBottom: Long) {
        bulkDownloadProgressView.onBoundsChanged(zoom, tileLeft, tileTop, tileRight, tileBottom)
    }

    override fun onTrackNamed(trackId: Long, trackChangedMask: Long, trackChangedTimestamp: Int, newName: String?) {
        bulkDownloadProgressView.onTrackNamed(trackId, trackChangedMask, trackChangedTimestamp, newName)
    }

    override fun onTrackRemoved(trackId: Long, trackChangedMask: Long, trackChangedTimestamp: Int) {
        bulkDownloadProgressView.onTrackRemoved(trackId, trackChangedMask, trackChangedTimestamp)
    }

    /**
     * Item id 1 is the id looked up in onPrepareOptionsMenu and onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val mi = menu.add(0, 1, 0, R.string.stop)
        mi.setIcon(R.drawable.ic_action_stop_white)
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    /**
     * If the client has no cache task to attach, the user is told and the activity closes.
     */
    override fun onConnected() {
        if (!attachTask(taskRunner?.runningTask)) {
            Toast.makeText(activity, R.string.msg_longrunningtask_cannot_attach, Toast.LENGTH_SHORT).show()
            activity?.finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1) {
            when (actionState) {
                ActionState.STOP -> {
                    val task = taskRunner?.runningTask
                    if (task != null && task is CacheMapBBoxLongRunningTask) {
                        // The state is updated right away. onTaskFinished later applies the same
                        // blockId rule.
                        task.cancel()
                        actionState = if (task.blockId != -1L) ActionState.RESTART else ActionState.DISABLED
                        activity?.invalidateOptionsMenu()
                    }
                }

                ActionState.RESTART -> {
                    val ctx = activity
                    val task = currentTask

                    if (ctx != null && task != null) {
                        // Rebuilds the task from the stored record's bbox, zoom range and id. If
                        // the record or its layer cannot be found, it returns without any change.
                        val oldDownloadId = task.blockId
                        val blkDlDB = BulkDownloadStore.getInstance(ctx)
                        val bulkDownload = blkDlDB.getDownload(oldDownloadId)

                        if (bulkDownload == null) return true

                        val tcInfo = blkDlDB.findMapLayer(ctx, bulkDownload)

                        if (tcInfo == null) {
                            Toast.makeText(ctx, "tcInfo is null!", Toast.LENGTH_SHORT).show()
                            return true
                        }

                        // This local task shadows the outer one; only the new task is handed to
                        // the runner.
                        val task = CacheMapBBoxLongRunningTask(
                            ctx,
                            tcInfo,
                            bulkDownload.bbox!!,
                            bulkDownload.fromZoom,
                            bulkDownload.toZoom,
                            1f,
                            bulkDownload.id
                        )
                        val taskID = taskRunner?.runWithMessage(ctx, parentFragmentManager, task)
                        // Only a result other than -1 disables the item. With -1 it stays on
                        // RESTART.
                        if (taskID != -1) {
                            actionState = ActionState.DISABLED
                            ctx.invalidateOptionsMenu()
                        }
                    }
                }

                ActionState.DISABLED -> {
                    // nothing to do here
                }
            }


            return true
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        // The listener is cleared before unbinding so the task does not call into a paused
        // fragment.
        currentTask?.listener = null
        taskRunner?.unbind()
    }

    /**
     * Only the DISABLED branch changes whether the item is enabled.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val mi = menu.findItem(1)
        when (actionState) {
            ActionState.STOP -> {
                mi.setIcon(R.drawable.ic_action_stop)
                mi.setTitle(R.string.stop)
            }

            ActionState.RESTART -> {
                mi.setIcon(R.drawable.ic_action_refresh)
                mi.setTitle(R.string.restart)
            }

            ActionState.DISABLED -> {
                mi.setIcon(R.drawable.ic_action_stop_disabled)
                mi.setEnabled(false)
            }
        }

    }

    override fun onResume() {
        super.onResume()
        val ctx = requireActivity()
        // A new client is made on each resume, and its connection result arrives in onConnected.
        taskRunner = LongRunningTaskClient(ctx, taskListener, this)
    }

    companion object
}
