/*
 * Shows map icons as a grid or list of image rows and keeps track of one selected icon. The
 * selection is stored both as an icon id and as a row position. On each bind, a row's overlay is
 * shown when its icon id matches the stored id. A click rebinds the old and the new row, then
 * notifies the optional listener.
 */
package com.miberen.mapapp.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.IconFactory.MapIcon
import com.miberen.mapapp.R

class MapIconAdapter(
    private val inflater: LayoutInflater,
    private val mapIcons: List<MapIcon>,
    var selectListener: MapIconSelectListener? = null
) : RecyclerView.Adapter<IconViewHolder>() {

    /**
     * Both stay -1 until the first click; -1 means nothing is selected.
     */
    private var selectedIconId: Int = -1
    private var selectedPosition: Int = -1

    interface MapIconSelectListener {
        fun onMapIconSelected(symbol: MapIcon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val root = inflater.inflate(R.layout.mapicon_listitem, parent, false)
        return IconViewHolder(root)
    }

    override fun getItemCount() = mapIcons.size

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val symbol = mapIcons[position]

        holder.icon.setImageResource(symbol.drawableId)
        // Recycled holders are reset on every bind, so the overlay is shown only for the matching
        // id.
        holder.selectedOverlay.visibility = if (symbol.id == selectedIconId) View.VISIBLE else View.GONE

        holder.icon.setOnClickListener { view ->
            onIconClicked(holder, this, symbol, view)
        }
    }

    private fun onIconClicked(holder: IconViewHolder, adapter: MapIconAdapter, mapIcon: MapIcon, view: View) {
        // The position is read at click time, not captured at bind time, so it stays correct after
        // items shift.
        val newSelectedPositon = holder.absoluteAdapterPosition

        // With a known old position, only that row is redrawn; if only the id is known, the whole
        // list is rebound so the old overlay is cleared wherever it is.
        when {
            selectedPosition != -1 -> adapter.notifyItemChanged(selectedPosition)
            selectedIconId != -1 -> adapter.notifyDataSetChanged()
        }
        selectedIconId = mapIcon.id
        adapter.notifyItemChanged(newSelectedPositon)

        selectedPosition = newSelectedPositon

        selectListener?.onMapIconSelected(mapIcon)
    }
}
