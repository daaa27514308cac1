package wizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.MiberenWebUtils
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.NumberEditView
import com.google.android.material.textfield.TextInputEditText
import app.layers.LayerManager
import app.geo.titleCase

/**
 * The final wizard page where the layer name, the local cache name, the zoom range
 * and the overlay flag are set.
 */
class WmsLayerFragment : WizardPageTabFragment() {
    private val viewModel: WmsCapsViewModel by activityViewModels()

    /**
     * Returned by getTitleRes, so the page title comes from this string resource.
     */
    private var titleResId = R.string.title_layer_settings // The initial title

    private lateinit var layerNameInput: TextInputEditText
    private lateinit var localCacheNameInput: TextInputEditText
    private lateinit var zoomMinInput: NumberEditView
    private lateinit var zoomMaxInput: NumberEditView
    private lateinit var overlaySwitch: SwitchCompat

    /**
     * These bounds are shared by both zoom inputs. With these defaults the range is 0 to 20.
     */
    private var minZoom = 0
    private var maxZoom = 20

    override val titleRes: Int
        get() = titleResId

    /**
     * Validates the inputs and, if they are valid, stores the layer. The result tells
     * whether the wizard can be finished.
     */
    override fun process(result: (ProcessResult) -> Unit) {
        // The result stays a failure when the capabilities base URL, layer or settings are missing,
        // and no input error is shown then.
        var processResult = ProcessResult(false)
        val capsUrl = viewModel.capsInfo?.baseUrl
        val wmsLayer = viewModel.layer
        val cacheLayerSettings = viewModel.layerSettings
        if (capsUrl != null && wmsLayer != null && cacheLayerSettings != null) {
            val layerName = layerNameInput.text.toString()
            val cacheName = localCacheNameInput.text.toString()
            // && short-circuits, so the cache name is checked and its error refreshed only when
            // the layer name is valid.
            val capsChecked = if (validateLayerName(layerName) && validateLocalCacheName(cacheName)) {
                val ctx = requireContext()
                MiberenWebUtils.checkLayer(ctx, capsUrl, "wms")

                val layerFactory = LayerManager.LayerFactoryHolder.getInstance(ctx)
                // Settings and zoom values are written before the insert so the stored layer
                // carries them.
                with(cacheLayerSettings) {
                    label = layerName
                    lcName = cacheName
                    transparent = overlaySwitch.isChecked
                }
                // Inside apply, minZoom and maxZoom resolve to the layer's own properties when its
                // type declares them, ahead of this fragment's fields of the same name.
                wmsLayer.apply {
                    minZoom = zoomMinInput.value
                    maxZoom = zoomMaxInput.value
                    isOverlay = overlaySwitch.isChecked
                }
                // The inserted layer is the wizard's result, handed to the map when it finishes.
                viewModel.state = layerFactory.insertWmsLayer(ctx, wmsLayer, cacheLayerSettings)

                true
            } else {
                false
            }

            // Only a stored layer finishes the wizard.
            processResult = if (capsChecked) ProcessResult(true, wizardFinished = true) else ProcessResult(false)
        }
        // The callback runs exactly once on every path, including when nothing was stored.
        result(processResult)
    }

    override fun onShow() {
        val wmsLayer = viewModel.layer
        val capsInfo = viewModel.capsInfo

        // Each time the page is shown, both names are reset to defaults, replacing earlier edits.
        if (wmsLayer != null && capsInfo != null) {
            val layerName = defaultLayerName()
            layerNameInput.setText(layerName)
            localCacheNameInput.setText(layerName.titleCase(" -"))
        }
    }

    private fun defaultLayerName(): String {
        val capsInfo = viewModel.capsInfo
        return if (capsInfo == null) {
            getString(R.string.wms_layer)
        } else {
            val service = capsInfo.service
            var lName = service?.title
            // A missing or blank service title falls back to the generic layer name.
            if (lName == null || lName.isBlank()) {
                lName = getString(R.string.wms_layer)
            }
            lName
        }
    }

    /**
     * Check layer name value and if necessary apply an error to the input view.
     */
    private fun validateLayerName(layerName: String): Boolean {
        // Input made only of whitespace counts as empty.
        val ok = layerName.isNotBlank()
        layerNameInput.error = if (ok) {
            null
        } else {
            getString(R.string.error_value_required)
        }

        return ok
    }

    /**
     * Check local cache directory value and if necessary apply an error to the input view.
     */
    private fun validateLocalCacheName(cacheName: String): Boolean {
        val ok = cacheName.isNotBlank()
        localCacheNameInput.error = if (ok) {
            null
        } else {
            getString(R.string.error_value_required)
        }
        return ok
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_wms_layer, container, false)

        layerNameInput = view.findViewById(R.id.et_layer_name)
        localCacheNameInput = view.findViewById(R.id.et_cache_name)

        // Both zoom inputs are limited to the range minZoom..maxZoom
        zoomMinInput = view.findViewById<NumberEditView>(R.id.et_zoom_min).apply {
            minVal = minZoom
            maxVal = maxZoom
            value = minZoom
        }
        zoomMaxInput = view.findViewById<NumberEditView>(R.id.et_zoom_max).apply {
            minVal = minZoom
            maxVal = maxZoom
            value = maxZoom
        }

        // Keep the minimum zoom from exceeding the maximum zoom and vice versa
        zoomMinInput.valueChangedListener = object : NumberEditView.ValueChangedListener {
            override fun onValueChanged(newValue: Int) {
                // For example, setting the minimum to 5 makes 5 the lowest value the maximum input
                // accepts.
                zoomMaxInput.minVal = newValue
            }
        }
        zoomMaxInput.valueChangedListener = object : NumberEditView.ValueChangedListener {
            override fun onValueChanged(newValue: Int) {
                zoomMinInput.maxVal = newValue
            }
        }

        val switchText: TextView = view.findViewById(R.id.tv_switch_overlay)
        overlaySwitch = view.findViewById(R.id.switch_overlay)
        overlaySwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            updateSwitchText(switchText, buttonView, isChecked)
        }

        return view
    }

    private fun updateSwitchText(
        view: TextView,
        button: CompoundButton,
        checked: Boolean
    ) {
        view.setText(if (checked) R.string.switch_overlay_on else R.string.switch_overlay_off)
    }
}
