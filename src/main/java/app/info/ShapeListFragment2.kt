/*
 * Lists the stored shape collections in the folder browser and acts on the selected one. The
 * browser calls the overrides to count, find and load items. queryItems loads them off the main
 * thread and installs a fresh adapter, which getItemAt and indexOf then read. The action-mode menu
 * adds map, GeoJSON and KML entries beside rename and delete. Each of those three entries acts
 * only on the first selected item: the map entry opens the details screen, and the two formats
 * export through the store and hand the file to sharing.
 */
package app.info

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import app.geo.AppLog
import app.geo.DeviceUtils
import app.geo.ShareUtils
import app.layers.ShapeStore
import com.miberen.mapapp.FolderBrowserFragment
import com.miberen.mapapp.LocatedItem
import com.miberen.mapapp.R
import com.miberen.mapapp.ShareUtils.ExportFormat
import com.miberen.mapapp.shapes.ShapeDetailsActivity
import com.miberen.mapapp.ui.ShapeInfoListAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The stored shape collections (imported GeoJSON or KML shapes). A tap selects, as in the other
 * folder lists; the selection can be shown with its map, exported as GeoJSON or KML and shared,
 * renamed or deleted.
 */
class ShapeListFragment2 : FolderBrowserFragment<LocatedItem>(R.string.no_items) {

    /**
     * Null until the first load finishes, so position and id lookups return null or -1 before
     * then.
     */
    private var listAdapter: ShapeInfoListAdapter? = null
    private lateinit var store: ShapeStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = ShapeStore.get(requireContext())
    }

    override fun getCountText(count: Int): String = resources.getQuantityString(R.plurals.objects, count, count)

    override fun getItemAt(position: Int): LocatedItem? = listAdapter?.getItem(position)

    override fun indexOf(item: LocatedItem): Int = listAdapter?.indexOfId(item.id) ?: -1

    override fun getItemsByIds(itemIDs: LongArray?): List<LocatedItem>? = itemIDs?.let { store.findByIds(it) }

    /**
     * A folder's children are the items whose parentId column equals the folder's id.
     */
    override fun getChildren(folderId: Long): List<LocatedItem>? =
        store.queryItems("parentId =?", arrayOf(folderId.toString()))

    override fun queryItems(selection: String?, selectionArgs: Array<String>?, listener: OnLoadedListener?) {
        // The query runs on the IO dispatcher and the adapter is built back on the main thread.
        // This happens only if the activity still exists and is alive; otherwise the result is
        // dropped and the listener is not called.
        CoroutineScope(Dispatchers.Main).launch {
            val items = withContext(Dispatchers.IO) { store.queryItems(selection, selectionArgs) }
            val act = activity ?: return@launch
            if (!DeviceUtils.isActivityAlive(act)) return@launch
            listAdapter = ShapeInfoListAdapter(act, layoutInflater, R.layout.listitem_waypoint, items)
            listView.adapter = listAdapter
            // The listener hears of the load only after the list shows the new adapter.
            listener?.onLoaded()
        }
    }

    override fun editItem(item: LocatedItem) {
        showDetails(item)
    }

    private fun showDetails(item: LocatedItem) {
        startActivity(Intent(requireContext(), ShapeDetailsActivity::class.java).putExtra("shapeId", item.id))
    }

    /** Writes the collection to the share folder and offers it to other apps. */
    private fun exportAndShare(item: LocatedItem, format: ExportFormat) {
        // The context is taken before the coroutine starts, so both the export and the later share
        // or toast use that same context.
        val ctx = requireContext()
        CoroutineScope(Dispatchers.Main).launch {
            val file = withContext(Dispatchers.IO) {
                try {
                    store.exportItems(ctx, format, ShareUtils.getSharedDir(ctx), item.name, longArrayOf(item.id))
                } catch (e: Exception) {
                    AppLog.logError(e)
                    null
                }
            }
            if (file != null) {
                ShareUtils.shareFile(ctx, file, null, file.name)
            } else {
                Toast.makeText(ctx, R.string.error_occurred, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun getActionModeCallback(): ActionMode.Callback =
        object : SelectionActionModeCallback(listOf(MENU_SHOW, MENU_GEOJSON, MENU_KML), listOf(MENU_SHOW, MENU_GEOJSON, MENU_KML)) {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                menu.add(Menu.NONE, MENU_SHOW, Menu.NONE, R.string.map)
                menu.add(Menu.NONE, MENU_GEOJSON, Menu.NONE, "GeoJSON")
                menu.add(Menu.NONE, MENU_KML, Menu.NONE, "KML")
                menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.rename)
                menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete)
                return true
            }

            override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
                // Only the first of the checked ids is acted on; when nothing is found, the action
                // does nothing but the mode is still closed below.
                val selected = getItemsByIds(checkedItemIds2)?.firstOrNull()
                when (item.itemId) {
                    MENU_SHOW -> selected?.let { showDetails(it) }
                    MENU_GEOJSON -> selected?.let { exportAndShare(it, ExportFormat.JSON) }
                    MENU_KML -> selected?.let { exportAndShare(it, ExportFormat.KML) }
                    else -> return super.onActionItemClicked(actionMode, item)
                }
                actionMode.finish()
                return true
            }
        }

    companion object {
        private const val MENU_SHOW = 1
        private const val MENU_GEOJSON = 2
        private const val MENU_KML = 3
        /** The folder browser's own edit (rename) and delete actions. */
        private const val MENU_EDIT = 201
        private const val MENU_DELETE = 200
    }
}
