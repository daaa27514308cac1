/*
 * Runs a multi-page wizard in a ViewPager2 whose pages come from the subclass's adapter. The
 * proceed button, or a one-step forward swipe, hands a page to processPage, which calls the page's
 * asynchronous process and reacts to the returned result. The busy flag is shared between
 * processPage and the page-change callback, so a page change made while processing does not
 * process a page again. When a page reports the wizard finished, buildResult supplies the layer
 * that is dispatched before the activity closes. onCreateView must run first, because it sets
 * every lateinit view and the adapter.
 */
package wizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.layers.LayerManager
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.R

/**
 * Base [Fragment] of a wizard showing its pages in a [ViewPager2].
 *
 * @param T the [WizardPagerAdapter]
 */
abstract class AbstractWizardFragment<T : WizardPagerAdapter> : Fragment() {

    /**
     * Created once by createAdapter in onCreateView; page lookups and the page count both read
     * from it.
     */
    protected lateinit var wizardPageAdapter: T

    /**
     * Made visible while a page with showsProgress is processed, and hidden again after any result
     * that does not finish the wizard.
     */
    private lateinit var progressRootView: View

    protected lateinit var viewPager: ViewPager2

    private lateinit var tvPosition: TextView
    private lateinit var tvPageHint: TextView
    private lateinit var btProceed: Button

    /**
     * The previously selected position; onPageSelected compares it with the new one to detect a
     * single forward swipe.
     */
    private var lastPosition = 0

    /**
     * Set when processPage starts and cleared when the page's callback returns; while it is true,
     * page changes process nothing.
     */
    protected var busy = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frag_wizard, container, false)

        progressRootView = view.findViewById(R.id.pgr_root)

        viewPager = view.findViewById(R.id.viewpager)
        viewPager.offscreenPageLimit = 3
        wizardPageAdapter = createAdapter(this)
        viewPager.adapter = wizardPageAdapter
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                activity?.invalidateOptionsMenu()

                // swiping forward processes the page that was left
                if (!busy && position == lastPosition + 1) {
                    // Only the page just left is processed, and only if its isNextEnabled is true:
                    // a swipe from 2 to 3 processes page 2, while a jump from 1 to 3 processes
                    // nothing.
                    val page = getPage(lastPosition) as WizardPageTabFragment
                    if (page.isNextEnabled) {
                        processPage(lastPosition)
                    }
                }

                // If no page exists at the current item, lastPosition is left unchanged.
                val page = getPage(viewPager.currentItem) ?: return
                updatePositionText()
                updateControls(page)

                // A page can lock swiping by overriding isUserInputEnabled.
                viewPager.isUserInputEnabled = page.isUserInputEnabled

                lastPosition = position
            }
        })

        tvPosition = view.findViewById(R.id.tv_position)
        tvPageHint = view.findViewById(R.id.tv_page_hint)

        btProceed = view.findViewById(R.id.bt_process)
        btProceed.setOnClickListener { processCurrentPage() }

        return view
    }

    protected fun getPage(index: Int): WizardPageTabFragment? {
        return wizardPageAdapter.getPage(index)
    }

    /**
     * Shows the number of the current page and the page count.
     */
    protected fun updatePositionText() {
        // Shown one-based, so index 0 of 4 pages reads "1 / 4".
        tvPosition.text = "${viewPager.currentItem + 1} / ${wizardPageAdapter.itemCount}"
    }

    private fun processCurrentPage() {
        processPage(viewPager.currentItem)
    }

    private fun processPage(index: Int) {
        // An index beyond the last page is ignored.
        if (index >= wizardPageAdapter.itemCount) {
            return
        }

        val page = getPage(index) as WizardPageTabFragment
        // The progress view is shown only for pages that ask for it.
        val showProgress = page.showsProgress
        if (showProgress) {
            progressRootView.visibility = View.VISIBLE
        }

        // Disabled so that no second run can start before the page's callback answers.
        btProceed.isEnabled = false

        busy = true

        // The callback may run later, so every UI change that follows processing happens inside
        // it.
        page.process { result ->
            if (result.wizardFinished) {

                // If the layer is not null, it is wrapped by the factory and dispatched through
                // BaseMapActivity; a null layer finishes the activity without dispatching.
                val layer = buildResult()
                if (layer != null) {
                    BaseMapActivity.dispatch(com.miberen.mapapp.TileMapActivity.LayerInfo.factory.create(requireContext(), layer))
                }

                activity?.finish()
            } else {
                btProceed.isEnabled = true

                if (result.success) {
                    if (result.proceedToNextPage) {
                        // While busy is still true, the page-change callback triggered here does
                        // not process the page again.
                        viewPager.currentItem = index + 1
                        (getPage(index + 1) as WizardPageTabFragment).onShow()
                    } else {
                        btProceed.isEnabled = true
                        busy = false
                        updateControls(page)
                    }
                } else {
                    btProceed.isEnabled = true
                    busy = false
                    updateControls(page)
                }

                // Runs for every outcome that does not finish the wizard.
                if (showProgress) {
                    progressRootView.visibility = View.GONE
                }
            }

            busy = false
        }
    }

    /**
     * The button label comes from titleRes; the hint is cleared when hintRes is -1, its default.
     */
    fun updateControls(page: WizardPageTabFragment) {
        btProceed.setText(page.titleRes)
        val hintRes = page.hintRes
        if (hintRes != -1) {
            tvPageHint.setText(hintRes)
        } else {
            tvPageHint.text = ""
        }
    }

    /**
     * Called once from onCreateView with this fragment.
     */
    abstract fun createAdapter(fragment: Fragment): T

    /**
     * After all steps/pages have been processed, the [LayerManager.LayerInfo] will be built using this method.
     * @return the [LayerManager.LayerInfo] or null if it failed.
     */
    protected abstract fun buildResult(): LayerManager.LayerInfo?

    fun getCurrentPage(): WizardPageTabFragment? {
        return wizardPageAdapter.getPage(viewPager.currentItem)
    }

    /**
     * Go back to the previous page, if there is any before the current page.
     *
     * @return true, if we went back, false otherwise.
     */
    fun goToPreviousPage(): Boolean {
        // Returning false on the first page lets the caller handle back navigation itself.
        if (viewPager.currentItem == 0) {
            return false
        }

        val index = viewPager.currentItem - 1
        viewPager.currentItem = index
        // Returns false if no page exists, although the pager has already moved.
        val page = getPage(index) ?: return false
        updatePositionText()
        updateControls(page)

        return true
    }

    /**
     * Does the same as pressing the proceed button.
     */
    fun proceed() {
        processCurrentPage()
    }
}
