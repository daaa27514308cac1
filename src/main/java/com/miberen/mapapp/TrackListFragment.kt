/*
 * Lists stored tracks and folders inside a folder browser. It loads them from TrackRepository on a
 * background coroutine and gives them to a TrackListAdapter for display and sorting. Before the
 * adapter is built, each non-folder track gets an extra holding the straight-line distance from
 * the current location to its last point. Selecting items opens an action mode whose buttons lead
 * to map display, details, export, share, move, rename, delete, route conversion and tile
 * download. Several of these report back through onActivityResult or onNameSelected, using request
 * codes equal to the menu ids that started them. trackMan and inflater are assigned in
 * onCreateView, so no load or menu handler may run before it.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import app.dialog.AlertDialogFragment
import app.dialog.DateRangeFragment
import app.dialog.FolderSelectDialogFragment
import app.dialog.NameInputDialog
import app.dialog.ShareFormatDialog
import app.geo.AppLog
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.IntArrayCodec
import app.geo.NetworkChangeReceiver
import app.geo.ScreenUtils
import app.geo.TrackManagerUtils
import app.layers.ElevationDatabase
import app.layers.TrackRepository
import app.sync.SyncClient
import app.track.Route2
import com.miberen.mapapp.ui.TrackListAdapter
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileWriter
import java.io.IOException
import wizard.GeoImportLauncher

/**
 * Fragment to manage app tracks.
 */
