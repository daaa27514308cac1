/*
 * Shows the waypoints of one folder from a WaypointStore and lets the user act on a selection of
 * them through a contextual action mode. Loading runs on a background coroutine that also stores
 * each waypoint's distance to the current location. The result becomes a fresh
 * WaypointListAdapter, which is then sorted. The "req_code" extra of the hosting activity's
 * intent, read in onCreate before any view or menu is built, chooses the mode. At 0 the user
 * browses and gets the full action set; any other value is pick mode, and 1 also returns a tapped
 * waypoint at once. Selections live in the base class's selectedItems and selectedFolders, which
 * the action handlers, the folder move and the delete path all read or clear. The tracking service
 * connection is created in onResume and unbound in onPause, so the action mode must be created
 * while the fragment is resumed.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.ActivityOptions
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Filter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.route.CalcRouteFragmentActivity
import com.miberen.mapapp.ui.WaypointListAdapter
import com.google.android.material.snackbar.Snackbar
import app.track.BrowseItem as ListItem
import app.dialog.AlertDialogFragment
import app.dialog.ShareFormatDialog as ExportFormatDialog
import app.dialog.FolderSelectDialogFragment
import app.dialog.NameInputDialog
import wizard.GeoImportLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.track.BrowseItem
import app.track.GeoPoint
import app.track.RouteInfo
import app.track.Waypoint
import org.json.JSONException
import app.layers.RouteStore
import app.layers.WaypointStore
import app.sync.SyncClient
import app.media.UploadTask
import app.geo.AppLog
import app.geo.DeviceUtils
import app.geo.DialogHelper as FragmentLauncher
import app.geo.navigateTo
import app.geo.openInMapApp
import app.geo.toGeoPointNamed

/**
 * Show a list of locations with some basic editing capabilities.
 */
