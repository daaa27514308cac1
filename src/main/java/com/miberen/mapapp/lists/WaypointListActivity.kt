/*
 * Shows waypoints from WaypointListViewModel in a RecyclerView, rebuilding the adapter on each
 * emission of the view model's items and opening or closing a contextual action mode whenever its
 * selection title changes. Opening a folder row changes the view model's current folder, and other
 * menu and action-mode commands start other activities with waypoint ids as intent extras. The
 * sort order is read from the activity preferences in onCreate and written back in onPause as an
 * enum ordinal. The nested adapter caches coordinate text per waypoint id and loads photo
 * thumbnails on the IO dispatcher into the view model's bitmap cache, then rebinds the row so the
 * cached bitmap is shown.
 */
package com.miberen.mapapp.lists

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import androidx.collection.LongSparseArray
import com.miberen.mapapp.AddWaypointFromCoordinatesActivity
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.EditWaypointActivity
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceDimens
import com.miberen.mapapp.SelectableAdapter as SelectableItemAdapter
import com.miberen.mapapp.TrackingServiceUtils
import com.miberen.mapapp.WaypointDetailsActivity
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.SelectableImageView
import app.layers.WaypointStore
import app.items.ItemsViewModel
import app.items.SelectionActionModeCallback
import app.items.WaypointListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.track.Waypoint
import app.geo.AppLog
import app.geo.BitmapCache
import app.geo.DateFormatter
import app.geo.Measure
import app.geo.PhotoUtils
import app.geo.UnitFormatter
import app.geo.navigateTo
import app.geo.openInMapApp
import app.geo.setTextOrHide
import java.io.File
import java.util.HashSet

class WaypointListActivity : AbstractItemListActivity<Waypoint>() {

    companion object {}

    override val itemType: Int = 0

    override val viewModel: WaypointListViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The key must match the one written in onPause; when nothing is stored, the view model's
        // default sort order stays.
        getSavedSortOrder("wpListSortOrder")?.let {
            viewModel.sortOrder = it
        }

        // Each emission replaces the whole adapter, so the current selection is carried over
        // through checkedIds; invalidateOptionsMenu makes onPrepareOptionsMenu recompute whether
        // select-all is visible.
        viewModel.items.observe(this) { waypoints ->
            invalidateOptionsMenu()
            setupAdapter(waypoints)
        }

