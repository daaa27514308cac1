/*
 * Backs a list of routes and route folders. It reads and writes them through the RouteStore
 * singleton and publishes the current folder's contents in the items LiveData. Most edits run
 * their database work on Dispatchers.IO inside scope, then call onCurrentFolderChanged and
 * clearSelection, so observers see fresh rows and an empty selection. onCurrentFolderChanged shows
 * a loading text, queries the folder's children, computes their distances, sorts them and posts
 * the list.
 */
package app.items

import android.app.Application
import android.content.ContentValues
import androidx.lifecycle.MutableLiveData
import app.geo.ItemComparator
import app.layers.RouteStore
import app.track.GeoPoint
import app.track.GeoPoint2
import app.track.Marker
import com.miberen.mapapp.R
import java.util.ArrayList
import java.util.Comparator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Routes `ViewModel`.
 */
class RouteListViewModel(app: Application) : ItemsViewModel<Marker>(app) {

    private val routeDb = RouteStore.getInstance(app.applicationContext)

    private val routesTitle = app.getString(R.string.routes)

    override val folderName: String
        get() = routesTitle

    override fun moveSelectedToFolder(folderId: Long) {
        // With nothing selected there is nothing to move, and the selection is left untouched.
        if (selectedItemIds.isEmpty()) return

        val itemIds = selectedItemIds.toLongArray()
        // A null result skips the update and the reload, but the selection is still cleared below.
        routeDb.queryRoutesByLongIds(itemIds)?.let { items ->
            items.forEach { marker ->
                marker.sortKey = folderId
            }
            routeDb.updateParents(items)
            onCurrentFolderChanged()
        }
        clearSelection()
    }

    override fun renameItem(folderId: Long, newName: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                val values = ContentValues().apply {
                    put("name", newName)
                }
                // The id passed in as folderId is the row whose "name" column is overwritten.
                routeDb.updateRouteValues(folderId, values)
            }
            onCurrentFolderChanged()
            clearSelection()
        }
    }

    override val items: MutableLiveData<ArrayList<Marker>> = MutableLiveData()

    override fun sortItems(items: ArrayList<Marker>, sortOrder: ItemsViewModel.SortOrder) {
        when (sortOrder) {
            // Only RouteLength is handled here. Every other order falls through to the base class
            // sorting.
            ItemsViewModel.SortOrder.RouteLength -> items.sortWith(SortComparatorChain())
            else -> super.sortItems(items, sortOrder)
        }
    }

    fun copyRouteAsync(routeId: Long, copyWithPoints: Boolean) {
        scope.launch {
            val copiedRouteId = withContext(Dispatchers.IO) {
                routeDb.copyRoute(routeId, copyWithPoints)
            }
            // -1 is treated as a failed copy, so the list is not reloaded and the selection stays
            // as it was.
            if (copiedRouteId != -1L) {
                onCurrentFolderChanged()
                clearSelection()
            }
        }
    }

    private class FolderFirstComparator : Comparator<Marker> {
        /**
         * Yields -1 when only t0 is a folder, 1 when only t1 is, and 0 otherwise, so folders come
         * ahead of plain routes.
         */
        override fun compare(t0: Marker, t1: Marker): Int =
            (if (t1.isFolder) 1 else 0) - if (t0.isFolder) 1 else 0
    }

    private class RouteLengthComparator : Comparator<Marker> {
        override fun compare(t0: Marker, t1: Marker): Int {
            // Compares the distances directly, so 1200.4 sorts after 1200.0.
            return t0.distance.compareTo(t1.distance)
        }
    }

    private class SortComparatorChain : ItemComparator<Marker>() {
        init {
            // Added before the length comparator, so that length only orders routes within each
            // folder/non-folder group.
            add(FolderFirstComparator())
            add(RouteLengthComparator())
        }
    }

    override fun getItemPosition(item: Marker): GeoPoint {
        // A route with no first point reports (0.0, 0.0).
        return routeDb.firstPoint(item.id) ?: GeoPoint(0.0, 0.0)
    }

    /**
     * Get the info for the first [Marker] from the current selected items.
     * The callback makes sure the heavy "getRouteInfo" DB stuff all happens on a non-UI thread.
     */
    fun getSelectedRouteInfoAsync(cb: (Marker?) -> Unit) {
        // Only the first selected id is used. With no selection the callback is never invoked.
        val routeId = selectedItemIds.firstOrNull() ?: return

        scope.launch {
            val routeInfo = withContext(Dispatchers.IO) {
                routeDb.getRouteInfo(routeId)
            }
            // If the route info is null, the coroutine returns without calling cb.
            cb(routeInfo ?: return@launch)
        }
    }

    /**
     * Saves the changes to the [Marker] data in the database and notifies the observers.
     */
    fun updateRouteInfo(routeId: Long, name: String, desc: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                val values = ContentValues().apply {
                    put("name", name)
                    put("desc", desc)
                }
                routeDb.updateRouteValues(routeId, values)
            }
            onCurrentFolderChanged()
            clearSelection()
        }
    }

    override fun createFolder(name: String) {
        routeDb.createRoute(getApplication<Application>().applicationContext, name)
        onCurrentFolderChanged()
    }

    override fun deleteSelected() {
        scope.launch {
            withContext(Dispatchers.IO) {
                routeDb.deleteRoutes(getSelectedIds().toLongArray())
            }
            onCurrentFolderChanged()
            clearSelection()
        }
    }

    override fun onCurrentFolderChanged() {
        scope.launch {
            val ctx = getApplication<Application>().applicationContext
            folderPathText.value = ctx.getString(R.string.loading)

            val routeInfos: ArrayList<Marker> = withContext(Dispatchers.IO) {
                // With no current folder, -1 is queried as the parent id, which lists the top
                // level.
                val currId = currentFolder?.id ?: -1L
                val l: ArrayList<Marker> = routeDb.queryRoutes(
                    "parentId =?", arrayOf(currId.toString()),
                    null, null
                )
                // Distances are filled in here, before sortItems runs, because the RouteLength
                // order compares them.
                calculateDistances(l)
                l
            }
            if (routeInfos.isNotEmpty()) {
                sortItems(routeInfos, sortOrder)
                folderPathText.value = ""
            } else {
                // The empty hint depends on whether the user is inside a folder or at the top
                // level.
                folderPathText.value = ctx.getString(if (currentFolder != null) R.string.no_sub_folders else R.string.items_empty_hint)
            }
            // The list is published even when it is empty, so observers clear stale rows.
            items.value = routeInfos
        }
    }

    override fun getQuantityText(quantity: Int) =
        resources.getQuantityString(R.plurals.routes, quantity, quantity)

    override fun getItemsInFolder(folderId: Long, orderBy: String?): List<Marker> {
        // orderBy is passed straight through to the query. Unlike onCurrentFolderChanged, no
        // distances are calculated here.
        return routeDb.queryRoutes("parentId =?", arrayOf(folderId.toString()), orderBy, null)
    }
}
