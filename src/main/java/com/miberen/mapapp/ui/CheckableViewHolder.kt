/*
 * Base view holder for list rows that react to a checked state.
 */
package com.miberen.mapapp.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class CheckableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var checked = false
    fun setChecked(checked: Boolean) {
        // Runs before the field is stored, so the new state reaches the callback only as its
        // argument.
        onCheckedChanged(checked)
        this.checked = checked
    }

    protected abstract fun onCheckedChanged(isChecked: Boolean)
}
