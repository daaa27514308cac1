/*
 * Builds and drives the contextual action bar for multi-selection in an item list, reading its
 * selection state from the list activity's view model. onCreateActionMode adds the menu once, and
 * onPrepareActionMode then shows or hides open and rename from the current selection counts.
 * onActionItemClicked hands each action to the list activity or opens a delete confirmation
 * dialog. When the mode ends, both the adapter's checked state and the view model's selection sets
 * are cleared.
 */
package app.items

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AlertDialogFragment
import app.geo.DialogHelper
import com.miberen.mapapp.SelectableAdapter as BaseRecyclerViewSelectionsAdapter
import com.miberen.mapapp.R
import com.miberen.mapapp.lists.AbstractItemListActivity

/**
 * An [ActionMode.Callback] implementation
 * for a selection operation on a [BaseRecyclerViewSelectionsAdapter].
 */
abstract class SelectionActionModeCallback(private val listActivity: AbstractItemListActivity<*>, private val recyclerView: RecyclerView, private val initialTitle: String?) : ActionMode.Callback {

    /**
     * Container for extra menu items.
     */
    class ActionItem(val itemId: Int, val labelResId: Int)

    /**
     * The third argument of each add call is the sort order, so rename (order 0) is placed beside
     * filter (order 0), ahead of browse (2), open (6), move (8), copy (10) and delete (12).
     */
    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        menu.add(0, R.id.menu_filter_lists, 0, R.string.filter_lists).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, R.id.menu_browse, 2, R.string.browse).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        /**
         * With no extra items, open and rename sit directly in the bar; otherwise they move into a
         * submenu titled with the open label, together with every extra item.
         */
        if (extraItems.isEmpty()) {
            menu.add(0, R.id.menu_open, 6, R.string.open).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, R.id.menu_rename, 0, R.string.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        } else {
            val optionsSubmenu = menu.addSubMenu(0, R.id.menu_options_submenu, 6, R.string.open)
            optionsSubmenu.add(0, R.id.menu_open, 0, R.string.open).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            optionsSubmenu.add(0, R.id.menu_rename, 0, R.string.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            for (extraItem in extraItems) {
                optionsSubmenu.add(0, extraItem.itemId, 0, extraItem.labelResId).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
        }

        menu.add(0, R.id.menu_move, 8, R.string.move).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, R.id.menu_copy, 10, R.string.copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, R.id.menu_action_mode_delete_item, 12, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        /**
         * A null initialTitle leaves the action mode's default title unchanged.
         */
        if (null != initialTitle) {
            actionMode.title = initialTitle
        }
        return true
    }

    /**
     * Runs after creation and whenever the mode is invalidated, so visibility always follows the
     * latest selection.
     */
    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        val viewModel = listActivity.viewModel

        // The safe call is used because open may sit in the submenu rather than in the top-level
        // menu.
        menu.findItem(R.id.menu_open)?.also {
            it.isVisible = viewModel.selectedItemIds.size == 1
        }
        // Rename is offered only when exactly one folder is selected, since it acts on the first
        // selected folder id.
        menu.findItem(R.id.menu_rename).isVisible = viewModel.selectedFolderIds.size == 1

        return true
    }

    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.menu_rename -> {
                val folderId = listActivity.viewModel.selectedFolderIds.firstOrNull()
                if (folderId != null) {
                    listActivity.showRenameDialog(folderId)
                }
                true
            }
            R.id.menu_move -> {
                listActivity.showItemsDialog(true)
                true
            }
            R.id.menu_copy -> {
                listActivity.showItemsDialog(false)
                true
            }
            R.id.menu_filter_lists -> {
                listActivity.reloadList()
                true
            }
            R.id.menu_browse -> {
                listActivity.showBrowseDialog(listActivity.viewModel.folderName)
                true
            }
            R.id.menu_open -> {
                val itemId = listActivity.viewModel.selectedItemIds.firstOrNull()
                if (itemId != null) {
                    listActivity.openItem(itemId)
                }
                true
            }
            // The folder and item counts come from the view model's sets. Selecting a folder also
            // adds its child items to selectedItemIds, so the item count includes those children.
            R.id.menu_action_mode_delete_item -> {
                val context = listActivity.applicationContext
                val viewModel = listActivity.viewModel
                val ids = viewModel.selectedFolderIds
                val itemIds = viewModel.selectedItemIds
                val adf = AlertDialogFragment()
                val b = Bundle()
                b.putInt("action", 2)
                // With 2 folders and 5 selected items, the message fills qst_delete_0 with the
                // folders plural text followed by the item quantity text in parentheses. With no
                // folders, it uses only the item text.
                b.putString("msg", if (ids.size == 0) {
                    context.getString(R.string.qst_delete_0, viewModel.getQuantityText(itemIds.size))
                } else {
                    val selectedItemCount = viewModel.selectedItemIds.size
                    val selectedFolderCount = ids.size
                    val selectedItemsText = viewModel.getQuantityText(selectedItemCount)
                    val selectedFoldersText = context.resources.getQuantityString(R.plurals.folders, selectedFolderCount, selectedFolderCount)
                    val msg = "$selectedFoldersText ($selectedItemsText)"
                    context.getString(R.string.qst_delete_0, msg)
                })
                b.putString("bt.pos.txt", context.getString(R.string.delete))
                adf.arguments = b
                DialogHelper.showInActivity(listActivity, adf)
                true
            }

            else -> { /* nop */
                // Returning false reports the click as unhandled; this also covers the ids of
                // extra items.
                false
            }
        }
    }

    override fun onDestroyActionMode(actionMode: ActionMode) {
        val adapter = recyclerView.adapter as BaseRecyclerViewSelectionsAdapter<*, *>
        // The adapter's clearSelection is posted to run later on the view's thread, while the view
        // model's selection is cleared at once.
        recyclerView.post { adapter.clearSelection() }
        listActivity.viewModel.clearSelection()
    }

    /**
     * Extra menu items may be provided by sub classes.
     */
    open val extraItems: List<ActionItem> = emptyList()

}
