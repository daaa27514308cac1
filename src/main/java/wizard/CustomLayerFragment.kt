/*
 * Collects and checks the form for a custom tiled layer, then asks the shared view model to create
 * that layer. The fragment inflates a data-bound form tied to an activity-scoped
 * CustomLayerViewModel, so the field values live in the view model rather than in the views. The
 * wizard calls process, which runs validateInput before anything is created and calls addLayer
 * only after validation passes. A bounding box picked in a map dialog comes back through the
 * "reqBBox" fragment result and is shown as text in bboxView.
 */
package wizard

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import app.geo.DialogHelper
import app.geo.setErrorIfEmpty
import app.track.BoundingBox
import app.ui.binding.FormBinding
import com.miberen.mapapp.R
import com.miberen.mapapp.SpecifyBBoxOnMapDialogFragment
import com.miberen.mapapp.MiberenWebUtils as WebUtils

/**
 * Defines a new layer via custom urls.
 */
class CustomLayerFragment : WizardPageTabFragment() {

    companion object {}

    /**
     * Scoped to the host activity, so every wizard page that requests this type gets the same
     * instance and the same form state.
     */
    private val viewModel: CustomLayerViewModel by activityViewModels()

    private lateinit var layerNameEdit: EditText
    private lateinit var cacheNameEdit: EditText
    private lateinit var bboxView: TextView
    private lateinit var termsCheckBox: CheckBox

    /**
     * Evaluated on every read, so the title follows the current canCreateLayer result of the view
     * model.
     */
    override val titleRes: Int
        get() = if (viewModel.canCreateLayer()) {
            R.string.o
        } else {
            R.string.m4
        }

    override fun process(cb: (ProcessResult) -> Unit) {
        if (!validateInput()) {
            cb(ProcessResult(proceedToNextPage = false))
        } else {
            // When the view model cannot create a layer, or addLayer returns false, the method
            // returns without calling cb.
            if (!viewModel.canCreateLayer()) return

            // Skipped when the fragment has no context; addLayer below still runs in that case.
            context?.let { WebUtils.checkLayer(it, viewModel.baseUrl, "ts") }

            if (!viewModel.addLayer(requireContext())) return

            cb(
                ProcessResult(
                    proceedToNextPage = true,
                    wizardFinished = true,
                )
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FormBinding.inflate(inflater, container, false)
        val root = binding.root
        // Binds the form's fields to the view model's bindable properties, whose setters notify
        // the layout on change.
        binding.setViewModel(viewModel)

        layerNameEdit = root.findViewById(R.id.i2)
        cacheNameEdit = root.findViewById(R.id.k2)
        bboxView = root.findViewById(R.id.p7)
        bboxView.setOnClickListener { openBBoxPicker(it) }

        termsCheckBox = root.findViewById(R.id.V0)
        // Makes the HTML link in the checkbox text (built by termsText) clickable.
        termsCheckBox.movementMethod = LinkMovementMethod.getInstance()

        // The key matches the "reqKey" argument passed in openBBoxPicker; a missing bbox leaves
        // the shown text unchanged.
        setFragmentResultListener("reqBBox") { requestKey, result ->
            if (requestKey == "reqBBox") {
                val bbox = result.getParcelable<BoundingBox>("bbox")
                if (bbox != null) {
                    bboxView.text = bbox.toString()
                }
            }
        }

        return root
    }

    private fun openBBoxPicker(view: View) {
        val dialog = SpecifyBBoxOnMapDialogFragment().apply {
            arguments = Bundle().apply {
                putString("reqKey", "reqBBox")
            }
        }

        DialogHelper.showInParent(this, dialog)
    }

    /**
     * Stops at the first failing check and marks only that field: layer name first, then cache
     * name and cache-file existence when cachable, then terms acceptance. setErrorIfEmpty is
     * treated as returning true when it flagged an empty field.
     */
    private fun validateInput(): Boolean {
        if (layerNameEdit.setErrorIfEmpty(getString(R.string.S1), requestFocus = true)) return false

        if (viewModel.cachable) {
            if (cacheNameEdit.setErrorIfEmpty(getString(R.string.S1), requestFocus = true)) return false

            val ctx = requireContext()
            // An existing cache file with the same local name blocks creation; the error shows
            // that file's absolute path.
            if (viewModel.hasLocalCache(ctx)) {
                cacheNameEdit.error =
                    getString(R.string.f, viewModel.getLocalCacheFile(ctx).absolutePath)
                return false
            }
        }

        if (viewModel.termsVisible) {
            if (!viewModel.termsAccepted) {
                termsCheckBox.error = getString(R.string.u5)
                termsCheckBox.requestFocus()
                return false
            } else {
                // Clears an error left from an earlier attempt once the terms are accepted.
                termsCheckBox.error = null
            }
        }

        return true
    }
}
