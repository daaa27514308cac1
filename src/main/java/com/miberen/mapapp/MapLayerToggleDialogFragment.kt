/*
 * Shows the map's layers and overlays as an expandable multi-choice list whose checkmarks mirror
 * what the map view currently displays. onCreate reads the map view id and button flag from the
 * arguments. onCreateDialog then builds the list through createListView, which resolves the
 * callback and adapter, restores collapsed groups and scroll position from activity preferences,
 * marks checked rows and only then registers the expand and collapse listeners. A child click goes
 * to the callback or the overlay manager, and any change in visibility dismisses the dialog after
 * a delay. onPause writes the collapsed groups and the scroll position back.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListView
import androidx.fragment.app.DialogFragment
import app.layers.LayerManager.LayerInfo
import app.overlay.MapOverlay
import app.geo.PrefsHelper

/**
 * Dialog for toggling layers on and off.
 */
open class MapLayerToggleDialogFragment : DialogFragment() {
    /**
     * The expandable list view.
     */
    protected lateinit var listview: ExpandableListView

    /**
     * Whether the manage and clear buttons are shown.
     */
    private var showManageAndClearButton = true

    /**
     * Two-slot scratch array shared by the position finders and their callers: slot 0 gets the
     * group index and slot 1 the flat position of the match. It is meaningful only right after a
     * find call that did not return -1.
     */
    private lateinit var positionBuffer: IntArray
    /**
     * Stays null unless createListView found both a map view and an overlay manager; the finders
     * then return -1 and the group loops run zero times.
     */
    private var adapter: ExpandableLayersListAdapter? = null

    /**
     * The map view id.
     */
    private var mapViewId: Int = 0

    /**
     * Set in createListView; the !! uses below rely on that having run first.
     */
    private var callback: MapLayerToggleDialogCallback? = null

    /**
     * Clears all checked items in the list.
     */
    private fun clearCheckedItems() {
        // Keys are flat positions and values may be false, so only rows still marked true are
        // unchecked. Flat positions shift when a group opens or closes, so the old checks must go
        // before updateCheckedState re-marks them.
        val checkedItems = listview.checkedItemPositions
        val len = checkedItems.size()
        for (i in 0 until len) {
            val key = checkedItems.keyAt(i)
            if (checkedItems.get(key)) listview.setItemChecked(key, false)
        }
    }

    init {
        positionBuffer = IntArray(2)
    }

    /**
     * Updates the current state of the checked flags.
     */
    private fun updateCheckedState() {
        /* Currently selected layer. */
        callback!!.getOverlayId(mapViewId).also { activeDynRasterLayerId ->
            val flatPos =
                findChildPosition(activeDynRasterLayerId, positionBuffer)
            // positionBuffer[0] is the group index the find call just wrote.
            if (flatPos != -1 && listview.isGroupExpanded(positionBuffer[0]))
                listview.setItemChecked(flatPos, true)
        }

        // The tiled overlay and the manager's visible overlays are located and checked the same
        // way as the active layer above.
        val mapView = callback?.getMapView(mapViewId)
        if (mapView != null) {
            /* Tiled overlay of the map view. */
            val tiledOverlay = mapView.tiledOverlay
            if (tiledOverlay != null) {
                val tiledPos = findChildPosition(tiledOverlay.layerId, positionBuffer)
                if (tiledPos != -1 && listview.isGroupExpanded(positionBuffer[0]))
                    listview.setItemChecked(tiledPos, true)
            }

            /* Overlays of the overlay manager. */
            val ovMgr = callback?.getOverlayManager(mapViewId)
            if (ovMgr != null) {
                for (ov in ovMgr.getVisibleOverlays()) {
                    val ovPos = findOverlayPosition(ov, positionBuffer)
                    if (ovPos == -1 || !listview.isGroupExpanded(positionBuffer[0])) continue
                    listview.setItemChecked(ovPos, ov.isVisible)
                }
            }
        }
    }

    private fun createListView(inflater: LayoutInflater): ExpandableListView {
        // Inflated without a parent because the AlertDialog takes the view through setView.
        val listView = inflater.inflate(R.layout.expandable_list, null) as ExpandableListView
        listView.itemsCanFocus = false
        listView.choiceMode = ExpandableListView.CHOICE_MODE_MULTIPLE

        // The target fragment wins only when it implements the callback interface, otherwise the
        // activity is used; the cast below throws if that one does not implement it either.
        val target = if (targetFragment != null && targetFragment is MapLayerToggleDialogCallback) {
            targetFragment
        } else {
            activity
        }
        callback = target as MapLayerToggleDialogCallback

        // Without both a map view and an overlay manager, the list gets no adapter and no click
        // listener and stays empty.
        val mapView = callback!!.getMapView(mapViewId)
        if (mapView != null) {
            val ovMgr = callback!!.getOverlayManager(mapViewId)
            if (ovMgr != null) {
                adapter = createAdapter(requireContext(), mapView, ovMgr, inflater)
                listView.setAdapter(adapter)
                listView.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
                    handleChildClick(listView, parent, v, groupPosition, childPosition, id)
                }
            }
        }

