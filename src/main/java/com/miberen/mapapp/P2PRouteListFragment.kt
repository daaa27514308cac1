/*
 * Shows routes and folders from a RouteStore in a list and lets the user act on a selection
 * through a contextual action mode. Loading goes from restartLoader or queryItems into the loader
 * built by onCreateLoader, and onLoadFinished adds each route's distance from the current location
 * before handing the list to the adapter and sorting it. Deletes, copies and renames run on
 * Dispatchers.IO inside coroutines, then return to the main thread to clear choices, reload and
 * update the action mode. Dialog results come back through onActivityResult request codes and
 * listener callbacks. routeMan is set in onCreate and adapter and loaderMan in onActivityCreated,
 * so loading must not start before those lifecycle calls.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import app.dialog.CheckboxDialog
import app.dialog.EnterMultiTextDialogFragment
import app.dialog.FolderSelectDialogFragment
import app.dialog.NameInputDialog
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.NetworkChangeReceiver
import app.layers.RouteStore
import navigation.NavigableRoute
import app.sync.SyncClient
import app.track.BoundingBox
import app.track.BrowseItem
import app.track.Marker
import com.miberen.mapapp.route.CalcRouteFragmentActivity
import com.miberen.mapapp.ui.P2PRouteListAdapter as RouteListAdapter
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import wizard.GeoImportLauncher

/**
 * Shows a list of routes. Routes can be grouped using folders.
 */
