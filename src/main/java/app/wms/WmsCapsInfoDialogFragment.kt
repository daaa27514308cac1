/*
 * Shows metadata from a WMS capabilities document in a dialog. onCreateView binds the views, reads
 * the "hideServiceGroup", "hideNames", "layerId" and "capsUrl" arguments, and hides groups as they
 * ask. When a URL is given, it starts fetchCapsInfoAsync. That method reads the capabilities on
 * the IO dispatcher and fills the service and layer text views on the main thread, using
 * findServiceLayer to pick the layer. It then flips the ViewSwitcher to its second child.
 */
package app.wms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.geo.HtmlText
import com.miberen.mapapp.R
import com.miberen.mapapp.view.TitledGroupView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragment to show infos from the WMS Capabilities.
 *
 */
class WmsCapsInfoDialogFragment : DialogFragment() {

    /**
     * Flipped to child index 1 once the fetch ends, whether or not capabilities were returned.
     */
    private lateinit var viewSwitcher: ViewSwitcher

    private lateinit var groupService: TitledGroupView
    private lateinit var containerServiceName: View
    private lateinit var tvServiceName: TextView
    private lateinit var tvServiceTitle: TextView
    private lateinit var tvServiceAbstract: TextView
    private lateinit var tvServiceAccessConstraints: TextView
    private lateinit var tvServiceFees: TextView
    private lateinit var tvServiceContactMail: TextView

    private lateinit var groupLayer: TitledGroupView
    private lateinit var containerLayerName: View
    private lateinit var tvLayerName: TextView
    private lateinit var tvLayerTitle: TextView
    private lateinit var tvLayerAbstract: TextView
    private lateinit var tvLayerCRS: TextView

    /**
     * The layer id for which the metadata should be displayed.
     */
    private var layerId: String? = null

    /**
     * Set from the arguments in onCreateView; it only hides the name rows and does not affect what
     * is fetched.
     */
    private var hideNames = false
    /**
     * When true, the service group is hidden and its text views are also never filled after the
     * fetch.
     */
    private var hideServiceGroup = false

    private fun fetchCapsInfoAsync(url: String) {
        // Bound to the view lifecycle, so the coroutine is cancelled when the view is destroyed
        // and the lateinit views are not written afterwards.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val capsInfo: WmsCapabilities?

            capsInfo= withContext(Dispatchers.IO) {
                // Network access and parsing stay off the main thread; only the result comes back
                // to the Main dispatcher.
                CapabilitiesReader().fetchCapabilities(url)
            }

            // On a null result nothing is filled or hidden, so the layout's own contents stay
            // visible after the flip.
            if (capsInfo != null) {
                if (!hideServiceGroup) {
                    capsInfo.service?.let {
                        setTextValue(tvServiceName, it.name)
                        setTextValue(tvServiceTitle, it.title)
                        setTextValue(tvServiceAbstract, it.abstractText, true)
                        setTextValue(tvServiceAccessConstraints, it.accessConstraints, true)
                        setTextValue(tvServiceFees, it.fees, true)
                        setTextValue(tvServiceContactMail, it.contactMail, true)
                    }
                }

                // A null result here covers both a missing capability section and a missing layer.
                val layer = findServiceLayer(capsInfo, layerId)
                if (layer != null) {
                    setTextValue(tvLayerName, layer.name)
                    setTextValue(tvLayerTitle, layer.title)
                    setTextValue(tvLayerAbstract, layer.abstractText, true)
                    setTextValue(tvLayerCRS, layer.joinCrsCodes())
                } else {
                    // Hides the whole layer group rather than showing placeholder values for each
                    // field.
                    groupLayer.visibility = View.GONE
                }
            }

            // Runs on both success and failure, so the switcher always leaves its first child once
            // fetching ends.
            viewSwitcher.displayedChild = 1
        }
    }

    /**
     * Tries to find the layer based on the layer id, falls back to the default layer.
     *
     * @param capsInfo The capabilities.
     * @param layerId The layer id.
     * @return The layer or null.
     */
    private fun findServiceLayer(capsInfo: WmsCapabilities, layerId: String?): WmsCapabilities.Capability.Layer? {
        // Without a capability section there is no layer to show, and the caller hides the layer
        // group.
        val capability = capsInfo.capability ?: return null
        return if (layerId != null) {
            // For example, a layerId that findLayer cannot match falls back to the top-level
            // capability.layer instead of giving null.
            capability.findLayer(layerId) ?: capability.layer
        } else {
            capability.layer
        }
    }

    private fun setTextValue(view: TextView, s: String?, supportHTML: Boolean = false) {
        // Passes the R.string.null_value text as the default for a null value; supportHTML is true
        // only for free-text fields such as abstracts, constraints, fees and contact mail.
        HtmlText.instance.setTextOrDefault(view, s, getString(R.string.null_value), supportHTML)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.wms_caps_info, container, false)

        viewSwitcher = view.findViewById(R.id.viewswitcher)

        groupService = view.findViewById(R.id.group_service)
        containerServiceName = view.findViewById(R.id.container_service_name)
        tvServiceName = view.findViewById(R.id.tv_service_name)
        tvServiceTitle = view.findViewById(R.id.tv_service_title)
        tvServiceAbstract = view.findViewById(R.id.tv_service_abstract)
        tvServiceAccessConstraints = view.findViewById(R.id.tv_service_constraints)
        tvServiceFees = view.findViewById(R.id.tv_service_fees)
        tvServiceContactMail = view.findViewById(R.id.tv_service_contact_mail)

        groupLayer = view.findViewById(R.id.group_layer)
        containerLayerName = view.findViewById(R.id.container_layer_name)
        tvLayerName = view.findViewById(R.id.tv_layer_name)
        tvLayerTitle = view.findViewById(R.id.tv_layer_title)
        tvLayerAbstract = view.findViewById(R.id.tv_layer_abstract)
        tvLayerCRS = view.findViewById(R.id.tv_layer_crs)

        // Without an arguments bundle nothing is hidden, layerId stays null and no fetch starts.
        arguments?.let {
            hideServiceGroup = it.getBoolean("hideServiceGroup", false)
            if (hideServiceGroup) {
                groupService.visibility = View.GONE
            }

            hideNames = it.getBoolean("hideNames", false)
            if (hideNames) {
                containerServiceName.visibility = View.GONE
                containerLayerName.visibility = View.GONE
            }

            layerId = it.getString("layerId")

            val capsUrl = it.getString("capsUrl")
            // Without "capsUrl" no fetch runs, so the switcher is never flipped and stays on its
            // first child.
            if (capsUrl != null) {
                fetchCapsInfoAsync(capsUrl)
            }
        }

        return view
    }

    companion object {
    }
}