        // A non-null title starts the action mode only if none is running (the elvis keeps an
        // existing one), then retitles it; a null title finishes it and clears the reference.
        viewModel.selectionTitle.observe(this) { title ->
            if (title != null) {
                actionMode = actionMode ?: startSupportActionMode(ActionModeCallback())
                actionMode?.title = title
                actionMode?.invalidate()
            } else {
                actionMode?.finish()
                actionMode = null
            }

        }
    }

    private fun setupAdapter(waypoints: MutableList<Waypoint>) {
        val listener = object : SelectableItemAdapter.SelectionListener<Waypoint> {
            // Returning false means no click is ever intercepted, so every click reaches the
            // adapter's normal handling.
            override fun shouldInterceptClick(clickedItem: Waypoint): Boolean = false

            // A folder is opened in place by making it the current folder; any other waypoint
            // opens WaypointDetailsActivity with its id under "wp.id". An id the view model cannot
            // find does nothing.
            override fun onItemOpened(id: Long) {
                val waypoint = viewModel.findItem(id)
                if (waypoint != null) {
                    when {
                        waypoint.isFolder -> {
                            viewModel.currentFolder = waypoint
                        }

                        else -> {
                            val intent = Intent(this@WaypointListActivity, WaypointDetailsActivity::class.java)
                            intent.putExtra("wp.id", waypoint.id)
                            startActivity(intent)
                        }
                    }
                }
            }

            // Invalidating the action mode reruns onPrepareActionMode, which enables or hides
            // items for the new selection count.
            override fun onSelectionChanged(selected: Set<Long>, latestItem: Waypoint?) {
                viewModel.updateSelection(selected, latestItem)
                actionMode?.invalidate()
            }
        }
        // updateFirstVisiblePosition runs before the old adapter is dropped and
        // scrollToSavedPosition after the new one is set, bracketing the swap so the list can
        // return to its earlier position.
        updateFirstVisiblePosition()
        recyclerView.adapter =
            WaypointListAdapter(this, viewModel, waypoints, listener, viewModel.checkedIds ?: emptySet()).apply {
                selectionMode = SelectableItemAdapter.SelectionMode.LongCLickToSwitchSelectionMode
                isAllowMultiSelect = true
            }

        scrollToSavedPosition()
    }

    /**
     * Opens the viewer class supplied by MapAppSpecificsLoader in "measure_wps" mode with the
     * selected ids; an empty selection starts nothing. Its menu item is visible only when exactly
     * two waypoints are selected.
     */
    private fun startMeasure() {
        val ids = viewModel.selectedItemIds
        if (ids.isNotEmpty()) {
            val loader = MapAppSpecificsLoader.getSpecifics(this@WaypointListActivity)
            val intent = Intent(this@WaypointListActivity, loader.waypointViewerClass())
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("com.miberen.view.what", "measure_wps")
            intent.putExtra("wps_ids", ids.toLongArray())
            startActivity(intent)
        }
    }

    /**
     * Exposes the view model as its base type ItemsViewModel<Waypoint>; the inner action-mode
     * callback reaches it through this method.
     */
    fun viewModel(): ItemsViewModel<Waypoint> = viewModel

    override fun onFolderSelected(folderId: Long) {
        viewModel().moveSelectedToFolder(folderId)
    }

    /**
     * Starts the same viewer as startMeasure but with the "com.miberen.view.wpoints_ids" mode,
     * passing the selected ids as a long array; with no selection it does nothing.
     */
    override fun reloadList() {
        val ids = viewModel.selectedItemIds
        if (ids.isNotEmpty()) {
            val loader = MapAppSpecificsLoader.getSpecifics(this@WaypointListActivity)
            val intent = Intent(this@WaypointListActivity, loader.waypointViewerClass())
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
            intent.putExtra("wps_ids", ids.toLongArray())
            startActivity(intent)
        }
    }

    /**
     * Each target activity reads its own key: EditWaypointActivity gets "wpId", while the details
     * and coordinate screens get "wp.id".
     */
    override fun openItem(itemId: Long) {
        val ni = Intent(this@WaypointListActivity, EditWaypointActivity::class.java)
        ni.putExtra("wpId", itemId)
        startActivity(ni)
    }

    /**
     * Ids 100 and 101 must match onOptionsItemSelected and onPrepareOptionsMenu; the order values
     * 1 and 6 place these items among those added by the superclass.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 100, 1, R.string.add)
            .setIcon(R.drawable.ic_add)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 101, 6, R.string.select_all)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            100 -> {
                val ni = Intent(this, AddWaypointFromCoordinatesActivity::class.java)
                // The new waypoint goes into the current folder only when one is set; otherwise no
                // folderId extra is sent.
                viewModel.currentFolder?.id?.let { ni.putExtra("folderId", it) }
                startActivity(ni, ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
                true
            }

            101 -> {
                // Select-all is delegated to the view model, and the resulting selection change
                // flows back through the selectionTitle observer.
                viewModel.collectSelectedIds()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // The sort order is stored by ordinal, so reordering the enum's constants would change
        // what previously saved values mean.
        getPreferences(Context.MODE_PRIVATE).edit()?.apply {
            putInt("wpListSortOrder", viewModel.sortOrder.ordinal)
            apply()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Item 133 comes from the superclass menu; it is shown only when the view model reports a
        // device location.
        menu.findItem(133).isVisible = viewModel.hasDeviceLocation()
        // A null or empty item list hides select-all.
        menu.findItem(101).isVisible = viewModel.items.value?.isNotEmpty() ?: false
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Calling onCurrentFolderChanged on every resume lets the view model refresh the current
        // folder after returning from a launched activity.
        viewModel.onCurrentFolderChanged()
    }

    /**
     * Only ever created with no argument, so initialTitle is null and the title is set afterwards
     * by the selectionTitle observer.
     */
    private inner class ActionModeCallback(initialTitle: String? = null) : SelectionActionModeCallback(
        this@WaypointListActivity,
        this@WaypointListActivity.recyclerView,
        initialTitle
    ) {
        /**
         * This and the next two actions run from items that are enabled only when exactly one id
         * is selected, so first() is that waypoint; a failed lookup returns silently. This one
         * passes the waypoint to navigateTo.
         */
        private fun exportWaypoint() {
            val selectedId = viewModel().selectedItemIds.first()
            val wp = viewModel().findItem(selectedId) ?: return
            wp.navigateTo(this@WaypointListActivity)
        }

        private fun addToTrack() {
            // Needs a bound location tracker service and returns early without one; the activity
            // finishes only when TrackingServiceUtils.addWaypoint reports success.
            val locTracker = locationTracker?.service ?: return
            val selectedId = viewModel().selectedItemIds.first()
            val wp = viewModel().findItem(selectedId) ?: return
            if (TrackingServiceUtils.addWaypoint(this@WaypointListActivity, locTracker, wp)) {
                this@WaypointListActivity.finish()
            }
        }

        private fun shareWaypoint() {
            val selectedId = viewModel().selectedItemIds.first()
            val wp = viewModel().findItem(selectedId) ?: return
            // Despite the share label, this passes the waypoint to openInMapApp.
            wp.openInMapApp(this@WaypointListActivity)
        }

        /**
         * Item 210 is declared for the base callback rather than added in onCreateActionMode; it
         * is still enabled, disabled and handled by id in this class.
         */
        override val extraItems: List<SelectionActionModeCallback.ActionItem> =
            listOf(SelectionActionModeCallback.ActionItem(210, R.string.edit_coordinates))

        /**
         * Ids 200, 201, 202 and 211 added here, together with 210, must stay in step with
         * onPrepareActionMode and onActionItemClicked.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(mode, menu)

            menu.add(0, 200, 0, R.string.add_to_track).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 201, 0, R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 202, 0, R.string.export).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 211, 0, R.string.measure).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // For example, with two ids selected, 200, 201, 202 and 210 are disabled and 211 is
            // visible; with one, the first four are enabled and 211 is hidden; with three, all are
            // disabled and 211 is hidden.
            val noOfSelected = viewModel().selectedItemIds.size
            val singleEntrySelected = noOfSelected == 1

            menu.findItem(200)?.isEnabled = singleEntrySelected
            menu.findItem(201).isEnabled = singleEntrySelected
            menu.findItem(202).isEnabled = singleEntrySelected
            menu.findItem(210).isEnabled = singleEntrySelected
            menu.findItem(211)?.isVisible = viewModel.selectedItemIds.size == 2

            return super.onPrepareActionMode(mode, menu)
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                200 -> {
                    addToTrack()
                    true
                }

                201 -> {
                    shareWaypoint()
                    true
                }

                202 -> {
                    exportWaypoint()
                    true
                }

                210 -> {
                    // Reopens AddWaypointFromCoordinatesActivity for the existing waypoint by
                    // sending its id under "wp.id"; with no selection nothing starts.
                    viewModel.selectedItemIds.firstOrNull()?.let { id ->
                        val ni = Intent(this@WaypointListActivity, AddWaypointFromCoordinatesActivity::class.java)
                        ni.putExtra("wp.id", id)
                        this@WaypointListActivity.startActivity(ni)
                    }
                    true
                }

                211 -> {
                    startMeasure()
                    true
                }

                else -> super.onActionItemClicked(mode, item)
            }
        }
    }

    private class WaypointListAdapter(
        ctx: Context, private val viewModel: ItemsViewModel<Waypoint>, waypoints: MutableList<Waypoint>,
        selectionChangeListener: SelectableItemAdapter.SelectionListener<Waypoint>, initiallySelectedItemIDs: Set<Long>
    ) : SelectableItemAdapter<WaypointViewHolder, Waypoint>(
        ctx,
        waypoints,
        selectionChangeListener,
        initiallySelectedItemIDs
    ) {

        private val iconLoader = IconFactory(ctx)

        private val measure = Measure()
        /**
         * Coordinate text keyed by waypoint id is formatted once per adapter instance; since the
         * activity rebuilds the adapter on every items emission, the cache lasts only that long.
         */
        private val coordinateTextCache = LongSparseArray<String>()

        private val coordinateFormatter: CoordinateFormatter =
            CoordFormatFactory.fromDefaultPreferences(ctx)

        private val photoStore = WaypointStore.get(ctx)

        /**
         * Thumbnail jobs launch on the main dispatcher, so after the IO work the cache update and
         * notifyItemChanged run on the main thread.
         */
        private val coroutineScope = CoroutineScope(Dispatchers.Main)
        /**
         * Ids with a thumbnail load in flight; a rebind for such an id skips the photo lookup, so
         * the same photo is not loaded twice at once.
         */
        private val pendingThumbnails = HashSet<Long>()

        override fun onBindViewHolder(holder: WaypointViewHolder, position: Int) {
            val entry = items[position]

            val isFolder = entry.isFolder
            val imgView = holder.iconView
            // Folder rows get the folder icon and hide elevation, coordinates and distance;
            // non-folder rows show a cached thumbnail if there is one, else the symbol iconLoader
            // gives for entry.index.
            if (isFolder) {
                imgView.setImageResource(R.drawable.ic_folder)
                holder.elevationView.visibility = View.GONE
                holder.coordinateView.visibility = View.GONE
                holder.distanceView.visibility = View.GONE
            } else if (!bindPhotoThumbnail(entry, imgView.imageView, position)) {
                iconLoader.getOrCreateSymbol(entry.index)?.let {
                    holder.iconView.setImageResource(it.drawableId)
                }
            }

            holder.timeView.text = DateFormatter.formatTimestamp(entry.time)
            holder.nameView.text = entry.name
            holder.descriptionView.setTextOrHide(entry.description)

            // Elevation shows only for valid non-folder entries, built as the altitude label, ":
            // ", then the value formatted in the units chosen by measure.
            if (!isFolder && entry.isValid) {
                holder.elevationView.let { tv ->
                    tv.text = StringBuilder(context.getString(R.string.altitude)).append(": ").append(
                        UnitFormatter.formatAltitude(entry.altitude.toDouble(), measure).formatWithValue(context)
                    )
                    holder.elevationView.visibility = View.VISIBLE
                }
            } else {
                holder.elevationView.visibility = View.GONE
            }

            if (!isFolder) {
                // LongSparseArray.get returns null for a missing id, which triggers a single
                // format and store for that waypoint.
                if (coordinateTextCache.get(entry.id) == null) {
                    val coordTxt = coordinateFormatter.formatPointWithType(context, entry)
                    coordinateTextCache.put(entry.id, coordTxt)
                }
                holder.coordinateView.let { tv ->
                    tv.text = coordinateTextCache.get(entry.id)
                    tv.visibility = View.VISIBLE
                }
            } else {
                holder.coordinateView.visibility = View.GONE
            }

            when {
                // This runs for folders too, so a folder carrying a "dist" extra still shows its
                // distance; the extra must be a Double or the cast throws.
                entry.hasExtra("dist") -> {
                    val dist = entry.getExtra("dist") as Double
                    holder.distanceView.let { tv ->
                        tv.text = UnitFormatter.formatDistanceInUnit(dist, measure)
                            .formatWithValue(context)
                        tv.visibility = View.VISIBLE
                    }
                }

                else -> holder.distanceView.visibility = View.GONE
            }

            // The icon view also serves as the selection indicator for this row.
            bindSelectionState(holder, entry.id, position, holder.iconView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WaypointViewHolder {
            val v = inflater.inflate(R.layout.listitem_waypoint2, parent, false)
            return WaypointViewHolder(v)
        }

        // Returns true only when a cached thumbnail is already shown; otherwise loading may start in the background.
        private fun bindPhotoThumbnail(wayPoint: Waypoint, imgView: ImageView, position: Int): Boolean {
            // While a load is pending the method reports false, so the caller draws the symbol
            // icon in the meantime.
            if (pendingThumbnails.contains(wayPoint.id)) return false

            var containsPhoto = false
            // Only the first stored photo is used, and a missing file leaves containsPhoto false.
            val photos = photoStore.findPhotos(wayPoint.id)
            if (photos.isNotEmpty()) {
                val photo = photos.first()
                val photoFile = File(photo.fPath)
                AppLog.debugLog("${wayPoint.name} : containsPhoto $photoFile")
                if (photoFile.exists()) {
                    val cache = viewModel.bitmapCache
                    // The cache key is the id as a string, matching the put in loadThumbnailAsync.
                    val bitmap = cache.get(wayPoint.id.toString())
                    when (bitmap) {
                        null -> {
                            imgView.tag = wayPoint.id
                            // Returns false after starting the load, so the symbol shows until the
                            // later rebind finds the bitmap in the cache.
                            loadThumbnailAsync(context, wayPoint.id, position, photoFile, cache)
                        }

                        else -> {
                            imgView.setImageBitmap(bitmap)
                            containsPhoto = true
                        }
                    }
                }
            }
            return containsPhoto
        }

        private fun loadThumbnailAsync(
            context: Context,
            waypointId: Long,
            position: Int,
            photoFile: File,
            cache: BitmapCache
        ) {
            // The set is changed under its own lock both here and after the load.
            synchronized(pendingThumbnails) {
                pendingThumbnails.add(waypointId)
            }
            coroutineScope.launch {
                // Thumbnail creation runs on the IO dispatcher, using the "thumb_wp_" prefix and a
                // size from ResourceDimens.
                val thumb = withContext(Dispatchers.IO) {
                    PhotoUtils.getOrCreateThumbnail(
                        context,
                        photoFile,
                        "thumb_wp_",
                        ResourceDimens.dimensionFor(context)
                    )
                }
                // A null thumbnail is neither cached nor rebound, so the row keeps its symbol; the
                // id still leaves the pending set, so a later bind tries again.
                if (thumb != null) {
                    cache.put(waypointId.toString(), thumb)
                    // Rebinding the position runs bindPhotoThumbnail again, which now finds the
                    // bitmap in the cache and shows it.
                    notifyItemChanged(position)
                }
                synchronized(pendingThumbnails) {
                    pendingThumbnails.remove(waypointId)
                }
            }
        }
    }

    /**
     * Holds the row's views, looked up once per inflated row.
     */
    private class WaypointViewHolder(itemView: View) : CheckableViewHolder(itemView) {
        val iconView: SelectableImageView = itemView.findViewById(R.id.selectable_icon)
        val timeView: TextView = itemView.findViewById(R.id.time)
        val nameView: TextView = itemView.findViewById(R.id.name)
        val descriptionView: TextView = itemView.findViewById(R.id.desc)
        val elevationView: TextView = itemView.findViewById(R.id.tv_elev)
        val coordinateView: TextView = itemView.findViewById(R.id.tv_coord)
        val distanceView: TextView = itemView.findViewById(R.id.dist)

        /**
         * Marks every text view selected together with the row's checked state, so all of them
         * reflect selection.
         */
        override fun onCheckedChanged(checked: Boolean) {
            timeView.isSelected = checked
            nameView.isSelected = checked
            descriptionView.isSelected = checked
            elevationView.isSelected = checked
            coordinateView.isSelected = checked
            distanceView.isSelected = checked
        }
    }
}