class P2PRouteListFragment : FolderBrowserFragment<Marker>(R.string.routes_title),
    LoaderManager.LoaderCallbacks<ArrayList<Marker>>, FolderSelectDialogFragment.FolderSelectListener,
    NameInputDialog.NameSelectionListener, EnterMultiTextDialogFragment.EnterMultiTextListener {

    /**
     * Implemented by a hosting activity that wants the selected ids handed back instead of opening
     * the map; openRouteViewer checks for it only while keepActionMode is set.
     */
    interface Callback {
        fun onRoutesSelected(itemIds: LongArray)
    }

    /**
     * Assigned in onCreate; any use before that throws UninitializedPropertyAccessException, and
     * the same holds for adapter and loaderMan until onActivityCreated.
     */
    private lateinit var routeMan: RouteStore
    private lateinit var adapter: RouteListAdapter
    /**
     * A new connection is made in every onResume and unbound in onPause; onCreateActionMode
     * dereferences it with !!, so the action mode must not start before onResume.
     */
    private var trackingService: TrackingServiceConnection? = null
    /**
     * Set only by queryItems and called at the end of onLoadFinished; restartLoader leaves it as
     * is, so later plain reloads call the last listener again.
     */
    private var loadListener: OnLoadedListener? = null
    private lateinit var loaderMan: LoaderManager
    /**
     * Order-by clause sent as "ob" with every loader request; onLoadFinished then re-sorts with
     * sortBy, so this only fixes the loader's own order.
     */
    private val sortOrder2 = "_id DESC"

    /**
     * Deletes on the IO dispatcher, then appends the same ids to SharedState.downloadIds under
     * downloadIdsLock, creating the list on first use. The coroutine scope is not tied to the
     * fragment, so after returning to the main thread it checks isAdded and view before touching
     * the UI.
     */
    private fun deleteRoutesAsync(ids: LongArray) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                routeMan.deleteRoutes(ids)

                // The lock sits in the companion object, so every instance of this fragment shares
                // it.
                synchronized(downloadIdsLock) {
                    if (SharedState.downloadIds == null) {
                        SharedState.downloadIds = ArrayList()
                    }
                    for (id in ids) {
                        SharedState.downloadIds!!.add(id)
                    }
                }
            }
            // The fragment may have been detached while the IO work ran; without this check
            // refreshAfterChange would reach a list view that no longer exists.
            if (!isAdded || view == null) return@launch
            refreshAfterChange()
            Toast.makeText(activity, R.string.routes_deleted, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The dialog's result reaches onActivityResult with request code 2; the route id rides in a
     * nested bundle under "com.miberen.mapapp.ptbundle", and the checkbox state comes back as
     * "res.cb.state" and is passed to copyRoute. An unknown route gives an empty name in the
     * message.
     */
    private fun showDuplicateDialog(routeId: Long) {
        val routeInfo = routeMan.getRouteInfo(routeId)
        val dlg = CheckboxDialog()
        val args = Bundle()
        args.putInt("action", 2)
        args.putString("msg", getString(R.string.duplicate_item, routeInfo?.name ?: ""))
        args.putString("bt.pos.txt", getString(android.R.string.copy))
        args.putString("cb.text", getString(R.string.duplicate_checkbox))
        val bundle = Bundle()
        bundle.putLong("routeId", routeId)
        args.putBundle("com.miberen.mapapp.ptbundle", bundle)
        dlg.arguments = args
        // Request code 2 must match the 2 branch in onActivityResult, otherwise the copy never
        // runs.
        dlg.setTargetFragment(this, 2)
        DialogHelper.showInParent(this, dlg)
    }

    private fun openRouteEditor(routeId: Long) {
        // SINGLE_TOP reuses a map activity already on top instead of stacking a new one; the
        // "com.miberen.view.what" extra asks for edit mode on this single id.
        startActivity(Intent(activity, MapAppSpecificsLoader.getSpecifics(context).getMapActivityClass()).apply {
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("com.miberen.view.what", "com.miberen.edit.route")
            putExtra("routeIds", longArrayOf(routeId))
        })
    }

    private fun openPointList(routeId: Long) {
        startActivity(Intent(activity, P2PRoutePointListActivity::class.java).apply {
            putExtra("route_id", routeId)
        })
    }

    private fun exportRoutes(ids: LongArray) {
        RouteActions.exportRoutes(requireActivity(), *ids)
    }

    private fun shareRoute(routeId: Long) {
        RouteActions.exportRoute(requireActivity(), routeId)
    }

    private fun openRouteDetails(routeId: Long) {
        startActivity(Intent(activity, P2PRouteDetailsFragmentActivity::class.java).apply {
            putExtra("routeIds", longArrayOf(routeId))
        })
    }

    /**
     * With keepActionMode and a Callback host the ids go to the host and no activity starts;
     * otherwise the map activity opens in view mode with all ids.
     */
    private fun openRouteViewer(ids: LongArray) {
        val parent = activity
        if (keepActionMode && parent is Callback) {
            parent.onRoutesSelected(ids)
        } else {
            Intent(activity, MapAppSpecificsLoader.getSpecifics(context).getMapActivityClass()).also { intent ->
                intent.action = Intent.ACTION_VIEW
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("com.miberen.view.what", "com.miberen.view.route")
                intent.putExtra("routeIds", ids)
                startActivity(intent)
            }
        }
    }

    /**
     * Does nothing while the service is unbound or if recording fails to start. On success it
     * shows the route on the map and then leaves this list: only this fragment is removed when
     * keepActionMode is set, otherwise the whole activity finishes.
     */
    private fun navigateToRoute(routeId: Long) {
        val service = trackingService?.service
        if (service != null) {
            val activity = requireActivity()
            val started = TrackingServiceUtils.startRouteRecording(activity, service, routeId)
            if (started) {
                openRouteViewer(longArrayOf(routeId))
                if (keepActionMode) {
                    DialogHelper.removeFragment(this@P2PRouteListFragment)
                } else {
                    this@P2PRouteListFragment.activity?.finish()
                }
            }
        }
    }

    /**
     * Uses the loader to get the items. This is an asynchronous process. Results are being loaded
     * in [onLoadFinished].
     */
    private fun restartLoader() {
        // A folder id of -1 adds no where clause, so every route is loaded regardless of parent;
        // for example folder 7 gives wc "parentId=?" with wa ["7"].
        val data = Bundle()
        data.putString("ob", sortOrder2)
        if (getFolderId() != -1L) {
            data.putString("wc", "parentId=?")
            data.putStringArray("wa", arrayOf(getFolderId().toString()))
        }
        // Loader id 0 is also used by queryItems, so either call replaces the other's pending
        // load.
        loaderMan.restartLoader(0, data, this)
    }

    private fun showTrackSelectDialog(routeId: Long) {
        val dialog = TileDownloadDialog()
        val args = Bundle()
        // Type 1 tells TileDownloadDialog that "trackOrRouteId" holds a route id.
        args.putInt("type", 1)
        args.putLong("trackOrRouteId", routeId)
        dialog.arguments = args
        DialogHelper.showInParent(this@P2PRouteListFragment, dialog)
    }

    private fun refreshAfterChange() {
        // Choices are cleared before the reload so the action mode update that follows sees no
        // stale selection.
        listView.clearChoices()
        restartLoader()
        updateActionMode()
    }

    /**
     * Returns false without an activity or without a license (after showing the default dialog);
     * when licensed the result is whatever showNetworkDialogIfNeeded reports, and 16 matches the
     * request code handled in onActivityResult.
     */
    private fun ensureTrackPermission(trackId: Long): Boolean {
        val act = activity ?: return false
        return if (AppUtils.isLicensed(act.application)) {
            NetworkChangeReceiver.showNetworkDialogIfNeeded(act, trackId, 16)
        } else {
            AppUtils.showDefaultDialog(act)
            false
        }
    }

    override fun editItem(item: Marker) {
        RouteActions.showRouteDialog(this, item, 1)
    }

    override fun getItemAt(position: Int): Marker = adapter.getItem(position) as Marker

    override fun indexOf(item: Marker): Int {
        return adapter.indexOfId(item.id)
    }

    override fun getFolderItems(folderId: Long): ArrayList<Marker> {
        // Orders by itemType descending, then by name within each type; unlike restartLoader this
        // queries synchronously on the calling thread.
        return routeMan.queryRoutes("parentId =?", arrayOf(folderId.toString()), "itemType DESC, name", null)
    }

    override fun getCountText(quantity: Int): String {
        return resources.getQuantityString(R.plurals.routes, quantity, quantity)
    }

    /**
     * For each non-folder row with a first point, stores the straight-line distance from the
     * current location in meters as the "length" extra via Location.distanceTo. firstPoint is
     * queried once per route on the main thread. Null data still reaches setItems.
     */
    override fun onLoadFinished(loader: Loader<ArrayList<Marker>>, data: ArrayList<Marker>?) {
        if (location != null && data != null) {
            data.forEach {
                if (!it.isFolder) {
                    val firstPoint = routeMan.firstPoint(it.id)
                    if (firstPoint != null) {
                        val loc = Location("")
                        loc.latitude = firstPoint.latitude
                        loc.longitude = firstPoint.longitude
                        it.putExtra("length", location!!.distanceTo(loc))
                    }
                }
            }
            adapter.setLocation(location!!)
        }
        updateLocationLabel()
        adapter.setItems(data)
        // The loader's "_id DESC" order is replaced here by the user's chosen sortOrder.
        sortBy(adapter, sortOrder)

        tvEmpty.setText(emptyTextResId)

        loadListener?.onLoaded()
    }

    override fun getItemsByIds(itemIDs: LongArray?): List<Marker>? {
        // Null or empty input gives null rather than an empty list.
        return if (itemIDs != null && itemIDs.isNotEmpty()) routeMan.queryRoutesByIds(itemIDs.toList()) else null
    }

    override fun getChildren(folderId: Long): List<Marker> {
        return getFolderItems(folderId)
    }

    /**
     * Writes the target folder id into each selected item's sortKey, then updateParents persists
     * the whole selection before the list reloads and the action mode closes.
     */
    override fun onFolderSelected(folderId: Long) {
        if (selectedItems.isEmpty()) return
        selectedItems.forEach {
            it.sortKey = folderId
        }
        routeMan.updateParents(selectedItems)

        requery()
        finishActionMode()
    }

    /**
     * Stores the listener for onLoadFinished and replaces the loader arguments; a null selection
     * loads without a filter.
     */
    override fun queryItems(selection: String?, selectionArgs: Array<String>?, listener: OnLoadedListener?) {
        loadListener = listener
        val args = Bundle()
        args.putString("wc", selection)
        args.putStringArray("wa", selectionArgs)
        args.putString("ob", sortOrder2)
        loaderMan.restartLoader(0, args, this)
    }

    override fun requery() {
        super.requery()
        // The base requery does not apply this fragment's sort, so it is applied again here.
        sortBy(adapter, sortOrder)
    }

    override fun getActionModeCallback(): ActionMode.Callback {
        return ActionModeCallback()
    }

    /**
     * Handles only action code 1: values[0] becomes the name and values[1], if present, the
     * description. extra.getLong returns 0 when "ret.itemId" is missing. The list refreshes, the
     * keyboard hides and the toast shows only when the update reports success.
     */
    override fun onMultiTextResult(actionCode: Int, values: Array<String>, extra: Bundle) {
        if (actionCode != 1 || values.isEmpty()) return
        val itemId = extra.getLong("ret.itemId")
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                val cv = ContentValues()
                cv.put("name", values[0])
                values.getOrNull(1)?.let { cv.put("desc", it) }
                routeMan.updateRouteValues(itemId, cv)
            }
            if (result) {
                listView.clearChoices()
                restartLoader()
                updateActionMode()
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                Toast.makeText(activity, R.string.route_updated, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Code 120 shows the name and creates a route with it; code 201 renames only when exactly one
     * id is given. Any other code, or a 201 with a wrong id count, returns before requery.
     */
    override fun onNameSelected(requestCode: Int, name: String, ids: LongArray?, bundle: Bundle?) {
        when (requestCode) {
            120 -> {
                Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
                routeMan.createRoute(requireContext(), name)
            }
            201 -> {
                if (ids == null || ids.size != 1) return
                val cv = ContentValues()
                cv.put("name", name)
                routeMan.updateRouteValues(ids[0], cv)
            }
            else -> return
        }
        requery()
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val act: Activity = activity ?: return

        val inflater = act.layoutInflater
        // The adapter needs the activity's inflater, so it is built here and not in onCreate.
        adapter = RouteListAdapter(act, inflater)
        listView.adapter = adapter
        adapter.setFolderItemCallback(this)

        // Must be set before any restartLoader or queryItems call.
        loaderMan = LoaderManager.getInstance(this@P2PRouteListFragment)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Non-OK results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            16 -> {
                // data!! throws if an OK result arrives without an intent; a missing "_id" gives
                // -1 and nothing opens.
                val trackId = data!!.getLongExtra("_id", -1L)
                if (trackId != -1L) {
                    showTrackSelectDialog(trackId)
                }
            }
            16711715 -> {
                try {
                    // Deletes the ids checked at the moment the result arrives, not those checked
                    // when the dialog opened.
                    deleteRoutesAsync(checkedItemIds2)
                } catch (e: Exception) {
                    AppLog.logError(e)
                }
            }
            2 -> {
                data?.also {
                    val checkboxState = data.getBooleanExtra("res.cb.state", false)
                    if (data.hasExtra("com.miberen.mapapp.ptbundle")) {
                        val bundle = data.getBundleExtra("com.miberen.mapapp.ptbundle")
                        // getLong returns 0 when the key is missing, so routeId is null only when
                        // the nested bundle itself is null.
                        val routeId = bundle?.getLong("routeId")
                        if (routeId != null) {
                            CoroutineScope(Dispatchers.Main).launch {
                                withContext(Dispatchers.IO) {
                                    routeMan.copyRoute(routeId, checkboxState)
                                }
                                refreshAfterChange()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        routeMan = RouteStore.get(requireContext())
    }


    override fun onCreateLoader(id: Int, args: Bundle?): Loader<ArrayList<Marker>> {
        // args carry the "wc", "wa" and "ob" keys set by restartLoader or queryItems.
        return ItemsLoader(requireContext(), args)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // All options share group 101; ids 120 and 130 are not handled in onOptionsItemSelected
        // below and fall through to the base class.
        menu.add(101, 300, 0, R.string.import_data)
            .setIcon(R.drawable.ic_import)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(101, 301, 0, R.string.calc_route)
        menu.add(101, 120, 0, R.string.new_folder)
            .setIcon(R.drawable.ic_folder_add)
            .setShowAsAction(if (!keepActionMode) MenuItem.SHOW_AS_ACTION_IF_ROOM else MenuItem.SHOW_AS_ACTION_NEVER)

        // sort submenu
        menu.addSubMenu(101, 130, 0, R.string.sort_by).also {
            it.add(0, 131, 0, R.string.sort_by_date)
            it.add(0, 132, 0, R.string.sort_by_name)
            it.add(0, 133, 0, R.string.sort_by_distance)
            it.item.apply {
                setIcon(R.drawable.ic_sort)
                setShowAsAction(if (!keepActionMode) MenuItem.SHOW_AS_ACTION_IF_ROOM else MenuItem.SHOW_AS_ACTION_NEVER)
            }
        }
    }

    override fun onLoaderReset(loader: Loader<ArrayList<Marker>>) {
        // Drops the adapter's reference to the loader's data when the loader resets.
        adapter.setItems(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Menu ids 131, 132 and 133 map to sortBy orders 0, 1 and 2, labelled date, name and
            // distance.
            131 -> {
                sortBy(adapter, 0)
                true
            }
            132 -> {
                sortBy(adapter, 1)
                true
            }
            133 -> {
                sortBy(adapter, 2)
                true
            }
            300 -> {
                GeoImportLauncher.startImport(requireActivity())
                true
            }
            301 -> {
                startActivity(Intent(activity, CalcRouteFragmentActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with the new connection made in onResume, so each pause releases the binding made
        // by the preceding resume.
        trackingService?.unbind()
    }

    override fun onResume() {
        super.onResume()
        tvEmpty.setText(R.string.no_routes)

        trackingService = TrackingServiceConnection(requireContext())
        // pendingReload is static and set from outside through setPendingReload; the first resume
        // that sees it closes the action mode and clears the flag.
        if (pendingReload) {
            finishActionMode()
            pendingReload = false
        }
    }

    /**
     * Passes the companion's actionIds and a second id list to the base class, which handles
     * clicks first in onActionItemClicked.
     */
    inner class ActionModeCallback : SelectionActionModeCallback(
        actionIds,
        listOf(2, 3, 201, 4, 5, 7, 12, 14)
    ) {


        /**
         * When the sync reports a global id, stores it in the route's "global_id" column and shows
         * an indefinite snackbar on this fragment's list root.
         */
        private inner class RouteCopyCallback(private val fragment: P2PRouteListFragment, private val routeId: Long) : SyncClient.GlobalIdListener() {
            override fun onGlobalId(globalId: Long) {
                val cv = ContentValues().apply {
                    put("global_id", globalId)
                }
                routeMan.updateRouteValues(routeId, cv)

                Snackbar.make(fragment.listRoot, "Item created with global id $globalId", Snackbar.LENGTH_INDEFINITE).show()
            }
        }

        /**
         * Returns false for an empty selection or no ids, so the click is left unhandled; most
         * actions use only the first id.
         */
        private fun handleActionItem(actionMode: ActionMode, item: MenuItem): Boolean {
            if (selectedItems.isEmpty()) return false

            val ids = BrowseItem.toIdArray(selectedItems)
            if (ids == null || ids.isEmpty()) return false
            val firstId = ids.first()

            return when (item.itemId) {
                16 -> {
                    if (ensureTrackPermission(firstId)) {
                        showTrackSelectDialog(firstId)
                    }
                    true
                }

                1 -> {
                    openRouteViewer(ids)
                    true
                }

                2 -> {
                    navigateToRoute(firstId)
                    true
                }

                4 -> {
                    openRouteEditor(firstId)
                    true
                }

                5 -> {
                    openPointList(firstId)
                    true
                }

                7 -> {
                    showDuplicateDialog(firstId)
                    true
                }

                11 -> {
                    exportRoutes(ids)
                    true
                }

                202 -> {
                    showMoveDialog(selectedItems, getString(R.string.routes))
                    true
                }

                12 -> {
                    shareRoute(firstId)
                    true
                }

                14 -> {
                    openRouteDetails(firstId)
                    true
                }

                17 -> {
                    startActivity(Intent(activity, RouteInstructionsListFragmentActivity::class.java).apply {
                        // Uses the first selected item's id directly rather than firstId.
                        putExtra("route_id", selectedItems[0].id)
                    })
                    true
                }

                // Shows the route's JSON, overwrites route.json in the cache root with it, then
                // sends it with a RouteCopyCallback that writes back the global id. Any exception
                // is logged, and the click still counts as handled.
                18 -> {
                    try {
                        val context: Context = requireContext()
                        val jsonObject = routeMan.exportItemsJson(firstId)
                        DialogHelper.showInfo(requireActivity(), jsonObject.toString())

                        // store locally
                        val targetFile = File(AppUtils.getCacheRootDir(context), "route.json")
                        FileWriter(targetFile).use { fw ->
                            fw.write(jsonObject.toString())
                        }

                        SyncClient(context)
                            .sendWithUi(requireActivity(), R.string.sync_target, jsonObject, RouteCopyCallback(this@P2PRouteListFragment, firstId))
                    } catch (e: Exception) {
                        AppLog.logError(e)
                    }
                    true
                }

                19 -> {
                    Toast.makeText(context, "Route Id: $firstId", Toast.LENGTH_LONG).show()
                    true
                }

                20 -> {
                    MapAppSpecificsLoader.getSpecifics(requireContext()).runDebugAction()
                    true
                }

                21 -> {
                    // Nothing is built when the route has no contour.
                    val route = selectedItems.first()
                    val contour = routeMan.getContour(route.id)
                    if (contour != null) {
                        val bb = BoundingBox.FACTORY.fromPoints(contour)
                        NavigableRoute(route, bb).also {
                            it.addPoints(contour)
                        }
                    }
                    true
                }

                else -> {
                    false
                }
            }
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // The base class gets the click first; handleActionItem runs only if the base does not
            // consume it.
            return super.onActionItemClicked(mode, item) || handleActionItem(mode, item)
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Throws if the action mode starts before onResume has created the connection.
            val trackingService = trackingService!!

            menu.add(0, 1, 0, R.string.show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // Navigate is added only when the service reports that a track can be started, so
            // handleActionItem's id 2 is unreachable otherwise.
            if (TrackingServiceUtils.canStartTrack(trackingService.service)) {
                menu.add(0, 2, 0, R.string.navigate).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            menu.add(0, 14, 0, R.string.details).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM) // show details
            menu.add(0, 17, 0, R.string.route_instructions).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 18, 0, R.string.sync_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 202, 0, "${getString(R.string.move_to)}…")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            val subMenu = menu.addSubMenu(
                0, 3, 0,
                StringUtils.getStringWithSuffix(activity, R.string.edit, "…")
            )
            subMenu.add(0, 201, 0, R.string.rename)
            subMenu.add(0, 5, 0, R.string.edit_points)
            subMenu.add(0, 4, 0, R.string.edit_route)
            subMenu.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, 7, 0, android.R.string.copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 200, 0, R.string.delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 11, 0, StringUtils.getStringWithSuffix(activity, R.string.export, "…"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 12, 0, StringUtils.getStringWithSuffix(activity, R.string.share, "…"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)

            menu.findItem(3)?.also {
                // The edit submenu is enabled for exactly one checked id or exactly one selected
                // folder; for example two routes selected gives false.
                it.isEnabled = checkedItemIds2.size == 1 || selectedFolders.size == 1
            }

            // Point and route editing need exactly one checked id, exactly one selected item, and
            // that item's isEnabled to be false.
            val isSingle = checkedItemIds2.size == 1 && selectedItems.size == 1 && !selectedItems[0].isEnabled
            menu.findItem(5)?.also { it.isEnabled = isSingle }
            menu.findItem(4)?.also { it.isEnabled = isSingle }

            return true
        }
    }

    companion object {
        /**
         * Menu ids passed to SelectionActionModeCallback as its first list.
         */
        private val actionIds: List<Int> = listOf(
            2,
            14,
            3,
            7,
            11,
            12,
            202,
            16,
            17,
        )

        /**
         * Static, so it is shared by all instances and outlives any single fragment within the
         * process.
         */
        private var pendingReload = false

        private val downloadIdsLock = Any()

        fun setPendingReload(pendingReload: Boolean) {
            this.pendingReload = pendingReload
        }
    }
}
