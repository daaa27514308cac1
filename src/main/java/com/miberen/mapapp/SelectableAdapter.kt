/*
 * A RecyclerView adapter base that keeps a set of selected item IDs over a mutable list of
 * Identifiable items and reports every change to a `SelectionListener`. Subclasses call
 * `bindSelectionState` while binding a row. That call applies the checked state and installs click
 * listeners that match `selectionMode`. In long-click mode a long-click starts selection mode,
 * after which taps toggle items; outside selection mode a tap opens the item instead. In
 * single-click mode every tap toggles an item, and `isAllowMultiSelect` limits the selection to
 * one item. Selection is keyed by ID, and positions are found by scanning the list.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Checkable
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.SelectableImageView
import app.track.Identifiable

abstract class SelectableAdapter<T : CheckableViewHolder, I : Identifiable>(
    private val context2: Context,
    protected val items: MutableList<I>,
    private val selectionListener: SelectionListener<I>,
    initiallyCheckedItemIDs: Set<Long>? = null
) : RecyclerView.Adapter<T>() {

    protected val inflater: LayoutInflater = LayoutInflater.from(context2)
    /**
     * Holds IDs, not positions. This same set instance is passed to `onSelectionChanged`, so the
     * listener receives the live set rather than a copy.
     */
    private val selectedIds: HashSet<Long> = HashSet()
    protected val context: Context get() = context2
    protected val inflaterAdapter: LayoutInflater get() = inflater

    /**
     * Returns list of Identifiables
     *
     * @return the items list
     */
    val items2: MutableList<I>
        get() = items

    /**
     * Exposes the live set. Changes made through it trigger no notify calls and no listener
     * callbacks.
     */
    val selectedIds2: HashSet<Long>
        get() = selectedIds

    /**
     * Built on every access by filtering `items`, so the result follows list order rather than
     * selection order.
     */
    val selectedItems: List<I>
        get() = filterItemsById(selectedIds)

    /**
     * if set the long-click selection will clear the previous selection on the "next" select
     */
    private var clearOnNextSelect = false

    /**
     * Read only by `toggleItemSelection`, so it has an effect only in single-click mode.
     */
    var isAllowMultiSelect = true

    /**
     * Sets the selection mode. In SingleClickSelect every tap selects, so selection mode is forced
     * on. Switching back does not turn it off.
     */
    var selectionMode = SelectionMode.LongCLickToSwitchSelectionMode
        set(selMode) {
            if (selMode == SelectionMode.SingleClickSelect) {
                inSelectionMode = true
            }
            field = selMode
        }

    /**
     * Set to true by the constructor when initial IDs are given, by the `selectionMode` setter,
     * and by `updateSelectionState`. Only `clearSelection` and `updateSelectionState` set it back
     * to false.
     */
    private var inSelectionMode = false

    init {
        // When items are preselected, the adapter starts in selection mode, so taps toggle those
        // items instead of opening them.
        if (initiallyCheckedItemIDs != null && initiallyCheckedItemIDs.isNotEmpty()) {
            selectedIds.addAll(initiallyCheckedItemIDs)
            inSelectionMode = true
        }
    }

    interface SelectionListener<I> {
        fun onSelectionChanged(checkedIDs: Set<Long>, clickedItem: I?)
        fun onItemOpened(id: Long)
        fun shouldInterceptClick(clickedItem: I): Boolean
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Clears the current selection and leaves the selection mode.
     */
    fun clearSelection() {
        inSelectionMode = false
        // Positions are looked up before the set is cleared, because `findPositions` needs the
        // IDs. The rebinds run later, after the clear, so those rows bind as unchecked.
        val positionsToUpdate = findPositions(selectedIds.toTypedArray())
        for (pos in positionsToUpdate) {
            notifyItemChanged(pos)
        }
        selectedIds.clear()
    }

    /**
     * Binds the click and long-click listeners used in the long-click selection mode.
     *
     * @param position the position in the presentation list
     * @param id       the ID
     */
    private fun bindMultiSelectListeners(
        holder: View,
        id: Long,
        position: Int
    ) {
        // The item and position are captured at bind time, and these listeners use them until the
        // row is bound again.
        val item = items[position]
        holder.setOnClickListener { toggleInSelectionMode(holder, item, position) }
        holder.setOnLongClickListener {
            var longClickHandled = false
            // A long-click acts only outside selection mode. In selection mode it returns false,
            // so the long-click is not consumed. The first long-click on an unselected row adds
            // its ID, and `updateSelectionState` then switches selection mode on.
            if (!inSelectionMode) {
                if (!selectedIds.contains(id)) {
                    // Drops the earlier selection and rebinds every row before the new ID is
                    // added.
                    if (clearOnNextSelect) {
                        selectedIds.clear()
                        notifyDataSetChanged()
                    }
                    selectedIds.add(id)
                    updateSelectionState(position)
                    selectionListener.onSelectionChanged(selectedIds, item)
                }
                longClickHandled = true
            }

            longClickHandled
        }
    }

    private fun bindSingleClickListener(
        holder: View,
        @Suppress("UNUSED_PARAMETER") id: Long,
        position: Int
    ) {
        val item = items[position]
        holder.setOnClickListener { toggleItemSelection(holder, item, position) }
    }

    /**
     * Selection mode follows whether the set is non-empty. Only the given position is refreshed,
     * and only when the mode actually flips, for example when the last ID is removed.
     */
    private fun updateSelectionState(position: Int) {
        val isInSelection = selectedIds.isNotEmpty()
        if (isInSelection != inSelectionMode) {
            inSelectionMode = isInSelection
            notifyItemChanged(position)
        }
    }

    /**
     * Checks every ID against every item, and returns positions in ID order. IDs that are not in
     * the list add nothing, and an ID shared by several items adds each of their positions.
     */
    private fun findPositions(ids: Array<Long>): List<Int> {
        val positionsToUpdate = mutableListOf<Int>()

        ids.forEach { id ->
            items.forEachIndexed { index, identifiable ->
                if (identifiable.id == id) {
                    positionsToUpdate.add(index)
                }
            }
        }

        return positionsToUpdate
    }

    private fun filterItemsById(ids: Collection<Long>): List<I> {
        val filteredItems = mutableListOf<I>()
        for (i in items) {
            if (ids.contains(i.id)) {
                filteredItems.add(i)
            }
        }
        return filteredItems
    }

    private fun toggleInSelectionMode(itemView: View, clickedItem: I, position: Int) {
        val id = clickedItem.id
        // In selection mode the ID is toggled and a Checkable view is updated at once. After a
        // deselect, the mode is checked again so that an empty selection leaves selection mode.
        // Outside selection mode the tap opens the item.
        if (inSelectionMode) {
            val select = !selectedIds.contains(id)

            if (itemView is Checkable) {
                itemView.isChecked = select
            }

            if (select) {
                selectedIds.add(id)
            } else {
                selectedIds.remove(id)
                updateSelectionState(position)
            }

            notifyItemChanged(position)
            selectionListener.onSelectionChanged(selectedIds, clickedItem)
        } else {
            selectionListener.onItemOpened(id)
        }
    }

    private fun toggleItemSelection(itemView: View, clickedItem: I, position: Int) {
        val id = clickedItem.id
        val select = !selectedIds.contains(id)

        if (itemView is Checkable) {
            itemView.isChecked = select
        }

        // When multi-select is off, the old rows are refreshed and the set is cleared before the
        // new ID is added. For example, with A selected, a tap on B leaves only B selected.
        // Tapping a selected item removes it, so the set can become empty.
        if (select) {
            if (!isAllowMultiSelect) {
                /* clear the current selection */
                val selectedPositions = findPositions(selectedIds.toTypedArray())
                selectedPositions.forEach { notifyItemChanged(it) }
                selectedIds.clear()
            }
            selectedIds.add(id)
        } else {
            selectedIds.remove(id)
        }

        notifyItemChanged(position)
        selectionListener.onSelectionChanged(selectedIds, clickedItem)
    }

    /**
     * Binds the selection state.
     */
    protected fun bindSelectionState(
        checker: CheckableViewHolder,
        id: Long,
        position: Int,
        imageView: SelectableImageView?
    ) {
        // The checked state comes only from the ID set. It is applied to the item view if that
        // view is Checkable, to the holder, and to the optional image view.
        val checked = selectedIds.contains(id)
        val itemView = checker.itemView

        if (itemView is Checkable) {
            itemView.isChecked = checked
        }

        checker.setChecked(checked)
        imageView?.setChecked(checked)

        imageView?.setOnClickListener(View.OnClickListener {
            // The position is read at click time, so it stays valid after the list changes.
            val currentPosition = checker.adapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) {
                return@OnClickListener
            }
            val clickedItem = items[currentPosition]

            // The listener can take over the tap before any selection change happens.
            if (selectionListener.shouldInterceptClick(clickedItem)) {
                return@OnClickListener
            }

            when (selectionMode) {
                SelectionMode.LongCLickToSwitchSelectionMode ->
                    toggleInSelectionMode(itemView, clickedItem, currentPosition)
                SelectionMode.SingleClickSelect ->
                    toggleItemSelection(itemView, clickedItem, currentPosition)
            }
        })

        // The row's own listeners use the position passed in here, unlike the image view listener,
        // which reads the position when clicked.
        bindClickMode(itemView, id, position)
    }

    /**
     * Binds the listeners based on the [selectionMode]
     *
     * @param holder the view holder view
     * @param id the item's id
     * @param position the position to update if necessary
     */
    private fun bindClickMode(holder: View, id: Long, position: Int) {
        when (selectionMode) {
            SelectionMode.LongCLickToSwitchSelectionMode ->
                bindMultiSelectListeners(holder, id, position)
            SelectionMode.SingleClickSelect -> bindSingleClickListener(holder, id, position)
        }
    }

    /**
     * Removes the items from the underlying (display) list and the selected IDs list.
     *
     * @param ids the IDs of the items to remove
     */
    fun removeItems(ids: Array<Long>) {
        // All positions are found before any removal. For positions 1 and 4, item 4 is removed
        // first and then item 1.
        val listsEdited = findPositions(ids)

        // remove from the end so the remaining positions stay valid
        for (pos in listsEdited.sortedDescending()) {
            items.removeAt(pos)
            notifyItemRemoved(pos)
        }

        // IDs are removed from the selection even if no matching item was found. The listener is
        // then given a null clicked item.
        selectedIds.removeAll(ids.toSet())
        selectionListener.onSelectionChanged(selectedIds, null)
    }

    enum class SelectionMode {
        LongCLickToSwitchSelectionMode,
        SingleClickSelect
    }
}
