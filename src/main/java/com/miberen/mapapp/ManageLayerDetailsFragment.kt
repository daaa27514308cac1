/*
 * Shows one tiled map layer and lets the user switch its visibility and overlay mode, rename it,
 * browse or delete its tile cache, or delete the layer itself. onCreate loads the layer from the
 * "layerId" argument, and onCreateView binds the views and starts a scan of the cache directory.
 * The scan runs on the IO dispatcher and writes the file count and sizes back to the views, and
 * results are kept for a minute in a map that every instance shares. Deletions first go through an
 * AlertDialogFragment, whose onPositive callback, picked by request code, starts a DeleteDirTask
 * through a LongRunningTaskClient. That client is created in onResume and unbound in onPause, and
 * when the task reports finished a new uncached scan runs.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.util.FileBrowseActivity
import app.dialog.AlertDialogFragment
import app.dialog.NameInputDialog
import app.geo.CancelableCallback
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.ScreenUtils
import app.geo.UnitFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layers.BulkDownloadStore
import app.layers.LayerManager
import app.lrt.DeleteDirTask
import app.lrt.ITaskCallback
import app.lrt.LongRunningTask
import app.lrt.LongRunningTaskClient
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Implements AlertDialogFragment.Callback so that confirmation dialogs targeted at this fragment
 * report back through onPositive, onNegative, onNeutral and onDismissed.
 */
class ManageLayerDetailsFragment : Fragment(), AlertDialogFragment.Callback {

    /**
     * Cached tile count and sizes of a layer directory
     */
    private class CacheSizeInfo {
        /**
         * Milliseconds when the entry was stored in cacheInfoMap; it stays 0 until then.
         * updateMapLayerInfo reuses an entry only while it is younger than 60,000 ms.
         */
        var timestamp: Long = 0
        var count: Int = 0
        var totalSize: Long = 0
        /**
         * Sum of each file's length after FileUtils.roundUpToBlockSize with the directory's block
         * size, shown beside totalSize as on-disk usage.
         */
        var totalBlocks: Long = 0
    }

    /**
     * Calculate the directory stats
     */
    private class DirSizeVisitor(private val blockSize: Long) : CancelableCallback.FileCallback() {

        /**
         * Filled in place by deliver during the walk, then stored whole in cacheInfoMap by
         * updateMapLayerInfo.
         */
        val stats = CacheSizeInfo()

        override fun deliver(f: File) {
            // Directories are passed over; only regular files add to the count and sizes,
            // including zero-length ones.
            if (f.isFile) {
                with (stats) {
                    count += 1
                    totalSize += f.length()
                    totalBlocks += FileUtils.roundUpToBlockSize(f.length(), blockSize)
                }
            }
        }
    }

    /**
     * Collects count, min, max and average size of the tile files
     */
    private class FileStatsVisitor : CancelableCallback.FileCallback() {
        var count = 0
            private set
        private var totalSize = 0L
        /**
         * Starts at Long.MAX_VALUE, and maxSize at Long.MIN_VALUE, so the first counted file sets
         * both; with no counted files they keep these values and averageSize returns -1.
         */
        var minSize = Long.MAX_VALUE
            private set
        var maxSize = Long.MIN_VALUE
            private set
        val averageSize: Long
            get() {
                // Integer division truncates, e.g. 10 bytes over 3 files gives 3.
                return if (count > 0) {
                    totalSize / count
                } else -1L
            }

        override fun deliver(file: File) {
            // Zero-length files are skipped so they neither lower minSize to 0 nor add to count,
            // unlike DirSizeVisitor, which counts them.
            if (file.isFile && file.length() > 0L) {
                count++
                val length = file.length()
                totalSize += length
                minSize = min(minSize, length)
                maxSize = max(maxSize, length)
            }
        }
    }

    /**
     * Stays 0 when the arguments carry no "layerId".
     */
    private var layerId = 0L

    private lateinit var activeSwitch: SwitchCompat
    private lateinit var asOverlaySwitch: SwitchCompat

    private lateinit var tilecountTV: TextView
    private lateinit var dirsizeTV: TextView
    private lateinit var layerNameTV: TextView
    private lateinit var deleteButton: Button

    /**
     * Set in onCreateView from StorageHelper.getTileCacheFile; null before that, and null shows
     * the no-cache-dir text and makes directory clicks do nothing.
     */
    private var layerDir: File? = null

    /**
     * Read from the "map.layer.id" preference, -1 if unset; the layer with this id may be neither
     * switched off nor deleted here.
     */
    private var savedMapLayerId: Long = 0L

