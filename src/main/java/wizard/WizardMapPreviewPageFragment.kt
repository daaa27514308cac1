package wizard

import com.miberen.mapapp.TileMapPreviewFragment

/**
 * A wizard page with a map preview. The preview is set up in [updateUI], which runs each time the
 * page is shown; the page's button shows [titleRes2].
 */
abstract class WizardMapPreviewPageFragment : MapWizardPageFragment() {

    /**
     * The preview map; subclasses assign it when their view is created.
     */
    protected var mapFragment: TileMapPreviewFragment
        get() = mapFrag
        set(value) {
            mapFrag = value
        }

    abstract val titleRes2: Int

    override val titleRes: Int
        get() = titleRes2

    override fun onShow() {
        updateUI()
    }
}
