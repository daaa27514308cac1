/*
 * Hosts the layer list fragment and, when the layout has a details container, a details pane
 * beside it; otherwise picking a layer starts a separate details activity. Choices from the filter
 * dialog come back through onPermissionResult as a FilterConfig, which goes to the list fragment
 * and also updates the filter label and the menu icon. Menu actions run storage tools. Deleting
 * the tile cache first sizes the folder, then asks for confirmation through an
 * AlertDialogFragment, whose positive callback deletes the folder kept in pendingDirInfo.
 * Long-running tasks go through a LongRunningTaskClient, which is created again in each onResume
 * and unbound in onPause.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.dialog.AlertDialogFragment
import app.dialog.MultiChoiceDialog
import app.dialog.PermissionResultListener
import app.geo.AppLog
import app.geo.CancelableCallback
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.MapImportLauncher
import app.geo.UnitFormatter
import app.geo.ViewAnimations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layers.LayerManager
import app.lrt.DeleteDirTask
import app.lrt.DeleteFilesTask
import app.lrt.LongRunningTaskClient
import app.lrt.SearchFilesTask
import java.io.File
import java.io.IOException

/**
 * Activity to provide interface to add/edit/remove layers.
 */
class ManageLayersListFragmentActivity : AppCompatActivity(),
        ManageLayersListFragment.OnLayerSelectedListener, PermissionResultListener, AlertDialogFragment.Callback {

    companion object {
        /**
         * Sent as the "action" argument of the tile-cache confirmation dialog; onPositive matches
         * this value to start the deletion.
         */
        private const val RC_ACTION_DELETE_CACHE_FOLDER = 134
    }

    /**
     * Set in onCreate only when the layout contains details_container; openLayerDetails and
     * hideDetailsPanel branch on it.
     */
    private var isTwoPane: Boolean = false

    /**
     * Looked up only in the two-pane layout and null otherwise, so every access uses a safe call.
     */
    private var noteTextView: TextView? = null
    private lateinit var filterTV: TextView

    private lateinit var listFragment: ManageLayersListFragment
    /**
     * When non-null, onResumeFragments shows it once as an info dialog and then clears it.
     */
    private var pendingNavTarget: String? = null
    /**
     * Null until the first onResume, so the task actions called through it with ?. do nothing
     * before then.
     */
    private var dialogManager: LongRunningTaskClient? = null

    /**
     * The "action" value 1 is the request code that onPermissionResult checks. Initial check
     * states come from the list fragment's current filter, and all three stay false when
     * filterConfig is null.
     */
    private fun showLayerFilterDialog() {
        val d = MultiChoiceDialog()
        d.arguments = Bundle().apply {
            putInt("action", 1)
            putString("title", getString(R.string.filter))
            putStringArray("slct.arr", arrayOf(getString(R.string.filter_option_0), getString(R.string.filter_option_1), getString(R.string.filter_option_2)))
            // Index order here must match the label order in "slct.arr" and the indices read back
            // in onPermissionResult.
            val states = BooleanArray(3)
            listFragment.filterConfig?.let {
                states[0] = it.overlays
                states[1] = it.hiddenLayers
                states[2] = it.builtinLayers
            }
            putBooleanArray("slct.states.arr", states)
            putString("bt.pos.txt", getString(R.string.apply))

        }
        DialogHelper.showInActivity(this, d)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_layers_list)

        /* The fragment-container defines, whether the activity shows a list-only or a list/detail
         * view. */
        listFragment = supportFragmentManager.findFragmentById(R.id.frag_layer_list) as ManageLayersListFragment

        filterTV = findViewById(R.id.tv_filter)
        filterTV.setOnClickListener { showLayerFilterDialog() }

        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        // The layout variant decides the mode: only the two-pane layout has details_container.
        if (findViewById<View?>(R.id.details_container) != null) {
            isTwoPane = true

            noteTextView = findViewById(R.id.tv_note)
            // Only the key's presence counts; onSaveInstanceState writes it only while the note is
            // hidden, so a rotation keeps it hidden.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("ntmtv.hdn")) {
                    noteTextView?.visibility = View.GONE
                }
            }
        }

        if (intent != null) {
            val intent = intent
            // hasExtra is checked first, so the default 0 is never used as a layer id.
            if (intent.hasExtra("layerId")) {
                openLayerDetails(intent.getLongExtra("layerId", 0))
            }
        }

    }

    /**
     * Item id 10 is looked up again in onPrepareOptionsMenu to swap its icon, so that id must stay
     * in step.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, 10, Menu.NONE, R.string.filter)
            .setCheckable(true)
            .setIcon(R.drawable.ic_filter)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(Menu.NONE, 2300, Menu.NONE, R.string.settings)
            .setIcon(R.drawable.ic_settings)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(Menu.NONE, 20, Menu.NONE, R.string.compare_maps)
            .setIcon(R.drawable.ic_compare)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // N_MR1 is API 25; below it the storage-management entry is not offered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            menu.add(Menu.NONE, 17, Menu.NONE, R.string.manage_storage)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            20 -> {
                startActivity(Intent(this, CompareMapsActivity::class.java))
                true
            }

            2300 -> {
                val settingsDlg = SettingsFragment()
                DialogHelper.showInActivity(this, settingsDlg)
                true
            }

            android.R.id.home -> {
                finish()
                true
            }

            10 -> {
                showLayerFilterDialog()
                true
            }

            11 -> {
                val b = AlertDialog.Builder(this)
                b.setMessage("Really reset the layers? You will loose all changes you have made.")
                b.setPositiveButton(R.string.reset) { _, _ -> }
                b.setNegativeButton(android.R.string.cancel, null)
                val dlg = b.create()
                dlg.show()
                true
            }

            12 -> {
                val layersRepo = LayerManager.LayerFactoryHolder.get(this)
                val cacheRootDir = AppUtils.getCacheRootDir(this)
                val context = this

                // The metadata read and the StatFs call run on Dispatchers.IO; the dialog is built
                // back on the main thread because views may only be touched there.
                CoroutineScope(Dispatchers.Main).launch {
                    val storageInfo = withContext(Dispatchers.IO) {
                        // The !! means a null result from readLatestMeta throws inside the
                        // coroutine, and then no dialog appears.
                        val meta = layersRepo.readLatestMeta()!!
                        val si = StorageInfo(meta)
                        val stat = StatFs(cacheRootDir.absolutePath)
                        // blockSize is widened to Long before multiplying. For example, 4096 ×
                        // 1,000,000 blocks gives 4,096,000,000 bytes, which is past the Int
                        // maximum.
                        si.freeSpace = stat.blockSize.toLong() * stat.freeBlocks
                        si.file = cacheRootDir
                        si
                    }

                    val b = AlertDialog.Builder(context)
                    val dlgView = layoutInflater.inflate(R.layout.dlg_layers_storage_info, null)
                    dlgView.findViewById<TextView>(R.id.tv_version).text = storageInfo.versionInfo.version.toString()
                    dlgView.findViewById<TextView>(R.id.tv_date).text = DateFormatter.formatDateTime(storageInfo.versionInfo.time)
                    dlgView.findViewById<TextView>(R.id.tv_path).text = storageInfo.file!!.absolutePath
                    dlgView.findViewById<TextView>(R.id.tv_free_space).text = UnitFormatter.formatBytesText(context, storageInfo.freeSpace)
                    b.setView(dlgView)

                    b.setPositiveButton(android.R.string.ok, null)

                    val dlg = b.create()
                    dlg.show()
                }
                true
            }

            14 -> {
                val context = this
                CoroutineScope(Dispatchers.Main).launch {
                    var exception: Throwable? = null
                    // Counts files and sums their lengths under tilecache/. If the walk throws,
                    // the exception is caught and the partly filled counts are still returned and
                    // shown.
                    val dirInfo = withContext(Dispatchers.IO) {
                        val tileCacheDir = File(AppUtils.getCacheRootDir(context), "tilecache/")
                        val info = DirInfo(tileCacheDir)
                        try {
                            FileUtils.walkFiles(tileCacheDir, object : CancelableCallback<File> {
                                override fun deliver(result: File) {
                                    info.fileCount++
                                    info.totalBytes += result.length()
                                }

                                // Fixed to false, so the walk is never cancelled early.
                                override val isCancelled: Boolean = false

                            })
                        } catch (e: Exception) {
                            exception = e
                        }

                        info
                    }

                    // Stored before the dialog is shown so that onPositive can later find which
                    // folder to delete.
                    pendingDirInfo = dirInfo
                    val f = AlertDialogFragment()
                    val bundle = Bundle()
                    bundle.putString("title", getString(R.string.delete_tile_cache))
                    bundle.putString("bt.pos.txt", getString(R.string.delete))
                    bundle.putString("msg", "The directory ${dirInfo.file} contains ${dirInfo.fileCount} files (${UnitFormatter.formatBytesText(context, dirInfo.totalBytes)})\n${getString(R.string.delete_tile_cache)}")
                    bundle.putInt("action", RC_ACTION_DELETE_CACHE_FOLDER)
                    f.arguments = bundle
                    DialogHelper.showDialog(supportFragmentManager, f)

                }
                true
            }

            // Runs a file search under the cache root for file entries matched with ENDSWITH
            // against "_", shown with a message through the task client.
            15 -> {
                val searchRootDir = AppUtils.getCacheRootDir(this)
                val task = SearchFilesTask(this, searchRootDir, SearchFilesTask.EntryType.FILE, SearchFilesTask.SearchMatchMode.ENDSWITH, "_")
                dialogManager?.runWithMessage(this, supportFragmentManager, task)
                true
            }

            // Same match rule as item 15, but deletes the matching files instead of listing them.
            16 -> {
                val searchRootDir = AppUtils.getCacheRootDir(this)
                val task = DeleteFilesTask(this, searchRootDir, DeleteFilesTask.DeleteMatchMode.ENDSWITH, "_")
                dialogManager?.runWithMessage(this, supportFragmentManager, task)
                true
            }

            17 -> {
                try {
                    // If no activity handles this action, startActivity throws; the exception is
                    // shown as a toast and logged instead of crashing.
                    val intent = Intent("android.os.storage.action.MANAGE_STORAGE")
                        startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
                    AppLog.logError(e)
                }
                true
            }

            18 -> {
                // copies the layers database to the emulator's shared folder
                try {
                    // The copy happens only when the shared folder exists; an IOException is
                    // logged and the menu action still counts as handled.
                    val dbFile = applicationContext.getDatabasePath("layers.db")
                    val f = File("/mnt/shared/genymotion_shared")
                    if (f.exists()) {
                        FileUtils.copyFileToDirectory(dbFile, f)
                    }
                } catch (e: IOException) {
                    AppLog.logError(e)
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the new client created in onResume.
        dialogManager?.unbind()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuItem = menu.findItem(10)
        val currentFilter = listFragment.filterConfig
        // A filter counts as active only when hasFilter() returns true; a null config shows the
        // plain icon.
        menuItem.setIcon(if (currentFilter?.hasFilter() == true) R.drawable.ic_filter_active else R.drawable.ic_filter)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The import launcher sees the result before the superclass forwards it to fragments.
        MapImportLauncher.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()

        // A fresh client is made on each resume rather than rebinding the old one.
        dialogManager = LongRunningTaskClient(this)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Runs after fragments have resumed, so the dialog can be attached safely; clearing the
        // field keeps it from showing again on the next resume.
        pendingNavTarget?.also {
            DialogHelper.showInfo(this, it)
            pendingNavTarget = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the hidden state is saved; a visible note writes no key, so onCreate leaves it at
        // its layout default.
        if (noteTextView?.visibility == View.GONE) {
            outState.putBoolean("ntmtv.hdn", true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        MapImportLauncher.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onLayerSelected(layerId: Long) = openLayerDetails(layerId)

    /**
     * In two-pane mode the note is hidden and the details fragment replaces whatever is in the
     * container, so only one details view exists at a time. In single-pane mode the layer id goes
     * as an intent extra, which the details activity reads, with a custom open animation.
     */
    fun openLayerDetails(layerId: Long) {
        if (isTwoPane) {
            noteTextView?.visibility = View.GONE
            val details = ManageLayerDetailsFragment().apply {
                arguments = Bundle().apply {
                    putLong("layerId", layerId)
                }
            }

            supportFragmentManager.beginTransaction().replace(R.id.details_container, details).commit()
        } else {
            val intent = Intent(this, ManageLayerDetailsFragmentActivity::class.java).apply {
                putExtra("layerId", layerId)
            }
            startActivity(intent)
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
        }
    }

    /**
     * Delegates to the list fragment, which refreshes its list for the given layer id.
     */
    fun selectLayer(layerId: Long) {
        listFragment.updateList(layerId)
    }

    /**
     * Does nothing if pendingDirInfo is still null, for example when no sizing run has stored a
     * folder yet.
     */
    override fun onPositive(requestCode: Int, data: Intent?) {
        when (requestCode) {
            RC_ACTION_DELETE_CACHE_FOLDER -> {
                pendingDirInfo?.also {
                    runFileOperation(it.file)
                }

            }
        }
    }

    override fun onNegative(requestCode: Int, data: Intent?) {
        // ignored
    }

    override fun onNeutral(requestCode: Int) {
        // ignored
    }

    override fun onDismissed(requestCode: Int) {
        // ignored
    }

    override fun onPermissionResult(requestCode: Int, selected: IntArray) {
        // This request code matches the "action" value 1 set in showLayerFilterDialog. Selected
        // indices 0 to 2 map to overlays, hiddenLayers and builtinLayers in the same order as the
        // "slct.arr" labels.
        if (requestCode == 1) {
            val fs = ManageLayersListFragment.FilterConfig().apply {
                overlays = MultiChoiceDialog.contains(selected, 0)
                hiddenLayers = MultiChoiceDialog.contains(selected, 1)
                builtinLayers = MultiChoiceDialog.contains(selected, 2)
            }

            // When no option is checked, the label is hidden, but the empty config is still passed
            // to the list fragment so the list resets.
            if (fs.hasFilter()) {
                filterTV.text = fs.describe(this)
                showFilterText()
            } else {
                hideFilterText()
            }

            listFragment.setFilter(fs)
        }
    }

    /**
     * Shows the note again and removes the details fragment if one is attached; does nothing in
     * single-pane mode.
     */
    fun hideDetailsPanel() {
        if (isTwoPane) {
            noteTextView?.visibility = View.VISIBLE
            val fm = supportFragmentManager
            val f = fm.findFragmentById(R.id.details_container)
            if (f != null) {
                fm.beginTransaction().remove(f).commit()
            }
        }
    }

    /**
     * Filled on the IO thread and read on the main thread only after withContext returns.
     */
    private class StorageInfo(val versionInfo: LayerManager.LayersMeta) {
        var file: File? = null
        var freeSpace: Long = 0
    }

    /**
     * Counters are updated by the walk callback on the IO thread and read after withContext
     * returns.
     */
    private class DirInfo(val file: File) {
        var fileCount: Int = 0
        var totalBytes: Long = 0
    }

    /**
     * Not written to saved state, so it does not survive recreation of the activity.
     */
    private var pendingDirInfo: DirInfo? = null

    private fun showFilterText() {
        ViewAnimations.showWithAnimation(this, filterTV)
        // Invalidating the menu makes onPrepareOptionsMenu run again, which switches the filter
        // icon to match the new state.
        invalidateOptionsMenu()
    }

    private fun hideFilterText() {
        ViewAnimations.fadeOut(this, filterTV)
        invalidateOptionsMenu()
    }

    private fun runFileOperation(dirToDelete: File) {
        // The deletion runs as a DeleteDirTask with a progress dialog; if the client is null,
        // nothing happens.
        dialogManager?.runWithDialog(this, supportFragmentManager, DeleteDirTask(this, dirToDelete), false)
    }
}
