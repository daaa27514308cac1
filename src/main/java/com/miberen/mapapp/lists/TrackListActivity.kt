/*
 * Shows tracks and folders in a list driven by TrackListViewModel. Each emission of its items
 * LiveData rebuilds the adapter, and each emission of selectionTitle starts, retitles or ends the
 * selection action mode. The sort order is read from activity preferences in onCreate and written
 * back in onPause under the same key. Taps, long-press selection and checked-ID changes go from
 * the adapter's listener to the view model. The action mode's map and statistics entries are
 * enabled only while exactly one item is selected.
 */
package com.miberen.mapapp.lists

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat

import app.track.Route2
import app.items.TrackListViewModel
import app.items.ItemsViewModel
import app.items.SelectionActionModeCallback
import app.layers.TrackRepository
import app.geo.Measure
import app.geo.UnitFormatter
import app.geo.DateFormatter
import app.geo.HtmlText.setTextOrHide

import com.miberen.mapapp.EditTrackActivity
import com.miberen.mapapp.TrackDetailsFragmentActivity
import com.miberen.mapapp.ThumbnailProvider
import com.miberen.mapapp.R
import com.miberen.mapapp.SelectableAdapter as SelectableItemAdapter
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.CheckableViewHolder as SelectableViewHolder

import java.util.ArrayList

/**
 * List of tracks with folder navigation, sorting and multi-selection.
 */
class TrackListActivity : AbstractItemListActivity<Route2>() {

    /**
     * Created lazily by the activity-ktx delegate and scoped to this activity, so it survives
     * configuration changes.
     */
    private val viewModelLazy = viewModels<TrackListViewModel>()

    /**
     * Hands the base class the same instance, typed as the generic ItemsViewModel.
     */
    override val viewModel: ItemsViewModel<Route2>
        get() = getTrackListViewModel()

    private fun getTrackListViewModel(): TrackListViewModel = viewModelLazy.value

    /**
     * Runs on every items emission. invalidateOptionsMenu makes onPrepareOptionsMenu run again,
     * which refreshes the device-location item, and then a new adapter replaces the old one.
     */
    private fun onTracksChanged(tracks: ArrayList<Route2>) {
        invalidateOptionsMenu()
        setupAdapter(tracks)
    }

    /**
     * A non-null title means something is selected, so the running action mode is reused or a new
     * one is started. Null finishes the mode and clears the field, so the next title starts a
     * fresh one.
     */
    private fun onTitleChanged(title: String?) {
        if (title != null) {
            actionMode = actionMode ?: startSupportActionMode(ActionModeCallback())
            actionMode?.title = title
        } else {
            actionMode?.finish()
            actionMode = null
        }
    }

    override val itemType: Int = 2

    /**
     * Moves whatever the view model holds as selected into the folder with the given id.
     */
    override fun onFolderSelected(currentFolderId: Long) {
        viewModel.moveSelectedToFolder(currentFolderId)
    }

    /**
     * Passes the current selection to showTracks as a primitive long array.
     */
    override fun reloadList() {
        TrackRepository.TrackManagerFactory.showTracks(
            this,
            getTrackListViewModel().selectedItemIds.toLongArray(),
            true
        )
    }

