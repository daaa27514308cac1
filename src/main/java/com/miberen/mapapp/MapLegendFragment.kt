/*
 * Turns the map's layers and items into groups of legend entries shown in an expandable list.
 * onLegendOpened and onLegendClosed set the opened flag, which decides whether item-added or
 * item-removed events rebuild the list. A rebuild runs through refreshLegend into updateLegend,
 * launched on the view's lifecycle scope. The adapter shows the groups as given, and a child tap
 * is mapped back to its LegendEntry, whose item or info decides what happens.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.geo2.GeometryStore
import app.geo2.Shape
import app.layers.LayerManager
import app.layers.RouteStore
import app.layers.TrackRepository
import app.track.GeoPoint2
import com.miberen.mapapp.view.WideSeekbar
import kotlinx.coroutines.launch

/**
 * The right-hand drawer of the map: one group per shown layer, overlay, and kind of item on the
 * map (waypoints, tracks, routes, shapes), rebuilt whenever the drawer opens or the stores change
 * while it is open. Tapping an item centres the map on it; a legend text of a layer opens its
 * legend page.
 */
class MapLegendFragment : Fragment(), ItemActionListener, ExpandableListView.OnChildClickListener {

    /**
     * One row of the legend. A GeoPoint2 item centres the map when tapped, and a TextItem info
     * opens a legend page. A color of 0 means the row shows no colour swatch.
     */
    class LegendEntry {
        var item: Any? = null
        var label: String? = null
        var color: Int = 0
        var feature: GeometryStore? = null
        var info: TileOverlayInfo? = null
    }

    /**
     * layer is set only for tile-layer groups. It decides whether the group header shows an
     * opacity slider.
     */
    class LegendGroup(val title: String) {
        val entries = ArrayList<LegendEntry>()
        var layer: TiledMapLayer? = null
    }

    /** The rows of a feature collection, each switching one shape on or off. */
    class FeatureList {
        class FeatureRow(val shape: Shape<*>?)
    }

    /**
     * These views are assigned in onCreateView. refreshLegend checks that the view exists before
     * it touches progressContainer.
     */
    lateinit var listView: ExpandableListView
    lateinit var tvNoItems: TextView
    lateinit var progressContainer: View

    /**
     * While this is null, onChildClick handles no tap.
     */
    var legendAdapter: ExpandableListAdapter? = null

    /** Leaves the first group (the base layer) collapsed. */
    var isFirstGroupSkipped = false

    /**
     * True between onLegendOpened and onLegendClosed. Item changes made while the drawer is closed
     * trigger no rebuild.
     */
    private var opened = false

