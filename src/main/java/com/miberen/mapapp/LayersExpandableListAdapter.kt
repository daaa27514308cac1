/*
 * Shows map layers in an expandable list: group titles come from one list, and each group's layers
 * come from the list at the same index of a parallel list of lists. Each child row shows a label
 * built from the layer's label and description, plus an optional icon chosen from its
 * bulk-download flag and whether the layer counts as hidden. Both getChildView and getGroupView
 * reuse recycled views through a holder object stored in the view's tag. In the pro version no
 * layer counts as hidden.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.layers.LayerManager

open class LayersExpandableListAdapter(
    ctx: Context,
    private val inflater: LayoutInflater,
    private val groups: List<String>,
    private val children: List<List<LayerManager.LayerInfo>>,
    private val isProVersion: Boolean
) : BaseExpandableListAdapter() {

    /**
     * Unpacks a LayerGroups into the two parallel lists; children[i] must hold the layers of
     * groups[i], since getChild and getChildrenCount index both lists by the same group position.
     */
    constructor(
        ctx: Context,
        inflater: LayoutInflater,
        groupsAndChildrenInfo: ExpandableLayerFragment.LayerGroups,
        isProVersion: Boolean
    ) : this(ctx, inflater, groupsAndChildrenInfo.getGroups(), groupsAndChildrenInfo.getChildren(), isProVersion)

    /**
     * Read once at construction; isLayerHidden checks each layer's className against this list.
     */
    private val enabledLayers = MapAppSpecificsLoader.getSpecifics(ctx).layerClassList
    /**
     * Resource flag resolved for the current configuration; settings is only loaded when it is
     * true and otherwise stays null.
     */
    private val hasTwoPane = ctx.applicationContext.resources.getBoolean(R.bool.has_two_pane)
    private var settings: MapAppConfig? = null

    init {
        if (hasTwoPane) {
            settings = MapAppSpecificsLoader.getSpecifics(ctx)
        }
    }

    override fun getChild(groupPosition: Int, childPosition: Int): LayerManager.LayerInfo {
        return children[groupPosition][childPosition]
    }

    override fun getGroup(groupPosition: Int): String {
        return groups[groupPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    /**
     * Appends a non-blank description in parentheses, so label "Roads" with description "OSM"
     * gives "Roads (OSM)". A null, empty or whitespace-only description gives the bare label.
     */
    private fun getLayerLabel(layerInfo: LayerManager.LayerInfo): String {
        val desc = layerInfo.description
        return if (desc == null || desc.isBlank()) {
            layerInfo.label
        } else {
            layerInfo.label + " (" + desc + ")"
        }
    }

    /**
     * In the pro version no layer counts as hidden. Otherwise a layer counts as hidden when its
     * class name is in the list from layerClassList.
     */
    private fun isLayerHidden(layerInfo: LayerManager.LayerInfo) =
        if (isProVersion) false else enabledLayers.contains(layerInfo.className)

    /**
     * Get an id for an icon for the given layer info.
     * @return -1 - no icon; otherwise icon's resource id.
     */
    open fun getLayerIconRes(layerInfo: LayerManager.LayerInfo): Int {
        val bulk = layerInfo.isBulkDownload
        val hidden = isLayerHidden(layerInfo)
        // Worked cases: a bulk-download layer that is not hidden gets -1 (no icon); a hidden layer
        // gets ic_empty whether bulk or not; a non-bulk layer that is not hidden gets ic_download.
        val iconRequired = !bulk || hidden
        return if (!iconRequired) -1 else if (hidden) R.drawable.ic_empty else R.drawable.ic_download
    }

    override fun getChildView(
        groupPosition: Int, childPosition: Int, isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        var cv = convertView

        val holder: ExpandableLayersListAdapter.ViewHolderChild

        // A fresh view is inflated and its subviews are cached in a holder stored as its tag. A
        // recycled convertView must carry a ViewHolderChild tag from an earlier call, or the cast
        // below fails.
        if (cv == null) {
            cv = inflater.inflate(R.layout.l_expandable_list_item_child_1, parent, false)
            holder = ExpandableLayersListAdapter.ViewHolderChild()
            holder.layerLabelCTV = cv.findViewById<CheckedTextView>(android.R.id.text1)
            holder.editButton = cv.findViewById<ImageButton>(R.id.bt_edit)
            holder.iconLayerTypeIV = cv.findViewById<ImageView>(R.id.iv_layer_type)
            cv.tag = holder
        } else {
            holder = cv.tag as ExpandableLayersListAdapter.ViewHolderChild
        }

        val child = getChild(groupPosition, childPosition)
        holder.layerLabelCTV.text = getLayerLabel(child)

        val layerIconRes = getLayerIconRes(child)
        // Visibility is set on every bind because a recycled row may still show the icon state of
        // the layer it displayed before.
        holder.iconLayerTypeIV.visibility = if (layerIconRes == -1) View.GONE else View.VISIBLE
        if (layerIconRes != -1) holder.iconLayerTypeIV.setImageResource(layerIconRes)

        return cv
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return children[groupPosition].size
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val holder: ExpandableLayersListAdapter.ViewHolderGroup
        var cv = convertView
        // Same holder-in-tag pattern as getChildView, with a ViewHolderGroup holding the title
        // text view.
        if (cv == null) {
            cv = inflater.inflate(R.layout.l_expandable_list_item_group_1, null)
            holder = ExpandableLayersListAdapter.ViewHolderGroup()
            holder.textView = cv.findViewById<TextView>(R.id.textview)
            cv.tag = holder
        } else {
            holder = cv.tag as ExpandableLayersListAdapter.ViewHolderGroup
        }

        val group = getGroup(groupPosition)
        holder.textView.text = group

        return cv
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
