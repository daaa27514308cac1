/*
 * Builds the expandable list behind a tab of layer choices and keeps its checked row in step with
 * the map's selected overlay. createAdapter queries base layers and overlays from the layer
 * factory, groups them under the maps heading and wraps them in a LayersExpandableListAdapter,
 * whose license flag is decided in createLayersAdapter. A child click hands the chosen layer to
 * groupState and, on success, moves the check mark from the old overlay to the new one.
 * onMapUpdate re-checks the current overlay's row whenever the map reports a change.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import app.layers.LayerManager
import app.geo.DeviceUtils

open class LayersTabFragment : ExpandableLayerFragment<ExpandableListAdapter>(
    "mtd.col.groups.tab0",
    "mtd.lst.pos.tab0"
) {

    override fun createAdapter(
        ctx: Context,
        inflater: LayoutInflater
    ): ExpandableListAdapter? {
        val activity = activity

        // A dead or missing activity yields no adapter; this check is also what makes the
        // activity!! below non-null.
        if (!DeviceUtils.isActivityAlive(activity)) {
            return null
        }

        // treated as animating when no map view is available
        val isAnimating = groupState?.mapViewProvider()?.isAnimating() ?: true

        val layerFactory = LayerManager.LayerFactoryHolder.get(ctx)

        // Both queries pass the negated animation flag, so a missing map view gives false here;
        // the overlay query adds true as a second argument.
        val baseLayers = layerFactory.queryUserLayers(!isAnimating)
        val overlays = layerFactory.queryUserLayers(!isAnimating, true)

        val groupsAndChildrenInfo =
            buildLayerGroups(
                ctx.getString(R.string.maps),
                baseLayers,
                overlays
            )

        return createLayersAdapter(activity!!, inflater, groupsAndChildrenInfo)
    }

    open fun createLayersAdapter(
        activity: Activity,
        inflater: LayoutInflater,
        groupsAndChildrenInfo: ExpandableLayerFragment.LayerGroups
    ): LayersExpandableListAdapter {
        val licensed = LicenseUtils.isLicensed(activity.application)
        return LayersExpandableListAdapter(
            activity,
            inflater,
            groupsAndChildrenInfo,
            licensed
        )
    }

    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        val layerInfo = payload?.getChild(
            groupPosition,
            childPosition
        ) as LayerManager.LayerInfo
        // Falls back to -1L when there is no groupState or overlay, so any real layer id differs
        // from it.
        val selectedLayerId = groupState?.getOverlayId(mapViewId) ?: -1L

        // Clicking the layer that is already selected changes nothing and reports the click as
        // unhandled.
        if (layerInfo.id == selectedLayerId) {
            return false
        }

        // Check marks move only if addLayer succeeds: with layer 5 selected, clicking layer 7
        // checks 7's row, unchecks 5's row, then posts the toggle.
        if (groupState?.addLayer(layerInfo, mapViewId) == true) {
            listView.setItemChecked(
                findLayerPosition(
                    layerInfo.id,
                    layerState
                ), true
            )
            listView.setItemChecked(
                findLayerPosition(
                    selectedLayerId,
                    layerState
                ), false
            )
            postRemoveLayerToggle()

            return true
        }
        return false
    }

    override fun onMapUpdate() {
        val layerId = groupState?.getOverlayId(mapViewId)
        val listPosition = findLayerPosition(
            layerId,
            layerState
        )

        // A position of -1 means the overlay has no row; rows in a collapsed group are left alone.
        if (listPosition != -1 && listView.isGroupExpanded(layerState.group)) {
            listView.setItemChecked(
                listPosition,
                true
            )
        }
    }

    companion object
}