    private lateinit var layerManager: LayerManager
    private var layerInfo: LayerManager.LayerInfo? = null

    private var layer: TiledMapLayer? = null

    private var checkListenerEnabled: Boolean = true
    /**
     * Created anew in each onResume and unbound in onPause; while null, the ?. calls do nothing,
     * so no delete task starts.
     */
    private var taskManager: LongRunningTaskClient? = null

    /**
     * Derived from layerId, e.g. layer 42 gives "tsk.del.dir_42", so onTaskFinished reacts only to
     * this layer's delete task.
     */
    private val deleteTaskId: String
        get() = "tsk.del.dir_$layerId"

    private val taskListener = object : ITaskCallback.TaskListener {
        override fun onTaskStarted(task: LongRunningTask) {}
        override fun onTaskProgress(taskId: String, progress: Long, total: Long, prgMsg: CharSequence) {}
        override fun onTaskFinished(taskId: String, msg: String, success: Boolean) {
            if (taskId == deleteTaskId) {
                // post queues onDeleteTaskDone on the switch's UI message queue before any views
                // are touched.
                activeSwitch.post { onDeleteTaskDone() }
            }
        }

        private fun onDeleteTaskDone() {
            // The stale entry is dropped, and updateMapLayerInfo(false) rescans the directory
            // whatever is cached.
            cacheInfoMap.remove(layerId)
            updateMapLayerInfo(false)
            // Stays disabled until showCacheInfo counts at least one remaining file.
            deleteButton.isEnabled = false
        }
    }

    private fun startDeleteTask() {
        val activity = requireActivity()
        val bulkDownloadStore = BulkDownloadStore.get(activity)
        // Download records whose tcCachePath equals this layer's directory are removed from
        // BulkDownloadStore before its files are deleted.
        val idsFromDir = bulkDownloadStore.queryIds("tcCachePath=?", arrayOf(layerDir!!.absolutePath))
        if (idsFromDir != null && idsFromDir.isNotEmpty()) {
            bulkDownloadStore.deleteDownloads(idsFromDir)
        }

        /* start the task */
        val task: LongRunningTask = DeleteDirTask(activity, deleteTaskId, layerDir!!)

        // pending intent so we can come back to this task
        val mainIntent = Intent(activity.applicationContext, activity::class.java)
        // SINGLE_TOP with the layerId extra lets the pending intent bring back the current
        // activity for this layer.
        mainIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        mainIntent.putExtra("layerId", layerId)
        // layerId.toInt() is the request code, so each layer gets its own PendingIntent while ids
        // fit in an Int; FLAG_ONE_SHOT lets it fire once.
        task.pendingIntent = PendingIntent.getActivity(activity.applicationContext, layerId.toInt(), mainIntent, DeviceUtils.addImmutableFlag(PendingIntent.FLAG_ONE_SHOT))
        taskManager?.runWithDialog(activity, parentFragmentManager, task, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.also { b ->
            if (b.containsKey("layerId")) {
                layerId = b.getLong("layerId")
            }
        }

        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true)

        val act = requireActivity()
        savedMapLayerId = PreferenceManager.getDefaultSharedPreferences(act).getLong("map.layer.id", -1L)

        layerManager = LayerManager.get(act)
        layerInfo = layerManager.getLayerInfo(layerId)

        layer = layerManager.getLayer(act, layerId)
        // A layer that cannot be built has its record deleted and the activity finished;
        // onCreateView then binds nothing because layer is null.
        if (layer == null) {
            Toast.makeText(activity, "Layer could not be created!", Toast.LENGTH_SHORT).show()
            layerManager.deleteLayer(layerId)
            act.finish()
        }
    }

    private fun updateMapLayerInfo(useCache: Boolean) {
        if (useCache) {
            val cachedInfo = cacheInfoMap[layerId]
            // 1000 * 60 = 60,000 ms: an entry 30 s old is shown without scanning, one 61 s old
            // triggers a new scan.
            if (cachedInfo != null && System.currentTimeMillis() - cachedInfo.timestamp < 1000 * 60) {
                showCacheInfo(cachedInfo)
                return
            }
        }

        if (layerDir?.exists() == true) {
            // The scope is not tied to the fragment's lifecycle, so after the IO walk the result
            // is applied only if the activity is still alive.
            CoroutineScope(Dispatchers.Main).launch {
                val dirSizeVisitor = withContext(Dispatchers.IO) {
                    val blockSize = FileUtils.getBlockSize(layerDir)
                    val v = DirSizeVisitor(blockSize)
                    FileUtils.walkFiles(layerDir, v)
                    v
                }

                activity?.run {
                    if (DeviceUtils.isActivityAlive(this)) {
                        showCacheInfo(dirSizeVisitor.stats)
                        // The timestamp is set after display, and the stats object is cached under
                        // layerId for the next call with useCache.
                        dirSizeVisitor.stats.timestamp = System.currentTimeMillis()
                        cacheInfoMap[layerId] = dirSizeVisitor.stats
                    }
                }
            }

        } else {
            // With no directory both fields show the empty text, and the delete button keeps the
            // disabled state set in onCreateView.
            tilecountTV.setText(R.string.cache_empty)
            dirsizeTV.setText(R.string.cache_empty)
        }
    }