        return listView
    }

    /**
     * Finds the flat position of the layer with the given ID.
     *
     * @param id the id of the layer to look for.
     * @param positionsBuffer (optional) if not null this buffer gets changed.
     * @return the flat position or -1 if not found.
     */
    private fun findChildPosition(id: Long, positionsBuffer: IntArray?): Int {
        if (adapter == null) return -1
        var result = -1

        val groupArrays = adapter!!.childLists ?: return -1
        var totalPos = 0
        val groupCount = groupArrays.size
        for (i in 0 until groupCount) {
            val groupArray = groupArrays[i]
            val childCount = groupArray.size
            // Counts the group header; after the inner loop totalPos sits on the matching child.
            totalPos++
            if (!listview.isGroupExpanded(i)) continue

            var lastFound = false
            for (j in 0 until childCount) {
                val o = groupArray[j]

                if (o is LayerInfo && o.id == id) {
                    lastFound = true
                    break
                }
                totalPos++
            }

            if (lastFound) {
                if (positionsBuffer != null) {
                    positionsBuffer[0] = i
                    positionsBuffer[1] = totalPos
                }
                result = totalPos
                break
            }
        }

        return result
    }

    /**
     * Finds the position of the given overlay.
     *
     * @param ov the overlay you are looking for in the adapter.
     * @param positionsBuffer (optional) if set this gets modified.
     * @return the flat position or -1 if not found.
     */
    private fun findOverlayPosition(ov: MapOverlay, positionsBuffer: IntArray?): Int {
        // Uses the same counting as findChildPosition, but matches a MapOverlay by equality
        // instead of by layer id.
        var result = -1
        val groupArrays = adapter?.childLists ?: return -1
        var totalPos = 0
        val groupCount = groupArrays.size
        for (i in 0 until groupCount) {
            val groupArray = groupArrays[i]
            val childCount = groupArray.size
            totalPos++
            if (!listview.isGroupExpanded(i)) continue

            var lastFound = false
            for (c in 0 until childCount) {
                val o = groupArray[c]
                if (o is MapOverlay && ov == o) {
                    lastFound = true
                    break
                }
                totalPos++
            }

            if (lastFound) {
                if (positionsBuffer != null) {
                    positionsBuffer[0] = i
                    positionsBuffer[1] = totalPos
                }
                result = totalPos
                break
            }
        }

        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments, map view id 0 is used and the buttons are shown.
        arguments?.also {
            mapViewId = it.getInt("mapview_id", 0)
            showManageAndClearButton = it.getBoolean(PARAM_SHOW_MANAGE_BT, true)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()

        // Must run before the group restore below, because it creates the adapter whose group
        // count drives that loop.
        listview = createListView(layoutInflater)

        val dlgBuilder = AlertDialog.Builder(ctx)
        dlgBuilder.setView(listview)
        if (showManageAndClearButton) {
            // Manage and clear appear only when the flag is set; cancel is always added and just
            // closes the dialog.
            dlgBuilder.setPositiveButton(R.string.manage) { di, i ->
                callback?.setMapView(mapViewId)
                dismiss()
            }
            dlgBuilder.setNeutralButton(R.string.clear) { di, i ->
                callback?.onMapViewChanged(mapViewId)
                dismiss()
            }
        }

        dlgBuilder.setNegativeButton(R.string.cancel, null)

        // restore the group expanding states
        val prefs = getPrefs()
        // The stored set lists collapsed indices, so every other group is expanded, including
        // groups that did not exist at the last save. Example: 3 groups and a stored {1} expand
        // groups 0 and 2.
        val collapsedGroups = PrefsHelper.getIntSet(prefs, PREFS_COL_GROUPS)
        val groupCount = adapter?.groupCount ?: 0
        for (i in 0 until groupCount) {
            if (!collapsedGroups.contains(i)) listview.expandGroup(i)
        }

        // Runs after expanding because the finders skip collapsed groups. The listeners are
        // registered afterwards, so the expandGroup calls above do not trigger clear and update.
        updateCheckedState()
        listview.setSelectionFromTop(prefs.getInt(PREFS_LST_POS, 0), 0)

        registerGroupListeners(listview)

        return dlgBuilder.create()
    }

    /**
     * Stores group indices, not layer ids, so on the next open a saved index refers to whichever
     * group then sits at that index.
     */
    override fun onPause() {
        // save the group expand state
        val prefs = getPrefs()
        val ed = prefs.edit()

        val groups = adapter?.groupCount ?: 0
        val colGroups = HashSet<Int>()
        for (i in 0 until groups) {
            if (!listview.isGroupExpanded(i)) colGroups.add(i)
        }
        PrefsHelper.putIntSet(ed, PREFS_COL_GROUPS, colGroups)

        // get the first visible position
        ed.putInt(PREFS_LST_POS, listview.firstVisiblePosition)
        // apply writes asynchronously, so onPause does not wait on disk.
        ed.apply()
        super.onPause()
    }

    /**
     * Called once per list build; subclasses can override it to supply their own adapter.
     */
    protected open fun createAdapter(
        ctx: Context,
        mapView: MapView,
        overlayManager: OverlayManager,
        inflater: LayoutInflater,
    ): ExpandableLayersListAdapter = ExpandableLayersListAdapter(ctx, mapView, overlayManager, inflater)

    private fun registerGroupListeners(listView: ExpandableListView) {
        listView.setOnGroupCollapseListener { onGroupCollapsed(it) }
        listView.setOnGroupExpandListener { onGroupExpanded(it) }
    }

    /**
     * groupPos is unused: every expand or collapse re-marks all rows.
     */
    private fun onGroupExpanded(groupPos: Int) {
        clearCheckedItems()
        updateCheckedState()
    }

    private fun onGroupCollapsed(groupPos: Int) {
        clearCheckedItems()
        updateCheckedState()
    }

    private fun handleChildClick(
        view: ExpandableListView,
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long,
    ): Boolean {
        // A null child returns false and leaves the click unhandled; true marks the click as
        // consumed.
        val child = adapter?.getChild(groupPosition, childPosition) ?: return false
        var visibilityChanged = false

        if (child is LayerInfo) {
            if (!child.isOverlay) {
                // Clicking the base layer that is already active returns without calling the
                // callback, so nothing changes and the dialog stays open.
                if (child.id == callback!!.getOverlayId(mapViewId)) {
                    /* It's already the current layer, no need to act. */
                    return false
                }
                /* It's a base layer. */
                callback?.addLayer(child, mapViewId)
                visibilityChanged = true
            } else {
                /* It's an overlay. */
                callback?.toggleOverlay(child, mapViewId)
                visibilityChanged = true
            }
        } else if (child is MapOverlay) {
            /* Overlay of the overlay manager. */
            val ovMgr = callback?.getOverlayManager(mapViewId)
            // Toggles to the opposite visibility. The change flag is whatever setOverlayVisible
            // returns, or false when there is no manager.
            visibilityChanged = ovMgr?.setOverlayVisible(child, !child.isVisible) ?: false
            val itemPos = findOverlayPosition(child, positionBuffer)
            // The row's checkmark follows the overlay's visibility as read after the toggle.
            view.setItemChecked(itemPos, child.isVisible)
        } else {
            // Any other child type is consumed with no action.
            return true
        }

        if (visibilityChanged) dismissDelayed()
        return true
    }

    companion object {
        /**
         * Show the manage and clear button on the dialog.
         */
        const val PARAM_SHOW_MANAGE_BT = "show.manage_and_clear.bt"

        /**
         * The Shared Prefs tag for the collapsed groups.
         */
        private const val PREFS_COL_GROUPS = "mtd.col.groups"

        /**
         * The Shared Prefs tag for the previous list position.
         */
        private const val PREFS_LST_POS = "mtd.lst.pos"
    }

    private fun dismissIfAttached() {
        // A fragment dismiss after its state is saved throws, so it is skipped then, and also when
        // the fragment is no longer added.
        if (isAdded && !isStateSaved) dismiss()
    }

    /**
     * The dialog is dismissed 300 ms later. By then the fragment may be removed or its state
     * saved, which dismissIfAttached checks.
     */
    private fun dismissDelayed() {
        // Posted through the list view, so it runs on the main thread once the delay has passed.
        listview.postDelayed({ dismissIfAttached() }, 300)
    }

    /**
     * Activity-level preferences are keyed by activity class, so every instance of this dialog in
     * that activity shares them, whatever its mapViewId.
     */
    private fun getPrefs(): SharedPreferences = requireActivity().getPreferences(Context.MODE_PRIVATE)
}
