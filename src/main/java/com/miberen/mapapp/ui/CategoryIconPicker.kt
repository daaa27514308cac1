/*
 * Fills a horizontal RecyclerView with the icons of one category and reports taps. The constructor
 * builds the icon list, can put a no-selection entry first, and wires a MapIconAdapter whose
 * select listener hands each chosen MapIcon to cb. All the work happens at construction, and
 * nothing here changes the list afterwards.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.IconFactory.IconCategory
import com.miberen.mapapp.IconFactory.MapIcon
import com.miberen.mapapp.R

class CategoryIconPicker(ctx: Context, recyclerView: RecyclerView, mapIconCategory: IconCategory, includeNoSelectionItem: Boolean, cb: (MapIcon) -> Unit) {

    /**
     * The adapter for the Icons
     */
    private val adapter: MapIconAdapter

    init {
        val llm = LinearLayoutManager(ctx)
        llm.orientation = RecyclerView.HORIZONTAL
        recyclerView.layoutManager = llm

        val iconFactory = IconFactory(ctx)
        val icons = ArrayList<MapIcon>()
        // Icon ids that the factory cannot turn into a symbol are skipped, so the list keeps the
        // category's order but may be shorter than it.
        for (iconId in IconFactory.iconsForCategory(mapIconCategory)) {
            iconFactory.getSymbol(iconId)?.let {
                icons += it
            }
        }

        if (includeNoSelectionItem) {
            val emptySymbol = MapIcon(ctx, -100, R.drawable.no_selection)
            icons.add(0, emptySymbol)
        }

        adapter = MapIconAdapter(LayoutInflater.from(ctx), icons)
        adapter.selectListener = (
            object : MapIconAdapter.MapIconSelectListener {
                override fun onMapIconSelected(mapIcon: MapIcon) {
                    cb.invoke(mapIcon)
                }
            })
        recyclerView.adapter = adapter
    }

    companion object
}