    private fun showCacheInfo(info: CacheSizeInfo) {
        val ctx = requireContext()

        with(info) {
            tilecountTV.text = count.toString()
            // Formatted as block-rounded size followed by the plain sum of lengths in parentheses.
            dirsizeTV.text = StringBuilder(UnitFormatter.formatBytesText(ctx, totalBlocks))
                    .append(" (")
                    .append(UnitFormatter.formatBytesText(ctx, totalSize))
                    .append(")")
                    .toString()
            // Deleting the cache is offered only when at least one file was counted.
            deleteButton.isEnabled = count > 0
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.frag_manage_layer_details, container, false)
        val ctx = requireContext()

        // All view lookups and listeners are set only inside this block; with a null layer the
        // lateinit views stay unset.
        layer?.also { l ->
            layerDir = StorageHelper.getTileCacheFile(ctx, l)

            activeSwitch = v.findViewById(R.id.switch_layer_active)
            activeSwitch.isChecked = layerManager.isLayerVisible(layerId)
            activeSwitch.setOnCheckedChangeListener { b, checked -> onActiveSwitchChanged(b, checked) }

            asOverlaySwitch = v.findViewById(R.id.switch_as_overlay)
            // The overlay switch is shown only for layers whose type is not Overlay, and it starts
            // checked for BaseLayerAndOverlay.
            val isBaseLayerAlsoOverlay = l.layerType != TiledMapLayer.LayerType.Overlay
            asOverlaySwitch.visibility = if (isBaseLayerAlsoOverlay) View.VISIBLE else View.GONE
            if (isBaseLayerAlsoOverlay) {
                asOverlaySwitch.isChecked = l.layerType == TiledMapLayer.LayerType.BaseLayerAndOverlay
                asOverlaySwitch.setOnCheckedChangeListener { b, checked -> onOverlaySwitchChanged(b, checked) }
            }

            val headerTV = v.findViewById<TextView>(R.id.tv_layer_type)
            // The header goes by l.isOverlay, not by layerType.
            headerTV.setText(if (!l.isOverlay) R.string.base_layer else R.string.overlay)

            layerNameTV = v.findViewById(R.id.tv_layer_name)
            layerNameTV.text = l.getLabel(ctx)

            val desc = l.getDescription(ctx)
            if (!desc.isNullOrBlank()) {
                val layerDescTV = v.findViewById<TextView>(R.id.tv_layer_desc)
                layerDescTV.text = desc
                // The description's parent group is made visible only when the description is not
                // blank.
                val layerDescHead = layerDescTV.parent as ViewGroup
                layerDescHead.visibility = View.VISIBLE
            }

            val layerDirTV = v.findViewById<TextView>(R.id.tv_layer_dir)
            val layerDirName = if (layerDir != null) layerDir!!.absolutePath else getString(R.string.no_cache_dir)
            layerDirTV.text = layerDirName
            layerDirTV.setOnClickListener { onLayerDirClick(it) }

            tilecountTV = v.findViewById(R.id.tv_tilecount)
            dirsizeTV = v.findViewById(R.id.tv_dirsize)

            deleteButton = v.findViewById(R.id.bt_delete)
            deleteButton.isEnabled = false
            deleteButton.setOnClickListener { onDeleteClick(it) }

            // useCache is true, so reopening the details within a minute reuses the last scan.
            updateMapLayerInfo(true)
        }

        return v
    }

    private fun onActiveSwitchChanged(button: CompoundButton, checked: Boolean) {
        // The listener returns early while checkListenerEnabled is false. That lets the switch be set
        // back in code without toggling the layer.
        if (!checkListenerEnabled) return

        // Switching on always goes through; switching off is reverted for the layer stored as the
        // current map layer, with an info dialog instead.
        if (!checked) {
            // prevent from toggling off the current map layer
            if (layerId == savedMapLayerId) {
                // The flag is cleared around the programmatic isChecked so the listener's early
                // return stops this handler from running again.
                checkListenerEnabled = false
                activeSwitch.isChecked = true
                checkListenerEnabled = true
                showInfoDialog()
                return
            }
        }

        // After the change is stored, the list activity, if that is the host, selects this layer.
        layerManager.setLayerEnabled(layerId, checked)

        (activity as? ManageLayersListFragmentActivity)?.selectLayer(layerId)
    }

