/*
 * Lists the stored bulk map downloads in a grid of one or two columns and runs actions on the
 * selected download through a support action mode. Each onResume registers the fragment as the
 * download store's listener, builds a fresh LongRunningTaskClient and reloads the list: the store
 * is queried on an IO dispatcher and a new adapter is bound on the main thread. Selection changes
 * from the adapter update checkedIds and the action mode. Menu actions open dialogs whose answers
 * come back through onResult, onPositive or a fragment-result listener. Tasks whose id is in
 * taskIds show a non-cancelable progress dialog that disables the list until they finish.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.SelectableImageView
import app.dialog.AlertDialogFragment
import app.dialog.CheckboxDialog
import app.dialog.NameInputDialog
import app.geo.AppLog
import app.geo.DateFormatter
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.NetworkChangeReceiver
import app.geo.PhotoUtils
import app.geo.UnitFormatter
import app.geo.getMessageOrDefault
import app.geo.setTextOrHide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layers.BulkDownloadStore
import app.layers.BulkDownloadStore.BulkDownloadInfo
import app.layers.LayerManager
import app.lrt.DeleteBulkDownloadTask
import app.lrt.FakeTask
import app.lrt.ITaskCallback
import app.lrt.LongRunningTask
import app.lrt.LongRunningTaskClient
import app.lrt.TaskProgressDialog
import app.lrt.TileUpdateTask
import app.track.BoundingBox
import app.track.GeoPoint
import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import kotlin.math.min

/**
 * Fragment holding a recycler view list showing the cached maps.
 */
