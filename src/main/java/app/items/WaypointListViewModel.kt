/*
 * Lists the waypoints and waypoint folders inside the current folder, and creates, moves, renames
 * and deletes them through WaypointStore. Each change writes to the store and then calls
 * onCurrentFolderChanged, which reloads the current folder's children off the main thread,
 * computes distances, sorts them and publishes them to items. Selection state (selectedItemIds,
 * selectedFolderIds, checkedIds) lives in the base class; moving, renaming and deleting end with
 * clearSelection.
 */
package app.items

import android.app.Application
import android.content.ContentValues
import androidx.lifecycle.MutableLiveData
import app.layers.WaypointStore
import app.track.GeoPoint2
import app.track.Waypoint
import com.miberen.mapapp.R
import com.miberen.mapapp.SharedState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WaypointListViewModel(app: Application) : ItemsViewModel<Waypoint>(app) {

    private val database = WaypointStore.factory.get(app.applicationContext)

    private val title: String = app.getString(R.string.waypoints)

    override val items = MutableLiveData<ArrayList<Waypoint>>()

    /**
     * Runs on the calling thread. Moving writes folderId into each loaded waypoint's sortKey; if
     * loadWaypoints returns null, nothing is saved or reloaded, but the selection is still
     * cleared.
     */
    override fun moveSelectedToFolder(folderId: Long) {
        if (selectedItemIds.isEmpty()) return

        val waypoints = database.loadWaypoints(selectedItemIds.toLongArray())
        waypoints?.let { allItems ->
            allItems.forEach {
                it.sortKey = folderId
            }
            database.updateAll(allItems)

            database.updateAll(allItems)

            onCurrentFolderChanged()
        }

        clearSelection()
    }

    override fun renameItem(folderId: Long, newName: String) {
        // Only the name column of the row whose id is folderId is changed, on the IO dispatcher;
        // the reload and the clearing of the selection run afterwards, back in scope.
        scope.launch {
            withContext(Dispatchers.IO) {
                val values = ContentValues()
                values.put("name", newName)
                database.updateValues(folderId, values)
            }

            onCurrentFolderChanged()
            clearSelection()
        }
    }

    /**
     * Folders always join selectedFolderIds; a non-folder item joins selectedItemIds only if its
     * sortKey is -1. For example, folder 3, waypoint 5 (sortKey -1) and waypoint 7 (sortKey 2)
     * give checkedIds {3, 5}, with a title counting one item. If nothing qualifies, the state is
     * left unchanged.
     */
    fun collectSelectedIds() {
        val allItems = items.value ?: return

        val collection = HashSet<Long>()
        for (item in allItems) {
            if (item.isFolder) {
                selectedFolderIds
            } else {
                if (item.sortKey != -1L) {
                    continue
                }
                selectedItemIds
            }.add(item.id)

            collection.add(item.id)
        }

        if (collection.isNotEmpty()) {
            checkedIds = collection
            selectionTitle.value = getQuantityText(selectedItemIds.size)
            onCurrentFolderChanged()
        }
    }

    override fun createFolder(name: String) {
        // Runs synchronously on the calling thread, unlike rename and delete.
        val insert = WaypointStore.factory.createWpFolder(getApplication<Application>().applicationContext, name)
        database.insertWaypoint(insert)

        onCurrentFolderChanged()
    }

    override fun deleteSelected() {
        scope.launch {
            withContext(Dispatchers.IO) {
                // Every selected id is deleted, but only selectedItemIds, not folder ids, are
                // appended to the shared pendingIds list, which is created on first use.
                val list = getSelectedIds()
                database.deleteByIds(list.toLongArray())
                if (SharedState.pendingIds == null) {
                    SharedState.pendingIds = ArrayList()
                }
                selectedItemIds.forEach {
                    SharedState.pendingIds?.add(it)
                }
            }
            onCurrentFolderChanged()
            clearSelection()
        }
    }

    override fun onCurrentFolderChanged() {
        scope.launch {
            val ctx = getApplication<Application>().applicationContext

            folderPathText.value = ctx.getString(R.string.loading)

            val list = withContext(Dispatchers.IO) {
                // With no current folder, -1 serves as the parent id, so the top level is the set
                // of rows whose parentId is -1.
                val folderId = currentFolder?.id ?: -1L
                val items = database.queryWaypoints("parentId =?", arrayOf(folderId.toString()))
                calculateDistances(items)
                items
            }

            // For an empty list, the message depends on whether a folder is open.
            if (list.isNotEmpty()) {
                sortItems(list, sortOrder)
                folderPathText.value = ""
            } else {
                folderPathText.value = ctx.getString(if (currentFolder != null) R.string.emptyFolder else R.string.noWaypoints)
            }

            items.value = list
        }
    }

    override val folderName: String get() = title

    override fun getQuantityText(quantity: Int): String {
        return resources.getQuantityString(R.plurals.waypoints, quantity, quantity)
    }

    override fun getItemsInFolder(folderId: Long, orderBy: String?): List<Waypoint> {
        return database.queryWaypoints("parentId =?", arrayOf(folderId.toString()), orderBy = orderBy)
    }

    override fun getItemPosition(item: Waypoint): GeoPoint2 {
        return item.geoPoint
    }
}
