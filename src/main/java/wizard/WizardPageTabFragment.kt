package wizard

import androidx.fragment.app.Fragment
import res.Strings

/**
 * A single page of a wizard.
 */
open class WizardPageTabFragment : Fragment() {

    private var weight = 1f

    open val done: Boolean = false

    open val titleRes: Int = Strings.proceed

    /**
     * -1 means no hint is shown.
     */
    open val hintRes: Int = -1

    open var nextEnabled = true

    open val userInputEnabled: Boolean = true

    open fun onShow() {
    }

    open fun process(cb: (result: ProcessResult) -> Unit) {
        // By default the page succeeds at once and the wizard moves on to the next page.
        cb(ProcessResult(true))
    }

    class ProcessResult(val success: Boolean, val proceedToNextPage: Boolean = true, val wizardFinished: Boolean = false)
}