    /**
     * Opens the edit screen. A tap on an adapter row opens the details screen instead.
     */
    override fun openItem(itemId: Long) {
        startActivity(
            Intent(this, EditTrackActivity::class.java)
                .putExtra("trackId", itemId)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The key must match the one written in onPause. When nothing was saved, the view model
        // keeps its default order.
        getSavedSortOrder("trackListSortOrder")?.also {
            getTrackListViewModel().sortOrder = it
        }

        // Both observers are bound to this activity's lifecycle, so they stop delivering once it
        // is destroyed.
        getTrackListViewModel().items.observe(this) { trackList ->
            onTracksChanged(trackList)
        }
        getTrackListViewModel().selectionTitle.observe(this) {
            onTitleChanged(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // super must run first because it builds subMenuOrderBy, which this method then extends
        // with a by-length entry.
        subMenuOrderBy.add(
            Menu.NONE,
            MAIN_MENU_ODER_BY_LENGTH,
            Menu.NONE,
            R.string.order_by_length
        )
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MAIN_MENU_ODER_BY_LENGTH -> {
                // The new order persists only once onPause stores its ordinal.
                getTrackListViewModel().sortOrder = ItemsViewModel.SortOrder.TrackLength
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Only the enum ordinal is stored, so reordering SortOrder's entries would change which
        // order a saved value restores to.
        getPreferences(Context.MODE_PRIVATE).edit()?.also {
            it.putInt(
                "trackListSortOrder",
                getTrackListViewModel().sortOrder.ordinal
            )
            it.apply()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val deviceLocationIsAvailable: Boolean = getTrackListViewModel().hasDeviceLocation()
        // Hides the centre-on-device item when the view model reports no device location. It is
        // rechecked after every list change.
        menu.findItem(MAIN_MENU_CENTER_ON_DEVICE_LOCATION).isVisible = deviceLocationIsAvailable
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the current folder on every resume, including when the user returns from the
        // edit or details screens.
        getTrackListViewModel().onCurrentFolderChanged()
    }

    /**
     * Binds Route2 entries to item_track2 rows. It inherits selection handling and starts with the
     * given checked IDs.
     */
    private class TrackAdapter(
        ctx: Context,
        trackInfos: MutableList<Route2>,
        selectionChangeListener: SelectableItemAdapter.SelectionListener<Route2>,
        initiallySelectedItemIDs: Set<Long>
    ) : SelectableItemAdapter<ViewHolder, Route2>(
        ctx,
        trackInfos,
        selectionChangeListener,
        initiallySelectedItemIDs
    ) {

        /**
         * The callback acts only when result is true. A position of -1 refreshes the whole list;
         * any other value refreshes just that row.
         */
        private val thumbnailLoader: ThumbnailProvider = ThumbnailProvider(ctx) { result, pos ->
            if (result) {
                if (pos != -1) {
                    notifyItemChanged(pos)
                } else {
                    notifyDataSetChanged()
                }
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val trackInfo = items[position]
            holder.nameView.text = trackInfo.name

            var thumbnail: Bitmap? = null
            // On folder rows every track-only view is set to GONE, so a recycled view that showed
            // a track keeps no stale text.
            if (trackInfo.isFolder) {
                holder.icon.imageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_folder
                    )
                )
                holder.icon.visibility = View.VISIBLE

                holder.descView.setText(R.string.folder)
                holder.descView.visibility = View.VISIBLE
                holder.timeView.visibility = View.GONE
                holder.activityView.visibility = View.GONE
                holder.durationView.visibility = View.GONE
                holder.lengthView.visibility = View.GONE
                holder.pointsView.visibility = View.GONE
                holder.distanceView.visibility = View.GONE
            } else {
                // Gets the row's current position so the loader's callback can refresh that row
                // when the image arrives. A null result hides the icon for now.
                thumbnail = thumbnailLoader.trackThumbnail(
                    context,
                    trackInfo.id,
                    holder.icon.imageView,
                    position
                )

                holder.icon.visibility = if (thumbnail != null) {
                    holder.icon.setImageBitmap(thumbnail)
                    View.VISIBLE
                } else {
                    View.GONE
                }

                holder.timeView.text = DateFormatter.formatDateTime(trackInfo.time)
                holder.timeView.visibility = View.VISIBLE

                setTextOrHide(holder.activityView, trackInfo.activity)
                setTextOrHide(holder.descView, trackInfo.description)
                if (!trackInfo.isSaved) holder.durationView.text = UnitFormatter.formatDurationText(trackInfo.duration)
                else holder.durationView.setText(R.string.no_duration)
                holder.durationView.visibility = View.VISIBLE
                holder.lengthView.text = context.getString(
                    R.string.length_format,
                    UnitFormatter.formatDistanceInUnit(
                        trackInfo.distance,
                        measure
                    ).formatWithValue(context)
                )
                holder.lengthView.visibility = View.VISIBLE

                // The point count shows only from 2 points up: pointCount 1 hides it, while 5
                // shows the plural text for 5.
                holder.pointsView.visibility =
                    if (!trackInfo.isFolder && trackInfo.pointCount >= 2) {
                        holder.pointsView.text = context.resources.getQuantityString(
                            R.plurals.points,
                            trackInfo.pointCount, trackInfo.pointCount
                        )
                        View.VISIBLE
                    } else View.GONE

                // "dist" is an optional extra. When present it is formatted with the same Measure
                // as the length line.
                if (trackInfo.hasExtra("dist")) {
                    holder.distanceView.text =
                        UnitFormatter
                            .formatDistanceInUnit((trackInfo.getExtra("dist") as Double), measure)
                            .formatWithValue(context)
                    holder.distanceView.visibility = View.VISIBLE
                } else {
                    holder.distanceView.visibility = View.GONE
                }
            }
            // Runs after the content is bound so that the selection state is applied to this row's
            // icon.
            bindSelectionState(holder, trackInfo.id, position, holder.icon)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = inflater.inflate(R.layout.item_track2, parent, false)
            return ViewHolder(view)
        }

        /**
         * One Measure instance is shared by all rows of this adapter.
         */
        private val measure = Measure()

    }

    /**
     * Looks up every row view once, when the holder is created.
     */
    private class ViewHolder(itemView: View) : SelectableViewHolder(itemView) {

        val icon: SelectableImageView = itemView.findViewById(R.id.selectable_icon)
        val timeView: TextView = itemView.findViewById(R.id.time)
        val activityView: TextView = itemView.findViewById(R.id.activity)
        val nameView: TextView = itemView.findViewById(R.id.name)
        val descView: TextView = itemView.findViewById(R.id.desc)
        val durationView: TextView = itemView.findViewById(R.id.duration)
        val lengthView: TextView = itemView.findViewById(R.id.length)
        val pointsView: TextView = itemView.findViewById(R.id.points)
        val distanceView: TextView = itemView.findViewById(R.id.distance)

        /**
         * Copies the checked state into each text view's selected state, so any state-dependent
         * styling follows the row's check.
         */
        override fun onCheckedChanged(checked: Boolean) {
            timeView.isSelected = checked
            activityView.isSelected = checked
            nameView.isSelected = checked
            descView.isSelected = checked
            durationView.isSelected = checked
            lengthView.isSelected = checked
            pointsView.isSelected = checked
            distanceView.isSelected = checked
        }
    }

    /**
     * Called on each list change. updateFirstVisiblePosition before the swap and
     * scrollToSavedPosition after it keep the scroll position across the rebuild.
     */
    private fun setupAdapter(trackData: MutableList<Route2>) {
        val selectionChangeListener =
            object : SelectableItemAdapter.SelectionListener<Route2> {
                override fun onItemOpened(itemId: Long) {
                    // Unknown IDs are ignored. A folder becomes the current folder, which triggers
                    // navigation through the view model, while a track opens its details.
                    val item = getTrackListViewModel().findItem(itemId) ?: return
                    if (item.isFolder) getTrackListViewModel().currentFolder = item
                    else {
                        val intent = Intent(
                            this@TrackListActivity,
                            TrackDetailsFragmentActivity::class.java
                        )
                        intent.putExtra("trackId", item.id)
                        startActivity(intent)
                    }
                }

                override fun onSelectionChanged(checkedIDs: Set<Long>, item: Route2?) {
                    // invalidate makes onPrepareActionMode run again, so the map and statistics
                    // entries follow the new selection count.
                    getTrackListViewModel().updateSelection(checkedIDs, item)
                    actionMode?.invalidate()
                }

                override fun shouldInterceptClick(clickedItem: Route2) = false
            }

        updateFirstVisiblePosition()

        // The view model's checked IDs, or an empty set when null, seed the new adapter so the
        // selection survives each rebuild.
        val trackAdapter = TrackAdapter(
            this, trackData, selectionChangeListener,
            getTrackListViewModel().checkedIds ?: emptySet()
        )
        // A long click switches the list into selection mode, and more than one item may then be
        // checked.
        trackAdapter.selectionMode = (
            SelectableItemAdapter
                .SelectionMode
                .LongCLickToSwitchSelectionMode
        )
        trackAdapter.isAllowMultiSelect = true
        recyclerView.adapter = trackAdapter

        scrollToSavedPosition()

    }

    /**
     * Adds map and statistics entries to the base selection action mode.
     */
    private inner class ActionModeCallback(initialTitle: String? = null) :
        SelectionActionModeCallback(this@TrackListActivity, recyclerView, initialTitle) {

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(actionMode, menu)
            // Orders 20 and 21 place these entries among the base callback's items.
            menu.add(Menu.NONE, MENU_MAP, 20, R.string.map).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            menu.add(Menu.NONE, MENU_STATS, 21, R.string.statistics).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            return true
        }

        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // Zero selected items, or two or more, disable both entries.
            val singleSelection = viewModel.selectedItemIds.size == 1
            menu.findItem(MENU_MAP).isEnabled = singleSelection
            menu.findItem(MENU_STATS).isEnabled = singleSelection
            return super.onPrepareActionMode(actionMode, menu)
        }

        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            return when (menuItem.itemId) {
                MENU_MAP -> {
                    // The boolean decides which of the two screens openRoutes shows: false for the
                    // map entry, true for statistics.
                    getTrackListViewModel().openRoutes(this@TrackListActivity, false)
                    true
                }

                MENU_STATS -> {
                    getTrackListViewModel().openRoutes(this@TrackListActivity, true)
                    true
                }

                else -> super.onActionItemClicked(actionMode, menuItem)
            }
        }

    }

    companion object {

        /**
         * 133 and 135 are used in the main options menu, 200 and 201 in the action mode.
         */
        private const val MAIN_MENU_CENTER_ON_DEVICE_LOCATION = 133
        private const val MAIN_MENU_ODER_BY_LENGTH = 135
        private const val MENU_MAP = 200
        private const val MENU_STATS = 201

    }
}
