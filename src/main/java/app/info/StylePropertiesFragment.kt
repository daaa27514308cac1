/*
 * Shows editors for a shape's marker, stroke and fill style, choosing which sections apply from
 * the style interfaces that the shape in the view model implements. The view model is shared with
 * the hosting activity. onCreateView inflates the layout and binds each container and control, and
 * only then starts observing. Every emitted shape gets new colour palettes, seek bar mappers and
 * an icon picker. Their callbacks write straight into that shape and then ask the activity's map
 * preview to redraw.
 */
package app.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import app.geo2.FillStyleProperties
import app.geo2.MarkerProperties
import app.geo2.StyleProperties
import app.palette.ColorPaletteAdapter
import com.miberen.mapapp.R
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.shapes.EditGDObjectStylePropertiesWithMapActivity
import com.miberen.mapapp.ui.CategoryIconPicker
import com.miberen.mapapp.view.WideSeekbar

class StylePropertiesFragment : Fragment() {

    // shared with the hosting activity
    private val viewModel: StylePropertiesViewModel by activityViewModels()

    private lateinit var containerMarker: View
    private lateinit var containerStroke: View
    private lateinit var containerArea: View

    private lateinit var recyclerviewMarkerColor: RecyclerView
    private lateinit var wsMarkerSize: WideSeekbar
    private lateinit var recyclerViewMarkerSymbol: RecyclerView

    private lateinit var recyclerViewContourColor: RecyclerView
    private lateinit var wsStrokeWidth: WideSeekbar
    private lateinit var wsStrokeOpacity: WideSeekbar

    private lateinit var recyclerviewFillColor: RecyclerView
    private lateinit var wsFillOpacity: WideSeekbar

    /**
     * The host activity is cast to EditGDObjectStylePropertiesWithMapActivity, so this fragment
     * must be hosted by that activity or the cast throws.
     */
    private fun onStyleChanged() {
        (this.activity as EditGDObjectStylePropertiesWithMapActivity).mapPreviewFrag.redrawMap()
    }

    private fun observeState() {
        // The observer is bound to the view lifecycle, so it stops when the view is destroyed.
        // Each emission rebuilds the adapters and listeners around the newly emitted shape.
        viewModel.state.observe(viewLifecycleOwner) { shape ->
            val ctx = requireContext()

            // The three type checks are independent, so one shape can show several sections at
            // once.
            if (shape is MarkerProperties) {
                val markerColors = resources.getIntArray(R.array.colorpalette_shape_contour)
                ColorPaletteAdapter(ctx, recyclerviewMarkerColor, markerColors) {
                    shape.setMarkerColor(it)
                    onStyleChanged()
                }

                // sizes and sizesSymbolic are index-aligned: seek position 0 is the "small" label
                // and Size.Small, and position 2 is "large" and Size.Large.
                val sizes =
                    listOf(MarkerProperties.Size.Small, MarkerProperties.Size.Medium, MarkerProperties.Size.Large)
                val sizesSymbolic = listOf(
                    getString(R.string.small), getString(R.string.normal), getString(
                        R.string.large)
                )

                val sizeMapper = WideSeekbar.StringValueMapper(sizesSymbolic.toTypedArray(), getString(R.string.normal))
                wsMarkerSize.setValueMapper(sizeMapper)
                sizeMapper.setListener(object : WideSeekbar.ValueListener<String> {
                    override fun onValueChanged(value: String, byUser: Boolean) {
                        // The enum is picked by the mapper's index rather than by the label
                        // string, so the value argument is not used.
                        shape.setSize(sizes[sizeMapper.getIndex()])
                        onStyleChanged()
                    }
                })
                CategoryIconPicker(
                    ctx,
                    recyclerViewMarkerSymbol,
                    IconFactory.IconCategory.Waypoint,
                    true
                ) { selectedMapIcon ->
                    shape.setTitle(selectedMapIcon.id.toString())
                    onStyleChanged()
                }
            } else {
                containerMarker.visibility = View.GONE
            }

            // The contour palette reuses the same colour array as the marker colours.
            if (shape is StyleProperties) {
                val contourColors = resources.getIntArray(R.array.colorpalette_shape_contour)
                ColorPaletteAdapter(ctx, recyclerViewContourColor, contourColors) {
                    shape.setColor2(it)
                    onStyleChanged()
                }

                // Stroke width is limited to 1 to 8, and the mapped float is passed to the shape
                // unchanged.
                val widthMapper = WideSeekbar.DecimalFloatValueMapper(1f, 8F)
                widthMapper.listener = object : WideSeekbar.ValueListener<Float> {
                    override fun onValueChanged(value: Float, byUser: Boolean) {
                        shape.setStrokeWidth2(value)
                        onStyleChanged()
                    }
                }
                wsStrokeWidth.setValueMapper(widthMapper)

                // Stroke opacity runs from 0 to 1. Its starting value comes from the shape's
                // current opacity on the next lines.
                val strokeOpacityMapper = WideSeekbar.DecimalFloatValueMapper(0f, 1F)
                widthMapper.value = shape.strokeWidth
                strokeOpacityMapper.value = shape.opacity
                strokeOpacityMapper.listener = object : WideSeekbar.ValueListener<Float> {
                    override fun onValueChanged(value: Float, byUser: Boolean) {
                        shape.setOpacity(value)
                        onStyleChanged()
                    }
                }
                wsStrokeOpacity.setValueMapper(strokeOpacityMapper)

            } else {
                containerStroke.visibility = View.GONE
            }

            if (shape is FillStyleProperties) {
                // Fill colours come from the default palette, not the contour palette used for
                // markers and outlines.
                val fillColors = resources.getIntArray(R.array.colorpalette_default)
                ColorPaletteAdapter(ctx, recyclerviewFillColor, fillColors) {
                    shape.setFillColor(it)
                    onStyleChanged()
                }

                val fillOpacityMapper = WideSeekbar.DecimalFloatValueMapper(0f, 1F)
                // The mapper is seeded from the shape's current fill opacity before the listener
                // is attached and the mapper is handed to the seek bar.
                fillOpacityMapper.value = shape.getFillOpacity()
                fillOpacityMapper.listener = object : WideSeekbar.ValueListener<Float> {
                    override fun onValueChanged(value: Float, byUser: Boolean) {
                        shape.setFillOpacity(value)
                        onStyleChanged()
                    }
                }
                wsFillOpacity.setValueMapper(fillOpacityMapper)

            } else {
                containerArea.visibility = View.GONE
            }

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frag_style_properties, container, false)
        containerMarker = view.findViewById(R.id.containerMarker)
        containerStroke = view.findViewById(R.id.containerOutline)
        containerArea = view.findViewById(R.id.containerArea)

        recyclerviewMarkerColor = view.findViewById(R.id.recyclerviewMarkerColor)
        wsMarkerSize = view.findViewById(R.id.wsMarkerSize)
        recyclerViewMarkerSymbol =  view.findViewById(R.id.recyclerViewMarkerSymbol)

        recyclerViewContourColor = view.findViewById(R.id.recyclerViewContourColor)
        wsStrokeWidth = view.findViewById(R.id.wsStrokeWidth)
        wsStrokeOpacity = view.findViewById(R.id.wsStrokeOpacity)

        recyclerviewFillColor = view.findViewById(R.id.recyclerviewFillColor)
        wsFillOpacity = view.findViewById(R.id.wsFillOpacity)

        // Observation starts after every lateinit view is assigned, because the observer reads
        // those fields as soon as the state has a value.
        observeState()
        return view
    }
}