    /**
     * Each of these getters calls requireContext, so it throws when the fragment is not attached.
     */
    val layerManager: LayerManager get() = LayerManager.getInstance(requireContext())
    val trackStore: TrackRepository get() = TrackRepository.get(requireContext())
    val routeStore: RouteStore get() = RouteStore.get(requireContext())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.frag_map_legend, container, false)
        listView = v.findViewById(R.id.lv_legend)
        tvNoItems = v.findViewById(R.id.tv_no_items)
        progressContainer = v.findViewById(R.id.container_progress)
        return v
    }

    /**
     * Adds one group per tile layer with one entry per legend info. A null list gives a group with
     * no entries. When getLabel returns null, a TextItem falls back to its own text.
     */
    fun addTileLayerGroup(result: ArrayList<LegendGroup>, layer: TiledMapLayer, label: String, legendEntries: List<TileOverlayInfo>?) {
        result.add(LegendGroup(label).apply {
            this.layer = layer
            legendEntries?.forEach { info ->
                entries.add(LegendEntry().apply {
                    this.info = info
                    this.label = info.getLabel(requireContext()) ?: (info as? TileOverlayInfo.TextItem)?.text
                })
            }
        })
    }

    fun onLegendOpened() {
        opened = true
        refreshLegend()
    }

    fun onLegendClosed() {
        opened = false
    }

    /**
     * Returns quietly when the host is not a TileMapActivity or the view is gone. Because the job
     * runs on viewLifecycleOwner's scope, it is cancelled together with the view.
     */
    fun refreshLegend() {
        val activity = activity as? TileMapActivity ?: return
        if (!isAdded || view == null) return
        progressContainer.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            updateLegend(activity, this@MapLegendFragment, activity.mapView, activity, activity)
        }
    }

    override fun onItemsRemoved(kind: ItemActionListener.ItemKind, ids: LongArray) {
        if (opened) refreshLegend()
    }

    override fun onItemsAdded(kind: ItemActionListener.ItemKind, ids: LongArray) {
        if (opened) refreshLegend()
    }

    /**
     * The item check comes first, so an entry with a GeoPoint2 item never opens a page. A TextItem
     * tap is consumed even when legendEntryUri gives null. Returning false leaves the click to the
     * list.
     */
    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val entry = legendAdapter?.getChild(groupPosition, childPosition) as? LegendEntry ?: return false
        val activity = activity as? TileMapActivity ?: return false
        val item = entry.item
        if (item is GeoPoint2) {
            activity.mapView.setMapCenter(item)
            activity.mapView.invalidate()
            return true
        }
        val info = entry.info
        if (info is TileOverlayInfo.TextItem) {
            legendEntryUri(this, info)?.let { uri ->
                startActivity(Intent(activity, MapLegendWebviewActivity::class.java).putExtra("local_asset_path", uri.toString()))
            }
            return true
        }
        return false
    }

    inner class ExpandableListAdapter(
        private val activity: FragmentActivity,
        val mapView: MapView,
        private val inflater: LayoutInflater,
        private val groups: List<LegendGroup>
    ) : BaseExpandableListAdapter() {

        override fun getGroupCount(): Int = groups.size

        override fun getChildrenCount(groupPosition: Int): Int = groups[groupPosition].entries.size

        override fun getGroup(groupPosition: Int): Any = groups[groupPosition]

        override fun getChild(groupPosition: Int, childPosition: Int): Any = groups[groupPosition].entries[childPosition]

        override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

        override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

        /**
         * The ids are plain positions, which change every time the groups are rebuilt.
         */
        override fun hasStableIds(): Boolean = false

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: inflater.inflate(R.layout.legend_group, parent, false)
            val group = groups[groupPosition]
            v.findViewById<TextView>(R.id.tv_title).text = group.title
            val seekbar = v.findViewById<WideSeekbar>(R.id.sb_opacity)
            val layer = group.layer
            val layerInfo = layer?.let { layerManager.getLayerInfo(it.id) }
            // Only an overlay gets the opacity slider.
            if (layer != null && layerInfo != null && layer === mapView.tiledOverlay) {
                val mapper = WideSeekbar.PercentValueMapper()
                mapper.setValue(layer.opacity)
                mapper.listener = OpacitySeekbarListener(layerInfo, layer, this, this@MapLegendFragment)
                seekbar.setValueMapper(mapper)
                seekbar.visibility = View.VISIBLE
            } else {
                // Recycled headers may still show a slider from another group, so both branches
                // must set its visibility.
                seekbar.visibility = View.GONE
            }
            return v
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            val v = convertView ?: inflater.inflate(R.layout.legend_item, parent, false)
            val entry = groups[groupPosition].entries[childPosition]
            // A null label is set to an empty string so that a recycled row does not keep old
            // text.
            v.findViewById<TextView>(R.id.tv_label).text = entry.label ?: ""
            val colorView = v.findViewById<View>(R.id.v_color)
            // INVISIBLE rather than GONE keeps the labels aligned. A recycled row's old background
            // stays but is hidden.
            colorView.visibility = if (entry.color != 0) View.VISIBLE else View.INVISIBLE
            if (entry.color != 0) colorView.setBackgroundColor(entry.color)
            return v
        }
    }
}
