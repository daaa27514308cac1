package com.miberen.mapapp.ui

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R

/**
 * ViewHolder with an icon and a selection overlay.
 */
class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Both views must exist in the layout. A null lookup fails here, when the holder is built.
     */
    val icon: ImageView = itemView.findViewById(R.id.iv_icon)
    val selectedOverlay: View = itemView.findViewById(R.id.selected_overlay)
}
