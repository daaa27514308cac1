/*
 * Builds and drives an expandable checklist for one tab: tiled layers whose CRS matches the map,
 * split into online and offline groups, then the overlay manager's visible overlays. createAdapter
 * fills parallel group and child lists and wraps them in OverlaysListAdapter, with each child
 * wrapping either a LayerInfo or a MapOverlay. A click on a tiled layer passes it to groupState,
 * and onMapUpdate then re-syncs the check marks. A click on an overlay toggles its visibility
 * directly. The two find methods turn a group and child into the flat list position that
 * setItemChecked needs, storing it in the shared layerState.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.geo.DeviceUtils
import app.layers.LayerManager
import app.layers.LayerManager.LayerInfo
import app.overlay.MapOverlay

/**
 * Tab to enable/disable layers.
 *
 */
class MapTiledAndMapViewOverlaysListTabFragment :
    ExpandableLayerFragment<MapTiledAndMapViewOverlaysListTabFragment.OverlaysListAdapter>(
        "mtd.col.groups.tab2", "mtd.lst.pos.tab2"
    ) {

    /**
     * Set in createAdapter and null until then, so overlay labels fall back to an empty string and
     * overlay toggles are skipped.
     */
    private var overlayManager: OverlayManager? = null
    /**
     * Taken from the licence check in createAdapter; while true, isLayerSelected reports false for
     * every layer.
     */
    private var proVersionActive = false
    /**
     * Layer class names loaded in createAdapter; isLayerSelected dereferences this with !!, so it
     * must not run before createAdapter has.
     */
    private var layerNames: List<String>? = null
    /**
     * Flat list position of the checked tiled layer, or -1 when none; onMapUpdate uses it to
     * uncheck the old row when another layer becomes current.
     */
    private var checkedPosition = -1

    /**
     * Wraps one list entry and tells the adapter how to label it and which indicator and icon to
     * draw.
     */
    abstract class OverlayListItem<T>(
        private val overlay: T
    ) {
        /** Set this to 'true' if the item/layer is a pro version one.  */
        abstract val isProVersionLayer: Boolean

        /**
         * The adapter draws the single-choice indicator for enabled items and the multiple-choice
         * one otherwise.
         */
        open val isEnabled: Boolean
            get() = true

        /**
         * If `true` then mark the item as locked, meaning that a user can't download directly from the layer.
         */
        abstract val isLocked: Boolean

        fun getOverlay(): T {
            return overlay
        }

        abstract fun getLabel(ctx: Context): String
    }

    /**
     * Inner so getLabel can reach the fragment's overlayManager; isEnabled is false, so overlays
     * get the multiple-choice indicator, unlike tiled layers.
     */
    private inner class MapViewOverlayItem(overlay: MapOverlay) : OverlayListItem<MapOverlay>(overlay) {

        /** Set this to 'true' if the item/layer is a pro version one.  */
        override val isProVersionLayer: Boolean = false
        override val isLocked: Boolean = false
        override val isEnabled: Boolean = false

        override fun getLabel(ctx: Context): String {
            return overlayManager?.getOverlayTitle(ctx, getOverlay()) ?: ""
        }
    }

    /**
     * The pro flag comes from the caller: createAdapter passes isLayerSelected for online layers
     * and false for offline ones.
     */
    private class TiledOverlayItem(
        overlay: LayerInfo,
        override val isProVersionLayer: Boolean
    ) : OverlayListItem<LayerInfo>(overlay) {
        /**
         * Locked whenever the layer does not allow bulk download; the adapter then shows the
         * locked icon unless the pro icon takes precedence.
         */
        override val isLocked: Boolean = !overlay.isBulkDownload

        override fun getLabel(ctx: Context): String {
            return getOverlay().label
        }
    }

    /**
     * Counts one row per group header and one per child of expanded groups only, so a collapsed
     * group adds just its header. With group 0 expanded and the match at child 1, result is 1
     * after the header, 2 after child 0, and 2 is returned. On a match, group and position also go
     * into reuse; otherwise -1 is returned and reuse is left as it was.
     */
    private fun findLayerPosition(layerId: Long, reuse: GroupIndex): Int {
        val adapter = payload ?: return -1

        var result = 0
        val groupCount = adapter.groupCount
        for (g in 0 until groupCount) {
            result++
            if (listView.isGroupExpanded(g)) {
                val childrenCount = adapter.getChildrenCount(g)
                for (c in 0 until childrenCount) {
                    val child = adapter.getChild(g, c)
                    if (child is TiledOverlayItem) {
                        if (child.getOverlay().id == layerId) {
                            reuse.group = g
                            reuse.index = result
                            return result
                        }
                    }
                    // Non-matching children, overlay items included, still take up a row.
                    result++
                }
            }
        }

        return -1
    }

    /**
     * Same flat-position walk as findLayerPosition, but matches MapViewOverlayItem entries by
     * equality with the given overlay.
     */
    private fun findOverlayPosition(overlay: MapOverlay, reuse: GroupIndex): Int {
        val adapter = payload ?: return -1

        var result = 0
        val groupCount = adapter.groupCount
        for (g in 0 until groupCount) {
            result++
            if (listView.isGroupExpanded(g)) {
                val childrenCount = adapter.getChildrenCount(g)
                for (c in 0 until childrenCount) {
                    val child = adapter.getChild(g, c)
                    if (child is MapViewOverlayItem) {
                        if (child.getOverlay() == overlay) {
                            reuse.group = g
                            reuse.index = result
                            return result
                        }
                    }
                    result++
                }
            }
        }

        return -1
    }

    /**
     * Serves groups[i] as group i with children[i] as its rows, so both lists must have the same
     * length and order.
     */
    class OverlaysListAdapter(
        private val context: Context,
        private val inflater: LayoutInflater,
        private val groups: ArrayList<String>,
        private val children: ArrayList<ArrayList<OverlayListItem<*>>>
    ) : BaseExpandableListAdapter() {
        private var singleChoiceIndicator = -1
        private var multiChoiceIndicator = -1

        /**
         * Resolves the theme's single- and multiple-choice indicator drawables once, reusing one
         * TypedValue for both lookups.
         */
        init {
            val tv = TypedValue()
            val theme = context.theme
            theme.resolveAttribute(android.R.attr.listChoiceIndicatorSingle, tv, true)
            singleChoiceIndicator = tv.resourceId
            theme.resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, tv, true)
            multiChoiceIndicator = tv.resourceId
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return children[groupPosition][childPosition]
        }

        /**
         * Ids are plain positions; with hasStableIds true they identify a row only while the lists
         * stay unchanged.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View? {
            // Recycles convertView when given; otherwise it inflates the child layout and caches
            // its views in a ViewHolderChild stored as the tag.
            var result = convertView
            val vhc: ExpandableLayersListAdapter.ViewHolderChild
            if (result == null) {
                result = inflater.inflate(R.layout.layer_list_child, null)
                vhc = ExpandableLayersListAdapter.ViewHolderChild()
                vhc.layerLabelCTV = result.findViewById<CheckedTextView>(android.R.id.text1)
                vhc.editButton = result.findViewById<ImageButton>(R.id.bt_edit)
                vhc.iconLayerTypeIV = result.findViewById<ImageView>(R.id.iv_layer_type)
                result.setTag(vhc)
            } else {
                vhc = result.tag as ExpandableLayersListAdapter.ViewHolderChild
            }

            val item = getChild(groupPosition, childPosition) as OverlayListItem<*>
            vhc.layerLabelCTV.text = item.getLabel(context)
            vhc.layerLabelCTV.setCheckMarkDrawable(
                if (item.isEnabled) singleChoiceIndicator else multiChoiceIndicator
            )

            val locked = item.isLocked
            val isProVLayer = item.isProVersionLayer
            // The type icon appears for locked or pro layers, and when both apply the pro icon
            // wins.
            val showIcon = locked || isProVLayer
            vhc.iconLayerTypeIV.visibility =
                if (showIcon) View.VISIBLE else View.GONE

            if (showIcon) vhc.iconLayerTypeIV.setImageResource(
                if (isProVLayer) R.drawable.ic_pro_version_layer else R.drawable.ic_locked_layer
            )

            return result
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return children[groupPosition].size
        }

        override fun getGroup(groupPosition: Int): Any {
            return groups[groupPosition]
        }

        override fun getGroupCount(): Int {
            return groups.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View? {
            var result = convertView
            val vh: ExpandableLayersListAdapter.ViewHolderGroup
            if (result == null) {
                result = inflater.inflate(R.layout.layer_list_group, null)
                vh = ExpandableLayersListAdapter.ViewHolderGroup()
                vh.textView = result.findViewById<TextView>(R.id.textview)
                result.setTag(vh)
            } else {
                vh = result.tag as ExpandableLayersListAdapter.ViewHolderGroup
            }

            vh.textView.text = getGroup(groupPosition).toString()

            return result
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }

    /**
     * True when the layer's class name appears in layerNames; this becomes the pro flag for online
     * layers.
     */
    private fun isLayerSelected(layerInfo: LayerInfo): Boolean {
        if (proVersionActive) return false
        return layerNames!!.contains(layerInfo.className)
    }

    /**
     * Enables the parent dialog's clear action only while at least one row is checked; under any
     * other parent it does nothing.
     */
    private fun updateParentCheckState() {
        val parent = parentFragment
        if (parent is MapLayerToggleTabsDialogFragment) {
            val checked = listView.checkedItemCount > 0
            parent.setClearEnabled(checked)
        }
    }

    override fun onMapReady() {
        refreshAdapter()
    }

    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        val adapter = payload ?: return false
        val item = adapter.getChild(groupPosition, childPosition) as OverlayListItem<*>

        // A tiled layer is selected through groupState, and onMapUpdate then moves the check mark.
        // An overlay has its visibility flipped, and only its own row is re-checked.
        if (item.getOverlay() is LayerInfo) {
            val groupState = groupState
            groupState?.onLayerSelected(item.getOverlay() as LayerInfo, mapViewId)
            onMapUpdate()
        } else if (item.getOverlay() is MapOverlay) {
            val overlay = item.getOverlay() as MapOverlay
            overlayManager?.setOverlayVisible(overlay, !overlay.isVisible)
            // Fills layerState with the overlay's flat position so the next line checks the right
            // row.
            findOverlayPosition(overlay, layerState)
            listView.setItemChecked(layerState.index, overlay.isVisible)
        }

        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val result = super.onCreateView(inflater, container, savedInstanceState)

        tvEmpty.setText(R.string.empty_overlays_list)

        return result
    }

    /**
     * Checks the current tiled layer's row, unchecks the previous one, and makes each visible
     * overlay's row mirror its visibility. Rows in collapsed groups are skipped.
     */
    override fun onMapUpdate() {

        val groupState = groupState
        val mapView = groupState?.getMapView(mapViewId)
        if (mapView != null) {
            val tiledOverlay = mapView.tiledOverlay
            if (tiledOverlay != null) {
                val pos = findLayerPosition(tiledOverlay.layerId, layerState)
                if (pos != -1 && listView.isGroupExpanded(layerState.group)) {
                    if (checkedPosition != -1 && pos != checkedPosition) {
                        listView.setItemChecked(checkedPosition, false)
                    }
                    checkedPosition = pos
                    listView.setItemChecked(checkedPosition, true)
                }
            } else if (checkedPosition != -1) {
                listView.setItemChecked(checkedPosition, false)
                checkedPosition = -1
            }

            val visibleOverlays = overlayManager?.getVisibleOverlays()
            if (!visibleOverlays.isNullOrEmpty()) {
                for (overlay in visibleOverlays) {
                    val pos = findOverlayPosition(overlay, layerState)
                    if (pos != -1 && listView.isGroupExpanded(layerState.group)) {
                        listView.setItemChecked(pos, overlay.isVisible)
                    }
                }
            }
        }
        // Runs even without a map view, so the parent's clear action still reflects the current
        // checks.
        updateParentCheckState()
    }

    /**
     * Returns null if there is no activity or it is not alive. Otherwise it adds up to three
     * groups in a fixed order: online, offline, then map overlays. Each group is added only when
     * it has at least one item, so group indexes shift when a group is empty.
     */
    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        val activity = activity ?: return null
        if (!DeviceUtils.isActivityAlive(activity)) return null

        proVersionActive = AppUtils.isLicensed(activity.application)
        layerNames = MapAppSpecificsLoader.getSpecifics(ctx).layerClassList

        overlayManager = (getActivity() as TileMapActivity).getOverlayManager()

        val mapView = groupState?.getMapView()
        val appIsInForeground = mapView != null && !mapView.isAnimating()

        val layerManager = LayerManager.getInstance(ctx)

        val mapLayerHost = getActivity() as? MapViewHost
        // Uses the tiled map layer's CRS only when the activity is a MapViewHost and that layer
        // exists; otherwise it falls back to 3857. Layers with any other CRS are left out of both
        // layer groups.
        val hostCrs = mapLayerHost?.let { mapView?.tiledMapLayer?.crs } ?: 3857

        val groups = ArrayList<String>()
        val children = ArrayList<ArrayList<OverlayListItem<*>>>()

        val allLayers = layerManager.queryLayersExcluding(appIsInForeground)
        val onlineLayers = ArrayList<LayerInfo>()
        for (layer in allLayers) {
            if (layer.crs == hostCrs) onlineLayers.add(layer)
        }

        if (onlineLayers.isNotEmpty()) {
            groups.add(ctx.getString(R.string.online_layers))
            val items = ArrayList<OverlayListItem<*>>()
            for (layerInfo in onlineLayers) {
                val pvLayer = isLayerSelected(layerInfo)
                items.add(TiledOverlayItem(layerInfo, pvLayer))
            }
            children.add(items)
        }

        // The extra true argument selects the offline query, whose results are filtered by the
        // same CRS.
        val offlineLayers = layerManager.queryLayersExcluding(appIsInForeground, true)
        if (offlineLayers.isNotEmpty()) {
            val offlineLayersFiltered = ArrayList<LayerInfo>()
            for (layer in offlineLayers) {
                if (layer.crs == hostCrs) offlineLayersFiltered.add(layer)
            }

            if (offlineLayersFiltered.isNotEmpty()) {
                groups.add(ctx.getString(R.string.offline_layers))

                val items = java.util.ArrayList<OverlayListItem<*>>()
                for (layerInfo in offlineLayersFiltered) {
                    items.add(TiledOverlayItem(layerInfo, false))
                }
                children.add(items)
            }
        }

        // Only overlays that are visible at this moment are listed.
        val overlays = overlayManager?.getVisibleOverlays()
        if (!overlays.isNullOrEmpty()) {
            groups.add(ctx.getString(R.string.map_overlays))
            val items = ArrayList<OverlayListItem<*>>()
            for (overlay in overlays) {
                items.add(MapViewOverlayItem(overlay))
            }
            children.add(items)
        }

        return OverlaysListAdapter(ctx, inflater, groups, children)
    }

    companion object
}