    private fun onOverlaySwitchChanged(button: CompoundButton, checked: Boolean) {
        // Unlike the active switch, no layer is protected here; every change is stored.
        layerManager.setOverlayMode(layerId, checked)

        (activity as? ManageLayersListFragmentActivity)?.selectLayer(layerId)
    }

    private fun onLayerDirClick(view: View) {
        if (layerDir != null) {
            val intent = Intent(activity, FileBrowseActivity::class.java)
            intent.putExtra("start.dir", layerDir!!.absolutePath)
            startActivity(intent)
        }
    }

    private fun onDeleteClick(view: View) {
        val dlg = AlertDialogFragment()
        val args = Bundle()
        args.putString("title", getString(R.string.delete))
        args.putString("bt.pos.txt", getString(R.string.delete))
        args.putString("msg", getString(R.string.delete_cache_msg))
        dlg.arguments = args

        // REQUEST_DIALOG_DELETE_DELTA routes a positive answer to onPositive, which starts
        // deleting only the cached tiles.
        dlg.setTargetFragment(this, REQUEST_DIALOG_DELETE_DELTA)
        DialogHelper.showInActivity(activity, dlg)
    }

    private fun showInfoDialog() {
        val dlg = AlertDialogFragment()
        val args = Bundle()
        args.putString("msg", getString(R.string.current_layer_info))
        // The dialog hides its positive button and has no target fragment, so none of this
        // fragment's callbacks are reached.
        args.putBoolean("bt.pos.visible", false)
        dlg.arguments = args
        DialogHelper.showInParent(this, dlg)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK is ignored.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            REQUEST_DIALOG_RENAME -> {
                if (data != null) {
                    val name = data.getStringExtra("name")
                    val entryIds = data.getLongArrayExtra("itemIds")
                    // Only the first id in "itemIds" is updated; the rename dialog was given just
                    // longArrayOf(layerId).
                    entryIds?.firstOrNull()?.also { id ->
                        val values = ContentValues()
                        values.put("label", name)
                        layerManager.updateLayerValues(id, values)
                    }
                    // The label view is updated even when the result carries no ids.
                    layerNameTV.text = name
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Nothing is added while layerInfo is null; rename needs a user-defined layer, and delete
        // needs canDeleteLayer.
        layerInfo?.apply {
            if (this.isUserDefined) {
                val renameItem = menu.add(Menu.NONE, MENU_ITEM_ID_RENAME, Menu.NONE, R.string.rename)
                renameItem.setIcon(R.drawable.ic_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }

            if (canDeleteLayer(this)) {
                val deleteItem = menu.add(Menu.NONE, MENU_ITEM_ID_DELETE, Menu.NONE, R.string.delete_layer)
                deleteItem.setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            MENU_ITEM_ID_DELETE -> {
                // The current map layer cannot be deleted; the info dialog is shown instead of the
                // confirmation.
                if (layerId == savedMapLayerId) {
                    showInfoDialog()
                } else {
                    val dlg = AlertDialogFragment()
                    val args = Bundle()
                    args.putString("title", getString(R.string.delete_layer))
                    args.putString("msg", getString(R.string.delete_layer_msg))
                    args.putString("bt.pos.txt", getString(R.string.delete))
                    dlg.arguments = args

                    dlg.setTargetFragment(this, REQUEST_DIALOG_DELETE_LAYER)
                    DialogHelper.showInActivity(activity, dlg)
                }
                true
            }
            MENU_ITEM_ID_RENAME -> {
                val dlg = NameInputDialog()
                val args = Bundle()
                args.putString("title", getString(R.string.rename))
                args.putString("name.hint", getString(R.string.name))
                args.putString("name.sug", layer!!.getLabel(requireContext()))
                args.putLongArray("itemIds", longArrayOf(layerId))
                dlg.arguments = args

                // REQUEST_DIALOG_RENAME makes the dialog's result arrive in onActivityResult.
                dlg.setTargetFragment(this, REQUEST_DIALOG_RENAME)
                DialogHelper.showInParent(this, dlg)
                true
            }
            MENU_ITEM_ID_FILE_STATS -> {
                // The walk runs on the IO dispatcher, and the dialog is shown only if the activity
                // is still alive afterwards.
                CoroutineScope(Dispatchers.Main).launch {
                    val visitor = withContext(Dispatchers.IO) {
                        val v = FileStatsVisitor()
                        FileUtils.walkFiles(layerDir, v)
                        v
                    }

                    activity?.run {
                        if (DeviceUtils.isActivityAlive(this)) {
                            val dlg = AlertDialogFragment()
                            val args = Bundle()

                            args.putString("msg", "Average Tile Size")
                            val avgSize = UnitFormatter.formatBytesText(this, visitor.averageSize)
                            val minSize = UnitFormatter.formatBytesText(this, visitor.minSize)
                            val maxSize = UnitFormatter.formatBytesText(this, visitor.maxSize)
                            val countLine = "\n\nTile count:     " + visitor.count
                            // Builds a message with average, minimum and maximum file size plus
                            // the file count; with no files the sentinel values are formatted as
                            // they are.
                            args.putString("msg", "Avg tile size: " + avgSize + "\nMin tile size: " + minSize + "\nMax tile size: " + maxSize + countLine)

                            dlg.arguments = args
                            DialogHelper.showInActivity(this, dlg)
                        }
                    }
                }

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPositive(requestCode: Int, data: Intent?) {
        when (requestCode) {
            // The request code picks between deleting the whole layer and deleting only its cached
            // tiles.
            REQUEST_DIALOG_DELETE_LAYER -> deleteLayerAsync()
            REQUEST_DIALOG_DELETE_DELTA -> {
                // Re-enabled by showCacheInfo when files are counted after the task with
                // deleteTaskId reports finished.
                deleteButton.isEnabled = false
                startDeleteTask()
            }
        }
    }

    override fun onNegative(requestCode: Int, data: Intent?) {
        // ignore
    }

    override fun onNeutral(requestCode: Int) {
        // ignore
    }

    override fun onDismissed(requestCode: Int) {
        // ignore
    }

    private fun deleteLayerAsync() {
        CoroutineScope(Dispatchers.Main).launch {
            // Orientation stays locked from before the deletions start until the layer record has
            // been deleted.
            ScreenUtils.setOrientationLock(activity, true)
            // delete the cached tiles in parallel to the layer deletion
            if (layerDir?.exists() == true) {
                // The cache deletion task is started first and runs on its own while the layer
                // record is deleted on the IO dispatcher.
                startDeleteTask()
            }
            // The context is taken on the main thread before the coroutine switches dispatchers.
            val ctx = requireContext()
            withContext(Dispatchers.IO) {
                LayerManager.get(ctx).deleteLayer(layerId)
            }
            ScreenUtils.setOrientationLock(activity, false)
            Toast.makeText(activity, R.string.layer_deleted, Toast.LENGTH_SHORT).show()
            activity?.run {
                // Hosted in the list activity, only the details panel is hidden; hosted alone, the
                // activity is finished.
                if (this is ManageLayersListFragmentActivity) {
                    hideDetailsPanel()
                } else if (this is ManageLayerDetailsFragmentActivity) {
                    finish()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Unbinding here pairs with the new client created in onResume.
        taskManager?.unbind()
    }

    override fun onResume() {
        super.onResume()
        // The listener refreshes the cache stats when this layer's delete task finishes.
        taskManager = LongRunningTaskClient(requireActivity(), taskListener, null)
    }

    companion object {
        private const val REQUEST_DIALOG_DELETE_LAYER = 0
        private const val REQUEST_DIALOG_RENAME = 1
        /**
         * Each request code differs from the others, so onPositive and onActivityResult can tell
         * the dialogs apart.
         */
        private const val REQUEST_DIALOG_DELETE_DELTA = 123

        private const val MENU_ITEM_ID_DELETE = 0
        private const val MENU_ITEM_ID_RENAME = 1
        private const val MENU_ITEM_ID_FILE_STATS = 2

        /**
         * Kept in the companion object, so it is shared by all instances of this fragment and
         * keyed by layer id.
         */
        @SuppressLint("UseSparseArrays")
        private val cacheInfoMap = HashMap<Long, CacheSizeInfo>()

        /**
         * Layers of these class names may be deleted even when they are not user-defined.
         */
        private val cptcClassNames = arrayListOf(
                OobTileLayer::class.java.name,
                "com.miberen.mapapp.OSCPTCInfo",
                "com.miberen.mapapp.OSSingleCPTCInfo")

        private fun canDeleteLayer(layerInfo: LayerManager.LayerInfo): Boolean {
            // A layer may be deleted when it is user-defined or its className is in
            // cptcClassNames.
            return layerInfo.isUserDefined || cptcClassNames.contains(layerInfo.className)
        }
    }
}
