/*
 * Shows BrowseItem elements in a RecyclerView, with a subclass-supplied ItemsViewModel holding the
 * items, folder, sort order and selection. onCreate binds the views and observes view-model
 * LiveData: folder path text fills the empty view, folder changes show or hide the folder header,
 * and addresses fill the location bar. The options menu offers import, search and four sort
 * orders, and onPrepareOptionsMenu disables whichever order is current. Dialog results come back
 * through the implemented listener interfaces, keyed by the request codes in the companion object.
 * A tracking connection is created in each onResume and unbound in the next onPause, and back
 * navigation leaves the current folder before finishing.
 */
package com.miberen.mapapp.lists

import android.os.Bundle
import android.content.Intent
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View
import android.view.ViewStub
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AlertDialogFragment
import app.dialog.FolderSelectDialogFragment
import app.dialog.NameInputDialog
import app.dialog.ShareFormatDialog
import app.geo.DialogHelper
import app.geo.LocationFactory
import app.geo.ViewAnimations
import app.items.ItemsViewModel
import app.track.BrowseItem
import com.miberen.mapapp.AbstractBannerAd
import com.miberen.mapapp.R
import com.miberen.mapapp.BaseActivity
import com.miberen.mapapp.FeatureProvider
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.StorageHelper
import com.miberen.mapapp.TrackingServiceConnection
import wizard.GeoImportLauncher

/**
 * Common base for activities to display BrowseItem elements
 */
