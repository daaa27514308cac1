/*
 * Browses a list of items and folders: rows whose parentId is -1 form the root, and opening a
 * folder queries rows whose parentId is that folder's id. Subclasses supply the data access and
 * this class handles navigation, selection and sorting. Checking a folder also selects its
 * children. Selection drives a contextual action mode for delete and edit, and dialogs are opened
 * targeted at this fragment with request codes. The order is: onCreate reads the preference sort
 * order and the folder argument, onActivityCreated applies saved state, and onResume queries the
 * root or reopens the saved folder.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import app.dialog.AlertDialogFragment
import app.dialog.FolderSelectDialogFragment
import app.dialog.NameInputDialog
import collection.ItemSet
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.ItemComparator
import app.geo.LocationFactory
import app.geo.UnitFormatter
import app.geo.ViewAnimations
import geocode.ReverseGeocodingHelper
import app.track.BrowseItem
import java.util.Comparator

/**
 * emptyTextResId is the root-level empty text. openFolder swaps in a folder-specific one, and
 * resetToRoot restores it through initialEmptyTextResId. Auto-loading is switched off in init, so
 * rows appear only when this class calls queryItems.
 */
abstract class FolderBrowserFragment<T : BrowseItem>(emptyTextResId: Int) : AbstractListFragment(R.layout.folder_browser, emptyTextResId), FolderItemCallback<T> {

    companion object {
        /**
         * Key in the activity's private preferences. It is read in onCreate and written in
         * onPause.
         */
        private const val PREF_SORT_ORDER = "wp_sort_order"

        /**
         * Keys for the saved-instance bundle. SELECTED_ITEMS also names the id array in the delete
         * dialog's return Intent.
         */
        private const val SELECTED_ITEMS = "sel.items"
        private const val SELECTED_FOLDERS = "sel.folders"
        private const val FOLDER_ITEM_ID = "folder.item_id"
        private const val SORT_ORDER = "sort.order"

        /**
         * Menu ids are compared with MenuItem.itemId. Some share values with request codes (120,
         * 201), but the two sets are used in separate places.
         */
        private const val MENU_ADD_FOLDER = 120
        private const val MENU_SORT_BY_ID = 131
        private const val MENU_SORT_BY_NAME = 132
        private const val MENU_SORT_BY_LENGTH = 133
        private const val MENU_DELETE = 200
        private const val MENU_EDIT = 201

        /**
         * Request codes passed to setTargetFragment, so each dialog result can be told apart.
         */
        private const val RQ_ADD_FOLDER = 120
        private const val RQ_RENAME_FOLDER = 201
        private const val RQ_MOVE_ITEM = 302
        private const val RQ_DELETE_CONFIRM = 16711715
    }

    /**
     * Passed to queryItems so that checked rows can be restored after the list has loaded.
     */
    interface OnLoadedListener {
        fun onLoaded()
    }

    /**
     * 0 sorts by id, 1 by name and 2 by the "length" extra, as chosen in sortBy. onCreate turns 2
     * into 0 when no location is known.
     */
    var sortOrder: Int = 0
        private set

    /**
     * Read once in onCreate. While it is null, sort order 2 is disabled and updateLocationLabel
     * does nothing.
     */
    var location: Location? = null

    private lateinit var coordStringProvider: CoordinateFormatter
    private var prefs: SharedPreferences? = null

    lateinit var listRoot: View
    private lateinit var frameLayout: View
    /**
     * Nullable, unlike the other header views, so that openFolder can tell whether the folder
     * header views are already bound.
     */
    private var folderBorderRight: View? = null
    private lateinit var folderBorderLeft: View
    private lateinit var folderTitleTV: TextView

    private lateinit var locContainer: View
    private lateinit var tvLabelLocation: TextView
    private lateinit var tvLocation: TextView

    /**
     * Id of the open folder, or -1 at root. It is also the parentId value used in queries.
     */
    private var folderItemId = -1L

    /**
     * Both selection sets match entries by id only, so items rebuilt from a new query still match
     * earlier selections.
     */
    private val itemEquality = IdEquality()

