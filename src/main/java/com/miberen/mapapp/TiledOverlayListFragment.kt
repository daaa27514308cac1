/*
 * Lists tiled overlays as expandable layer groups for one map view, lets the user select one, and
 * keeps the checked row in step with the map's active overlay. createAdapter builds the groups
 * from the factory's overlays plus its layers minus the current tiled map layer. A child click
 * selects the layer through groupState, and onMapUpdate then re-checks rows and refreshes the
 * parent dialog's clear button.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import app.geo.DeviceUtils
import app.layers.LayerManager

open class TiledOverlayListFragment : ExpandableLayerFragment<ExpandableLayersListAdapter>(
    PREFS_KEY_COLLAPSED_GROUPS_TAB1,
    PREFS_KEY_LAST_VISIBLE_POS_TAB1
) {

    /**
     * Flat list position last checked by onMapUpdate, or -1 when none; it is used to uncheck that
     * row once no overlay is active.
     */
    private var checkedPosition = -1

    override fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter? {
        val activity = activity
        // No adapter is built when the activity is missing or not alive, and null is returned.
        if (null != activity && DeviceUtils.isActivityAlive(activity)) {
            val mapView = groupState?.mapViewProvider()
            // True only when a map view exists and is not animating; it is passed on to
            // queryLayersExcluding.
            val isAlive = mapView != null && !mapView.isAnimating()

            val f = LayerManager.LayerFactoryHolder.get(ctx)
            val onlineTileMapLayerInfos = f.queryOverlays()

            val tiledMapLayerId = mapView?.tiledMapLayer?.id
            val osmDroidLayerInfos = f.queryLayersExcluding(isAlive, true, tiledMapLayerId)

            val groups = buildLayerGroups(
                ctx.getString(R.string.tiled_overlays),
                onlineTileMapLayerInfos, osmDroidLayerInfos
            )
            val licensed = AppUtils.isLicensed(activity.application)
            return LayersExpandableListAdapter(ctx, inflater, groups.getGroups(), groups.getChildren(), licensed)
        }

        return null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        tvEmpty.setText(R.string.no_tiled_overlays)
        return v
    }

    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        val adapter = payload ?: return false
        val child: LayerManager.LayerInfo = adapter.getChild(groupPosition, childPosition) as LayerManager.LayerInfo? ?: return false

        // The previous overlay id is read before selection so its row can be unchecked after
        // onMapUpdate checks the new one; -1 means none was active.
        val cur = groupState?.getActiveTiledOverlayId(mapViewId) ?: -1L
        groupState?.onLayerSelected(child, mapViewId)
        onMapUpdate()
        if (cur != -1L) {
            listView.setItemChecked(findLayerPosition(cur, layerState), false)
        }

        return true
    }

    override fun onMapReady() {
        refreshAdapter()
    }

    override fun onMapUpdate() {
        val mapView = groupState?.getMapView(mapViewId)
        if (mapView != null) {
            val activeLayer = mapView.tiledOverlay
            if (activeLayer != null) {
                val pos = findLayerPosition(activeLayer.id, layerState)
                if (pos != -1) {
                    val groupIndex = layerState.group
                    // A row is checked only while its group is expanded; otherwise checkedPosition
                    // keeps its earlier value.
                    if (listView.isGroupExpanded(groupIndex)) {
                        checkedPosition = pos
                        listView.setItemChecked(checkedPosition, true)
                    }
                }
            } else if (checkedPosition != -1) {
                listView.setItemChecked(checkedPosition, false)
            }
        }

        // Only a MapLayerToggleTabsDialogFragment parent has its clear button updated; any other
        // parent is ignored.
        parentFragment.let { pf ->
            if (pf is MapLayerToggleTabsDialogFragment) {
                pf.updateClearButton()
            }
        }
    }

    companion object {
        const val PREFS_KEY_COLLAPSED_GROUPS_TAB1 = "mtd.col.groups.tab1"
        const val PREFS_KEY_LAST_VISIBLE_POS_TAB1 = "mtd.lst.pos.tab1"
    }
}