abstract class AbstractItemListActivity<T : BrowseItem> : BaseActivity(), NameInputDialog.NameSelectionListener,
    AlertDialogFragment.Callback, FolderSelectDialogFragment.FolderSelectListener {

    /**
     * List container that gets the fade-in animation each time the folder header is shown or
     * hidden.
     */
    private lateinit var frameLayout: FrameLayout
    /**
     * onCreate picks the layout manager, and both choices are LinearLayoutManager instances, so
     * the scroll save and restore helpers below work for grid and list alike.
     */
    protected lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var folderHeaderContainer: View
    private lateinit var leftBorderView: View
    private lateinit var tvHolderHeader: TextView
    private lateinit var folderUpView: AppCompatImageView
    private lateinit var locationContainer: View
    private lateinit var tvLastLocation: TextView

    /**
     * Stays null unless the license is Free and the loader returns a banner, so every lifecycle
     * call on it is a safe call.
     */
    private var adBanner: AbstractBannerAd? = null

    protected var actionMode: ActionMode? = null

    /**
     * Return the view model for this list.
     */
    abstract val viewModel: ItemsViewModel<T>

    /**
     * Replaced by a new connection in each onResume and unbound in onPause; subclasses can read it
     * but only this class assigns it.
     */
    protected var locationTracker: TrackingServiceConnection? = null
        private set

    /**
     * Assigned in onCreateOptionsMenu; reading it before the menu exists throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var subMenuOrderBy: SubMenu

    /**
     * MENU_SEARCH serves both as a menu item id and as the "action" request code given to
     * NameInputDialog, and RENAME and DELETE are request codes matched in the dialog callbacks.
     */
    companion object {
        private const val DELETE = 2
        private const val RENAME = 5
        private const val MENU_IMPORT = 128
        private const val MENU_SEARCH = 129
        private const val MENU_GROUP_ORDER_BY = 130
        private const val MENU_ORDER_BY_DATE = 131
        private const val MENU_ORDER_BY_NAME = 132
        private const val MENU_ORDER_BY_DISTANCE_CUR_LOCATION = 133
        private const val MENU_ORDER_BY_DISTANCE_MAP_CENTER = 134
    }

    /**
     * Registered as a property initializer, so it is in place before the activity is started, as
     * the result API requires; import launches pass it to GeoImportLauncher.
     */
    private val activityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleActivityResult(result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads the abstract property once, so every lambda below captures the same view model
        // instance.
        val viewModel = viewModel

        setContentView(R.layout.activity_item_list)

        frameLayout = findViewById(R.id.flist)

        recyclerView = findViewById(R.id.recyclerview)
        // A true use_grid_layout resource gives two columns; otherwise a single-column list is
        // used.
        val layoutManager = if (resources.getBoolean(R.bool.use_grid_layout)) {
            GridLayoutManager(this, 2)
        } else {
            LinearLayoutManager(this)
        }
        recyclerView.layoutManager = layoutManager
        tvEmpty = findViewById(android.R.id.empty)
        // Observers use this activity as lifecycle owner, so they deliver only while it is active
        // and are removed when it is destroyed.
        viewModel.folderPathText.observe(this) { setEmptyText(it) }

        folderHeaderContainer = findViewById(R.id.folder_header_container)
        leftBorderView = findViewById(R.id.folder_left_border)
        tvHolderHeader = findViewById(R.id.folder_header_tv)
        folderUpView = findViewById(R.id.iv_up)
        folderUpView.setOnClickListener {
            onFolderUpClicked(viewModel, it)
        }
        // The Boolean emitted by folderSelected is ignored; observeFolder decides by reading
        // currentFolder.
        viewModel.folderSelected.observe(this) { observeFolder(viewModel, it) }

        locationContainer = findViewById(R.id.location)
        tvLastLocation = findViewById(R.id.tv_location)
        viewModel.locationAddress.observe(this) { setLastLocation(it) }

        if (StorageHelper.getLicenseInfo(application) == FeatureProvider.LicenseState.Free) {
            MapAppSpecificsLoader.getSpecifics(applicationContext).createSyncSettings(applicationContext)?.let { banner ->
                findViewById<ViewStub>(R.id.ad_stub)?.let { banner.loadBanner(this, it) }
                banner.destroyBanner(this)
                adBanner = banner
            }
        }
    }

    private fun setEmptyText(text: String?) {
        tvEmpty.text = text
    }

    private fun onFolderUpClicked(viewModel: ItemsViewModel<T>, v: View) {
        viewModel.currentFolder = null
    }

    private fun observeFolder(viewModel: ItemsViewModel<T>, selected: Boolean?) {
        val folder = viewModel.currentFolder
        if (folder != null) {
            showFolderHeader(folder)
        } else {
            hideFolderHeader()
        }
    }

    private fun setLastLocation(location: String?) {
        // A null or blank address, such as "   ", leaves the location bar as it was; otherwise the
        // text is set and the container is animated in.
        if (location == null || location.isBlank()) return
        tvLastLocation.text = location
        ViewAnimations.showWithAnimation(this, locationContainer)
    }

    /**
     * Items in the folder are ordered by itemType descending, then by name.
     */
    override fun getFolderItems(folderId: Long): List<T> {
        return viewModel.getItemsInFolder(folderId, "itemType DESC, name")
    }

    /**
     * Reads a SortOrder ordinal from activity-private preferences, where -1 (the default) means
     * nothing saved and yields null. A saved value must be a valid ordinal, or the values() lookup
     * throws. A saved DistanceDeviceLocation falls back to DistanceMapCenter while no current
     * location is available.
     */
    protected fun getSavedSortOrder(pkey: String): ItemsViewModel.SortOrder? {
        val savedSortOrder = getPreferences(MODE_PRIVATE).getInt(pkey, -1)

        return if (savedSortOrder != -1) {
            val sortOrder = ItemsViewModel.SortOrder.values()[savedSortOrder]
            if (sortOrder == ItemsViewModel.SortOrder.DistanceDeviceLocation
                && LocationFactory.getCurrentLocation(this) == null
            ) {
                ItemsViewModel.SortOrder.DistanceMapCenter
            } else {
                sortOrder
            }
        } else null
    }

    override fun onPositive(requestCode: Int, data: Intent?) {
        // Only a confirmed delete deletes the selected items; other request codes are ignored.
        if (requestCode == DELETE) {
            viewModel.deleteSelected()
        }
    }

    /**
     * Cancel, dismiss and neutral responses leave all state unchanged.
     */
    override fun onNegative(requestCode: Int, data: Intent?) {}

    override fun onDismissed(requestCode: Int) {}

    override fun onNeutral(requestCode: Int) {}

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Import uses order Menu.NONE, while search and the sort submenu use orders 2 and 4, which
        // place them relative to items added elsewhere.
        menu.add(Menu.NONE, MENU_IMPORT, Menu.NONE, R.string.menu_import)
            .setIcon(R.drawable.ic_import)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(Menu.NONE, MENU_SEARCH, 2, R.string.search)
            .setIcon(R.drawable.ic_search)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        subMenuOrderBy = menu.addSubMenu(Menu.NONE, MENU_GROUP_ORDER_BY, 4, R.string.order_by)
        subMenuOrderBy.add(Menu.NONE, MENU_ORDER_BY_DATE, Menu.NONE, R.string.date)
        subMenuOrderBy.add(Menu.NONE, MENU_ORDER_BY_NAME, Menu.NONE, R.string.name)
        subMenuOrderBy.add(Menu.NONE, MENU_ORDER_BY_DISTANCE_CUR_LOCATION, Menu.NONE, R.string.distance_device_location)
        subMenuOrderBy.add(Menu.NONE, MENU_ORDER_BY_DISTANCE_MAP_CENTER, Menu.NONE, R.string.distance_map_center)
        // The submenu's own item carries the sort icon and goes in the action bar when there is
        // room.
        subMenuOrderBy.item.setIcon(R.drawable.ic_sort).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val viewModel = viewModel

        return when (item.itemId) {
            MENU_IMPORT -> {
                launchFileAction()
                true
            }
            MENU_SEARCH -> {
                // The "action" argument makes the entered name come back to onNameSelected with
                // request code MENU_SEARCH.
                val dlg = NameInputDialog()
                dlg.arguments = Bundle().apply {
                    putString("title", getString(R.string.search))
                    putString("name.hint", getString(R.string.name))
                    putString("name.sug", getString(R.string.search))
                    putInt("action", MENU_SEARCH)
                }
                DialogHelper.showInActivity(this, dlg)
                true
            }
            // Only the view model changes here; onPrepareOptionsMenu then disables the chosen
            // entry.
            MENU_ORDER_BY_NAME -> {
                viewModel.sortOrder = ItemsViewModel.SortOrder.Name
                true
            }
            MENU_ORDER_BY_DATE -> {
                viewModel.sortOrder = ItemsViewModel.SortOrder.Date
                true
            }
            MENU_ORDER_BY_DISTANCE_CUR_LOCATION -> {
                viewModel.sortOrder = ItemsViewModel.SortOrder.DistanceDeviceLocation
                true
            }
            MENU_ORDER_BY_DISTANCE_MAP_CENTER -> {
                viewModel.sortOrder = ItemsViewModel.SortOrder.DistanceMapCenter
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()

        // Paired with the new connection made in onResume, so each resume and pause binds and
        // releases one connection.
        locationTracker?.unbind()

        adBanner?.pause()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val viewModel = viewModel
        val sortOrder = viewModel.sortOrder

        // Search is hidden while a folder is open.
        menu.findItem(MENU_SEARCH)?.isVisible = !isInFolder()

        // The active order is disabled, and device-location ordering also needs a device location.
        // Example: with order Name and no device location, Date and map center are enabled while
        // Name and device location are disabled.
        menu.findItem(MENU_ORDER_BY_DATE)?.isEnabled = sortOrder != ItemsViewModel.SortOrder.Date
        menu.findItem(MENU_ORDER_BY_NAME)?.isEnabled = sortOrder != ItemsViewModel.SortOrder.Name
        menu.findItem(MENU_ORDER_BY_DISTANCE_CUR_LOCATION)?.isEnabled =
            sortOrder != ItemsViewModel.SortOrder.DistanceDeviceLocation && viewModel.hasDeviceLocation()
        menu.findItem(MENU_ORDER_BY_DISTANCE_MAP_CENTER)?.isEnabled =
            sortOrder != ItemsViewModel.SortOrder.DistanceMapCenter
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Every permission request code is forwarded so GeoImportLauncher can respond to the
        // requests it made.
        GeoImportLauncher.onPermissionResult(this, requestCode)
    }

    override fun onResume() {
        super.onResume()

        locationTracker = TrackingServiceConnection(this)

        adBanner?.resume()
    }

    override fun navigateUp() {
        // Inside a folder, clearing currentFolder returns to the top level and keeps the activity
        // open; only at the top level does it finish.
        if (isInFolder()) {
            viewModel.currentFolder = null
        } else {
            adBanner?.isBannerAvailable(this)
            finish()
        }
    }

    private fun hideFolderHeader() {
        // When leaving a folder, the list fades in while the left border and header fade out and
        // are removed from layout.
        val fadeOut = ViewAnimations.loadAnimation(this, R.anim.fade_out)

        val fadeIn = ViewAnimations.loadAnimation(this, R.anim.fade_in)
        // Animation.START_ON_FIRST_FRAME makes the fade start when the view is next drawn.
        fadeIn.startTime = Animation.START_ON_FIRST_FRAME.toLong()
        frameLayout.animation = fadeIn

        leftBorderView.animation = fadeOut
        leftBorderView.visibility = View.GONE

        folderHeaderContainer.animation = fadeOut
        folderHeaderContainer.visibility = View.GONE
    }

    private fun showFolderHeader(folder: BrowseItem) {

        // Saves the first visible row into the view model before the folder content replaces the
        // list, so scrollToSavedPosition can restore it later.
        updateFirstVisiblePosition()

        val fadeIn = ViewAnimations.loadAnimation(this, R.anim.fade_in)
        fadeIn.startTime = Animation.START_ON_FIRST_FRAME.toLong()
        frameLayout.animation = fadeIn

        // One Animation instance is shared by the list, border and header, so all three fade in
        // together.
        leftBorderView.animation = fadeIn
        leftBorderView.visibility = View.VISIBLE

        folderHeaderContainer.animation = fadeIn
        folderHeaderContainer.visibility = View.VISIBLE

        tvHolderHeader.text = folder.name
    }

    override fun onDestroy() {
        super.onDestroy()

        adBanner?.hideBanner(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is routed through navigateUp and consumed, so it closes an open folder before it
        // closes the activity.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateUp()
            true
        } else super.onKeyDown(keyCode, event)
    }

    private fun launchFileAction() {
        // Item types 0 and 2 import default formats and type 3 imports geo data; any other type
        // does nothing.
        when (itemType) {
            0, 2 -> GeoImportLauncher.importDefaultFormats(this, activityLauncher)
            3 -> GeoImportLauncher.importGeoData(this, activityLauncher)
        }
    }

    private fun handleActivityResult(result: ActivityResult) {
        // Only RESULT_OK results reach the import launcher; cancelled or failed picks are dropped.
        if (result.resultCode == RESULT_OK) {
            GeoImportLauncher.handleActivityResult(this, 9846, result.resultCode, result.data)
        }
    }

    private fun isInFolder(): Boolean {
        return viewModel.currentFolder != null
    }

    abstract fun reloadList()

    abstract fun openItem(itemId: Long)

    protected fun scrollToSavedPosition() {
        val layoutManager = recyclerView.layoutManager
        val scrollPosition = viewModel.scrollPosition
        // -1 means no position is saved; without a layout manager the method simply returns.
        if (scrollPosition != -1) {
            (layoutManager as? LinearLayoutManager)?.scrollToPosition(scrollPosition) ?: return
        }
    }

    protected fun updateFirstVisiblePosition() {
        val layoutManager = recyclerView.layoutManager
        // Does nothing when no layout manager is set.
        val manager = layoutManager as? LinearLayoutManager ?: return
        viewModel.saveScrollPosition(manager.findFirstVisibleItemPosition())
    }

    override fun onNameSelected(requestCode: Int, name: String, ids: LongArray?, bundle: Bundle?) {
        when (requestCode) {
            MENU_SEARCH -> viewModel.createFolder(name)
            // Only the first id is renamed; a null or empty array renames nothing.
            RENAME -> ids?.firstOrNull()?.let { itemId ->
                viewModel.renameItem(itemId, name)
            }
        }
    }

    fun showRenameDialog(folderId: Long) {
        // No dialog appears if the id is not found; the current name is prefilled, and itemIds
        // lets onNameSelected rename this item.
        viewModel.findItem(folderId)?.let { item ->
            val dlg = NameInputDialog()
            dlg.arguments = Bundle().apply {
                putInt("action", RENAME)
                putLongArray("itemIds", longArrayOf(item.id))
                putString("name.sug", item.name)
                putString("name.hint", getString(R.string.name))
            }

            DialogHelper.showInActivity(this, dlg)

        }
    }

    fun showItemsDialog(isExport: Boolean) {
        val selectedIds = viewModel.selectedItemIds
        // With nothing selected, no dialog is shown.
        if (selectedIds.isEmpty()) {
            return
        }

        val dlg = ShareFormatDialog()
        dlg.arguments = Bundle().apply {
            // The export_only key is put only when it is true, so it is absent for sharing.
            if (isExport) putBoolean("export_only", isExport)
            putInt("dbItemType", itemType)
            putLongArray("dbItemIDs", selectedIds.toLongArray())
        }
        DialogHelper.showInActivity(this, dlg)
    }

    /**
     * Set by each subclass; it picks the import route in launchFileAction and is passed to the
     * share dialog.
     */
    protected abstract val itemType: Int

    /**
     * Launch a dialog to browse the folders.
     */
    fun showBrowseDialog(basePathName: String) {
        // The dialog starts with folderId -1 and shows basePathName as its base path.
        val dlg = FolderSelectDialogFragment()
        dlg.arguments = Bundle().apply {
            putLong("folderId", -1)
            putString("title", getString(R.string.browse_folders))
            putString("base_path_name", basePathName)
        }
        DialogHelper.showInActivity(this, dlg)
    }
}
