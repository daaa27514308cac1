/*
 * Runs a two-page wizard step (a tile server URL page and a custom layer page) and adds an
 * overflow menu item that offers a list of known tile servers. Tapping the item reuses the list
 * cached in the shared CustomLayerViewModel, or fetches it over the network while a progress
 * dialog is shown in the child fragment manager. The fetched JSON is parsed into LayerEntry
 * objects, cached in the view model and offered by name in a picker dialog. The fragment builds no
 * layer result of its own.
 */
package wizard

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.MiberenWebUtils
import com.miberen.mapapp.ErrorListener
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.ProgressDialogFragment
import app.dialog.AlertDialogFragment
import app.dialog.ItemPickerDialog
import app.layers.LayerManager
import org.json.JSONException
import app.geo.DialogHelper
import app.geo.JsonUtils
import app.geo.NetworkUtils
import app.geo.AppLog.logError
import wizard.AddTiledOnlineLayerFragment.LayerEntry

class MapSourcesFragment : AbstractWizardFragment<MapSourcesFragment.MapSourcesPagerAdapter>() {
    private val viewModel: CustomLayerViewModel by activityViewModels()

    override fun createAdapter(fragment: Fragment): MapSourcesPagerAdapter {
        return MapSourcesPagerAdapter(fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the options menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The item id 1 must match the findItem lookup in onPrepareOptionsMenu and the branch in
        // onOptionsItemSelected.
        val miLoadFromServer = menu.add(0, 1, 0, R.string.load_from_server)
        miLoadFromServer.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val miLoadFromServer = menu.findItem(1)
        // The item shows only on page 0, the URL input page; the safe call covers a menu where the
        // item is absent.
        miLoadFromServer?.isVisible = viewPager.currentItem == 0
    }

    override fun buildResult(): LayerManager.LayerInfo? = null

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                loadOrShowServers()
                true
            }

            3 -> {
                viewModel.baseUrl = "Test, 123"
                true
            }

            4 -> {
                val dlg = AlertDialogFragment()
                dlg.arguments = Bundle().apply {
                    putString("msg", viewModel.toString())
                }
                DialogHelper.showInParent(this, dlg)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only the first call goes to the network; later calls reuse the list that showServerSelection
     * stored in the view model.
     */
    private fun loadOrShowServers() {
        val suggestions = viewModel.suggestions
        if (suggestions == null) {
            fetchServerList()
        } else {
            showServerSelection(suggestions)
        }
    }

    private fun hideProgressFragment() {
        val fm = childFragmentManager
        val frag = fm.findFragmentByTag(FRAG_TAG_PRG)
        if (frag != null) {
            // Allowing state loss lets this run from the network callbacks even after the
            // fragment's state has been saved, where a plain commit would throw.
            fm.beginTransaction().remove(frag).commitAllowingStateLoss()
        }
    }

    private fun fetchServerList() {
        // When the fragment is detached, nothing is fetched and no message is shown.
        val ctx = context ?: return

        if (!NetworkUtils.isOnline(ctx)) {
            Toast.makeText(ctx, R.string.network_not_available, Toast.LENGTH_LONG).show()
            return
        }

        val dlg = ProgressDialogFragment()
        dlg.arguments = Bundle().apply {
            putBoolean("prg_ind", true)
            putString("msg", getString(R.string.loading_server_list))
        }

        // The tag is what hideProgressFragment uses to find and remove this dialog.
        DialogHelper.showOrAdd(childFragmentManager, dlg, true, FRAG_TAG_PRG)

        MiberenWebUtils.fetchAsyncFromTC(ctx, MiberenWebUtils.getSearchUrl(ctx), { resp ->
            hideProgressFragment()

            val layers = ArrayList<LayerEntry>()
            // A missing name, baseUrl, cachingAllowed, imgExt or urlScheme key throws and drops
            // the whole list, so no picker appears and a toast shows instead.
            try {
                val arr = resp.getJSONArray("result")
                val len = arr.length()
                for (i in 0 until len) {
                    val jo = arr.getJSONObject(i)
                    val le = LayerEntry()
                    le.name = jo.getString("name")
                    le.baseUrl = jo.getString("baseUrl")
                    // Optional keys fall back to defaults: an entry without urlSuffix, minz or
                    // termsOfUseHref gets "", 0 and null.
                    le.urlSuffix = if (jo.has("urlSuffix")) jo.getString("urlSuffix") else ""
                    le.cachingAllowed = jo.getBoolean("cachingAllowed")
                    le.minZoom = if (jo.has("minz")) jo.getInt("minz") else 0
                    le.maxZoom = JsonUtils.getIntByAnyKey(jo, "maxz", "maxZoomLevel")
                    le.imgExt = jo.getString("imgExt")
                    le.termsHref =
                        if (jo.has("termsOfUseHref")) jo.getString("termsOfUseHref") else null
                    le.setUrlScheme(jo.getString("urlScheme"))
                    layers.add(le)
                }
                showServerSelection(layers)
            } catch (e: JSONException) {
                logError(e)
                Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }

        }, object : ErrorListener {
            override fun onError(errorCode: ErrorListener.ErrorCode, message: String?) {
                hideProgressFragment()

                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showServerSelection(layers: ArrayList<LayerEntry>) {
        // Caching here means the next menu tap shows the same list without fetching it again.
        viewModel.suggestions = layers

        val dlg = ItemPickerDialog()
        val b = Bundle()
        // The picker receives action code 1 and the names under the key "slct.arr".
        b.putInt("action", 1)

        val strArr = ArrayList<String>()
        for (le in layers) {
            // Entries whose name is null are left out, so picker positions match list positions
            // only when every entry has a name.
            le.name?.apply { strArr.add(this) }
        }
        b.putStringArray("slct.arr", strArr.toTypedArray())
        dlg.arguments = b
        DialogHelper.showInParent(this, dlg)
    }

    class MapSourcesPagerAdapter(fragment: Fragment) : WizardPagerAdapter(fragment) {
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            // Page 0 is the URL input page that the menu visibility check depends on.
            val f = if (position == 0) {
                TileServerUrlInputFragment()
            } else {
                CustomLayerFragment()
            }
            // Register the page under its position.
            registerPage(position, f)
            return f
        }
    }

    companion object {
        private const val FRAG_TAG_PRG = "pgrFrag"
    }
}
