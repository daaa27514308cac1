/*
 * Shows a dialog listing the ways to add a map, built in code from the feature flags of a
 * FeatureProvider. buildSections asks the provider which flags are available and produces up to
 * two sections of entries, each carrying a payload. onCreateView turns every section into a
 * labelled vertical group of buttons. A click runs onOptionClicked, which checks the flag again
 * and then shows a restriction dialog, requests an upgrade, starts an activity or hands a request
 * code to the import launcher. The provider is created lazily, so the fragment must be attached to
 * an activity before it is used.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.miberen.mapapp.view.LabeledLinearLayout
import com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity2
import com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2

import app.geo.MapImportLauncher

import kotlin.reflect.KClass

/**
 * Dialog offering the ways to add a map, grouped into sections.
 */
class SettingsFragment : DialogFragment() {

    companion object

    /**
     * Holds either the KClass of an activity to start or an Int request code, the two kinds that
     * onOptionClicked acts on.
     */
    class Payload<T>(val value: T)

    private open class MenuEntry(val label: String) {
        var payload: Payload<*>? = null
    }

    /**
     * feature is the flag checked again when the entry is clicked.
     */
    private class FeatureEntry(label: String, val feature: Int) : MenuEntry(label)

    private class SectionEntry(label: String) : MenuEntry(label) {

        /**
         * Items keep insertion order, which becomes the button order inside the section.
         */
        val items = ArrayList<FeatureEntry>()
    }

    /**
     * Deferred because requireActivity throws until the fragment is attached; the first read of
     * manager creates the provider through the activity's specifics.
     */
    private val lazyManager: Lazy<FeatureProvider> = lazy {
        val activity = requireActivity()
        ActivityHelper.getSpecifics(activity).createTileSource(activity.application)
    }

    private val manager by lazyManager

    private fun buildSections(ctx: Context): List<SectionEntry> {
        val result = mutableListOf<SectionEntry>()
        val specifics = ActivityHelper.getSpecifics(activity)
        specifics.extras
        // These flags count as available when enabled or purchased, while Mapsforge below uses
        // hasFeature only, so a purchase alone does not show it.
        val hasRaster = hasFeatureAvailable(2)
        val hasLocalMap = hasFeatureAvailable(4)
        val hasGarmin = hasFeatureAvailable(16)
        val hasWMS = hasFeatureAvailable(8)
        val hasOzi = hasFeatureAvailable(64)
        val hasGeoPdf = hasFeatureAvailable(4096)
        val hasGeoTiff = hasFeatureAvailable(16384)
        val hasRasterMap = hasFeatureAvailable(1024)
        val hasTileServer = hasFeatureAvailable(1)
        val hasMbTiles = hasFeatureAvailable(2048)

        // Mapsforge also needs the layer class to be found, so the vector section can be missing
        // even when flag 32 is set.
        val hasMapsforge = hasFeature(32) &&
                specifics.findLayerClass("tc.mpsfrg") != null

        // The raster section is built only if one of these six flags holds; the WMS, GeoPDF and
        // GeoTIFF entries are added only inside it, so they also depend on one of these six.
        if (hasRaster || hasLocalMap || hasOzi || hasRasterMap || hasMbTiles || hasTileServer) {
            val sectionEntry = SectionEntry(ctx.getString(R.string.raster))

            if (hasLocalMap) {
                sectionEntry.items.add(FeatureEntry(getString(R.string.add_local_map), 4)
                    .apply {
                        payload = Payload(AddLocalCacheLayerFragmentActivity::class)
                    })
            }
            if (hasMbTiles) {
                sectionEntry.items.add(FeatureEntry("MBTiles", 2048)
                    .apply {
                        // An Int payload is a request code; clicking this entry passes 4716 to
                        // MapImportLauncher.pickByRequestCode and then dismisses the dialog.
                        payload = Payload(4716)
                    })
            }
            if (hasOzi) {
                sectionEntry.items.add(FeatureEntry(getString(R.string.add_ozi_map), 64)
                    .apply {
                        payload = Payload(4700)
                    })
            }
            if (hasGeoPdf) {
                sectionEntry.items.add(FeatureEntry(getString(R.string.format_name_geopdf), 4096)
                    .apply {
                        payload = Payload(4717)
                    })
            }
            if (hasGeoTiff) {
                sectionEntry.items.add(FeatureEntry(getString(R.string.format_name_gtiff), 16384)
                    .apply {
                        payload = Payload(4718)
                    })
            }

            if (hasRasterMap) {
                sectionEntry.items.add(FeatureEntry(getString(R.string.add_raster_map), 1024)
                    .apply {
                        payload = Payload(4711)
                    })
            }

            if (hasTileServer) {
                sectionEntry.items.add(FeatureEntry(getString(R.string.tile_server), 1)
                    .apply {
                        payload = Payload(AddTiledOnlineLayerFragmentActivity2::class)
                    })
            }

            if (hasWMS) {
                sectionEntry.items.add(FeatureEntry(getString(R.string.add_wms_layer), 8)
                    .apply {
                        payload = Payload(AddWMSLayerFragmentActivity2::class)
                    })
            }

            result.add(sectionEntry)
        }

        if (hasGarmin || hasMapsforge) {
            // This label is a literal string, unlike the raster section's string resource.
            val sectionEntry = SectionEntry("Vector Maps")
            if (hasMapsforge) {
                sectionEntry.items.add(FeatureEntry(getString(R.string.add_mapsforge_map), 32)
                    .apply {
                        payload = Payload(4712)
                    })
                // Both Mapsforge entries use flag 32 and differ only in their payload: one is a
                // request code and the other an activity class.
                sectionEntry.items.add(FeatureEntry(getString(R.string.download_mapsforge_map), 32)
                    .apply {
                        payload = Payload(BrowseMapsforgeMapsFragmentActivity::class)
                    })
            }
            if (hasGarmin) {
                sectionEntry.items.add(FeatureEntry(getString(R.string.add_garmin_map), 16)
                    .apply {
                        payload = Payload(4715)
                    })
            }
            result.add(sectionEntry)
        }

        return result
    }

