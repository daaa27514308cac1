package wizard

import androidx.fragment.app.Fragment
import com.miberen.mapapp.R

/**
 * A single page of a wizard.
 */
open class WizardPageTabFragment : Fragment() {

    private var weight = 1f

    open val showsProgress: Boolean = false

    open val titleRes: Int = R.string.proceed

    /**
     * -1 means no hint is shown.
     */
    open val hintRes: Int = -1

    open var isNextEnabled = true

    open val isUserInputEnabled: Boolean = true

    open fun onShow() {
    }

    /**
     * Shows the page's current state in its views.
     */
    open fun updateUI() {
    }

    open fun process(cb: (result: ProcessResult) -> Unit) {
        // By default the page succeeds at once and the wizard moves on to the next page.
        cb(ProcessResult(true))
    }

    class ProcessResult(val success: Boolean = true, val proceedToNextPage: Boolean = true, val wizardFinished: Boolean = false)
}