open class TrackListFragment : FolderBrowserFragment<Route2>(R.string.track_list_title), NameInputDialog.NameSelectionListener,
    FolderSelectDialogFragment.FolderSelectListener {

    /**
     * Shared by every instance of the fragment, so a flag set through setReloadOnResume affects
     * whichever instance resumes next.
     */
    companion object {
        /**
         * These ids are handed to SelectionActionModeCallback as its first list; each also has a
         * case in handleMenuItem (8 and 2 are added to the action menu, 202 is the move action).
         */
        private val actionIds = listOf(8, 202, 2)
        /**
         * Starts true, so the first onResume finishes any action mode and then clears the flag; it
         * stays false until setReloadOnResume(true) is called again.
         */
        private var reloadOnResume = true

        fun setReloadOnResume(b: Boolean) {
            reloadOnResume = b
        }
    }

    /**
     * Implemented by the host activity when the new-lists mode is on; handleSelectedTracks sends
     * it the ids of the selected tracks instead of opening them directly.
     */
    interface OnTracksSelectedListener {
        fun onTracksSelected(ids: LongArray)
    }

    /**
     * Set in onCreateView; every query, update and delete path goes through it, so calling those
     * before onCreateView throws.
     */
    private lateinit var trackMan: TrackRepository
    /**
     * Kept from onCreateView because queryItems builds a new TrackListAdapter with it after every
     * load.
     */
    private lateinit var inflater: LayoutInflater
    /**
     * Null until the first queryItems finishes with a live activity, and replaced with a new
     * instance on every later load.
     */
    private var adapter: TrackListAdapter? = null

    /**
     * Opens the editor for one track, passing only its id under "trackId".
     */
    override fun editItem(item: Route2) {
        val intent = Intent(activity, EditTrackActivity::class.java)
        intent.putExtra("trackId", item.id)
        startActivity(intent)
    }

    override fun getItemAt(position: Int): Route2? {
        return adapter?.getItem(position)
    }

    /**
     * Uses the non-null assertion, so this throws if called before the first load has created the
     * adapter.
     */
    override fun indexOf(item: Route2): Int {
        return adapter!!.indexOfId(item.id)
    }

    /**
     * Returns the rows whose parentId equals folderId, ordered by itemType descending and then by
     * name within each type.
     */
    override fun getFolderItems(folderId: Long): ArrayList<Route2> {
        return trackMan.queryTrackInfos("parentId =?", arrayOf(folderId.toString()),
            "itemType DESC, name"
        )
    }

    override fun getCountText(quantity: Int): String {
        return resources.getQuantityString(R.plurals.tracks, quantity, quantity)
    }

    override fun getItemsByIds(itemIDs: LongArray?): List<Route2>? {
        // A null or empty id array gives null rather than an empty list, so callers must handle
        // null.
        if (itemIDs == null || itemIDs.isEmpty()) return null
        return trackMan.queryTrackInfosForIds(itemIDs.toList())
    }

    override fun getChildren(id: Long): List<Route2>? {
        return getFolderItems(id)
    }

    /**
     * Moves the selection into the chosen folder by writing folderId into each selected item's
     * sortKey and saving them all in one update. It then reloads and closes the action mode. With
     * an empty selection nothing happens and the action mode stays open.
     */
    override fun onFolderSelected(folderId: Long) {
        if (selectedItems.isNotEmpty()) {
            for (item in selectedItems) item.sortKey = folderId
            trackMan.updateTracks(selectedItems)
            requery()
            finishActionMode()
        }
    }

    /**
     * Runs on the main dispatcher so the empty-view text and the list can be changed directly;
     * only the database work and distance calculation move to Dispatchers.Default.
     */
    override fun queryItems(selection: String?, selectionArgs: Array<String>?, listener: OnLoadedListener?) {
        CoroutineScope(Dispatchers.Main).launch {
            tvEmpty.setText(R.string.loading)

            val retList = withContext(Dispatchers.Default) {
                val list = trackMan.queryTrackInfos(selection, selectionArgs, "_id DESC")
                // Reads location once so every row is measured against the same position. When
                // there is no location, no row gets a "length" extra.
                val loc = location
                if (loc != null) {
                    for (route in list) {
                        // Folders have no points, so only tracks are measured; a track with no
                        // last point also gets no "length" extra.
                        if (!route.isFolder) {
                            val lastPoint = trackMan.getLastPoint(route.id)
                            if (lastPoint != null) {
                                val pointLoc = Location("")
                                pointLoc.latitude = lastPoint.latitude
                                pointLoc.longitude = lastPoint.longitude
                                // Straight-line distance from the current position to the track's
                                // last point, computed by the platform's Location.distanceTo.
                                val dist = loc.distanceTo(pointLoc)
                                route.putExtra("length", dist)
                            }
                        }
                    }
                }
                list
            }

            updateLocationLabel()

            activity?.also {
                // The query may finish after the activity is gone; in that case the new list is
                // dropped and neither the adapter, the listener nor the empty text changes.
                if (DeviceUtils.isActivityAlive(it)) {
                    adapter = TrackListAdapter(it.applicationContext, inflater, retList)
                    adapter?.location = location
                    adapter?.setFolderItemCallback(this@TrackListFragment)

                    listView.adapter = adapter

                    /* sort the data */
                    sortBy(adapter, sortOrder)

                    // Called only after the adapter is installed and sorted, so a listener can
                    // rely on the final order.
                    listener?.onLoaded()

                    // Replaces the "loading" text set at the start, so an empty result shows the
                    // normal empty message.
                    tvEmpty.text = getString(emptyTextResId)
                }
            }
        }
    }

    /**
     * Re-applies the current sort order on the adapter present at this point, after the base
     * class's requery.
     */
    override fun requery() {
        super.requery()

        sortBy(adapter, sortOrder)
    }

    override fun getActionModeCallback(): ActionMode.Callback {
        return ActionModeCallback()
    }

    /**
     * Request codes equal the menu ids that opened the name dialog: 120 is the new-folder options
     * item and 201 is the rename action.
     */
    override fun onNameSelected(requestCode: Int, name: String, ids: LongArray?, extras: Bundle?) {
        when (requestCode) {
            120 -> {
                Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
                trackMan.insertFolder(requireContext(), name)
                requery()
            }
            201 -> {
                // Rename needs exactly one id. The list is reloaded even when no stored item
                // matches that id.
                if (ids != null && ids.size == 1) {
                    val item = trackMan.findTrackInfo(ids[0])
                    if (item != null) {
                        item.name = name
                        trackMan.updateTrackInfo(item)
                    }
                    requery()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any cancelled or failed result is ignored for every request code below.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            8 -> {
                // -1 is used both as the missing-extra default and as the no-id case, so the tile
                // download dialog opens only for a real "_id".
                val id = if (data != null) data.getLongExtra("_id", -1L) else -1L
                if (id != -1L) {
                    showTrackOrRouteDialog(id)
                }
            }

            // 303 is the target request code given to the DateRangeFragment in
            // onOptionsItemSelected. The chosen start and end timestamps form an inclusive range,
            // and the ids of the tracks in it, in time order, go to the stats dialog.
            303 -> {
                data?.also {
                    val startTs = it.getLongExtra("start_ts", -1L)
                    val endTs = it.getLongExtra("end_ts", -1L)

                    val list = trackMan.queryTrackInfos(
                        "time >=? AND time <=?",
                        arrayOf(startTs.toString(), endTs.toString()), "time ASC"
                    )

                    val trackIds = mutableListOf<Long>()
                    for (track in list) {
                        trackIds.add(track.id)
                    }

                    val statsDlg = TrackStatsDialogFragment()
                    val args = Bundle()
                    args.putLongArray("trackIds", trackIds.toTypedArray().toLongArray())
                    statsDlg.arguments = args
                    DialogHelper.showInActivity(activity, statsDlg)
                }
            }

            /* Deleting the checked tracks */
            16711715 -> {
                // Deletes whatever checkedItemIds2 holds when the result arrives, not a list
                // captured when the confirmation was shown.
                deleteTracksAsync(checkedItemIds2)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The options menu below is only shown when the base class has choice enabled.
        setHasOptionsMenu(choiceEnabled)
    }

    /**
     * Adds the import, folder and sort items to the options menu.
     *
     * @param menu The Menu the items should be added to.
     * @param inflater The MenuInflater that can be used to inflate the menu XML file.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Every options item belongs to group 101. The ids 100, 120 and 131 to 133 are the ones
        // handled in onOptionsItemSelected and onNameSelected.
        var mnItm = menu.add(101, 100, 0, R.string.import_tracks)
        mnItm.setIcon(R.drawable.ic_import_24dp)
        mnItm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        mnItm = menu.add(101, 120, 0, R.string.new_folder)
        mnItm.setIcon(R.drawable.ic_folder_24dp)
        // The folder and sort items stay in the toolbar only in the old list mode; with new lists
        // enabled they move to the overflow menu.
        mnItm.setShowAsAction(if (!AppUtils.isNewListsEnabled(requireContext())) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER)

        val sortItemSM = menu.addSubMenu(101, 130, 0, R.string.sort)
        sortItemSM.add(Menu.NONE, 131, 0, R.string.sort_by_date)
        sortItemSM.add(Menu.NONE, 132, 0, R.string.sort_by_name)
        sortItemSM.add(Menu.NONE, 133, 0, R.string.sort_by_length)
        val smi = sortItemSM.item
        smi.setIcon(R.drawable.ic_sort_24dp)
        smi.setShowAsAction(if (!AppUtils.isNewListsEnabled(requireContext())) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Both fields must be set before the base class builds its view, since that may start the
        // first load.
        this.inflater = inflater
        val ctx = requireContext()
        trackMan = TrackRepository.getInstance(ctx.applicationContext)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Import is handed to GeoImportLauncher with the activity; nothing is reloaded here.
            100 -> {
                val ctx = requireActivity()
                GeoImportLauncher.importGeoData(ctx)
                return true
            }
            // The date range dialog is opened with the oldest and newest track times as its
            // initial bounds. Its result comes back to onActivityResult under code 303.
            140 -> {
                val dlg = DateRangeFragment()
                val args = Bundle()
                val minTs = trackMan.aggregateTrackTimes(IntArrayCodec.Bound.MIN)
                val maxTs = trackMan.aggregateTrackTimes(IntArrayCodec.Bound.MAX)

                args.putLong("start_ts", minTs)
                args.putLong("end_ts", maxTs)

                dlg.arguments = args
                dlg.setTargetFragment(this, 303)
                DialogHelper.showInActivity(activity, dlg)
                return true
            }
            // Sort codes passed to sortBy: 133 gives 2, 132 gives 1, 131 gives 0, matching the
            // length, name and date titles of those submenu items.
            133 -> {
                sortBy(adapter, 2)
                return true
            }
            132 -> {
                sortBy(adapter, 1)
                return true
            }
            131 -> {
                sortBy(adapter, 0)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Clearing the shared flag here means only the first instance to resume after it was set
        // closes its action mode.
        if (reloadOnResume) {
            finishActionMode()
            reloadOnResume = false
        }
    }

    /**
     * The same dialog as showTrackDialog, but with "export_only" set and every selected id passed.
     */
    private fun exportTracksDialog(ids: List<Long>) {
        val exportFrag = ShareFormatDialog()
        val args = Bundle()
        args.putBoolean("export_only", true)
        args.putInt("dbItemType", 2)
        args.putLongArray("dbItemIDs", ids.toLongArray())
        exportFrag.arguments = args

        DialogHelper.showInActivity(activity, exportFrag)
    }

    /**
     * The delete runs on the IO dispatcher and the list is updated back on the main thread. If the
     * delete reports failure, the list and selection are left untouched.
     */
    private fun deleteTracksAsync(ids: LongArray) {
        CoroutineScope(Dispatchers.Main).launch {
            val success = withContext(Dispatchers.IO) {
                trackMan.deleteTracks(ids)
            }
            if (success) {
                activity?.also {
                    // Rows are removed from the existing adapter instead of reloading. For ids {4,
                    // 9}, both rows are removed, then one notifyDataSetChanged refreshes the list
                    // and updateActionMode refreshes the action bar.
                    if (DeviceUtils.isActivityAlive(it)) {
                        listView.clearChoices()
                        adapter?.also { adapter ->
                            for (id in ids) {
                                adapter.remove(adapter.findById(id))
                            }

                            adapter.notifyDataSetChanged()
                        }
                        updateActionMode()
                    }
                }
            }
        }
    }

    /**
     * In old list mode the tracks are shown through TrackRepository.factory. Otherwise the ids go
     * to the activity only if it implements OnTracksSelectedListener; if it does not, nothing
     * happens.
     */
    private fun handleSelectedTracks(trackIds: List<Long>) {
        val activity = requireActivity()
        if (!AppUtils.isNewListsEnabled(activity)) {
            TrackRepository.factory.showTracks(
                activity, trackIds.toLongArray(), true
            )
        } else if (activity is OnTracksSelectedListener) {
            activity.onTracksSelected(trackIds.toLongArray())
        }
    }

    private fun openTrackAnimation(id: Long) {
        val ctx = context
        // The animation screen class comes from ActivityHelper's specifics. When none is defined,
        // only a toast is shown.
        val clazz = ActivityHelper.getSpecifics(ctx).trackAnimationActivityClass
        if (clazz != null) {
            val intent = Intent(activity, clazz)
            intent.putExtra("trackId", id)
            startActivity(intent)
        } else {
            Toast.makeText(ctx, "No track animation activity defined!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the share dialog for a single track with dbItemType 2, the same type used for export.
     */
    private fun showTrackDialog(id: Long) {
        val dlg = ShareFormatDialog()
        val args = Bundle()
        args.putInt("dbItemType", 2)
        args.putLongArray("dbItemIDs", longArrayOf(id))
        dlg.arguments = args
        DialogHelper.showInActivity(activity, dlg)
    }

    private fun openTrackDetails(id: Long) {
        val intent = Intent(activity, TrackDetailsFragmentActivity::class.java)
        intent.putExtra("trackId", id)
        startActivity(intent)
    }

    /**
     * Opens TileDownloadDialog for a track, with type 0 and the id under "trackOrRouteId", inside
     * this fragment's parent.
     */
    private fun showTrackOrRouteDialog(id: Long) {
        val frag = TileDownloadDialog()
        val args = Bundle()
        args.putInt("type", 0)
        args.putLong("trackOrRouteId", id)
        frag.arguments = args
        DialogHelper.showInParent(this, frag, false)
    }

    /**
     * An unlicensed app shows the default dialog and returns false. Otherwise this returns
     * NetworkChangeReceiver's answer, and 8 is passed as the request code that onActivityResult
     * handles.
     */
    private fun showOnMap(trackId: Long): Boolean {
        activity?.also {
            if (!AppUtils.isLicensed(it.application)) {
                AppUtils.showDefaultDialog(it)
            } else {
                return NetworkChangeReceiver.showNetworkDialogIfNeeded(it, trackId, 8)
            }
        }
        return false
    }

    /**
     * The screen orientation is locked while the track is converted in the background. The
     * callback unlocks it and opens the route list, using the activity as it is when the callback
     * runs.
     */
    private fun createRoute(id: Long, preferOnline: Boolean) {
        val ctx = activity ?: return
        val appCtx = ctx.applicationContext
        ScreenUtils.setOrientationLock(ctx, true)
        TrackManagerUtils.doConvertToRouteAsync(appCtx, id, preferOnline) {
            ScreenUtils.setOrientationLock(activity, false)

            val intent = Intent(activity, P2PRouteListFragmentActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * The second list passed to the base callback holds action ids 2, 201, 6, 12 and 11.
     */
    inner class ActionModeCallback : SelectionActionModeCallback(
        actionIds, listOf(2, 201, 6, 12, 11)
    ) {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            var itm = menu.add(Menu.NONE, 1, 0, R.string.show_on_map)
            itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            itm = menu.add(Menu.NONE, 2, 0, R.string.details)
            itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            itm = menu.add(Menu.NONE, 202, 0, "${getString(R.string.move_to)}\u2026")
            itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            itm = menu.add(Menu.NONE, 200, 0, R.string.delete)
            itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            itm = menu.add(Menu.NONE, 201, 0, R.string.rename)
            itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            itm = menu.add(Menu.NONE, 5, 0, R.string.export)
            itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            itm = menu.add(Menu.NONE, 6, 0, R.string.share)
            itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            itm = menu.add(Menu.NONE, 11, 0, R.string.create_route)
            itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            itm = menu.add(Menu.NONE, 12, 0, R.string.route_on_road)
            itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            itm = menu.add(Menu.NONE, 8, 0, R.string.tile_download)
            itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)
            // "Show on map" (id 1) is enabled only while at least one item is selected.
            setMenuItemEnabled(menu, 1, selectedItems.size > 0)
            return true
        }

        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
            // Base-class actions are tried first; only ids the base class does not consume fall
            // through to handleMenuItem.
            return if (super.onActionItemClicked(actionMode, item)) true else handleMenuItem(actionMode, item)
        }

        private fun handleMenuItem(actionMode: ActionMode, item: MenuItem): Boolean {
            // With nothing selected, no action runs and the click is reported as unhandled.
            if (selectedItems.isEmpty()) return false

            // Single-item actions use only the first selected item; ids 1, 5, 202 and 18 act on
            // the whole selection instead.
            val id = selectedItems[0].id

            when (item.itemId) {
                1 -> {
                    handleSelectedTracks(getSelectedItemIds())
                    return true
                }
                2 -> {
                    openTrackDetails(id)
                    return true
                }
                5 -> {
                    exportTracksDialog(getSelectedItemIds())
                    return true
                }
                6 -> {
                    showTrackDialog(id)
                    return true
                }
                // The tile download dialog opens here only when showOnMap returns true.
                // onActivityResult case 8 opens the same dialog from a returned "_id".
                8 -> {
                    if (showOnMap(id)) {
                        showTrackOrRouteDialog(id)
                    }
                    return true
                }
                202 -> {
                    val title = getString(R.string.tracks)
                    showMoveDialog(selectedItems, title)
                    return true
                }
                10 -> {
                    openTrackAnimation(id)
                    return true
                }
                11 -> {
                    createRoute(id, false)
                    return true
                }
                12 -> {
                    createRoute(id, true)
                    return true
                }
                // Exports the track to JSON and writes a copy to "track.json" in the cache root. A
                // failed write is only logged, and the send still goes ahead. The global id
                // returned by the sync client is saved to the track's "global_id" column and shown
                // in a snackbar that stays until dismissed.
                16 -> {
                    try {
                        val json = trackMan.exportToJson(id)
                        try {
                            val cacheDir =
                                AppUtils.getCacheRootDir(this@TrackListFragment.context!!)
                            val file = File(cacheDir, "track.json")
                            FileWriter(file).use {
                                it.write(json.toString())
                            }
                        } catch (e: IOException) {
                            AppLog.logError(e)
                        }

                        val client = SyncClient(this@TrackListFragment.requireContext())
                        client.sendWithUi(
                            this@TrackListFragment.requireActivity(), R.string.sync_send, json, object : SyncClient.GlobalIdListener() {
                                override fun onGlobalId(globalId: Long) {
                                    val values = ContentValues()
                                    values.put("global_id", globalId)
                                    trackMan.updateTrackValues(id, values)
                                    Snackbar.make(this@TrackListFragment.listRoot, "Item created with global id $globalId", Snackbar.LENGTH_INDEFINITE).show()
                                }
                            })
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    return true
                }
                17 -> {
                    // Clears all stored elevation data before fetching a new profile for this
                    // track. On OK the result id is passed to ElevationProfileFragment as
                    // "elevId"; any other status shows the result's error message.
                    val elevationDb = ElevationDatabase.factory.getInstance(this@TrackListFragment.context!!)
                    elevationDb.clearAll()

                    elevationDb.fetchProfileAsync(id, -1, object : ElevationDatabase.ElevationCallback {
                        override fun onResult(result: ElevationDatabase.ElevationResult) {
                            when (result.status) {
                                ElevationDatabase.ElevationResult.Status.OK -> {
                                    val frgmnt = ElevationProfileFragment()
                                    val args = Bundle()
                                    args.putLong("elevId", result.id)
                                    frgmnt.arguments = args
                                    DialogHelper.showDialog(this@TrackListFragment.parentFragmentManager, frgmnt)
                                }
                                else -> {
                                    Toast.makeText(this@TrackListFragment.context, result.errorMessage, Toast.LENGTH_SHORT)
                                        .show()
                                }
                            }
                        }

                    })

                    return true
                }
                // Exports every selected track to a single JSON value and shows its text in an
                // alert dialog titled "TrackInfo".
                18 -> {
                    val jo = trackMan.exportToJson(*selectedItems.mapItems { ti -> ti.id }.toLongArray())
                    val infoDialog = AlertDialogFragment()
                    val args = Bundle()
                    args.putString("title", "TrackInfo")
                    args.putString("msg", jo.toString())
                    infoDialog.arguments = args
                    DialogHelper.showInActivity(activity, infoDialog)
                    return true
                }
            }

            // Ids that match no case are reported as unhandled so the action mode can ignore them.
            return false
        }
    }
}
