package wizard

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import java.lang.ref.WeakReference

/**
 * ViewPager2 adapter for the Wizard.
 * It stores references to the pages for later use.
 */
abstract class WizardPagerAdapter(fragment: Fragment) :
    FragmentStateAdapter(fragment) {

    /**
     * Weak references keep this map from holding pages the adapter has released. getPage then
     * returns null.
     */
    private val pages = mutableMapOf<Int, WeakReference<WizardPageTabFragment>>()

    /**
     * Get a fragment of the wizard.
     */
    fun getPage(position: Int): WizardPageTabFragment? = pages[position]?.get()

    /**
     * Register a page fragment, for later usage.
     */
    protected fun registerPage(position: Int, wizardPage: WizardPageTabFragment) {
        // Registering again at the same position replaces the earlier page.
        pages[position] = WeakReference(wizardPage)
    }

}