class WaypointListFragment : FolderBrowserFragment<Waypoint>(R.string.no_waypoints),
    NameInputDialog.NameSelectionListener,
    FolderSelectDialogFragment.FolderSelectListener, Filter.FilterListener {

    /**
     * Stays null until the first queryItems load finishes, so getItemAt and indexOf give null and
     * -1 until then; every load replaces it with a new adapter instance.
     */
    private var listAdapter: WaypointListAdapter? = null
    /**
     * Taken from the intent's "req_code" extra in onCreate. 0 means normal browsing. 1 makes a tap
     * on a waypoint return it and makes the list single-choice. Any nonzero value selects
     * SelectionActionMode and the pick-mode menu flags.
     */
    private var requestCode = 0
    /**
     * Set in onCreate from the application context; all loads, updates and deletes go through it,
     * so nothing here may touch it before onCreate.
     */
    private lateinit var wpMan: WaypointStore
    /**
     * Replaced by a new connection on every onResume and unbound in onPause; onCreateActionMode
     * dereferences it with !!, so it must not be null when an action mode starts.
     */
    private var locationTracker: TrackingServiceConnection? = null
    /**
     * Kept from onCreateView because each new adapter built in queryItems needs it.
     */
    private lateinit var inflater: LayoutInflater

    override fun getCountText(cnt: Int): String {
        // The plural form is chosen from cnt and cnt is also formatted into the text, so 1 and 5
        // pick different forms.
        return resources.getQuantityString(R.plurals.waypoints, cnt, cnt)
    }

    override fun getItemAt(idx: Int): Waypoint? {
        return listAdapter?.getItem(idx)
    }

    override fun indexOf(item: Waypoint): Int {
        // -1 covers both an unknown id and a list that has not loaded yet.
        return listAdapter?.indexOfId(item.id) ?: -1
    }

    override fun getItemsByIds(ids: LongArray?): List<Waypoint>? {
        // Reads from the store rather than the adapter, so the result does not depend on what the
        // list currently shows.
        return wpMan.loadWaypoints(ids)
    }

    override fun getChildren(folderId: Long): List<Waypoint> {
        return getFolderItems(folderId)
    }

    override fun getFolderItems(folderId: Long): ArrayList<Waypoint> {
        // Returns the direct children of folderId; rows with a higher itemType come first, and
        // ties are ordered by name.
        return wpMan.queryWaypoints(
            "parentId =?",
            arrayOf(folderId.toString()),
            "itemType DESC, name"
        )
    }

    /**
     * Evaluated on each call, so the callback always matches the current requestCode.
     */
    override fun getActionModeCallback(): ActionMode.Callback =
        if (requestCode == 0) ItemSelectedActionMode() else SelectionActionMode()

    /** Pick mode: the list was opened to choose waypoints for the calling screen. */
    private val isSelectionMode get() = requestCode != 0

    /**
     * Runs on a new main-thread scope that is not tied to the fragment's lifecycle; this is why
     * the activity is checked for liveness before any view is touched.
     */
    override fun queryItems(selection: String?, selectionArgs: Array<String>?, l: FolderBrowserFragment.OnLoadedListener?) {

        CoroutineScope(Dispatchers.Main).launch {
            tvEmpty.setText(R.string.loading)

            // load the waypoints and their distances to the current location in the background
            val items = withContext(Dispatchers.IO) {
                // A null selection or null arguments are passed on as an empty string and an empty
                // array.
                val wps = wpMan.queryWaypoints(selection ?: "", selectionArgs ?: emptyArray())
                // Distances are added only when a current location is known, and only for
                // non-folder rows; each is stored as the "length" extra on the waypoint itself.
                location?.also { loc ->
                    if (wps.isNotEmpty()) {
                        wps.filter { !it.isFolder }
                            .forEach {
                                it.putExtra("length", loc.distanceTo(it.location))
                            }
                    }
                }
                wps
            }

            // If the activity is gone or no longer alive, the loaded items are dropped, the
            // adapter is not replaced and the listener is not called.
            activity?.also { act ->
                if (DeviceUtils.isActivityAlive(act)) {
                    listView.visibility = View.VISIBLE
                    // The adapter gets the same location the distances were measured from.
                    listAdapter = WaypointListAdapter(act, inflater, items).apply {
                        location = this@WaypointListFragment.location
                    }
                    listView.adapter = listAdapter
                    // Re-applies the current sortOrder because the new adapter starts in the
                    // store's query order.
                    sortBy(listAdapter, sortOrder)
                    // The callback fires only after the new adapter is installed and sorted.
                    l?.onLoaded()
                    tvEmpty.setText(emptyTextResId)
                }
            }
        }
    }

    override fun requery() {
        super.requery()
        // Re-sorts whatever adapter is installed now; queryItems sorts again when its own load
        // finishes.
        sortBy(listAdapter, sortOrder)
    }

    override fun onItemClick(parent: AdapterView<*>, itemView: View, position: Int, id: Long) {
        val item = if (listAdapter != null) listAdapter!!.getItem(position) else null
        // Only a non-folder tap in requestCode 1 short-circuits to returning the waypoint; folders
        // and every other mode go to the base class's click handling.
        if (item != null && !item.isFolder && requestCode == 1) {
            (activity as? WaypointListFragmentActivity)?.returnWaypoint(item)
        } else super.onItemClick(parent, itemView, position, id)
    }

    /**
     * Pick-mode callback with a single always-visible Select action, id 20, which hands the whole
     * selection to the hosting activity.
     */
    inner class SelectionActionMode : AbstractListFragment.SelectionActionModeCallback() {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(0, 20, 0, R.string.select)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // With nothing selected every action is refused, including Select.
            if (selectedItems.isEmpty()) return false
            if (item.itemId == 20) {
                (activity as? WaypointListFragmentActivity)?.returnWaypoints(selectedItems)
                return true
            }
            return false
        }
    }

    /**
     * The two id lists go to the base callback, and onActionItemClicked lets the base handle an
     * item before handleActionItem sees it.
     */
    inner class ItemSelectedActionMode : SelectionActionModeCallback(
        selectionMenuIds, listOf(1, 6, 7, 10)
    ) {

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)
            // Worked example: with 2 selected, ids 0, 4, 5, 15 and 11 are enabled and 9 and 10 are
            // disabled; with 1 selected, 9 and 10 are enabled and 15 is disabled.
            val cnt = selectedItems.size
            setMenuItemEnabled(menu, 0, cnt > 0)
            setMenuItemEnabled(menu, 5, cnt > 0)
            setMenuItemEnabled(menu, 4, cnt > 0)
            setMenuItemEnabled(menu, 9, cnt == 1)
            setMenuItemEnabled(menu, 15, cnt > 1)
            setMenuItemEnabled(menu, 11, cnt == 2)
            // This later call sets the final state of id 11: enabled for two selections, or for
            // one selection when a current location is known, so 1 selected with no location
            // leaves it disabled.
            setMenuItemEnabled(
                menu,
                11,
                (cnt == 2) || (cnt == 1 && location != null)
            )
            setMenuItemEnabled(menu, 10, cnt == 1)
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Id 0 reads "show on map" when browsing and "select" in pick mode; handleActionItem
            // makes the same split.
            menu.add(
                0, 0, 0, if (requestCode == 0)
                    R.string.show_on_map else R.string.select
            )
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            if (resources.getBoolean(R.bool.show_details)) {
                menu.add(0, 10, 0, R.string.details)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            // Navigate is offered only if the tracking service reports that a track can be
            // started; the !! requires onResume to have run first.
            if (TrackingServiceUtils.canStartTrack(locationTracker!!.service)) {
                menu.add(0, 1, 0, R.string.navigate)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            menu.add(
                0, 202,
                0, "${getString(R.string.move_to)}…"
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 200, 0, R.string.delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            // Sub-menu id 8 groups rename (201) and coordinate editing (9).
            val sub = menu.addSubMenu(
                0, 8, 0,
                "${getString(R.string.edit)}…"
            )
            sub.add(0, 201, 0, R.string.edit)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            sub.add(0, 9, 0, R.string.edit_coordinates)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, 4, 0, R.string.export)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 5, 0, R.string.share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 6, 0, R.string.save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 7, 0, R.string.send)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 21, 0, R.string.sync_send)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        private fun handleActionItem(mode: ActionMode, item: MenuItem): Boolean {
            // An empty selection makes every action here return false.
            if (selectedItems.isEmpty()) return false

            when (item.itemId) {
                11 -> {
                    // startRouteCalculation does nothing unless exactly two waypoints are
                    // selected.
                    startRouteCalculation(selectedItems)
                    return true
                }
                15 -> {
                    // Builds and saves a route from the selection on the IO dispatcher, then opens
                    // the route list on the main thread only if a route was saved.
                    CoroutineScope(Dispatchers.Main).launch {
                        // build a route through the selected waypoints in the background
                        val routeCreated = withContext(Dispatchers.IO) {
                            var result = false
                            val wps: List<Waypoint> = selectedItems
                            val routeMgr: RouteStore = RouteStore.getInstance(context!!)
                            // The route is named from the first and last selected waypoints, e.g.
                            // "Home - Lake".
                            val routeInfo = RouteInfo("${wps.first().name} - ${wps.last().name}")
                            val dataPoints = ArrayList<GeoPoint>()
                            for (wp in wps) {
                                dataPoints.add(wp.geoPoint)
                            }

                            val coordCtrl = NearestPointOrderer()
                            // Points are saved in the order orderPoints returns, not in selection
                            // order; a null result saves nothing and the route list is not opened.
                            val orderedPoints = coordCtrl.orderPoints(dataPoints)
                            orderedPoints?.also {
                                routeMgr.saveRoute(routeInfo, it)
                                result = true
                            }
                            result
                        }
                        if (routeCreated) {
                            startActivity(Intent(activity, P2PRouteListFragmentActivity::class.java))
                        }
                    }
                }
                202 -> {
                    // The destination folder comes back through onFolderSelected.
                    showMoveDialog(selectedItems, getString(R.string.waypoints))
                    return true
                }
                4 -> {
                    exportWaypoints()
                    return true
                }
                5 -> {
                    openWaypointsDialog()
                    return true
                }
                0 -> {
                    // In pick mode the selection goes back to the hosting activity instead of to
                    // the map.
                    if (requestCode == 0) {
                        showWaypointsOnMap(selectedItems)
                    } else (activity as? WaypointListFragmentActivity)?.returnWaypoints(selectedItems)
                    return true
                }
                6 -> {
                    // Like navigate (1) and send (7), this acts only on the first selected
                    // waypoint, whatever the selection size.
                    saveWaypoint(selectedItems.first())
                    return true
                }
                9 -> {
                    // Coordinate editing opens for the first selected waypoint, identified by the
                    // "wp.id" extra.
                    val wp = selectedItems.first()
                    startActivity(
                        Intent(activity, AddWaypointFromCoordinatesActivity::class.java).apply {
                            putExtra("wp.id", wp.id)
                        })
                    return true
                }
                1 -> {
                    startNavigation(selectedItems.first())
                    return true
                }
                7 -> {
                    sendWaypoint(selectedItems.first())
                    return true
                }
                12 -> {
                    // Two selections give directions from the first to the second. One selection
                    // gives directions from the current location, labeled "my location", to it
                    // when a location is known. Other cases do nothing but still report the item
                    // as handled.
                    activity?.also {
                        if (selectedItems.size == 2) {
                            AppUtils.showDirections(it, selectedItems[0], selectedItems[1])
                        } else if (selectedItems.size == 1) {
                            location?.also { loc ->
                                AppUtils.showDirections(
                                    it,
                                    loc.toGeoPointNamed(getString(R.string.my_location)),
                                    selectedItems[0]
                                )
                            }
                        }
                    }
                    return true
                }
                10 -> {
                    startActivity(
                        Intent(activity, WaypointDetailsActivity::class.java).apply {
                            putExtra("wp.id", selectedItems.first().id)
                        })
                    return true
                }
                14 -> {
                    // Uploads only the first selected waypoint's id.
                    val task = UploadTask(activity!!)
                    val id = selectedItems.first().id
                    task.execute(id)
                    return true
                }
                21 -> {
                    val wp = selectedItems.first()
                    val id = wp.id
                    try {
                        // A JSONException from serializing is logged, and the item still counts as
                        // handled.
                        val payload = wpMan.toJson(id)
                        SyncClient(requireContext()).sendWithUi(
                            requireActivity(),
                            R.string.sync_target,
                            payload,
                            object : SyncClient.GlobalIdListener() {
                                // Once the sync target assigns an id, it is stored in this
                                // waypoint's "global_id" column and shown in a snackbar that stays
                                // until dismissed.
                                override fun onGlobalId(globalId: Long) {
                                    wpMan.updateValues(id, ContentValues().apply {
                                        put("global_id", globalId)
                                    })
                                    Snackbar.make(
                                        listRoot,
                                        "Item created with global id $globalId",
                                        Snackbar.LENGTH_INDEFINITE
                                    ).show()
                                }
                            }
                        )
                    } catch (e: JSONException) {
                        AppLog.logError(e)
                    }
                    return true
                }
                22 -> {
                    // Serializes every selected waypoint into one JSON payload and shows it in an
                    // alert dialog.
                    val data = selectedItems.mapItems { it.id }.toLongArray()
                    val json = wpMan.toJson(*data)
                    FragmentLauncher.showInActivity(activity, AlertDialogFragment().apply {
                        arguments = Bundle().apply {
                            putString("title", "Waypoint Sync JSON")
                            putString("msg", json.toString())
                        }
                    })
                    return true
                }
                23 -> {
                    // Ids 23 and 24 build the same dialog as openWaypointsDialog and
                    // exportWaypoints; only 24 sets "export_only".
                    val dlg = ExportFormatDialog()
                    dlg.arguments = Bundle().apply {
                        putInt("dbItemType", 0)
                        putLongArray("dbItemIDs", getSelectedItemIds().toLongArray())
                    }
                    FragmentLauncher.showInActivity(activity, dlg)
                    return true
                }
                24 -> {
                    val dlg = ExportFormatDialog()
                    dlg.arguments = Bundle().apply {
                        putBoolean("export_only", true)
                        putInt("dbItemType", 0)
                        putLongArray("dbItemIDs", getSelectedItemIds().toLongArray())
                    }
                    FragmentLauncher.showInActivity(activity, dlg)
                    return true
                }
            }
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // The base callback wins; handleActionItem runs only when the base returns false.
            return super.onActionItemClicked(mode, item) || handleActionItem(mode, item)
        }
    }

    override fun editItem(item: Waypoint) {
        startActivity(Intent(activity, EditWaypointActivity::class.java).apply {
            putExtra("wpId", item.id)
        })
    }

    /**
     * All items here are in group 100. In pick mode import is always shown, while add, new folder
     * and sort move into the overflow.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        menu.add(
            100, 104, 0,
            R.string.import_waypoints
        ).setIcon(R.drawable.ic_import)
            .setShowAsAction(if (isSelectionMode) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(100, 105, 0, R.string.add_waypoint).setIcon(R.drawable.ic_add)
            .setShowAsAction(if (isSelectionMode) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(100, 120, 0, R.string.new_folder)
            .setIcon(R.drawable.ic_new_folder)
            .setShowAsAction(if (isSelectionMode) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)

        val sub = menu.addSubMenu(
            100, 130, 0,
            R.string.sort
        )
        sub.add(0, 131, 0, R.string.sort_by_name)
        // Sort ids 131, 132 and 133 map to sortBy orders 0, 1 and 2 in onOptionsItemSelected.
        sub.add(
            0,
            132,
            0,
            R.string.sort_by_distance
        )
        sub.add(
            0,
            133,
            0,
            R.string.sort_by_distance_desc
        )
        sub.item.setIcon(R.drawable.ic_sort)
            .setShowAsAction(if (isSelectionMode) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(100, 108, 0, R.string.select_all)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onCreateView, which sets the list's choice mode from requestCode; a
        // missing activity or extra gives 0.
        requestCode = activity?.intent?.getIntExtra("req_code", 0) ?: 0
        wpMan = WaypointStore.getInstance(requireContext().applicationContext)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // listRoot comes from the base layout, so listView and tvEmpty are usable only after this
        // call.
        listRoot = super.onCreateView(inflater, container, savedInstanceState)
        this.inflater = inflater
        listView.choiceMode = if (requestCode == 1)
            ListView.CHOICE_MODE_SINGLE else ListView.CHOICE_MODE_MULTIPLE
        return listRoot
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            104 -> GeoImportLauncher.startImport(requireActivity())
            105 -> {
                val intent = Intent(activity, AddWaypointFromCoordinatesActivity::class.java)
                // Opens coordinate entry with a scene-transition animation from this activity.
                activity?.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
            }
            108 -> {
                // Select all walks every row: folders go to selectedFolders and the rest to
                // selectedItems, and each row is checked before the action mode is refreshed.
                for (i in 0 until listView.count) {
                    // Relies on every adapter row being a Waypoint.
                    val wp = listView.getItemAtPosition(i) as Waypoint
                    if (wp.isFolder)
                        selectedFolders.add(wp)
                    else
                        selectedItems.add(wp)
                    listView.setItemChecked(i, true)
                }
                updateActionMode()
            }
            131 -> sortBy(listAdapter, 0)
            132 -> sortBy(listAdapter, 1)
            133 -> sortBy(listAdapter, 2)
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onResume() {
        super.onResume()
        // A new connection is made on each resume, matching the unbind in onPause.
        locationTracker = TrackingServiceConnection(requireContext())
        // The flag is shared by all instances through the companion, so the first instance to
        // resume after setNeedsReload(true) reloads and resets it.
        if (needsReload) {
            requery()
            needsReload = false
        }
    }

    override fun onPause() {
        super.onPause()
        locationTracker?.unbind()
    }

    override fun onFilterComplete(count: Int) {
        // Only an empty result changes the text; any nonzero count leaves it unchanged.
        if (count == 0) {
            tvEmpty.text = getString(R.string.no_matches)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK, including cancellations, are ignored.
        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == REQ_DELETE_WAYPOINTS && data != null) {
            try {
                // The ids to delete come from the "sel.items" extra; a null or empty array deletes
                // nothing.
                val ids = data.getLongArrayExtra("sel.items")
                if (ids?.isNotEmpty() == true) deleteWaypointsAsync(ids)
            } catch (e: Exception) {
                AppLog.logError(e)
            }
        }
    }

    /**
     * Start the route calculation via the standard route calculation activity.
     */
    protected fun startRouteCalculation(selectedWaypoints: ArrayList<Waypoint>?) {
        // Requires exactly two waypoints: the first becomes the start point and the second the end
        // point.
        if (selectedWaypoints == null || selectedWaypoints.size != 2) return

        val intent = Intent(activity, CalcRouteFragmentActivity::class.java).apply {
            putExtra("start.gp", selectedWaypoints[0].geoPoint)
            putExtra("end.gp", selectedWaypoints[1].geoPoint)
        }
        startActivity(intent)
    }

    /**
     * If the selection mode is active, pass the waypoints to the waypoint selection callback,
     * otherwise show them on the map.
     */
    private fun showWaypointsOnMap(selectedItems: ArrayList<Waypoint>?) {
        val acty = activity
        // In pick mode the list goes to the activity only if it implements
        // WaypointSelectionCallback, and is silently dropped otherwise; when browsing, an empty or
        // null list opens nothing.
        if (isSelectionMode) {
            if (acty is WaypointSelectionCallback) acty.onWaypointsSelected(selectedItems)
        } else {
            if (selectedItems?.isNotEmpty() == true) {
                val intent = Intent(
                    acty,
                    MapAppSpecificsLoader.getSpecifics(context).getMapActivityClass()
                )
                intent.action = Intent.ACTION_VIEW
                intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
                intent.putExtra("wps_ids", BrowseItem.toIdArray(selectedItems))
                startActivity(intent)
            }
        }
    }

    private fun sendWaypoint(item: Waypoint) {
        item.openInMapApp(requireActivity())
    }

    private fun startNavigation(item: Waypoint) {
        // Returns quietly when there is no connection or its service is not bound yet.
        val client = locationTracker ?: return
        if (TrackingServiceUtils.addWaypoint(activity, client.service ?: return, item)) {
            // After the waypoint is added, pick mode removes only this fragment, while browsing
            // mode finishes the whole activity.
            if (isSelectionMode) (activity?.supportFragmentManager)
                ?.beginTransaction()
                ?.remove(this)
                ?.commit() else activity?.finish()
        }
    }

    private fun saveWaypoint(item: Waypoint) {
        item.navigateTo(requireActivity())
    }

    private fun exportWaypoints() {
        val selectedItemIds = getSelectedItemIds()
        if (selectedItemIds.isEmpty()) return
        val dlg = ExportFormatDialog()
        dlg.arguments = Bundle().apply {
            putBoolean("export_only", true)
            putInt("dbItemType", 0)
            putLongArray("dbItemIDs", getSelectedItemIds().toLongArray())
        }
        FragmentLauncher.showInActivity(activity, dlg)
    }

    private fun openWaypointsDialog() {
        val selectedItemIds = getSelectedItemIds()
        if (selectedItemIds.isEmpty()) return
        val dlg = ExportFormatDialog()
        dlg.arguments = Bundle().apply {
            putInt("dbItemType", 0)
            putLongArray("dbItemIDs", getSelectedItemIds().toLongArray())
        }
        FragmentLauncher.showInActivity(activity, dlg)
    }

    override fun onNameSelected(cmd: Int, name: String, items: LongArray?, extras: Bundle?) {
        // Command 120 creates a folder with the entered name. Command 201 renames a waypoint, only
        // when exactly one id is given and the store finds it. Every other case returns without a
        // requery.
        when (cmd) {
            120 -> {
                Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
                wpMan.insertWaypoint(
                    WaypointStore.createWpFolder(requireActivity(), name))
            }
            201 -> if (items?.size == 1) {
                wpMan.findById(items[0])?.also { item ->
                    item.name = name
                    wpMan.update(item)
                }
            } else return
            else -> return
        }
        requery()
    }

    override fun onFolderSelected(dstFolderId: Long) {
        if (selectedItems.isEmpty()) return

        // Only selectedItems are updated and saved; selectedFolders are left untouched, and an
        // empty item selection leaves the action mode open.
        selectedItems.forEach { it.sortKey = dstFolderId }
        wpMan.updateAll(selectedItems)
        requery()
        finishActionMode()
    }

    /**
     * Do the mass deletion in a coroutine on a background thread.
     *
     * @param ids The waypoint IDs.
     */
    private fun deleteWaypointsAsync(ids: LongArray) {
        // Deletes on the IO dispatcher, then updates the list on the main thread only if the
        // activity is still alive.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                wpMan.deleteByIds(ids)
                // The shared list is created once and then appended to, so ids from repeated
                // deletions accumulate, duplicates included.
                if (SharedState.pendingIds == null) SharedState.pendingIds = ArrayList()
                for (id in ids) {
                    SharedState.pendingIds?.add(id)
                }
            }
            activity?.also { act ->
                if (!DeviceUtils.isActivityAlive(act))
                    return@launch
                // Choices and both selection lists are cleared because the rows they refer to are
                // about to be removed.
                listView.clearChoices()
                selectedFolders.clear()
                selectedItems.clear()
                for (id in ids) {
                    // Rows are removed from the current adapter one by one instead of reloading
                    // from the store.
                    val item = listAdapter?.findById(id)
                    listAdapter?.remove(item)
                }
                listAdapter?.notifyDataSetChanged()
                updateActionMode()
            }
        }
    }

    /**
     * Implemented by a hosting activity that wants pick-mode results; showWaypointsOnMap calls
     * onWaypointsSelected when the activity implements it.
     */
    interface WaypointSelectionCallback {
        fun onWaypointsSelected(waypoints: ArrayList<Waypoint>?)

        fun onItemsSelected(folders: List<ListItem>)
    }

    companion object {
        /**
         * Matched in onActivityResult to recognize the result that carries the ids to delete.
         */
        private const val REQ_DELETE_WAYPOINTS = 0x00ff0023
        /**
         * Passed as the first id list to ItemSelectedActionMode's base callback.
         */
        private val selectionMenuIds = arrayListOf(1, 6, 7, 202)
        /**
         * Lives in the companion, so it is one flag for the whole process rather than per
         * fragment; setNeedsReload sets it and onResume consumes it.
         */
        private var needsReload = false
        fun setNeedsReload(needsReload: Boolean) {
            Companion.needsReload = needsReload
        }
    }
}
