/*
 * Wizard page that takes a WMS capabilities URL, fetches the document off the main thread and
 * stores the URL and result in an activity-scoped WmsCapsViewModel that later wizard pages read.
 * The field is prefilled from the "lastSucCapsUrl" activity preference, which
 * WmsServiceInfoFragment writes. Any edit sets isNextEnabled to true and a successful fetch sets
 * it back to false. Each process call reports its outcome through the callback, and failures are
 * also shown in the error view.
 */
package wizard

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import app.geo.AppLog
import app.wms.CapabilitiesReader
import com.miberen.mapapp.R
import com.google.android.material.textfield.TextInputEditText
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Enter the URL to the capabilities document of the service.
 */
class WmsCapsInputFragment : WizardPageTabFragment() {

    override val titleRes: Int
        get() = titleResId

    override val hintRes: Int
        get() = nextButtonResId

    /**
     * Tied to isNextEnabled, so progress shows after the text is edited and stops once a fetch
     * succeeds.
     */
    override val showsProgress: Boolean
        get() = isNextEnabled

    /**
     * The capabilities document input element.
     */
    lateinit var etCaps: TextInputEditText

    /**
     * Element to show errors.
     */
    private lateinit var tvError: TextView

    /**
     * The title for the wizard
     */
    private var titleResId = R.string.wms_caps_title

    /**
     * The label for the next button.
     */
    private val nextButtonResId = R.string.wms_caps_next

    /**
     * Scoped to the activity, so WmsServiceInfoFragment gets this same instance and sees the
     * stored URL and capabilities.
     */
    private val wmsViewModel: WmsCapsViewModel by activityViewModels()


    override fun process(cb: (ProcessResult) -> Unit) {
        // Reads the text before launching, while still on the main thread.
        val capsUrl = etCaps.text.toString().trim()
        // Uses the view's lifecycle, so the coroutine is cancelled when the view is destroyed and
        // never touches tvError afterwards.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Only the fetch runs on the IO dispatcher; the code after it resumes on the main
                // dispatcher of lifecycleScope, where views can be updated.
                val capsInfo = withContext(Dispatchers.IO) {
                    val reader = CapabilitiesReader()
                    reader.fetchCapabilities(capsUrl)
                }
                if (capsInfo == null) {
                    tvError.text = "CapsInfo is null"
                    cb(ProcessResult(success = false))
                } else {
                    tvError.text = ""
                    // Both values are stored before the callback, so the next page can read them
                    // as soon as it is shown.
                    wmsViewModel.url = capsUrl
                    wmsViewModel.capsInfo = capsInfo

                    isNextEnabled = false
                    hideKeyboard(etCaps)
                    cb(ProcessResult(success = true))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.logError(e)
                tvError.text = buildErrorMessage(e)
                cb(ProcessResult(success = false))
            }
        }
    }

    /**
     * Builds an error message
     */
    private fun buildErrorMessage(e: Exception): String {
        // For a message "timeout" this builds the wms_caps_error text plus ": timeout"; with no
        // message, only the resource text is returned.
        val msg = e.localizedMessage ?: e.message
        val sb = StringBuilder(getString(R.string.wms_caps_error))
        if (msg != null) {
            sb.append(": $msg")
        }
        return sb.toString()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_wms_caps_input, container, false)
        etCaps = v.findViewById(R.id.et_caps)
        tvError = v.findViewById(R.id.tv_error)

        val lastUrl =
            activity?.getPreferences(Context.MODE_PRIVATE)?.getString("lastSucCapsUrl", null)
        // A missing or blank saved URL leaves the field empty.
        if (!lastUrl.isNullOrBlank()) {
            etCaps.setText(lastUrl.trim())
        }

        etCaps.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                isNextEnabled = true
            }
        })

        return v
    }

    /**
     * Hide the virtual keyboard.
     */
    private fun hideKeyboard(view: View) {
        val imm =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The keyboard is hidden only when an input method is active.
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
