/*
 * Shows the title, description, center and bounding box of the shape held by the activity-scoped
 * ShapeViewModel, and rebinds the views each time its geometry LiveData changes. The edit button
 * first stores the view model's geoObject in the LocationHolder singleton, then starts the style
 * editor with the shape's overlayId, so the holder is filled before the editor opens.
 */
package app.info

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.geo2.GeoObjectFactory
import app.geo2.GeometryType
import app.geo2.Shape
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.R
import com.miberen.mapapp.shapes.EditGDObjectStylePropertiesWithMapActivity
import com.miberen.mapapp.view.InlineLabelAndValueView
import com.miberen.mapapp.view.LabelAndValueView

/**
 * Holds a UI to show information on a location
 *
 */
class LocationInfoFragment : Fragment() {

    /**
     * Scoped to the activity, so fragments in the same activity share this instance and its
     * selection.
     */
    private val viewModel: ShapeViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_location_info, container, false)

        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvDescription = view.findViewById<TextView>(R.id.tvDescription)
        val ilvCenter = view.findViewById<InlineLabelAndValueView>(R.id.ilvCenter)
        val lvBbox = view.findViewById<LabelAndValueView>(R.id.lvBbox)

        val formatter = CoordFormatFactory.fromDefaultPreferences(requireContext())

        // Tied to viewLifecycleOwner, so updates stop once this view is destroyed and the captured
        // views are not touched afterwards.
        viewModel.geometry.observe(viewLifecycleOwner) { bindLocation(tvTitle, tvDescription, ilvCenter, formatter, lvBbox, it) }

        // The style editor finds the selected shape by its id in the shown collection.
        view.findViewById<View>(R.id.btEditStyle).setOnClickListener {
            // A click does nothing while no geometry is selected.
            viewModel.geometry.value?.let { shape ->
                LocationHolder.get(requireContext()).controller = viewModel.geoObject.value
                startActivity(Intent(requireContext(), EditGDObjectStylePropertiesWithMapActivity::class.java).putExtra("gdId", shape.overlayId))
            }
        }

        return view
    }

    private fun bindLocation(
        tvTitle: TextView,
        tvDescription: TextView,
        ilvCenter: InlineLabelAndValueView,
        formatter: CoordinateFormatter,
        lvBbox: LabelAndValueView,
        shape: Shape<*>?,
    ) {
        // A null shape leaves the previously bound values on screen.
        if (shape == null) return
        val ctx = requireContext()

        // A blank title such as "  " becomes the geometry type's label, but a null title skips the
        // let and sets the text to null.
        tvTitle.text = shape.getTitle()?.let { title -> if (title.isBlank()) GeometryType.getLabel(ctx, GeoObjectFactory.getGeometryType(shape)) else title }

        tvDescription.apply {
            val description = shape.getDescription()

            // Text is set only when shown, so a hidden view keeps its old text.
            visibility = if (description == null || description.isBlank()) {
                View.GONE
            } else {
                text = description
                View.VISIBLE
            }
        }

        ilvCenter.setValueText(formatter.formatPoint(shape.center))

        lvBbox.setValueText(formatter.formatBbox(GeoObjectFactory.getBounds(shape)))
    }
}
