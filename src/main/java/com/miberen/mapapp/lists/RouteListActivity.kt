/*
 * Shows the saved routes and route folders as a selectable list and turns list clicks and
 * selections into route actions. Each list emitted by the view model's items makes setupRouteList
 * build a new RouteAdapter. The adapter reports selection changes back to the view model, whose
 * selectionTitle then starts, retitles or ends the contextual action mode run by ActionCallback.
 * The sort order is read from the activity's preferences in onCreate and written back in onPause.
 * Results from the edit and copy dialogs come back through onMultiTextResult and onResult, which
 * pass the changes to the view model.
 */
package com.miberen.mapapp.lists

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import app.dialog.CheckboxDialog
import app.dialog.EnterMultiTextDialogFragment
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.Measure
import app.geo.UnitFormatter
import app.geo.HtmlText.setTextOrHide
import app.items.ItemsViewModel
import app.items.RouteListViewModel
import app.items.SelectionActionModeCallback
import app.track.Marker
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.MapNavigator
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteActions
import com.miberen.mapapp.SelectableAdapter
import com.miberen.mapapp.ThumbnailProvider
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.SelectableImageView

/**
 * Show the list of routes.
 */
class RouteListActivity : AbstractItemListActivity<Marker>(), EnterMultiTextDialogFragment.EnterMultiTextListener, CheckboxDialog.ResultListener {

    /**
     * findItem and onOptionsItemSelected look up menu entries by these ids, so each one must
     * differ from the other ids used in the same menu.
     */
    companion object {
        private const val MNU_ID_SHOW_ON_MAP = 200
        private const val MNU_ID_EDIT = 202
        private const val MNU_ID_ROUTE_COPY = 204
        private const val MNU_ID_USE_LOCATION_FILTER = 133
        private const val MNU_ID_SORT_BY_LENGTH = 135

        /**
         * Passed to the route dialog in openItem and checked in onMultiTextResult, so only results
         * that carry this code are applied.
         */
        private const val ACTION_CODE_EDIT_ROUTE = 4

        /**
         * The stored value is the SortOrder ordinal written in onPause.
         */
        private const val PREFS_KEY_ROUTE_LIST_SORT_ORDER = "routeListSortOrder"

        /**
         * EXTRA_KEY_WHAT tells the route activity which mode to open in, and EXTRA_KEY_ROUTE_IDS
         * carries the route ids as a long array.
         */
        private const val EXTRA_KEY_WHAT = "com.miberen.view.what"
        private const val EXTRA_WHAT_ROUTES = "com.miberen.view.route"
        private const val EXTRA_WHAT_EDIT_ROUTE = "com.miberen.edit.route"
        private const val EXTRA_KEY_ROUTE_IDS = "routeIds"

        /**
         * Keys for the CheckboxDialog arguments. The pass-through bundle holds the route id that
         * comes back in onResult.
         */
        private const val MSG = "msg"
        private const val BT_POS_TITLE = "bt.pos.txt"
        private const val BUNDLE_CHECKBOX_TXT_KEY = "cb.text"
        private const val EXTRA_KEY_PASS_THROUGH_PARAMS = "com.miberen.mapapp.ptbundle"
    }

    override val viewModel: RouteListViewModel by viewModels()

    override val itemType: Int = 3

    override fun onFolderSelected(folderId: Long) {
        viewModel.moveSelectedToFolder(folderId)
    }

    /**
     * Opens the route activity with every selected id. With FLAG_ACTIVITY_SINGLE_TOP, an instance
     * already on top of the task receives the intent instead of a new one being created.
     */
    override fun reloadList() {
        val intent = Intent(this, MapAppSpecificsLoader.getSpecifics(this).routeActivity)
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra(EXTRA_KEY_WHAT, EXTRA_WHAT_ROUTES)
        intent.putExtra(EXTRA_KEY_ROUTE_IDS, viewModel.selectedItemIds.toLongArray())
        startActivity(intent)
    }

    /**
     * An unknown id makes findItem return null, and then no dialog is shown.
     */
    override fun openItem(itemId: Long) {
        viewModel.findItem(itemId)?.let {
            val dialog = RouteActions.createRouteDialog(this, it, ACTION_CODE_EDIT_ROUTE)
            DialogHelper.showInActivity(this, dialog)
        }
    }

