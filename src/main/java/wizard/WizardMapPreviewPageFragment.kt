package wizard

/**
 * A wizard page with a map preview. The preview is set up in [updateUI], which runs each time the
 * page is shown; the page's button shows [titleRes2].
 */
abstract class WizardMapPreviewPageFragment : MapWizardPageFragment() {

    abstract val titleRes2: Int

    override val titleRes: Int
        get() = titleRes2

    override fun onShow() {
        updateUI()
    }
}
