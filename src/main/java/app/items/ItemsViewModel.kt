package app.items

import android.app.Application
import android.content.res.Resources
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.geo.AppLog
import app.geo.BitmapCache
import app.geo.GeoDistance
import app.geo.ItemComparator
import app.geo.LocationFactory
import app.geo.NetworkUtils
import app.track.BrowseItem
import app.track.GeoPoint
import app.track.GeoPoint2
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.FolderBrowserFragment.SortByDoubleSorter
import com.miberen.mapapp.FolderBrowserFragment.SortByIdSorter
import com.miberen.mapapp.FolderBrowserFragment.SortByNameSorter
import geocode.ReverseGeocodingHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * View model base for item lists like tracks, routes, routes series...
 */
abstract class ItemsViewModel<T : BrowseItem>(app: Application) : AndroidViewModel(app) {

    /**
     * Items sort order.
     */
    enum class SortOrder {
        Date, Name, DistanceDeviceLocation, DistanceMapCenter, TrackLength, RouteLength,
    }

    /**
     * All the items for the 'current' folder.
     */
    abstract val items: MutableLiveData<ArrayList<T>>

    /**
     * The name of the 'current' folder.
     */
    abstract val folderName: String

    /**
     * The currently selected folder. Setting a new folder remembers the id of the previous one.
     */
    var currentFolder: T? = null
        set(newFolderItem) {
            // Capture the outgoing folder's id before overwriting the field, so saveScrollPosition
            // files the position under the folder being left. No folder (the root level) uses -1.
            currentFolderId = field?.id ?: -1
            field = newFolderItem
            // Updated before onCurrentFolderChanged so subclasses and observers already see the
            // new folder state.
            folderSelected.value = null != newFolderItem
            onCurrentFolderChanged()
        }

    /**
     * The sort order of the items. Setting a new sort order re-sorts the current list items.
     */
    var sortOrder: SortOrder = SortOrder.Date
        set(value) {
            field = value
            // The list is sorted in place and the same instance is set again, so observers are
            // notified. With no items loaded, only the order is stored.
            this.items.value?.also {
                sortItems(it, value)
                items.value = it
            }
        }

    /* track the scroll position for a folder as well as on entry */
    private var currentFolderId: Long = -1   // id of the folder shown before the last folder change
    /**
     * Example: opening folder 7 from the root sets currentFolderId to -1, so saving 12 stores
     * scrollPositions[-1] = 12. Returning to the root (currentFolder = null) makes scrollPosition
     * look up -1 and get 12 back.
     */
    private val scrollPositions = HashMap<Long, Int>()    // key == folder id; value == the scroll position

    /**
     * Indicate if a folder is selected.
     */
    val folderSelected = MutableLiveData(false)

    /**
     * Coroutines launched here resume on the main thread, so they can set LiveData values
     * directly.
     */
    protected val scope = CoroutineScope(Dispatchers.Main)

    val selectedFolderIds = HashSet<Long>()
    val selectedItemIds = HashSet<Long>()

    /**
     * Action mode title for selected items.
     */
    val selectionTitle = MutableLiveData<String?>(null)

    private val mapCenter: GeoPoint

    /**
     * The BitmapCache is only created on the first read of bitmapCache.
     */
    private val lazyBitmapCache = lazy { BitmapCache(app.applicationContext) }

    private val deviceLocation: Location?

    private val formatter: CoordFormatter

    protected val resources: Resources

    private val distanceCalculator = GeoDistance()

    val bitmapCache: BitmapCache
        get() = lazyBitmapCache.value

    val folderPathText = MutableLiveData<String>("")

    /**
     * Caches (converted) device location and address values.
     */
    val locationAddress = MutableLiveData<String?>(null)

    init {
        val pref = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)
        // Read once at construction, so later map moves are not reflected. A missing preference
        // falls back to the int default 0.
        mapCenter = GeoPoint(GeoPoint.fromE6(pref.getInt("map.lat", 0)), GeoPoint.fromE6(pref.getInt("map.lon", 0)))

        // Also captured once. When it is null, no "dist" extras are computed and no address is
        // published.
        deviceLocation = LocationFactory.getCurrentLocation(app.applicationContext)

        formatter = CoordFormatFactory.fromDefaultPreferences(app.applicationContext)

        resources = app.resources

