/*
 * A four-page wizard for setting up a WMS layer, whose pages are created by the nested adapter and
 * registered by position so the fragment can reach them later. Shared state lives in an
 * activity-scoped view model, which supplies both the wizard result and the layer settings shown
 * in a dialog. Options menu items with ids 1 to 3 are tied to pages 0, 2 and 3, and their
 * visibility is recomputed from the pager's current page.
 */
package wizard

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.dialog.LabeledValueDialog
import app.dialog.WMSServerSuggestionsDialogFragment
import app.geo.DialogHelper
import app.layers.LayerManager
import com.miberen.mapapp.R
import org.json.JSONObject

class WmsWizardFragment : AbstractWizardFragment<WmsWizardFragment.WmsPagerAdapter>() {

    /**
     * Scoped to the activity, so pages that also use activityViewModels share this instance and
     * its state across page changes.
     */
    private val viewModel: WmsCapsViewModel by activityViewModels()

    override fun createAdapter(fragment: Fragment): WmsPagerAdapter {
        return WmsPagerAdapter(fragment)
    }

    /**
     * Only acts while page 0 is shown; on any other page the URL is ignored. The cast relies on
     * the adapter placing a WmsCapsInputFragment at position 0.
     */
    fun setWmsUrl(wmsUrl: String) {
        val pos = viewPager.currentItem
        if (pos == 0) {
            val f = getPage(pos) as WmsCapsInputFragment
            f.etCaps.setText(wmsUrl)
        }
    }

    /**
     * Returns the view model's state unchanged, so the result is null whenever that state is null.
     */
    override fun buildResult(): LayerManager.LayerInfo? {
        return viewModel.state
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Only item 1 is added here; items 2 and 3 are looked up with safe calls below, so they
        // are skipped when absent.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.wms_server_suggestions)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        menu.findItem(1)?.let {
            it.isVisible = viewPager.currentItem == 0
        }
        menu.findItem(2)?.let {
            it.isVisible = viewPager.currentItem == 2
        }
        menu.findItem(3)?.let {
            it.isVisible = viewPager.currentItem == 3
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // server suggestions
            1 -> {
                val dlg = WMSServerSuggestionsDialogFragment()
                DialogHelper.showInParent(this, dlg)
                return true
            }

            // raw content of the layer selection page
            2 -> {
                val f = wizardPageAdapter.getPage(2) as WmsLayersFragment
                val dlg = LabeledValueDialog()
                dlg.arguments = LabeledValueDialog.toBundle(f.toJson())
                DialogHelper.showInParent(this, dlg)
                return true
            }

            // current layer settings
            3 -> {
                // With no layer settings yet, no dialog appears, but the click is still reported
                // as handled.
                viewModel.layerSettings?.let {
                    val dlg = LabeledValueDialog()
                    dlg.arguments = LabeledValueDialog.toBundle(JSONObject(it.toJson()))
                    DialogHelper.showInParent(this, dlg)
                }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    class WmsPagerAdapter(fragment: Fragment) : wizard.WizardPagerAdapter(fragment) {

        override fun getItemCount(): Int = 4

        /**
         * Positions 0 to 2 map to fixed page types; any other position, which is 3 given the item
         * count of 4, yields a WmsLayerFragment.
         */
        override fun createFragment(position: Int): Fragment {
            val f = when (position) {
                0 -> WmsCapsInputFragment()
                1 -> WmsServiceInfoFragment()
                2 -> WmsLayersFragment()
                else -> WmsLayerFragment()
            }

            // Registering by position is what lets getPage and the menu handlers cast the page
            // found at a known index.
            registerPage(position, f)
            return f
        }
    }

    companion object
}
