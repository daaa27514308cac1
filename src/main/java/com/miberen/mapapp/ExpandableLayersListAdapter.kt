/*
 * Fills an ExpandableListView with layer groups that are built once, at construction. Base layers
 * always come first, followed by bulk-download layers, the wms list and visible feature overlays,
 * each only when non-empty. groups and childLists are parallel lists: index i of groups names the
 * child list at index i of childLists, and every getter indexes into them directly. Child rows
 * keep a view holder in the view tag so that recycled rows are reused; labels and the type icon
 * depend on each child's runtime type.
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
import app.overlay.MapOverlay
import java.util.ArrayList

open class ExpandableLayersListAdapter constructor(ctx: Context,
                                               private val mapView: MapView,
                                               private val overlayManager: OverlayManager?,
                                               private val inflater: LayoutInflater) : BaseExpandableListAdapter() {

    class ViewHolderGroup {
        lateinit var textView: TextView
    }

    class ViewHolderChild {
        lateinit var layerLabelCTV: CheckedTextView
        lateinit var editButton: ImageButton
        lateinit var iconLayerTypeIV: ImageView
    }

    private val appContext = ctx.applicationContext
    private val groups = ArrayList<String>()
    /**
     * Holds lists with different element types, so every consumer has to check each child's type,
     * as childLabel does.
     */
    val childLists = ArrayList<ArrayList<*>>()

    init {
        buildGroups()
    }

    private fun childLabel(groupPosition: Int, childPosition: Int): String {
        return when (val obj = getChild(groupPosition, childPosition)) {
            is LayerManager.LayerInfo -> obj.toString()
            is MapOverlay -> overlayManager!!.getOverlayTitle(appContext, obj)
            else -> appContext.getString(R.string.unknown)
        }
    }

    private fun isChildEditable(groupPosition: Int, childPosition: Int): Boolean {
        return getChild(groupPosition, childPosition).let {
            it is LayerManager.LayerInfo && !it.isBulkDownload
        }
    }

    protected open fun buildGroups() {
        val layerMgr = LayerManager.holder.getInstance(appContext)
        // isIdle is true while the map is not animating and is passed to both user-layer queries.
        val isIdle = !mapView.isAnimating()

        val locals = layerMgr.queryUserLayers(isIdle)

        val wms = layerMgr.queryOverlays()
        val overlays = overlayManager?.getVisibleOverlays()

        // The base layer group is added even when empty, so group 0 is always the base layer. For
        // example, with no bulk layers and no visible overlays but some wms entries, the groups
        // are base layer, then overlay.
        groups.add(appContext.getString(R.string.base_layer))
        childLists.add(locals)

        val bulkDLLayers = layerMgr.queryUserLayers(isIdle, true)
        if (bulkDLLayers.isNotEmpty()) {
            groups.add(appContext.getString(R.string.bulk_download__title))
            childLists.add(bulkDLLayers)
        }

        if (wms.isNotEmpty()) {
            groups.add(appContext.getString(R.string.overlay))
            childLists.add(wms)
        }

        if (!overlays.isNullOrEmpty()) {
            groups.add(appContext.getString(R.string.features))
            // Copied into a new ArrayList so that it fits childLists' element type.
            childLists.add(ArrayList(overlays))
        }
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        // Has no bounds checks, so the positions must lie within the counts that getGroupCount and
        // getChildrenCount report.
        return childLists[groupPosition][childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Ids are positions within their group, so children of different groups share the same
        // ids.
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean,
                              convertView: View?, parent: ViewGroup): View {
        var localConvertView = convertView
        if (localConvertView == null) {
            localConvertView = inflater.inflate(R.layout.layers_list_child_item, null)
            // The holder is stored as the tag, so a recycled row skips the findViewById lookups.
            with(ViewHolderChild()) {
                layerLabelCTV = localConvertView!!.findViewById(android.R.id.text1)
                editButton = localConvertView.findViewById(R.id.bt_edit)
                iconLayerTypeIV = localConvertView.findViewById(R.id.iv_layer_type)
                localConvertView.tag = this
            }
        }
        with(localConvertView!!.tag as ViewHolderChild) {
            layerLabelCTV.text = childLabel(groupPosition, childPosition)
            // The type icon shows only for user layers that are not bulk downloads; the edit
            // button keeps its inflated state.
            iconLayerTypeIV.visibility = if (isChildEditable(groupPosition, childPosition)) View.VISIBLE else View.GONE
        }

        return localConvertView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return childLists[groupPosition].size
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

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean,
                              convertView: View?, parent: ViewGroup): View {
        var localConvertView = convertView
        if (localConvertView == null) {
            localConvertView = inflater.inflate(R.layout.layers_list_group_item, parent, false)
            with(ViewHolderGroup()) {
                textView = localConvertView!!.findViewById(R.id.textview)
                localConvertView.tag = this
            }
        }
        with(localConvertView!!.tag as ViewHolderGroup) {
            textView.text = getGroup(groupPosition).toString()
        }
        return localConvertView
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
