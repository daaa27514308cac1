/*
 * Shows summary information about a geometry store, together with a title and description, all
 * taken from a ShapeViewModel shared with the host activity. onCreateView inflates the layout,
 * looks up the views once and registers three observers tied to the view lifecycle. Each LiveData
 * change rewrites only its own views. updateInfo fills in the centre, the bounds and the per-kind
 * object counts from the store.
 */
package app.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.geo2.GeometryStore
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.R
import com.miberen.mapapp.view.InlineLabelAndValueView
import com.miberen.mapapp.view.LabelAndValueView

class ShapeListFragment : Fragment() {

    /**
     * The view model is scoped to the activity, so every fragment of that activity sees the same
     * title, description and store.
     */
    private val viewModel: ShapeViewModel by activityViewModels()

    /**
     * A null title clears the text, but the view stays visible.
     */
    private fun setTitleText(view: TextView, s: String?) {
        view.text = s
    }

    /**
     * Null or blank text hides the view and removes it from the layout. Any other value shows it
     * again, which matters when an earlier value had hidden it.
     */
    private fun setOptionalText(view: TextView, s: String?) {
        if (s == null || s.isBlank()) {
            view.visibility = View.GONE
        } else {
            view.text = s
            view.visibility = View.VISIBLE
        }
    }

    private fun updateInfo(
        centerView: InlineLabelAndValueView, cf: CoordinateFormatter, boundsView: LabelAndValueView,
        infoObjectCountView: InlineLabelAndValueView,
        infoPointsCountView: InlineLabelAndValueView,
        infoPathCountView: InlineLabelAndValueView,
        infoPolygonCountView: InlineLabelAndValueView,
        infoMultiPolygonCountView: InlineLabelAndValueView,
        gc: GeometryStore?
    ) {
        // A null store leaves every info view unchanged, so they keep whatever values were set
        // before.
        gc?.let {

            // The centre shown is the centre of the bounding box.
            val center = gc.boundingBox.getCenter()
            centerView.setValueText(cf.formatPoint(center))

            // formatBbox is given a space as the separator between its parts.
            boundsView.setValueText(cf.formatBbox(gc.boundingBox, " "))

            infoObjectCountView.setValueText(gc.objects.size.toString())
            infoPointsCountView.setValueText(gc.points.size.toString())
            infoPathCountView.setValueText(gc.paths.size.toString())
            infoPolygonCountView.setValueText(gc.polygons.size.toString())
            infoMultiPolygonCountView.setValueText(gc.multiPolygons.size.toString())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.frag_shape_info, container, false)

        val titleView = v.findViewById<TextView>(R.id.tv_title)
        val descriptionView = v.findViewById<TextView>(R.id.tv_desc)

        val centerView = v.findViewById<InlineLabelAndValueView>(R.id.info_center)
        val boundsView = v.findViewById<LabelAndValueView>(R.id.info_bbox)
        val infoCountObjectView = v.findViewById<InlineLabelAndValueView>(R.id.info_count_objects)
        val infoCountPointsView = v.findViewById<InlineLabelAndValueView>(R.id.info_count_points)
        val infoCountPathView = v.findViewById<InlineLabelAndValueView>(R.id.info_count_paths)
        val infoCountPolygonView = v.findViewById<InlineLabelAndValueView>(R.id.info_count_polygons)
        val infoCountMultiPolygonView = v.findViewById<InlineLabelAndValueView>(R.id.info_count_multipolygons)

        // The observers use viewLifecycleOwner, so they are removed when the view is destroyed and
        // registered again on the next onCreateView.
        viewModel.title.observe(viewLifecycleOwner) {
            setTitleText(titleView, it)
        }

        viewModel.description.observe(viewLifecycleOwner) {
            setOptionalText(descriptionView, it)
        }

        // The formatter is created once here and reused for every store update of this view.
        val cf = CoordFormatFactory.fromDefaultPreferences(requireContext())
        viewModel.geoObject.observe(viewLifecycleOwner) {
            updateInfo(
                centerView,
                cf,
                boundsView,
                infoCountObjectView,
                infoCountPointsView,
                infoCountPathView,
                infoCountPolygonView,
                infoCountMultiPolygonView,
                it
            )
        }

        return v
    }
}
