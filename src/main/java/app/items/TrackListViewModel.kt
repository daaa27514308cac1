/*
 * Lists the user's tracks and folders for one folder level, backed by a TrackRepository.
 * onCurrentFolderChanged is the shared reload path: it shows a loading text, queries the current
 * folder's entries and computes their distances on the IO dispatcher, then sorts them, sets the
 * status text and publishes the list to items. Rename, delete, move and folder creation each write
 * through the repository and then call that reload, so the visible list follows every change. Most
 * of them also clear the selection afterwards.
 */
package app.items

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import app.geo.ItemComparator
import app.geo.TrackManagerUtils
import app.layers.TrackRepository
import app.track.GeoPoint
import app.track.GeoPoint2
import app.track.Route2
import com.miberen.mapapp.R
import com.miberen.mapapp.lists.RouteListActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrackListViewModel(app: Application) : ItemsViewModel<Route2>(app) {

    /**
     * Taken from the factory with the application context, so the repository is not tied to an
     * activity.
     */
    private val database: TrackRepository = TrackRepository.TrackManagerFactory.get(app.applicationContext)

    override val items: MutableLiveData<ArrayList<Route2>> = MutableLiveData()
    private val title = app.getString(R.string.tracks)

    override val folderName: String
        get() = title

    /**
     * Does nothing without a selection. It reloads only when the repository returns infos, but
     * clears the selection in either case.
     */
    override fun moveSelectedToFolder(folderId: Long) {
        if (selectedItemIds.isEmpty()) {
            return
        }

        database.getTrackInfos(selectedItemIds.toLongArray())?.onEach {
            it.sortKey = folderId
        }?.run {
            database.updateTracks(this)
            onCurrentFolderChanged()
        }
        clearSelection()
    }

    /**
     * The "name" column is written on the IO dispatcher. The reload and the selection clearing run
     * only after that write returns.
     */
    override fun renameItem(itemId: Long, newName: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                database.updateTrackValues(itemId,
                        ContentValues().apply {
                            put("name", newName)
                        }
                )
            }
            onCurrentFolderChanged()
            clearSelection()
        }
    }

    /**
     * Only TrackLength gets the local comparator. Every other order is left to the base class.
     */
    override fun sortItems(items: ArrayList<Route2>, sortOrder: SortOrder) {
        when (sortOrder) {
            SortOrder.TrackLength -> {
                items.sortWith(CompositeComparator())
            }
            else -> {
                super.sortItems(items, sortOrder)
            }
        }
    }

    override fun getQuantityText(quantity: Int) = resources.getQuantityString(R.plurals.tracks, quantity, quantity)

    /**
     * Same parentId filter as the reload, but the caller chooses the ordering.
     */
    override fun getItemsInFolder(folderId: Long, orderBy: String?) = database.queryTrackInfos(
            "parentId =?",
            arrayOf(folderId.toString()),
            orderBy
    )

    // Falls back to 0,0 when the track has no stored location
    override fun getItemPosition(item: Route2): GeoPoint2 {
        return database.getLastPoint(item.id) ?: GeoPoint(0.0, 0.0)
    }

    override fun createFolder(name: String) {
        database.insertFolder(getApplication<Application>().applicationContext, name)
        onCurrentFolderChanged()
    }

    /**
     * Ids are copied to an array before the IO call. Reloading after the delete drops the removed
     * rows from the list.
     */
    override fun deleteSelected() {
        scope.launch {
            withContext(Dispatchers.IO) {
                database.deleteTracks(getSelectedIds().toLongArray())
            }
            onCurrentFolderChanged()
            clearSelection()
        }
    }

    /**
     * Uses only the first selected id and does nothing when none is selected. The route list opens
     * from the callback, after the conversion has run.
     */
    fun openRoutes(ctx: Context, showAll: Boolean) {
        selectedItemIds.firstOrNull()?.also { trackId ->
            TrackManagerUtils.doConvertToRouteAsync(ctx, trackId, showAll) {
                ctx.startActivity(Intent(ctx, RouteListActivity::class.java))
            }
        }
    }


    override fun onCurrentFolderChanged() {
        scope.launch {
            val ctx = getApplication<Application>().applicationContext
            folderPathText.value = ctx.getString(R.string.loading)

            val tracks = withContext(Dispatchers.IO) {
                // The root level has no folder, so it is queried as parentId -1.
                val parentId = currentFolder?.id ?: -1L
                database.queryTrackInfos(
                        "parentId =?",
                        arrayOf(parentId.toString()),
                        null
                )
                        .also {
                            calculateDistances(it)
                        }
            }

            // An empty result is still published, so the list clears. It shows "folder empty"
            // inside a folder and "no tracks" at the root.
            if (tracks.isNotEmpty()) {
                sortItems(tracks, sortOrder)
                folderPathText.value = ""
            } else {
                folderPathText.value = ctx.getString(if (currentFolder != null) {
                    R.string.folder_empty
                } else {
                    R.string.no_tracks
                })
            }

            items.value = tracks
        }
    }

    private class FolderFirstComparator : Comparator<Route2> {
        override fun compare(t0: Route2, t1: Route2): Int {
            val t0f = if (t0.isFolder) 1 else 0
            val t1f = if (t1.isFolder) 1 else 0
            // A folder before a track gives 0 - 1 = -1, so the folder sorts first. Two folders or
            // two tracks give 0.
            return t1f - t0f
        }
    }

    private class ItemOrderComparator : Comparator<Route2> {
        override fun compare(t0: Route2, t1: Route2): Int {
            // Distances are compared directly, so shorter tracks come first.
            return t0.distance.compareTo(t1.distance)
        }
    }

    private class CompositeComparator : ItemComparator<Route2>() {
        /**
         * The folder check is registered before the distance check.
         */
        init {
            add(FolderFirstComparator())
            add(ItemOrderComparator())
        }
    }
}