    /**
     * Extras without "ret.itemId" are ignored. Otherwise the first two entered values are passed
     * to updateRouteInfo in their order.
     */
    override fun onMultiTextResult(actionCode: Int, values: Array<String>, extra: Bundle) {
        if (actionCode == ACTION_CODE_EDIT_ROUTE) {
            if (extra.containsKey("ret.itemId")) {
                val routeId = extra.getLong("ret.itemId")
                viewModel.updateRouteInfo(routeId, values[0], values[1])
            }
        }
    }

    /**
     * asCopy is the dialog's checkbox answer. A null bundle skips the copy.
     */
    override fun onResult(requestCode: Int, asCopy: Boolean, bundle: Bundle?) {
        bundle?.getLong("routeId")?.let { routeId ->
            viewModel.copyRouteAsync(routeId, asCopy)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null result means nothing was saved, so the view model keeps its default order.
        val savedSortOrder = getSavedSortOrder(PREFS_KEY_ROUTE_LIST_SORT_ORDER)
        if (savedSortOrder != null) {
            viewModel.sortOrder = (savedSortOrder)
        }

        // Every emission rebuilds both the options menu and the whole adapter.
        viewModel.items.observe(this) {
            // the items changed, recreate the options menu
            invalidateOptionsMenu()
            setupRouteList(it)
        }

        // A non-null title reuses a running action mode or starts one, then sets its title. Null
        // ends the mode and clears the reference. For example, checking the first route starts the
        // mode, and unchecking the last one finishes it.
        viewModel.selectionTitle.observe(this) {
            if (it != null) {
                actionMode = (actionMode ?: startSupportActionMode(ActionCallback()))
                actionMode?.title = it
            } else {
                actionMode?.finish()
                actionMode = null
            }
        }
    }

    /**
     * Adds the length entry to the order-by submenu kept by the base class, after super has built
     * the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        subMenuOrderBy.apply {
            add(0, MNU_ID_SORT_BY_LENGTH, 0, R.string.order_by_length)
        }
        return true
    }

    /**
     * Only the length ordering is handled here. Every other item goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == MNU_ID_SORT_BY_LENGTH) {
            viewModel.sortOrder = (ItemsViewModel.SortOrder.RouteLength)
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // apply() stores the ordinal without waiting for the write to finish.
        getPreferences(MODE_PRIVATE)?.apply {
            edit()?.apply {
                putInt(PREFS_KEY_ROUTE_LIST_SORT_ORDER, viewModel.sortOrder.ordinal).apply()
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The location filter entry is only visible when the view model has a device location.
        menu.findItem(MNU_ID_USE_LOCATION_FILTER).isVisible = viewModel.hasDeviceLocation()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the current folder each time the activity returns to the foreground.
        viewModel.onCurrentFolderChanged()
    }

    /**
     * The first visible position is recorded before the adapter is replaced and restored
     * afterwards, so the user keeps their scroll position when the list reloads.
     */
    private fun setupRouteList(routes: MutableList<Marker>) {

        val selectionListener = object : SelectableAdapter.SelectionListener<Marker> {
            override fun shouldInterceptClick(clickedItem: Marker) = false

            // invalidate() makes onPrepareActionMode run again, so the single-selection items
            // follow the new count.
            override fun onSelectionChanged(checkedIDs: Set<Long>, latestChanged: Marker?) {
                viewModel.updateSelection(checkedIDs, latestChanged)
                actionMode?.invalidate()
            }

            // A folder becomes the current folder. A route opens its details screen with a
            // one-element id array.
            override fun onItemOpened(itemId: Long) {
                viewModel.findItem(itemId)?.also { routeItem ->
                    if (routeItem.isFolder) {
                        viewModel.currentFolder = routeItem
                    } else {
                        startActivity(Intent(this@RouteListActivity, P2PRouteDetailsFragmentActivity::class.java).apply {
                            putExtra(EXTRA_KEY_ROUTE_IDS, longArrayOf(routeItem.id))
                        })
                    }
                }
            }
        }

        updateFirstVisiblePosition()

        // The checked ids come from the view model, so the selection survives a rebuild. Null
        // becomes an empty set.
        recyclerView.adapter =
            RouteAdapter(this, routes, selectionListener, viewModel.checkedIds ?: emptySet()).apply {
                // A long click switches into selection mode, and then several rows can be checked.
                selectionMode = SelectableAdapter.SelectionMode.LongCLickToSwitchSelectionMode
                isAllowMultiSelect = true
            }

        scrollToSavedPosition()
    }

    /**
     * Marks each text view as selected when its row is checked, so any selected-state styling
     * applies to the text.
     */
    private class ViewHolder(itemView: View) : CheckableViewHolder(itemView) {
        val icon: SelectableImageView = itemView.findViewById(R.id.icon)
        val time: TextView = itemView.findViewById(R.id.time)
        val name: TextView = itemView.findViewById(R.id.name)
        val desc: TextView = itemView.findViewById(R.id.desc)
        val details: View = itemView.findViewById(R.id.details)
        val length: TextView = itemView.findViewById(R.id.length)
        val points: TextView = itemView.findViewById(R.id.points)
        val distance: TextView = itemView.findViewById(R.id.distance)

        override fun onCheckedChanged(checked: Boolean) {
            time.isSelected = checked
            name.isSelected = checked
            desc.isSelected = checked
            length.isSelected = checked
            points.isSelected = checked
            distance.isSelected = checked
        }
    }

    private class RouteAdapter(
        ctx: Context,
        routeInfos: MutableList<Marker>,
        selectionChangeListener: SelectableAdapter.SelectionListener<Marker>,
        initiallySelectedItemIDs: Set<Long>
    ) : SelectableAdapter<ViewHolder, Marker>(ctx, routeInfos, selectionChangeListener, initiallySelectedItemIDs) {

        private val formatter = Measure()

        /**
         * Runs when a thumbnail changes. With pos -1 the whole list is refreshed, otherwise only
         * that row is.
         */
        private val thumbLoader = ThumbnailProvider(ctx) { changed, pos ->
            if (changed) {
                if (pos != -1) {
                    notifyItemChanged(pos)
                } else {
                    notifyDataSetChanged()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(inflater.inflate(R.layout.listitem_route2, parent, false))
        }

        /**
         * Holders are recycled between folder rows and route rows, so each branch sets the
         * visibility of every view it uses.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val routeInfo = items[position]

            holder.name.text = routeInfo.name
            if(routeInfo.isFolder) {
                holder.icon.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder))
                holder.icon.visibility = View.VISIBLE
                holder.time.visibility = View.GONE
                holder.desc.setText(R.string.route_folder)
                holder.desc.visibility = View.VISIBLE
                holder.details.visibility = View.GONE
            } else {
                // A returned bitmap is shown right away. Null hides the icon. The position lets
                // the loader's callback refresh this row later.
                thumbLoader.routeThumbnail(context, routeInfo.id, holder.icon.imageView, position)?.let {
                    holder.icon.setImageBitmap(it)
                    holder.icon.visibility = View.VISIBLE
                } ?: run {
                    holder.icon.visibility = View.GONE
                }

                holder.time.text = DateFormatter(context).formatTime(routeInfo.time)
                holder.time.visibility = View.VISIBLE

                setTextOrHide(holder.desc, routeInfo.description)
                holder.details.visibility = View.VISIBLE
                // The route distance is formatted in the chosen unit and placed into the length
                // text.
                holder.length.text = context.getString(R.string.length_txt, UnitFormatter.formatDistanceInUnit(routeInfo.distance, formatter).formatWithValue(context))

                holder.points.apply {
                    if (routeInfo.isFolder) {
                        visibility = View.GONE
                    } else {
                        text = context.resources.getQuantityString(R.plurals.x_points, routeInfo.size, routeInfo.size)
                        visibility = View.VISIBLE
                    }
                }

                // The "dist" extra is cast to Double, so it must hold a Double when present. Rows
                // without it hide the distance view.
                if (routeInfo.hasExtra("dist")) {
                    holder.distance.text = UnitFormatter.formatDistanceInUnit(routeInfo.getExtra("dist") as Double, formatter).formatWithValue(context)
                    holder.distance.visibility = View.VISIBLE
                } else {
                    holder.distance.visibility = View.GONE
                }
            }

            // Applied after the content, so the row's checked state is shown on top of the freshly
            // bound views.
            bindSelectionState(holder, routeInfo.id, position, holder.icon)
        }
    }

    /**
     * Adds the edit entry through extraItems. Show-on-map and copy are added in
     * onCreateActionMode.
     */
    inner class ActionCallback(initialTitle: String? = null) : SelectionActionModeCallback(this@RouteListActivity, recyclerView, initialTitle) {

        private val actionItems = arrayListOf(SelectionActionModeCallback.ActionItem(MNU_ID_EDIT, R.string.edit_route))

        override val extraItems: List<SelectionActionModeCallback.ActionItem>
            get() = actionItems

        /**
         * Loads the selected route's details asynchronously to build the dialog message; a null
         * route gives an empty name. The route id goes into the pass-through bundle, which reaches
         * onResult together with the checkbox state.
         */
        private fun duplicateRoute(routeId: Long) {
            viewModel.getSelectedRouteInfoAsync { routeInfo ->
                CheckboxDialog().apply {
                    val bundle = Bundle()

                    bundle.putString(MSG, this@RouteListActivity.getString(R.string.duplicate_item, routeInfo?.name ?: ""))
                    bundle.putString(BT_POS_TITLE, this@RouteListActivity.getString(android.R.string.copy))
                    bundle.putString(BUNDLE_CHECKBOX_TXT_KEY, this@RouteListActivity.getString(R.string.ask_if_route_stats_should_be_copied))

                    val userParamBundle = Bundle()
                    userParamBundle.putLong("routeId", routeId)
                    bundle.putBundle(EXTRA_KEY_PASS_THROUGH_PARAMS, userParamBundle)

                    arguments = bundle
                    DialogHelper.showInActivity(this@RouteListActivity, this)
                }
            }
        }

        /**
         * Each action uses the first selected id. onPrepareActionMode only makes these actions
         * available when exactly one item is selected.
         */
        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            return when (menuItem.itemId) {
                // Runs only while the location tracker's service is available. When recording
                // starts, the route activity is opened and this list closes.
                MNU_ID_SHOW_ON_MAP -> {
                    (viewModel.selectedItemIds.firstOrNull())?.also { routeId ->
                        locationTracker?.service?.also {
                            if (MapNavigator.startRouteRecording(this@RouteListActivity, it, routeId)) {
                                reloadList()
                                finish()
                            }
                        }
                    }
                    true
                }
                // Opens the route activity in edit mode for that one route.
                MNU_ID_EDIT -> {
                    viewModel.selectedItemIds.firstOrNull()?.also {
                        val routeActivity = MapAppSpecificsLoader.getSpecifics(this@RouteListActivity).routeActivity
                        val intent = Intent(this@RouteListActivity, routeActivity)
                        intent.action = Intent.ACTION_VIEW
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra(EXTRA_KEY_WHAT, EXTRA_WHAT_EDIT_ROUTE)
                        intent.putExtra(EXTRA_KEY_ROUTE_IDS, longArrayOf(it))
                        startActivity(intent)
                    }
                    true
                }
                MNU_ID_ROUTE_COPY -> {
                    viewModel.selectedItemIds.firstOrNull()?.also { routeId ->
                        duplicateRoute(routeId)
                    }
                    true
                }
                else -> super.onActionItemClicked(actionMode, menuItem)
            }
        }

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(actionMode, menu)

            menu.apply {
                // The order values 1 and 7 set where these entries appear relative to the other
                // items in the mode's menu.
                add(0, MNU_ID_SHOW_ON_MAP, 1, R.string.show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

                // Duplicate item
                add(0, MNU_ID_ROUTE_COPY, 7, R.string.copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            return true
        }

        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // With 0 or 2 or more selected items, onlyOne is false: show-on-map and copy are
            // hidden, and edit stays visible but disabled.
            val onlyOne = viewModel.selectedItemIds.size == 1

            menu.findItem(MNU_ID_SHOW_ON_MAP)?.apply {
                isVisible = onlyOne
            }

            menu.findItem(MNU_ID_EDIT)?.apply {
                isEnabled = onlyOne
            }

            menu.findItem(MNU_ID_ROUTE_COPY)?.apply {
                isVisible = onlyOne
            }

            return super.onPrepareActionMode(actionMode, menu)
        }
    }
}