    /**
     * Folders and items are tracked apart. Checking a folder adds its children to selectedItems,
     * so selectedItems can hold rows that are not in the visible list.
     */
    var selectedFolders: ItemSet<T> = ItemSet(itemEquality)
        private set
    var selectedItems: ItemSet<T> = ItemSet(itemEquality)
        private set

    init {
        setAutoLoadEnabled(false)
    }

    /**
     * Base for subclass action modes. The ids in noFolderActions are disabled whenever any folder
     * is selected.
     */
    abstract inner class SelectionActionModeCallback(
        private val noFolderActions: List<Int>,
        singleSelectionActions: List<Int>,
    ) : AbstractListFragment.SelectionActionModeCallback(singleSelectionActions) {

        protected fun setMenuItemEnabled(menu: Menu, resId: Int, enabled: Boolean) {
            val mi = menu.findItem(resId)
            mi?.isEnabled = enabled
        }

        /**
         * Single-selection actions depend on selectedItems only. For example, a folder with two
         * children gives a size of 2, so these actions are disabled.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            val singleSelectionEnabled = selectedItems.size == 1
            singleSelectionActions?.forEach { resId -> setMenuItemEnabled(menu, resId, singleSelectionEnabled) }
            menu.findItem(MENU_EDIT)?.isEnabled = checkedItemIds2.size == 1
            // deleting is allowed for plain items or for one folder together with its own items only
            menu.findItem(MENU_DELETE)?.isEnabled = if (selectedFolders.size == 0 && selectedItems.size > 0) true else selectedFolders.size == 1 && isSingleFolderSelected()
            // This runs after the delete rule, so a selected folder overrides any earlier enabling
            // for the ids in noFolderActions.
            if (hasSelectedFolders()) {
                noFolderActions.forEach { actionId -> menu.findItem(actionId)?.isEnabled = false }
            }
            return true
        }

        /**
         * Clearing both sets stops a dismissed mode from leaving entries that restoreSelection
         * would check again later.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            super.onDestroyActionMode(mode)
            selectedFolders.clear()
            selectedItems.clear()
        }

        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                MENU_DELETE -> {
                    showDeleteDialog()
                    return true
                }

                // A single selected folder takes precedence over a single item. The mode is
                // finished in every case, which ends the current selection.
                MENU_EDIT -> {
                    if (selectedFolders.size == 1) {
                        showRenameDialog(selectedFolders[0])
                    } else if (selectedItems.size == 1) {
                        editItem(selectedItems[0])
                    }
                    actionMode.finish()
                    return true
                }
            }
            return false
        }
    }

    /**
     * indexOf must return -1 for items absent from the current list, because restoreSelection
     * skips that value. getItemsByIds rebuilds saved selections and reloads the open folder.
     */
    abstract fun editItem(item: T)
    abstract fun getItemsByIds(itemIDs: LongArray?): List<T>?
    abstract fun queryItems(selection: String?, selectionArgs: Array<String>?, listener: OnLoadedListener?)
    abstract fun getItemAt(position: Int): T?
    abstract fun indexOf(item: T): Int
    abstract fun getCountText(count: Int): String
    abstract fun getChildren(folderId: Long): List<T>?

    fun showMoveDialog(selected: ArrayList<T>, basePathName: String) {
        val d = FolderSelectDialogFragment()
        d.arguments = Bundle().apply {
            putLong("folderId", -1L)
            putString("title", getString(R.string.move_to))
            putString("base_path_name", basePathName)
        }
        d.setTargetFragment(this, RQ_MOVE_ITEM)
        DialogHelper.showInParent(this, d)
    }

    /**
     * The folder id goes in as a one-element array, and the current name is offered as the
     * suggestion.
     */
    fun showRenameDialog(folder: T) {
        val d = NameInputDialog()
        d.arguments = Bundle().apply {
            putLongArray("itemIds", longArrayOf(folder.id))
            putString("name.sug", folder.name)
            putString("name.hint", getString(R.string.lbl_name))
        }
        d.setTargetFragment(this, RQ_RENAME_FOLDER)
        DialogHelper.showInParent(this, d)
    }

    protected fun getFolderId(): Long = folderItemId

    /**
     * Does the reverse of openFolder: slides the list in from the left, hides both borders,
     * restores the root empty text and queries the root rows. restoreSelection is called right
     * after queryItems instead of from an OnLoadedListener.
     */
    private fun resetToRoot() {
        val ctx = activity ?: return
        val va = ViewAnimations
        val moveRightOut = va.loadAnimation(ctx, R.anim.slide_to_right)
        val moveLeftIn = va.loadAnimation(ctx, R.anim.slide_from_left)

        // START_ON_FIRST_FRAME starts the animation on its first drawn frame instead of at a fixed
        // time.
        moveLeftIn.startTime = Animation.START_ON_FIRST_FRAME.toLong()

        frameLayout.animation = moveLeftIn

        // folderBorderLeft is lateinit and is bound only in openFolder, so touching it before then
        // would throw.
        if (::folderBorderLeft.isInitialized) {
            folderBorderLeft.animation = moveRightOut
            folderBorderLeft.visibility = View.GONE
        }
        folderBorderRight?.let {
            it.animation = moveRightOut
            it.visibility = View.GONE
        }
        emptyTextResId = initialEmptyTextResId
        listRoot.postInvalidate()
        folderItemId = -1L
        queryItems("parentId =?", arrayOf("-1"), null)
        restoreSelection()
    }

    /**
     * Does nothing without a location or once the activity is gone. The label shows the accuracy
     * as a plus/minus value.
     */
    fun updateLocationLabel() {
        this.location?.let { l ->
            if (DeviceUtils.isActivityAlive(activity)) {
                tvLabelLocation.text = "${getString(R.string.lbl_gps_current_location, UnitFormatter.formatPlusMinus(l.accuracy, null).formatWithValue(requireContext()))}:"
                showCoordinates(l)
            }
        }
    }

    /**
     * The address lookup reports back through the callback, and the container becomes visible only
     * when the callback sets a text.
     */
    private fun showCoordinates(loc: Location) {
        val ctx = context ?: return
        ReverseGeocodingHelper.reverseGeocodeNominatim(ctx, loc.latitude, loc.longitude) { resultText ->
            // fall back to plain coordinates when no address could be resolved
            val text = if (resultText.isNullOrBlank()) (coordStringProvider.formatLocationWithType(ctx, loc)) else resultText
            tvLocation.text = text
            locContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Saved state takes precedence over arguments. The arguments' sort order is read only when
     * there is no saved bundle. Each early return leaves the whole method, so a missing SORT_ORDER
     * key keeps the preference value read in onCreate.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        savedInstanceState?.let { bundle ->
            folderItemId = if (bundle.containsKey(FOLDER_ITEM_ID)) bundle.getLong(FOLDER_ITEM_ID) else -1L
            if (bundle.containsKey(SELECTED_FOLDERS)) {
                // If getItemsByIds returns null, the empty set created at construction is kept.
                this.getItemsByIds(bundle.getLongArray(SELECTED_FOLDERS))?.let { folders -> selectedFolders = ItemSet(folders, itemEquality) }
            }
            if (bundle.containsKey(SELECTED_ITEMS)) {
                this.getItemsByIds(bundle.getLongArray(SELECTED_ITEMS))?.let { items -> selectedItems = ItemSet(items, itemEquality) }
            }
            if (!bundle.containsKey(SORT_ORDER)) return
            this.sortOrder = bundle.getInt(SORT_ORDER)
        } ?: run {
            arguments?.let { bundle ->
                if (!bundle.containsKey(SORT_ORDER)) return
                this.sortOrder = bundle.getInt(SORT_ORDER)
            }
        }
    }

    /**
     * Runs before onActivityCreated, so saved state can still replace the sort order and folder id
     * set here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The options menu is offered only when the base class reports choice as enabled.
        setHasOptionsMenu(choiceEnabled)

        val fa = requireActivity()
        fa.applicationContext.let { ctx ->
            location = LocationFactory.getCurrentLocation(ctx)
            coordStringProvider = CoordFormatFactory.fromDefaultPreferences(ctx)
        }

        // Activity preferences are shared by every fragment hosted in the same activity class.
        prefs = fa.getPreferences(Context.MODE_PRIVATE)
        sortOrder = prefs!!.getInt(PREF_SORT_ORDER, 0)
        // sorting by distance needs a known location
        sortOrder = if (sortOrder == 2 && this.location == null) 0 else sortOrder

        arguments?.let { bundle ->
            if (bundle.containsKey(FOLDER_ITEM_ID)) {
                // An argument of -1 is ignored, which leaves the fragment at root.
                bundle.getLong(FOLDER_ITEM_ID).let { if (it != -1L) folderItemId = it }
            }
        }
    }

    /**
     * The non-null assertion throws if the base returns no view. The folder header views are bound
     * later, in openFolder.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        listRoot = super.onCreateView(inflater, container, savedInstanceState)!!

        frameLayout = listRoot.findViewById(R.id.flist)

        locContainer = listRoot.findViewById(R.id.location)
        tvLabelLocation = listRoot.findViewById(R.id.label_location)
        tvLocation = listRoot.findViewById(R.id.tv_location)

        return listRoot
    }

    /**
     * Returns null instead of an empty array for null or empty input. For example, items with ids
     * 4 and 9 give [4, 9].
     */
    private fun toIdArray(items: ArrayList<out BrowseItem>?): LongArray? {
        if (items.isNullOrEmpty()) return null
        return items.size.let { size ->
            LongArray(size) { idx -> items[idx].id }
        }
    }

    /**
     * A null child list gives an empty result.
     */
    private fun collectChildIds(folderId: Long): ArrayList<Long> {
        return arrayListOf<Long>().apply {
            getChildren(folderId)?.forEach { wp ->
                add(wp.id)
            }
        }
    }

    /**
     * The ListView toggles the row's checked state before calling this, so isItemChecked shows
     * whether the click selected or deselected the row. For example, checking folder 5 with
     * children 11 and 12 adds 5 to the folders and 11 and 12 to the items. Unchecking it removes
     * all three and keeps any other selected items.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        this.getItemAt(position)?.let { item ->
            val isFolder = item.isFolder
            // a folder is selected or deselected together with its children
            if (listView.isItemChecked(position)) {
                if (isFolder) {
                    selectedFolders.add(item)
                    getChildren(item.id)?.let {
                        if (it.isNotEmpty()) {
                            selectedItems.addAll(it)
                        }
                    }
                } else selectedItems.add(item)
            } else if (isFolder) {
                selectedFolders.remove(item)
                val childIds = collectChildIds(item.id)
                if (selectedItems.isNotEmpty() && childIds.isNotEmpty()) {
                    removeItemsByIds(this.selectedItems, childIds)
                }
            } else {
                removeItemById(selectedItems, item.id)
            }
            updateActionMode()
        }
    }

    override fun onFolderItem(folderItem: T) {
        openFolder(folderItem)
    }

    /**
     * Matches by id, not by object identity.
     */
    private fun removeItemById(list: ArrayList<T>, id: Long) {
        removeItemsByIds(list, arrayListOf(id))
    }

    /**
     * Matches are collected first and removed afterwards, so the loop never removes from the list
     * it is indexing. For example, ids [3, 7, 9] with ids2Remove [7, 9] leave [3].
     */
    private fun removeItemsByIds(list: ArrayList<T>, ids2Remove: ArrayList<Long>?) {
        if (ids2Remove.isNullOrEmpty()) return
        val toDelete = arrayListOf<T>()
        list.size.let { size ->
            for (i in 0 until size) {
                val item = list[i]
                if (ids2Remove.contains(item.id)) toDelete.add(item)
            }
        }
        toDelete.forEach {
            list.remove(it)
        }
    }

    private fun openFolder(folder: BrowseItem) {
        val ctx = requireContext()

        // A null folderBorderRight means the folder header views are not bound yet.
        // folderBorderLeft and folderTitleTV are only bound here, so resetToRoot skips
        // folderBorderLeft until this has run.
        if (folderBorderRight == null) {
            val l = View.OnClickListener { v -> onFolderBackClick(v) }
            listRoot.findViewById<ImageView>(R.id.image_button_close).setOnClickListener(l)
            listRoot.findViewById<ImageView>(R.id.image_button_back).setOnClickListener(l)

            folderBorderRight = listRoot.findViewById(R.id.image_button_close_right_container)
            folderBorderLeft = listRoot.findViewById(R.id.folder_left_border)
            folderTitleTV = listRoot.findViewById(R.id.folder_header_tv)
        }

        // One animation instance is shared by the frame and both borders, so they slide in
        // together.
        val anim = ViewAnimations.loadAnimation(ctx, R.anim.slide_from_left)
        anim.startTime = Animation.START_ON_FIRST_FRAME.toLong()

        frameLayout.animation = anim

        folderBorderLeft.animation = anim
        folderBorderLeft.visibility = View.VISIBLE
        folderBorderRight?.let {
            it.animation = anim
            it.visibility = View.VISIBLE
        }
        // resetToRoot swaps this back to initialEmptyTextResId.
        emptyTextResId = R.string.no_items_in_folder
        listRoot.postInvalidate()
        folderTitleTV.text = folder.name
        // Set before the query so the query and onSaveInstanceState see the open folder. Selection
        // is restored only after the listener reports the load is done.
        folderItemId = folder.id

        this.queryItems("parentId =?", arrayOf(folderItemId.toString()), object : OnLoadedListener {
            override fun onLoaded() {
                restoreSelection()
            }
        })
    }

    private fun onFolderBackClick(v: View) {
        resetToRoot()
    }

    /**
     * Checks every selected folder and item found in the current list and never unchecks anything.
     * Entries with index -1 are skipped but stay in the sets. The action mode is refreshed only if
     * at least one row was checked.
     */
    private fun restoreSelection() {
        val indices2Check = arrayListOf<Int>()
        if (selectedFolders.isNotEmpty()) {
            selectedFolders.forEach { f ->
                val idx = indexOf(f)
                if (idx != -1) {
                    indices2Check.add(idx)
                }
            }
        }
        if (selectedItems.size > 0) {
            selectedItems.forEach { item ->
                val idx = indexOf(item)
                if (idx != -1) {
                    indices2Check.add(idx)
                }
            }
        }
        indices2Check.forEach { idx ->
            listView.setItemChecked(idx, true)
        }
        if (indices2Check.size > 0) {
            updateActionMode()
        }
    }

    /**
     * Only ids are saved, and onActivityCreated rebuilds the items with getItemsByIds. An empty
     * set removes its key, so that set comes back empty.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(FOLDER_ITEM_ID, folderItemId)

        if (selectedFolders.isNotEmpty()) {
            outState.putLongArray(SELECTED_FOLDERS, toIdArray(selectedFolders))
        } else outState.remove(SELECTED_FOLDERS)

        if (selectedItems.isNotEmpty()) {
            outState.putLongArray(SELECTED_ITEMS, toIdArray(selectedItems))
        } else outState.remove(SELECTED_ITEMS)

        super.onSaveInstanceState(outState)
    }

    /**
     * Add-folder is shown only at root. Each sort option is disabled while it is active, and
     * length sorting also needs a location.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(MENU_ADD_FOLDER)?.isVisible = folderItemId == -1L

        menu.findItem(MENU_SORT_BY_ID)?.isEnabled = sortOrder != 0
        menu.findItem(MENU_SORT_BY_NAME)?.isEnabled = sortOrder != 1
        menu.findItem(MENU_SORT_BY_LENGTH)?.isEnabled = this.sortOrder != 2 && this.location != null

        super.onPrepareOptionsMenu(menu)
    }

    /**
     * At root, the list is queried with a listener that restores the selection. Inside a folder,
     * the folder is fetched by id and reopened, which rebinds the header and queries its children.
     * Nothing is queried unless exactly one item comes back.
     */
    override fun onResume() {
        if (folderItemId == -1L) {
            queryItems("parentId =?", arrayOf(folderItemId.toString()), object : OnLoadedListener {
                override fun onLoaded() {
                    restoreSelection()
                }
            })
        } else {
            getItemsByIds(longArrayOf(folderItemId))?.let { items ->
                if (items.size == 1) {
                    openFolder(items[0])
                }
            }
        }

        super.onResume()
    }

    /**
     * The message and the ids to delete are fixed when the dialog is shown. With folders selected,
     * the count shows their children from getChildren, not selectedItems. For example, one folder
     * with 3 children reads as the folder quantity string plus the count text for 3. The Intent
     * lists the folder ids first, then the item ids.
     */
    fun showDeleteDialog() {
        val d = AlertDialogFragment()
        d.arguments = Bundle().apply {
            putInt("action", RQ_DELETE_CONFIRM)
            val msg: String
            if (selectedFolders.size == 0) {
                msg = getString(R.string.qst_delete_0, getCountText(selectedItems.size))
            } else {
                var numChildren = 0
                selectedFolders.forEach { f ->
                    numChildren += collectChildIds(f.id).size
                }
                val strFolders = resources.getQuantityString(R.plurals.delete_n_folders, selectedFolders.size, selectedFolders.size)
                msg = getString(R.string.qst_delete_0, "$strFolders (${getCountText(numChildren)})")
            }
            putString("msg", msg)
            putString("bt.pos.txt", getString(R.string.yes))
            putParcelable("returnData", Intent().apply {
                val items2Delete = arrayListOf<T>()
                if (selectedFolders.isNotEmpty()) {
                    items2Delete.addAll(selectedFolders)
                }
                if (selectedItems.isNotEmpty()) {
                    items2Delete.addAll(selectedItems)
                }
                this.putExtra(SELECTED_ITEMS, toIdArray(items2Delete))
            })
        }
        d.setTargetFragment(this, RQ_DELETE_CONFIRM)
        DialogHelper.showInParent(this, d)
    }

    /**
     * The suggested name is the same string as the title.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_ADD_FOLDER -> {
                val nameInput = NameInputDialog()
                nameInput.arguments = Bundle().apply {
                    putString("title", getString(R.string.add_folder))
                    putString("name.hint", getString(R.string.lbl_name))
                    putString("name.sug", getString(R.string.add_folder))
                }
                nameInput.setTargetFragment(this@FolderBrowserFragment, RQ_ADD_FOLDER)
                DialogHelper.showInParent(this, nameInput)
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Saves the sort order last set by sortBy so that the next onCreate reads it.
     */
    override fun onPause() {
        super.onPause()

        prefs?.edit()?.let {
            it.putInt(PREF_SORT_ORDER, sortOrder)
            it.apply()
        }
    }

    /**
     * The title counts selectedItems only. For example, one folder with two children shows 2.
     */
    override fun updateActionMode() {
        super.updateActionMode()
        actionMode?.title = "${selectedItems.size}"
    }

    /**
     * A null adapter returns before sortOrder changes. An unknown order is recorded but leaves the
     * adapter unsorted. The menu is invalidated only when the order changed, so the disabled sort
     * entry moves.
     */
    fun sortBy(adapter: ArrayAdapter<T>?, sortOrder: Int) {
        if (adapter == null) return
        val needsInvalidateOptionsMenu = sortOrder != this.sortOrder
        this.sortOrder = sortOrder
        val s: ItemComparator<BrowseItem>? = when (sortOrder) {
            0 -> SortByIdSorter()
            1 -> SortByNameSorter()
            2 -> SortByLengthSorter("length")
            else -> null
        }
        s?.let {
            adapter.sort(it)
        }
        if (needsInvalidateOptionsMenu) {
            activity?.let {
                if (DeviceUtils.isActivityAlive(it)) {
                    it.invalidateOptionsMenu()
                }
            }
        }
    }

    /**
     * True only when exactly one folder is selected and each selected item's sortKey equals that
     * folder's id. With no selected items it is also true.
     */
    fun isSingleFolderSelected(): Boolean {
        if (selectedFolders.size != 1) return false
        val folder = selectedFolders[0]
        selectedItems.forEach { item ->
            if (item.sortKey != folder.id) {
                return false
            }
        }
        return true
    }

    fun getSelectedItemIds(): List<Long> = selectedItems.map { it.id }

    /**
     * Equality callback shared by both selection sets.
     */
    class IdEquality : ItemSet.EqualityCallback<BrowseItem> {
        override fun areItemsTheSame(o0: BrowseItem, o1: BrowseItem): Boolean {
            return o0.id == o1.id
        }
    }

    /**
     * Returns true after leaving a folder. At root it returns false so the caller can handle back
     * navigation itself.
     */
    fun navigateUpIfInFolder(): Boolean {
        return if (folderItemId != -1L) {
            resetToRoot()
            true
        } else false
    }

    /**
     * Reloads the current level without restoring the selection.
     */
    open fun requery() {
        queryItems("parentId =?", arrayOf(folderItemId.toString()), null)
    }

    fun hasSelectedFolders(): Boolean = selectedFolders.size > 0

    /**
     * A folder against a non-folder gives -1, so folders sort first. Two items of the same kind
     * give 0, leaving the order to the next comparator.
     */
    private class FolderFirstComparator : Comparator<BrowseItem> {
        override fun compare(o1: BrowseItem, o2: BrowseItem): Int {
            val f1 = if (o1.isFolder) 1 else 0
            val f2 = if (o2.isFolder) 1 else 0
            return f2 - f1
        }
    }

    /**
     * Higher ids come first. For example, ids 8 and 5 give 5 - 8 = -3, so 8 sorts before 5.
     */
    private class IdDescComparator : Comparator<BrowseItem> {
        override fun compare(o1: BrowseItem, o2: BrowseItem): Int {
            return (o2.id - o1.id).toInt()
        }
    }

    /**
     * Compares names ignoring case.
     */
    private class NameComparator : Comparator<BrowseItem> {
        override fun compare(wp1: BrowseItem, wp2: BrowseItem): Int {
            return wp1.name.compareTo(wp2.name, true)
        }
    }

    /**
     * Reads the extra stored under distDataKey. If either item lacks it, the two compare equal.
     * When present, the extra must be a Float, or the cast throws ClassCastException.
     */
    class DistanceFloatComparator(private val distDataKey: String) : Comparator<BrowseItem> {
        override fun compare(wp0: BrowseItem, wp1: BrowseItem): Int {
            val d0 = wp0.getExtra(distDataKey)
            val d1 = wp1.getExtra(distDataKey)
            if (d0 != null && d1 != null) {
                // Compares the distances directly, e.g. 3.2 sorts before 3.7.
                return (d0 as Float).compareTo(d1 as Float)
            }
            return 0
        }
    }

    /**
     * Same as DistanceFloatComparator, for extras stored as Double.
     */
    class DistanceDoubleComparator(private val distDataKey: String) : Comparator<BrowseItem> {
        override fun compare(wp0: BrowseItem, wp1: BrowseItem): Int {
            val d0 = wp0.getExtra(distDataKey)
            val d1 = wp1.getExtra(distDataKey)
            if (d0 != null && d1 != null) {
                // Compares the distances directly, e.g. 10.2 sorts before 10.9.
                return (d0 as Double).compareTo(d1 as Double)
            }
            return 0
        }
    }

    /**
     * Adds folder-first, then Float distance. sortBy uses it for order 2 with the key "length".
     */
    class SortByLengthSorter(distDataKey: String) : ItemComparator<BrowseItem>() {
        init {
            add(FolderFirstComparator())
            add(DistanceFloatComparator(distDataKey))
        }
    }

    /**
     * Adds folder-first, then Double distance.
     */
    class SortByDoubleSorter(distDataKey: String) : ItemComparator<BrowseItem>() {
        init {
            add(FolderFirstComparator())
            add(DistanceDoubleComparator(distDataKey))
        }
    }

    /**
     * Adds folder-first, then a case-insensitive name comparison. sortBy uses it for order 1.
     */
    class SortByNameSorter : ItemComparator<BrowseItem>() {
        init {
            add(FolderFirstComparator())
            add(NameComparator())
        }
    }

    /**
     * Adds folder-first, then descending id. sortBy uses it for order 0.
     */
    class SortByIdSorter : ItemComparator<BrowseItem>() {
        init {
            add(FolderFirstComparator())
            add(IdDescComparator())
        }
    }
}