class CachedMapsListFragment : Fragment(), SelectableAdapter.SelectionListener<BulkDownloadInfo>,
    AlertDialogFragment.Callback, CheckboxDialog.ResultListener, NameInputDialog.NameSelectionListener,
    ItemActionListener,
    LongRunningTaskClient.ConnectionCallback {

    /**
     * Bound in onCreateView; reading any of these views before then throws because they are
     * lateinit.
     */
    private lateinit var root: RelativeLayout
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * Replaced with a new client on every onResume and unbound in onPause, so callbacks that use
     * it only work between those two calls.
     */
    private lateinit var longTaskHelper: LongRunningTaskClient

    /**
     * Stays null until a fetch returns at least one item; each later non-empty fetch replaces it
     * with a new adapter.
     */
    private var adapter: CachedMapsAdapter? = null
    /**
     * Kept in step with recyclerView.isEnabled by setRecyclerEnabled.
     */
    private var recyclerEnabled = true
    /**
     * Id of a download to preselect after the next successful fetch; -1 means none. It comes from
     * the arguments or saved state and is used only once.
     */
    private var selectedBlkDlId = -1L
    /**
     * Both stores are resolved on first use through requireContext, so that first use must happen
     * while the fragment is attached.
     */
    private val blkManLazy: Lazy<BulkDownloadStore> = lazy { BulkDownloadStore.get(requireContext().applicationContext) }
    private val mapStoreLazy: Lazy<LayerManager> = lazy { LayerManager.get(requireContext().applicationContext) }

    /**
     * Latest selection reported by the adapter; onSaveInstanceState keeps only its first element.
     */
    private var checkedIds: Set<Long> = HashSet()

    // the side length for the map thumbnail image
    private var thumbSize: Int = 0

    /**
     * The action mode and its callback are set together in updateActionMode and cleared together
     * when the mode ends.
     */
    private var actionMode: ActionMode? = null
    private var actionModeCallback: ActionModeCallback? = null

    /**
     * Returning false lets every item click go through the adapter's normal selection handling.
     */
    override fun shouldInterceptClick(clickedItem: BulkDownloadInfo) = false

    /**
     * The adapter reports the full checked set, so an empty set ends the action mode and a
     * non-empty set starts or updates it.
     */
    override fun onSelectionChanged(checkedIDs: Set<Long>, item: BulkDownloadInfo?) {
        checkedIds = checkedIDs
        updateActionMode(checkedIDs)
    }

    /**
     * When the task client connects while a matching task is already running, for example after
     * returning to this screen, the progress dialog is shown again. Posting defers it to the
     * view's message queue.
     */
    override fun onConnected() {
        val task = longTaskHelper.runningTask
        if (task != null && taskIds.contains(task.id)) {
            viewSwitcher.post {
                showProgressFragment(task)
            }
        }
    }

    /**
     * Receives events for every long-running task, so each handler first drops ids that are not
     * listed in taskIds.
     */
    private val taskListener = object : ITaskCallback.TaskListener {

        override fun onTaskFinished(taskId: String, msg: String, showDialog: Boolean) {
            if (!taskIds.contains(taskId)) return

            // Reloads from the store so the list reflects what the finished task changed, before
            // the dialog is removed and the message is shown.
            fetchItems()

            viewSwitcher.post {
                removeProgressFragment()
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            }
        }

        override fun onTaskStarted(task: LongRunningTask) {
            if (!taskIds.contains(task.id)) return

            viewSwitcher.post {
                showProgressFragment(task)
            }
        }

        // Progress updates are not used by this screen.
        override fun onTaskProgress(taskId: String, current: Long, total: Long, sequence: CharSequence) {
        }

    }

    /**
     * Checks that the download's map layer can still be resolved, then opens the progress activity
     * with the download id under "toRestart_blDlInfoId". Any exception is logged and shown as a
     * toast.
     */
    private fun startBulkDownload(blkDlInfo: BulkDownloadInfo) {
        try {
            val activity = activity
            if (DeviceUtils.isActivityAlive(activity)) {
                val tcInfo = BulkDownloadStore.get(activity!!).findMapLayer(activity, blkDlInfo)
                if (tcInfo == null) {
                    Toast.makeText(activity, "tcInfo is null!", Toast.LENGTH_SHORT).show()
                    return
                }

                startActivity(Intent(activity, BulkDownloadProgressFragmentActivity::class.java).apply {
                    putExtra("toRestart_blDlInfoId", blkDlInfo.id)
                })
            }

        } catch (e: Exception) {
            AppLog.logError(e)
            showError(e)
        }
    }

    /**
     * Does nothing to the fragment manager when no dialog tagged "pgr_frg" exists, but it
     * re-enables the list in every case.
     */
    private fun removeProgressFragment() {
        childFragmentManager.apply {
            (findFragmentByTag("pgr_frg"))?.also { prev ->
                val ft = beginTransaction()
                ft.remove(prev).commit()
            }
        }
        setRecyclerEnabled(true)
    }

    /**
     * Shows the task's title and message in a dialog that cannot be dismissed by the user. The
     * list stays disabled until removeProgressFragment runs.
     */
    private fun showProgressFragment(task: LongRunningTask) {
        (TaskProgressDialog().apply {
            isCancelable = false
            arguments = Bundle().apply {
                putString("task.id", task.id)
                putString("task.title", task.getDescription(this@CachedMapsListFragment.requireContext()))
                putString("task.msg", task.message)
                putString("action_bt_txt", this@CachedMapsListFragment.getString(R.string.details))
                putBoolean("task.intermediate", false)
            }
        }).show(childFragmentManager, "pgr_frg")
        setRecyclerEnabled(false)
    }


    /**
     * A new scope is created on each call, so after the IO query it checks that the activity is
     * alive and a context exists before touching any view.
     */
    private fun fetchItems() {
        CoroutineScope(Dispatchers.Main).launch {
            val items = withContext(Dispatchers.IO) {
                getBlkMan().queryDownloads()
            }

            if (!DeviceUtils.isActivityAlive(activity)) {
                return@launch
            }

            val ctx = context ?: return@launch

            // Switches to child 1 for both empty and non-empty results. On null or empty results
            // it returns early and leaves the current adapter and tvEmpty as they are.
            viewSwitcher.displayedChild = 1
            if (items.isNullOrEmpty()) {
                return@launch
            }

            // Single-click selection without multi-select means at most one id is checked at a
            // time, which the action menu relies on when it reads only the first id.
            val adapter =
                CachedMapsAdapter(
                    ctx,
                    items,
                    this@CachedMapsListFragment
                ).apply {
                    selectionMode = SelectableAdapter.SelectionMode.SingleClickSelect
                    isAllowMultiSelect = false
                }
            this@CachedMapsListFragment.adapter = adapter
            recyclerView.adapter = adapter
            tvEmpty.visibility = View.GONE

            // Restores a pending selection by marking it in the adapter and calling
            // onSelectionChanged directly, so the action mode opens. Resetting to -1 keeps later
            // fetches from selecting it again.
            if (selectedBlkDlId != -1L) {
                adapter.selectedIds2.add(selectedBlkDlId)
                onSelectionChanged(setOf(selectedBlkDlId), null)
                selectedBlkDlId = -1L
            }
        }
    }

    private fun getBlkMan(): BulkDownloadStore {
        return blkManLazy.value
    }

    private fun getMapStore(): LayerManager {
        return mapStoreLazy.value
    }

    /**
     * Disabling the list stops user interaction while a progress dialog is shown.
     */
    private fun setRecyclerEnabled(enabled: Boolean) {
        recyclerEnabled = enabled
        recyclerView.isEnabled = enabled
    }

    /**
     * The argument value is read first and saved state overrides it. A saved state without the key
     * resets the id to -1 even if an argument supplied one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectedBlkDlId = arguments?.getLong("selected_blkDlId", -1L) ?: -1L

        savedInstanceState?.apply {
            selectedBlkDlId =
                if (containsKey("selected_blkDlId")) getLong("selected_blkDlId") else -1L
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_cached_maps, container, false).apply {
            // Read again in onCreateView; the adapter reads the same dimension itself.
            thumbSize = this@CachedMapsListFragment.resources.getDimensionPixelSize(R.dimen.thumb_size)

            root = findViewById(R.id.root)
            viewSwitcher = findViewById(R.id.viewswitcher_root)

            recyclerView = findViewById<RecyclerView>(android.R.id.list).apply {
                // The column count comes from a boolean resource, so it can differ between
                // configurations.
                layoutManager = GridLayoutManager(
                    this@CachedMapsListFragment.context,
                    if (this@CachedMapsListFragment.resources.getBoolean(R.bool.two_columns)) 2 else 1
                )
            }

            tvEmpty = findViewById<TextView>(android.R.id.empty).apply {
                setText(R.string.no_cached_maps)
            }
        }
    }

    /**
     * Handles item ids 1 to 5 directly. Items 1 and 2 run FakeTask instances through
     * runWithMessage, item 3 runs a bounding-box cache task, item 4 copies the database file to a
     * fixed directory and item 5 deletes thumbnail files.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = requireActivity()

        return when (item.itemId) {
            1 -> {
                val task = FakeTask(activity)
                longTaskHelper.runWithMessage(activity, parentFragmentManager, task)
                true
            }
            2 -> {
                val task = FakeTask(activity, 1, 1, 250)
                longTaskHelper.runWithMessage(activity, parentFragmentManager, task)
                true
            }
            3 -> {
                val mapLayerId = PreferenceManager.getDefaultSharedPreferences(requireContext()).getLong("map.layer.id", -1L)
                val store = getMapStore()
                // The layer id comes from the "map.layer.id" preference; with no stored layer the
                // lookup gets -1 and nothing runs when no layer is found.
                val tcInfo = store.getLayer(activity, mapLayerId)
                if (tcInfo != null) {
                    val bbox = BoundingBox(51.0, 7.0, 50.0, 6.0)
                    val task = CacheMapBBoxLongRunningTask(activity, tcInfo, bbox, 2, 16)
                    // runIfBound starts the task only while the client is bound; otherwise no
                    // dialog is shown and a toast reports that the task did not start.
                    if (longTaskHelper.runIfBound(task)) {
                        showProgressFragment(task)
                    } else {
                        Toast.makeText(requireContext(), R.string.task_not_started, Toast.LENGTH_SHORT).show()
                    }
                }
                true
            }
            4 -> {
                val dbFile = activity.getDatabasePath("bulkdownloads.db")
                try {
                    val outputFile = File("/mnt/shared/genymotion_shared", dbFile.name)
                    FileUtils.copyFile(dbFile, outputFile)
                } catch (iox: IOException) {
                    AppLog.logError(iox)
                }
                true
            }

            5 -> {
                // Counted inside the filter, so the count is the number of matching files, whether
                // or not each delete succeeds.
                var counter = 0
                PhotoUtils.getThumbsDir(requireContext()).listFiles { pathname ->
                    val result = isThumbFile(pathname)
                    if (result) counter++
                    result
                }.forEach {
                    it?.delete()
                }
                Toast.makeText(context, "$counter thumbs deleted", Toast.LENGTH_SHORT).show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Undoes what onResume set up: the store listener is cleared and the task client is unbound.
     */
    override fun onPause() {
        super.onPause()

        val activity = requireActivity()

        BulkDownloadStore.get(activity).setListener(null)
        longTaskHelper.unbind()
    }

    override fun onResume() {
        super.onResume()

        val activity = requireActivity()

        BulkDownloadStore.get(activity).apply {
            setListener(this@CachedMapsListFragment)
        }

        // A new client per resume rebinds the task listener. Its connection callback, onConnected,
        // can then restore a running task's dialog.
        longTaskHelper = LongRunningTaskClient(activity, taskListener, this)

        // Reloads on every resume, so changes made in other screens show up when the user returns.
        fetchItems()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // With multi-select off there is at most one checked id. That id is restored as
        // selectedBlkDlId in onCreate.
        if (checkedIds.isNotEmpty()) {
            outState.putLong("selected_blkDlId", checkedIds.first())
        }
    }

    override fun onItemsAdded(type: ItemActionListener.ItemKind, ids: LongArray) {
        when (type) {
            ItemActionListener.ItemKind.BLK_DOWNLOAD -> {
                // Any added download triggers a full reload rather than inserting the new ids.
                fetchItems()
            }

            else -> {}
        }
    }

    override fun onItemsRemoved(type: ItemActionListener.ItemKind, ids: LongArray) {
        when (type) {
            ItemActionListener.ItemKind.BLK_DOWNLOAD -> {
                // Removal is applied to the current adapter without a reload, posted so it runs on
                // the list's message queue.
                recyclerView.post { updateAdapterSelection(ids) }
            }

            else -> {}
        }
    }

    override fun onItemOpened(id: Long) {
    }

    override fun onNameSelected(requestCode: Int, name: String, ids: LongArray?, bundle: Bundle?) {
        // Only request code 3 is handled, and only the first id is renamed. The name is trimmed
        // before it is stored.
        if (requestCode == 3 && ids != null && ids.isNotEmpty()) {
            val ctx = requireContext()
            BulkDownloadStore.get(ctx).apply {
                val values = ContentValues().apply {
                    put("name", name.trim())
                }
                updateDownloadValues(ids[0], values)
            }
        }
    }

    /**
     * Request code 1 is REQUEST_DELETE_BLK_DL from the checkbox dialog built for
     * MNU_DELETE_BLK_DL, and checked is its checkbox result. When checked is true, the delete
     * runs as a task that may include overlapping downloads; otherwise only deleteDownload is
     * called for the id.
     */
    override fun onResult(requestCode: Int, checked: Boolean, bundle: Bundle?) {
        if (requestCode == REQUEST_DELETE_BLK_DL) {
            // The id travels inside the bundle handed back by the dialog. A missing key or -1 ends
            // the handling silently.
            if (bundle != null && bundle.containsKey("com.miberen.mapapp.blkDlId")) {
                val blkDlId = bundle.getLong("com.miberen.mapapp.blkDlId", -1L)
                if (blkDlId != -1L) {
                    val ctx = requireContext()
                    BulkDownloadStore.get(ctx).apply {
                        if (checked) {
                            try {
                                // If the overlap lookup throws, the catch below shows an error
                                // dialog with its negative button hidden.
                                val intersecting = findOverlappingIds(blkDlId)
                                if (intersecting == null || intersecting.isEmpty()) {
                                    // With no overlapping downloads the delete task starts at once
                                    // and gets null in place of an id list.
                                    startIntersectTask(blkDlId, null)
                                } else {
                                    // The download id and the overlapping ids are packed into an
                                    // Intent under "returnData". On confirmation they come back to
                                    // onPositive under
                                    // REQUEST_DELETE_BLK_DL_WITH_INTERSECTING_IDS.
                                    AlertDialogFragment().apply {
                                        arguments = Bundle().apply {
                                            putString("title", this@CachedMapsListFragment.getString(R.string.delete))
                                            putString("msg", this@CachedMapsListFragment.getString(R.string.msg_intersecting_downloads))
                                            putString("bt.pos.txt", this@CachedMapsListFragment.getString(R.string.proceed))

                                            val data = Intent()
                                            data.putExtra("com.miberen.mapapp.blkDlId", blkDlId)
                                            data.putExtra("com.miberen.mapapp.intersectingIDs", intersecting)
                                            putParcelable("returnData", data)
                                        }

                                        setTargetFragment(
                                            this@CachedMapsListFragment,
                                            REQUEST_DELETE_BLK_DL_WITH_INTERSECTING_IDS
                                        )
                                    }.also { DialogHelper.showInParent(this@CachedMapsListFragment, it, true) }
                                }
                            } catch (e: Exception) {
                                AlertDialogFragment().apply {
                                    arguments = Bundle().apply {
                                        putString("title", this@CachedMapsListFragment.getString(R.string.error))
                                        putString("msg", e.getMessageOrDefault())
                                        putBoolean("bt.neg.visible", false)
                                    }
                                }.also { DialogHelper.showInParent(this@CachedMapsListFragment, it, true) }
                            }
                        } else {
                            deleteDownload(blkDlId)
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the confirmed overlap delete and the resume request made through
     * NetworkChangeReceiver. Other request codes are ignored.
     */
    override fun onPositive(requestCode: Int, intent: Intent?) {
        when (requestCode) {
            REQUEST_DELETE_BLK_DL_WITH_INTERSECTING_IDS -> {
                if (intent == null || !intent.hasExtra("com.miberen.mapapp.blkDlId")) {
                    return
                }

                val blkDlId = intent.getLongExtra("com.miberen.mapapp.blkDlId", -1L)
                if (blkDlId == -1L) {
                    return
                }
                // A missing id list becomes null, which startIntersectTask passes on to the task
                // unchanged.
                val intersectingIds =
                    if (intent.hasExtra("com.miberen.mapapp.intersectingIDs")) intent.getLongArrayExtra(
                        "com.miberen.mapapp.intersectingIDs"
                    ) else null

                startIntersectTask(blkDlId, intersectingIds)
            }

            REQUEST_RESTART_BLK_DL -> {
                val ctx = context ?: return
                // The download id arrives in the "_id" extra; with a null intent or a missing
                // extra the value is -1 and nothing happens.
                val cmId = intent?.getLongExtra("_id", -1L) ?: -1L
                if (cmId != -1L) {
                    val blkDlInfo = BulkDownloadStore.get(ctx.applicationContext).getDownload(cmId)
                    if (blkDlInfo != null) {
                        startBulkDownload(blkDlInfo)
                    }
                }
            }
        }
    }

    override fun onNegative(requestCode: Int, intent: Intent?) {
    }

    override fun onNeutral(requestCode: Int) {
    }

    override fun onDismissed(requestCode: Int) {
    }

    /**
     * Copies checkedIds when it is created. After that, updateActionMode pushes each new selection
     * through setSelectedIds.
     */
    inner class ActionModeCallback : ActionMode.Callback {

        private var selectedIds: LongArray = checkedIds.toLongArray()

        /**
         * Set the newly selected IDs to work on.
         */
        fun setSelectedIds(ids: LongArray) {
            selectedIds = ids
        }

        /**
         * With no ids no action runs. Every action below works on the first selected id only.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (selectedIds.isEmpty()) {
                return false
            }

            when (item.itemId) {
                MNU_DELETE_BLK_DL -> {
                    CheckboxDialog().apply {
                        val argsFt = Bundle()
                        argsFt.putString("msg", this@CachedMapsListFragment.getString(R.string.msg_delete_cached_map))
                        argsFt.putString("bt.pos.txt", this@CachedMapsListFragment.getString(R.string.delete))
                        argsFt.putString("cb.text", this@CachedMapsListFragment.getString(R.string.delete_tiles))
                        // The delete-tiles checkbox starts checked. The id is nested in a bundle
                        // under "com.miberen.mapapp.ptbundle", and onResult reads the same id key
                        // from the bundle it receives.
                        argsFt.putBoolean("res.cb.state", true)

                        val ptbndl = Bundle()
                        ptbndl.putLong("com.miberen.mapapp.blkDlId", selectedIds.first())
                        argsFt.putParcelable("com.miberen.mapapp.ptbundle", ptbndl)

                        arguments = argsFt

                        setTargetFragment(this@CachedMapsListFragment, REQUEST_DELETE_BLK_DL)
                    }.also { DialogHelper.showInParent(this@CachedMapsListFragment, it, true) }
                    return true
                }

                MNU_SHOW_COVERAGE -> {
                    Intent(
                        this@CachedMapsListFragment.activity,
                        CacheCoverageFragmentActivity::class.java
                    ).apply {
                        putExtra("_id", selectedIds[0])
                    }.also { startActivity(it) }
                    return true
                }

                // The tile update task runs only while an activity is attached, but the click
                // counts as handled either way.
                MNU_UPDATE_TILES -> {
                    val ctx = this@CachedMapsListFragment.activity
                    if (ctx != null) {
                        longTaskHelper.runWithMessage(
                            ctx,
                            parentFragmentManager,
                            TileUpdateTask(ctx, selectedIds[0])
                        )
                    }
                    return true
                }

                MNU_DETAILS -> {
                    Intent(this@CachedMapsListFragment.activity, CachedMapDetailsFragmentActivity::class.java).apply {
                        putExtra("blk_id", selectedIds.first())
                    }.also { startActivity(it) }
                    return true
                }

                // Opens the map only when the download exists and has a bounding box. SINGLE_TOP
                // lets an existing map activity at the top of the stack take the intent instead of
                // a new instance.
                MNU_SHOW_IN_MAP -> {
                    val blkDlInfo = getBlkMan().getDownload(selectedIds[0])
                    blkDlInfo?.bbox?.apply {
                        val specifics = MapAppSpecificsLoader.getSpecifics(context)
                        val mapActivityClass = specifics.getMapActivityClass()
                        Intent(this@CachedMapsListFragment.activity, mapActivityClass).apply {
                            action = Intent.ACTION_VIEW
                            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("com.miberen.view.what", "com.miberen.cached_layer")
                            putExtra("blkDlId", blkDlInfo.id)
                        }.also { startActivity(it) }
                    }
                    return true
                }

                MNU_RESUME_BLK_DL -> {
                    val blkDlInfo = getBlkMan().getDownload(selectedIds[0])
                    val activity = this@CachedMapsListFragment.activity
                    if (blkDlInfo != null && activity != null && DeviceUtils.isActivityAlive(activity)) {
                        // When this returns false the download is not started here; the dialog's
                        // positive answer comes back to onPositive as REQUEST_RESTART_BLK_DL with
                        // the id.
                        val allowed = NetworkChangeReceiver.showNetworkDialogIfNeeded(activity, blkDlInfo.id, REQUEST_RESTART_BLK_DL)
                        if (allowed) {
                            startBulkDownload(blkDlInfo)
                        }
                    }
                    return true
                }

                MNU_RENAME_BLK_DL -> {
                    // Throws if the fragment is detached or the download no longer exists, because
                    // of the non-null assertions here and on blkDlInfo below.
                    val blkMan = BulkDownloadStore.get(this@CachedMapsListFragment.activity!!)
                    val blkDlInfo = blkMan.getDownload(selectedIds.first())
                    val dlg = NameInputDialog().apply {
                        arguments = Bundle().apply {
                            putString("requestKey", "rename")
                            putString("name.sug", blkDlInfo!!.name)
                            putString("name.hint", this@CachedMapsListFragment.getString(R.string.name))
                            putLongArray("itemIds", selectedIds)
                        }
                    }

                    val fm = parentFragmentManager
                    // The listener is registered on the parent fragment manager and tied to the
                    // view lifecycle, so a result that arrives after the view is destroyed is not
                    // delivered here.
                    fm.setFragmentResultListener("rename", viewLifecycleOwner) { key, data ->
                        handleRenameResult(blkMan, key, data)
                    }

                    DialogHelper.showOrAdd(fm, dlg, true)

                    return true
                }
            }
            return false
        }

        /**
         * Reads the new name and item ids from the dialog result. A missing name or id array ends
         * the handling, and only the first id is updated, with the name trimmed.
         */
        private fun handleRenameResult(blkMan: BulkDownloadStore, key: String, data: Bundle) {
            when (key) {
                "rename" -> {
                    val name = data.getString("name") ?: return
                    val itemIds = data.getLongArray("itemIds") ?: return
                    if (itemIds.isNotEmpty()) {
                        val values = ContentValues().apply {
                            put("name", name.trim())
                        }
                        blkMan.updateDownloadValues(itemIds[0], values)
                    }
                }
            }
        }

        /**
         * Builds the menu each time a new action mode starts. Apart from tile update, the items
         * are shown in the bar when there is room.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(0, MNU_SHOW_IN_MAP, 0, R.string.show_in_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, MNU_SHOW_COVERAGE, 0, R.string.coverage).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, MNU_DETAILS, 0, R.string.details).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, MNU_DELETE_BLK_DL, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, MNU_RESUME_BLK_DL, 0, R.string.resume).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, MNU_UPDATE_TILES, 0, R.string.task_update_tile_view).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

            menu.add(0, MNU_RENAME_BLK_DL, 0, R.string.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return true
        }

        /**
         * Runs however the mode ends, including when the user closes it. Clearing both references
         * lets the next non-empty selection start a new mode.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            adapter?.clearSelection()
            actionMode = null
            actionModeCallback = null
        }
    }


    /**
     * The references are also cleared here, so a selection change that arrives right after
     * finishing starts a fresh mode.
     */
    private fun finishActionMode() {
        actionMode?.apply {
            finish()
            actionMode = null
            actionModeCallback = null
        }
    }

    /**
     * Starts the mode on the first non-empty selection and reuses it afterwards. The title is the
     * count, for example "1" for one selected download, and invalidate refreshes the menu.
     */
    private fun updateActionMode(ids: Set<Long>) {
        if (ids.isNotEmpty()) {
            if (actionMode == null) {
                val callback = ActionModeCallback()
                actionMode = (activity as AppCompatActivity).startSupportActionMode(callback)
                actionModeCallback = callback
            }
            actionModeCallback?.setSelectedIds(ids.toLongArray())
            actionMode?.apply {
                title = ids.size.toString()
                invalidate()
            }
        } else if (ids.isEmpty()) {
            finishActionMode()
        }
    }

    /**
     * Starts a [DeleteBulkDownloadTask] for the given blkDl ID.
     */
    private fun startIntersectTask(blkDlId: Long, intersectingIds: LongArray?) {
        // The task is run with the activity's own fragment manager rather than this fragment's
        // parent manager.
        val activity = activity
        if (activity == null || !DeviceUtils.isActivityAlive(activity)) return

        // Ends silently when the download can no longer be found.
        val blkDlInfo = BulkDownloadStore.get(activity).getDownload(blkDlId) ?: return
        val task = DeleteBulkDownloadTask(activity, blkDlInfo, intersectingIds)
        longTaskHelper.runWithMessage(activity, activity.supportFragmentManager, task)
    }

    private fun updateAdapterSelection(removedIDs: LongArray) {
        adapter?.apply {
            // Only the current adapter is changed; with no adapter bound the removal is ignored.
            removeItems(removedIDs.toTypedArray())
        }
    }

    private fun showError(ex: Exception) {
        Toast.makeText(context, ex.getMessageOrDefault(), Toast.LENGTH_LONG).show()
    }

    /**
     * The thumbnail callback refreshes one row when it knows the position and the whole list when
     * the position is -1.
     */
    private class CachedMapsAdapter(
        ctx: Context,
        cachedMapItems: ArrayList<BulkDownloadInfo>,
        selectionListener: SelectableAdapter.SelectionListener<BulkDownloadInfo>
    ) : SelectableAdapter<CachedMapsListFragment.CachedMapViewHolder, BulkDownloadInfo>(ctx, cachedMapItems, selectionListener) {

        private val percentFormat = DecimalFormat("###.#%")
        private val blkMan: BulkDownloadStore = BulkDownloadStore.get(ctx)
        private val thumbProvider: ThumbnailProvider = ThumbnailProvider(ctx) { updated, position ->
            if (updated) {
                if (position != -1) {
                    notifyItemChanged(position)
                } else {
                    notifyDataSetChanged()
                }
            }
        }
        /**
         * Fixed side length passed to the thumbnail provider for every row.
         */
        private val thumbSize: Int = ctx.resources.getDimensionPixelSize(R.dimen.thumb_size)

        // caches the center point of each bulk download's bounding box by its id
        private val centerCache = HashMap<Long, GeoPoint>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CachedMapViewHolder {
            val v = inflater.inflate(R.layout.listitem_cached_maps, parent, false)
            return CachedMapViewHolder(v)
        }

        /**
         * Computes each download's center once and caches it by id. Downloads without a bounding
         * box return null and are not cached, so they are checked again on every bind.
         */
        private fun getCachedCenter(cachedMapInfo: BulkDownloadInfo): GeoPoint? {
            val id = cachedMapInfo.id
            if (centerCache.containsKey(id)) {
                return centerCache[id]!!
            } else {
                cachedMapInfo.bbox?.apply {
                    val center = this.getCenter()
                    centerCache[id] = center
                    return center
                }
            }
            return null
        }

        override fun onBindViewHolder(holder: CachedMapViewHolder, pos: Int) {
            val cachedMapInfo = items[pos]

            holder.dateView.text = DateFormatter(context).formatDate(cachedMapInfo.timestamp)
            holder.nameView.text = cachedMapInfo.name
            holder.tcNameView.text = cachedMapInfo.tcName
            holder.zoomView.text = "${context.getString(R.string.zoom)}: ${cachedMapInfo.fromZoom}  - ${cachedMapInfo.toZoom}"
            holder.sizeView.text = UnitFormatter.formatBytesText(context, cachedMapInfo.sizeBytes)
            // Downloaded and already existing files count together, for example 120 + 30 = 150
            // files.
            val filesCount = (cachedMapInfo.filesDownloaded + cachedMapInfo.filesExisting).toInt()
            holder.filesView.text = context.resources.getQuantityString(R.plurals.files, filesCount, filesCount)
            // The ratio is capped at 1.0 before the percent pattern, which multiplies by 100: 150
            // of 200 files gives 0.75 and shows "75%", and 151 of 200 gives "75.5%".
            holder.completeView.text = percentFormat.format(min(1.0, filesCount.toDouble() / cachedMapInfo.filesOverall))

            holder.prgDescView.setTextOrHide(cachedMapInfo.pgrDesc)

            holder.typeView.setTextOrHide(cachedMapInfo.type)

            // Rows whose layer cannot be resolved get no thumbnail and a hidden layer-type label.
            val tcInfo = blkMan.findMapLayer(context, cachedMapInfo)
            if (tcInfo != null) {
                holder.layerTypeView.setTextOrHide(if (tcInfo.isOverlay) context.getString(R.string.overlay) else null)

                getCachedCenter(cachedMapInfo)?.apply {
                    // A bitmap returned here is set at once. The row position is passed along so
                    // the provider's callback can refresh this row when a thumbnail arrives later.
                    thumbProvider.mapPartThumbnail(
                        context, tcInfo, this, cachedMapInfo.fromZoom, holder.icon.imageView, pos, MapSnapshotRenderer.ShapeType.Circular, thumbSize
                    )?.apply {
                        holder.icon.setImageBitmap(this)
                    }
                }
            } else {
                holder.layerTypeView.visibility = View.GONE
            }

            // Applied last so the selection state overrides the icon and text set above.
            bindSelectionState(holder, cachedMapInfo.id, pos, holder.icon)
        }
    }

    /**
     * Exposes the row's views through read-only properties that the adapter fills in
     * onBindViewHolder.
     */
    private class CachedMapViewHolder(itemView: View) : CheckableViewHolder(itemView) {

        private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvTcName: TextView = itemView.findViewById(R.id.tv_tcname)
        private val tvLayerType: TextView = itemView.findViewById(R.id.tv_layertype)
        private val tvComplete: TextView = itemView.findViewById(R.id.tv_complete)
        private val ivIcon: SelectableImageView = itemView.findViewById(R.id.icon)
        private val tvPrgDesc: TextView = itemView.findViewById(R.id.tv_prg_desc)
        private val tvFiles: TextView = itemView.findViewById(R.id.tv_files)
        private val tvSize: TextView = itemView.findViewById(R.id.tv_size)
        private val tvZoom: TextView = itemView.findViewById(R.id.tv_zoom)
        private val tvType: TextView = itemView.findViewById(R.id.tv_type)

        /**
         * Sets the selected state on every text view so their selectors can show the checked look
         * together.
         */
        override fun onCheckedChanged(isChecked: Boolean) {
            tvDate.isSelected = isChecked
            tvName.isSelected = isChecked
            tvTcName.isSelected = isChecked
            tvLayerType.isSelected = isChecked
            tvComplete.isSelected = isChecked
            tvPrgDesc.isSelected = isChecked
            tvFiles.isSelected = isChecked
            tvSize.isSelected = isChecked
            tvZoom.isSelected = isChecked
            tvType.isSelected = isChecked
        }

        val icon: SelectableImageView
            get() = ivIcon

        val completeView: TextView
            get() = tvComplete

        val dateView: TextView
            get() = tvDate

        val filesView: TextView
            get() = tvFiles

        val layerTypeView: TextView
            get() = tvLayerType

        val nameView: TextView
            get() = tvName

        val prgDescView: TextView
            get() = tvPrgDesc

        val sizeView: TextView
            get() = tvSize

        val tcNameView: TextView
            get() = tvTcName

        val typeView: TextView
            get() = tvType

        val zoomView: TextView
            get() = tvZoom
    }

    /**
     * Action-mode ids and request codes are separate spaces. The action menu is handled by its own
     * callback and dialog results by request code, so equal numbers across these groups do not
     * meet in the same handler.
     */
    companion object {
        private const val MNU_DELETE_BLK_DL = 1
        private const val MNU_SHOW_COVERAGE = 2
        private const val MNU_RENAME_BLK_DL = 3
        private const val MNU_RESUME_BLK_DL = 4
        private const val MNU_SHOW_IN_MAP = 5
        private const val MNU_DETAILS = 6
        private const val MNU_UPDATE_TILES = 7

        private const val REQUEST_DELETE_BLK_DL = 1
        private const val REQUEST_DELETE_BLK_DL_WITH_INTERSECTING_IDS = 2
        private const val REQUEST_RESTART_BLK_DL = 4

        /**
         * Compared against task ids in the task listener and in onConnected; tasks whose id is not
         * listed get no progress dialog here.
         */
        private val taskIds = arrayListOf(
            CacheMapBBoxLongRunningTask.className,
            "com.miberen.mapapp.CacheMapTrackOrRouteLongRunningTask",
            "com.miberen.mapapp.lrt.DeleteBulkdownloadTask",
            "com.miberen.mapapp.lrt.FakeTask"
        )

        /**
         * A null file counts as not a thumbnail. Only names starting with "thumb_map_" match.
         */
        private fun isThumbFile(file: File?): Boolean {
            return file?.let {
                it.name.startsWith("thumb_map_")
            } ?: false
        }
    }
}