    /**
     * Unlike hasFeatureAvailable, this ignores purchases; onOptionClicked uses this check, so an
     * entry shown through a purchase alone still leads to the restriction dialog.
     */
    private fun hasFeature(what: Int): Boolean {
        return manager.hasFeatureFlag(requireContext(), what)
    }

    /**
     * Is the feature available, either enabled or purchased.
     */
    private fun hasFeatureAvailable(what: Int): Boolean {
        return manager.hasFeatureFlag(requireContext(), what) || manager.isPurchased(what)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // dialog may be null, so the title is set only when one exists.
        if (dialog != null) {
            dialog!!.setTitle(R.string.add_map)
        }
        val ctx: Context = requireContext()
        val act = requireActivity()

        val scrollView = ScrollView(context)
        scrollView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        val menu = LinearLayout(context)
        menu.orientation = LinearLayout.VERTICAL
        scrollView.addView(menu, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))

        val padding = resources.getDimensionPixelSize(R.dimen.section_padding)
        // Each section becomes a LabeledLinearLayout whose label is drawn in the section_label
        // color, with equal padding on all sides.
        buildSections(ctx).forEach { section ->
            val lll = LabeledLinearLayout(ctx)
            lll.orientation = LinearLayout.VERTICAL
            lll.label = section.label
            lll.paintText.color = ContextCompat.getColor(lll.context, R.color.section_label)
            lll.setPadding(padding, padding, padding, padding)
            // Buttons are inflated without being attached to the container and are then added with
            // a match-parent width.
            section.items.forEach { child ->
                val bt = inflater.inflate(R.layout.add_map_button, container, false) as Button
                bt.text = child.label
                // The listener captures act and ctx from this call, so it uses the ones that were
                // current when the view was built.
                bt.setOnClickListener { v ->
                    onOptionClicked(child, act, ctx, v)
                }
                lll.addView(bt, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            menu.addView(lll, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        return scrollView
    }

    private fun onOptionClicked(child: FeatureEntry, act: FragmentActivity, ctx: Context, view: View) {
        // First check: without the flag, the free-version dialog is shown and this dialog is
        // closed, whatever the payload.
        if (!hasFeature(child.feature)) {
            StorageHelper.showNotAvailableInFreeDialog(act, child.feature)
            dismiss()
        } else {
            // An entry that is enabled but is not a pro feature leads to an upgrade request; the
            // dialog is not dismissed on this path.
            if (manager.isEnabledFor(ctx, child.feature) && !manager.hasProFeature(ctx, child.feature)) {
                manager.onUpgradeRequested(act, child.feature)
            } else {
                val payload = child.payload
                if (payload != null) {
                    val res = payload.value
                    when (res) {
                        is KClass<*> -> {
                            // A class payload starts that activity with an explicit intent.
                            val intent = Intent(context, res.java)
                            startActivity(intent)
                        }
                        is Int -> {
                            when {
                                res == 16432 -> ActivityHelper.getSpecifics(context).extras
                                else -> MapImportLauncher.pickByRequestCode(act, res)
                            }
                        }
                    }
                    // The dialog is dismissed only after a payload has been handled.
                    dismiss()
                } else {
                    // Every entry from buildSections sets a payload, so this toast appears only
                    // for an entry built without one.
                    Toast.makeText(ctx, "No return value defined", Toast.LENGTH_SHORT).show()
                }
            }
        }

    }
}
