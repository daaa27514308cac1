/*
 * Shows the map's visible overlays as a checkable list in which tapping a row toggles that
 * overlay's visibility. onCreate takes the overlay manager from the hosting TileMapActivity.
 * onCreateView builds an OverlayAdapter from the manager's visible overlays and keeps it in
 * payload so that clicks can read items. onMapReady and onMapUpdate rebuild the adapter through
 * reloadList. Each row's title comes from the manager, and its check mark follows isVisible.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ListView
import app.overlay.MapOverlay

class MapOverlaysListTabFragment : BaseMapFragment<MapOverlaysListTabFragment.OverlayAdapter>(), AdapterView.OnItemClickListener {

    /**
     * Null until onCreate runs. While it is null, onCreateView returns no view and reloadList does
     * nothing.
     */
    private var overlayManager: OverlayManager? = null

    private lateinit var listView: ListView

    /**
     * Returns an empty label when no manager is set.
     */
    private fun buildOverlayLabel(ctx: Context, ovl: MapOverlay): String = overlayManager?.getOverlayTitle(ctx, ovl) ?: ""

    override fun onMapReady() {
        reloadList()
    }

    override fun onMapUpdate() {
        reloadList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host is not a TileMapActivity.
        mapActivity = activity as TileMapActivity

        overlayManager = mapActivity.getOverlayManager()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a manager no view is inflated.
        val overlayManager = overlayManager ?: return null
        val ctx = requireContext()

        val v = inflater.inflate(R.layout.frag_map_overlays_list, container, false)

        listView = v.findViewById(android.R.id.list)
        // Stored in payload so that onItemClick can look up the tapped overlay by position.
        payload = OverlayAdapter(ctx, inflater, overlayManager.getVisibleOverlays())
        listView.adapter = payload
        listView.onItemClickListener = this

        // The ListView shows this view whenever the adapter has no rows.
        listView.emptyView = v.findViewById(android.R.id.empty)

        return v
    }

    /**
     * Flips the tapped overlay's visibility through the manager and redraws the rows so the check
     * mark matches. The item list itself is not rebuilt here, so a newly hidden overlay stays
     * listed until reloadList runs.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val ovl = payload?.getItem(position)
        if (ovl != null) {
            overlayManager?.setOverlayVisible(ovl, !ovl.isVisible)
            payload?.notifyDataSetChanged()
        }
    }

    /**
     * Kept in the row's tag so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        lateinit var checkedTextView: CheckedTextView
    }

    /**
     * Needs listView from onCreateView; if it runs earlier, the lateinit access throws.
     * clearChoices drops choice state left over from the previous adapter.
     */
    fun reloadList() {
        val overlayManager = overlayManager ?: return
        val ctx = requireContext()
        val adapter = OverlayAdapter(ctx, layoutInflater, overlayManager.getVisibleOverlays())
        payload = adapter
        listView.adapter = adapter
        listView.clearChoices()
    }

    /**
     * An inner class so that rows can call buildOverlayLabel. Rows are inflated in getView rather
     * than from the resource id passed here.
     */
    inner class OverlayAdapter(ctx: Context, private val inflater: LayoutInflater, overlays: List<MapOverlay>) :
        ArrayAdapter<MapOverlay>(ctx, -1, overlays) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rowView: View
            val viewHolder: ViewHolder

            // A new row gets its holder attached as a tag, and a recycled row reuses the holder
            // from its tag.
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.listitem_checked_overlay, parent, false)

                viewHolder = ViewHolder()
                viewHolder.checkedTextView = rowView.findViewById(android.R.id.text1)
                rowView.tag = viewHolder

            } else {
                rowView = convertView
                viewHolder = convertView.tag as ViewHolder
            }

            val item = getItem(position)
            if (item != null) {
                viewHolder.checkedTextView.text =
                    buildOverlayLabel(viewHolder.checkedTextView.context, item)
                // Reset on every bind so that recycled rows never keep a stale check.
                viewHolder.checkedTextView.isChecked = item.isVisible
            }
            return rowView
        }
    }
}