        deviceLocation?.also { dl ->
            if (NetworkUtils.isOnline(app.applicationContext)) {
                ReverseGeocodingHelper.reverseGeocodePhoton(app.applicationContext, dl.latitude, dl.longitude) { address ->
                    locationAddress.value = if (address.isNullOrBlank()) {
                        formatter.formatLocationWithType(app.applicationContext, dl)
                    } else address
                }
            } else {
                locationAddress.value = formatter.formatLocationWithType(app.applicationContext, dl)
            }
        }
    }

    val scrollPosition: Int
        get() {
            // Returns -1 when no position was saved for the shown folder.
            val id = currentFolder?.id ?: -1
            var pos = -1
            if (scrollPositions.containsKey(id)) {
                pos = scrollPositions[id]!!
            }
            return pos
        }

    /**
     * Find an item for the given id.
     */
    fun findItem(id: Long): T? {
        // Linear scan; returns null while no list is loaded.
        for (item in this.items.value ?: return null) {
            if (item.id == id) {
                return item
            }
        }
        return null
    }

    protected open fun sortItems(items: ArrayList<T>, sortOrder: SortOrder) {
        val sorter: ItemComparator<BrowseItem> = when (sortOrder) {
            SortOrder.Name -> SortByNameSorter()
            SortOrder.DistanceDeviceLocation -> SortByDoubleSorter("dist")
            SortOrder.DistanceMapCenter -> SortByDoubleSorter("distMapCenter")
            else -> SortByIdSorter()
        }
        items.sortWith(sorter)
    }

    /**
     * Save the given scroll position for the folder shown before the last folder change.
     */
    fun saveScrollPosition(pos: Int) {
        scrollPositions[currentFolderId] = pos
    }

    var checkedIds: Set<Long>? = null

    /**
     * Update the currently selected items in the adapter.
     * Selecting a folder also selects the items in it.
     */
    fun updateSelection(checkedIds: Set<Long>, clickedItem: T?) {
        // An empty set clears everything, whatever was clicked.
        if (checkedIds.isEmpty()) {
            selectedFolderIds.clear()
            selectedItemIds.clear()
            selectionTitle.value = null
        } else {
            // Only the clicked item changes the selection sets; checkedIds itself is just stored.
            clickedItem?.also { itm ->
                if (checkedIds.contains(itm.id)) {
                    AppLog.debugLog("item selected: ${itm.id}")
                    if (itm.isFolder) {
                        selectedFolderIds.add(itm.id)
                        // Selecting a folder adds all its children, and deselecting it removes
                        // them, including children that were also picked one by one.
                        val childItems = getItemsInFolder(itm.id)
                        selectedItemIds.addAll(childItems.map { it.id })
                    } else {
                        selectedItemIds.add(itm.id)
                    }
                } else {
                    AppLog.debugLog("item de-selected: ${itm.id}")
                    if (itm.isFolder) {
                        selectedFolderIds.remove(itm.id)
                        val childItems = getItemsInFolder(itm.id)
                        selectedItemIds.removeAll(childItems.map { it.id }.toSet())
                    } else {
                        selectedItemIds.remove(itm.id)
                    }
                }
            }

            if (selectedFolderIds.isNotEmpty() || selectedItemIds.isNotEmpty()) {
                // The title counts only item ids, so a selected empty folder still shows a count
                // of 0.
                selectionTitle.value = getQuantityText(selectedItemIds.size)
            } else {
                selectionTitle.value = null
            }
        }

        this.checkedIds = checkedIds
    }

    /**
     * Get all selected item and folder ids.
     */
    fun getSelectedIds(): ArrayList<Long> {
        val allSelectedIds = ArrayList<Long>()
        allSelectedIds.addAll(selectedFolderIds)
        // Folder ids come first, then item ids.
        allSelectedIds.addAll(selectedItemIds)
        return allSelectedIds
    }

    /**
     * Clear the current selection of items and folders.
     */
    fun clearSelection() {
        selectedFolderIds.clear()
        selectedItemIds.clear()
        checkedIds = null

        selectionTitle.value = null
    }

    /**
     * Indicate if a device location is available.
     */
    fun hasDeviceLocation(): Boolean {
        return deviceLocation != null
    }

    /**
     * Show a text representation for the given number of items.
     */
    abstract fun getQuantityText(quantity: Int): String

    /**
     * Rename the given item.
     */
    abstract fun renameItem(itemId: Long, name: String)

    /**
     * Move the selected items into the folder with the given id.
     */
    abstract fun moveSelectedToFolder(folderId: Long)

    /**
     * Get all items in the folder for the given [folderId].
     */
    abstract fun getItemsInFolder(folderId: Long, orderBy: String? = null): List<T>

    /**
     * Get the position for the given item.
     */
    abstract fun getItemPosition(item: T): GeoPoint2

    /**
     * Create a folder with the given name.
     */
    abstract fun createFolder(name: String)

    /**
     * Delete the selected items and folders.
     */
    abstract fun deleteSelected()

    /**
     * Calculate and update distance values.
     */
    fun calculateDistances(items: List<T>) {
        if (items.isEmpty()) return

        for (item in items) {
            // Folders get no distance extras.
            if (item.isFolder) continue

            val position = getItemPosition(item)
            if (deviceLocation != null) {
                val dist = distanceCalculator.distance(deviceLocation, position)
                // The extra keys must match the ones SortByDoubleSorter reads in sortItems.
                item.putExtra("dist", dist)
            }

            val distanceMapCenter = distanceCalculator.distance(mapCenter, position)
            item.putExtra("distMapCenter", distanceMapCenter)
        }
    }

    /**
     * Called when the current folder has changed.
     */
    abstract fun onCurrentFolderChanged()

}
