/*
 * Wizard page that shows the service metadata of the capabilities held in the shared
 * WmsCapsViewModel. On each show, it checks whether the capabilities contain usable CRS codes. If
 * there are none, it shows a warning, changes the title to the platform cancel string, turns off
 * user input, and asks the parent wizard to refresh its controls. Processing then fails. Otherwise
 * processing saves the URL as "lastSucCapsUrl", which WmsCapsInputFragment uses to prefill its
 * field.
 */
package wizard

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import app.geo.HtmlText
import com.miberen.mapapp.R

/**
 * Display service metadata WMS Capabilities Document.
 */
class WmsServiceInfoFragment : WizardPageTabFragment() {

    override val titleRes: Int
        get() = if (projectionUnsupported) android.R.string.cancel else R.string.wms_service_info_title

    override val isUserInputEnabled: Boolean
        get() = !projectionUnsupported

    private lateinit var tvServiceName: TextView
    private lateinit var tvServiceTitle: TextView
    private lateinit var tvServiceAbstract: TextView
    private lateinit var tvServiceConstraints: TextView
    private lateinit var tvServiceFees: TextView
    private lateinit var tvServiceContact: TextView
    private lateinit var tvNoSupportedProjection: TextView

    // If the loaded capabilities document has no supported projection
    private var projectionUnsupported: Boolean = false

    private var labelScale: Float = 1f
    private var textSize: Float = 12f

    private val wmsViewModel: WmsCapsViewModel by activityViewModels()

    override fun process(cb: (ProcessResult) -> Unit) {
        cb(
            if (projectionUnsupported) {
                // Returns a failed result and leaves the saved preference unchanged, so an
                // unusable URL is never prefilled.
                ProcessResult(false, false, true)
            } else {
                // Saved only when this page succeeds, so the prefill holds the last URL whose
                // capabilities had usable CRS codes.
                activity?.getPreferences(Context.MODE_PRIVATE)?.edit()
                    ?.putString("lastSucCapsUrl", wmsViewModel.url)?.apply()
                ProcessResult(true)
            }
        )
    }

    override fun onShow() {
        // Returns before any checks when no capabilities are stored, so the flag and the views
        // keep their previous state.
        val capsInfo = wmsViewModel.capsInfo ?: return
        // The parent is told to refresh only when the flag actually changes. The cast throws if
        // the parent fragment is not an AbstractWizardFragment.
        if (!wmsViewModel.hasLayers()) {
            tvNoSupportedProjection.visibility = View.VISIBLE
            projectionUnsupported = true
            (parentFragment as AbstractWizardFragment<*>).updateControls(this)
        } else if (projectionUnsupported) {
            tvNoSupportedProjection.visibility = View.GONE
            projectionUnsupported = false
            (parentFragment as AbstractWizardFragment<*>).updateControls(this)
        }
        // Missing fields show the null_value text. If the service section is null, the views keep
        // their earlier text.
        val noVal = getString(R.string.null_value)
        capsInfo.service?.also { srv ->
            HtmlText.also {
                it.setTextOrDefault(tvServiceName, srv.name, noVal)
                it.setTextOrDefault(tvServiceTitle, srv.title, noVal)
                it.setTextOrDefault(tvServiceAbstract, srv.abstractText, noVal)
                it.setTextOrDefault(tvServiceConstraints, srv.accessConstraints, noVal)
                it.setTextOrDefault(tvServiceFees, srv.fees, noVal)
                it.setTextOrDefault(tvServiceContact, srv.contactMail, noVal)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_wms_service_info, container, false)

        tvServiceName = v.findViewById(R.id.tv_service_name)
        tvServiceTitle = v.findViewById(R.id.tv_service_title)
        tvServiceAbstract = v.findViewById(R.id.tv_service_abstract)
        tvServiceConstraints = v.findViewById(R.id.tv_service_constraints)
        tvServiceFees = v.findViewById(R.id.tv_service_fees)
        tvServiceContact = v.findViewById(R.id.tv_service_contact_mail)
        tvNoSupportedProjection = v.findViewById(R.id.tvNoSupportedPorjection)

        textSize = resources.getDimension(R.dimen.wizard_text_size)

        return v
    }
}
