/*
 * Binds a list of colours to round swatch views in a recycler view and keeps one of them marked as
 * selected. The init block attaches the adapter, adding a horizontal layout manager only if none
 * is set. colorAt and getItemCount both put the default colour in front when the palette lacks it.
 * Tapping a swatch stores its colour as selected, which rebinds every swatch, and then reports the
 * colour.
 */
package app.palette

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows a row of colour swatches (circles) in [recyclerView] and reports the tapped colour to
 * [onColorSelected]. The selected colour is drawn with a thick outline.
 */
class ColorPaletteAdapter(
    ctx: Context,
    recyclerView: RecyclerView,
    private val colors: IntArray,
    private val onColorSelected: (Int) -> Unit
) : RecyclerView.Adapter<ColorPaletteAdapter.SwatchHolder>() {

    /**
     * Pixel sizes converted from density-independent units; at density 2.0 a swatch is 80 px, its
     * margin 8 px and the selected outline 6 px.
     */
    private val swatchSize = (ctx.resources.displayMetrics.density * 40).toInt()
    private val margin = (ctx.resources.displayMetrics.density * 4).toInt()
    private val outlineWidth = (ctx.resources.displayMetrics.density * 3).toInt()

    /** The colour drawn as selected; none until set or tapped. */
    var selectedColor: Int? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /** A colour not in the palette that is also offered (first), e.g. the style's default. */
    var defaultColor: Int? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class SwatchHolder(val swatch: View) : RecyclerView.ViewHolder(swatch)

    init {
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
        }
        recyclerView.adapter = this
    }

    private fun colorAt(position: Int): Int {
        val def = defaultColor
        // Example: a palette of red and blue with a default of green gives green, red and blue at
        // positions 0 to 2. A default that is already in the palette adds nothing.
        return if (def != null && colors.none { it == def }) {
            if (position == 0) def else colors[position - 1]
        } else colors[position]
    }

    override fun getItemCount(): Int {
        val def = defaultColor
        return if (def != null && colors.none { it == def }) colors.size + 1 else colors.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwatchHolder {
        val v = View(parent.context)
        v.layoutParams = ViewGroup.MarginLayoutParams(swatchSize, swatchSize).apply {
            setMargins(margin, margin, margin, margin)
        }
        return SwatchHolder(v)
    }

    override fun onBindViewHolder(holder: SwatchHolder, position: Int) {
        val color = colorAt(position)
        holder.swatch.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            val selected = color == selectedColor
            // Unselected swatches get a grey outline a third as wide, which is 2 px at density
            // 2.0.
            setStroke(if (selected) outlineWidth else outlineWidth / 3, if (selected) Color.BLACK else Color.GRAY)
        }
        // The ARGB value as eight hex digits; for example, opaque red gives #FFFF0000.
        holder.swatch.contentDescription = String.format("#%08X", color)
        holder.swatch.setOnClickListener {
            selectedColor = color
            onColorSelected(color)
        }
    }
}
