/*
 * Keeps the palette colours, the selected and default colours and the display mode as state.
 * Changing the mode or the palette runs rebuild, which picks the layout manager and builds a
 * ColorPaletteAdapter from that state. The colour setters also update a ColorPaletteAdapter that
 * is already set as the adapter.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.ArrayRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.palette.ColorPaletteAdapter
import palette.ColorSelectListener

/**
 * A palette of colour swatches read from an integer-array resource; a tap reports the colour to
 * the listener.
 */
class ColorPaletteView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : RecyclerView(ctx, attrs) {

    enum class DisplayMode { Circles, Row }

    private var listener: ColorSelectListener? = null
    private var colors = IntArray(0)
    private var selectedColor: Int? = null
    private var defaultColor: Int? = null
    private var displayMode = DisplayMode.Circles

    fun setDisplayMode(mode: DisplayMode) {
        displayMode = mode
        rebuild()
    }

    fun setColorSelectListener(l: ColorSelectListener?) {
        listener = l
    }

    fun setColorPalette(@ArrayRes paletteResId: Int) {
        colors = resources.getIntArray(paletteResId)
        rebuild()
    }

    fun setSelectedColor(color: Int) {
        // The colour is stored as well as forwarded, so the next rebuild carries it over.
        selectedColor = color
        (adapter as? ColorPaletteAdapter)?.selectedColor = color
    }

    fun setDefaultColor(color: Int) {
        defaultColor = color
        (adapter as? ColorPaletteAdapter)?.defaultColor = color
    }

    private fun rebuild() {
        // Circles lays the swatches out in five columns, and Row puts them in one horizontal line.
        layoutManager = when (displayMode) {
            DisplayMode.Circles -> GridLayoutManager(context, 5)
            DisplayMode.Row -> LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
        // The lambda reads listener only when a colour is picked, so a listener set after rebuild
        // still receives it.
        ColorPaletteAdapter(context, this, colors) { listener?.onColorSelected(it) }.also {
            it.selectedColor = selectedColor
            it.defaultColor = defaultColor
        }
    }
}
