/*
 * Shows a dialog of two or three swipeable pages for working with map layers, with a tab strip, a
 * button row and a clear button. onCreate reads the options from the fragment arguments.
 * onCreateView then wires the pager, tabs and buttons, using the hosting activity, cast to
 * MapLayerToggleDialogCallback, as the listener. Pages come from the overridable createPage and
 * are cached per position by the inner adapter. The current tab is saved to the activity's
 * preferences on pause and restored on resume, and the clear button's enabled state is recomputed
 * on tab changes and on resume.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

/**
 * Shows a dialog with tabs for layer related tasks.
 */
open class MapLayerToggleTabsDialogFragment @SuppressLint("ValidFragment") protected constructor(
    private val tabCount: TabCount
) : DialogFragment() {

    /**
     * The no-argument constructor gives three tabs; TwoTabsDialogFragment gives the two-tab
     * variant.
     */
    constructor() : this(TabCount.ThreeTabs)

    /**
     * The different cases of how many tabs to show.
     */
    enum class TabCount {
        TwoTabs,
        ThreeTabs
    }

    private lateinit var viewPager: ViewPager
    /**
     * Assigned in onCreateView; every use goes through a safe call, so without a listener the
     * buttons only dismiss and clearing stays allowed.
     */
    private var listener: MapLayerToggleDialogCallback? = null

    private var mapViewId: Int = 0

    /**
     * When true, the dialog-only setup in onCreateView (close on outside touch, no title bar) is
     * skipped.
     */
    private var embedded: Boolean = false

    private lateinit var tabLayout: TabLayout

    private lateinit var clearButton: Button

    /**
     * Show / hide the close button.
     */
    private var showCloseButton: Boolean = true

    /**
     * When false, the tab listener that drives the view switcher is never added and the switcher
     * is hidden.
     */
    private var showManageAndClearButton: Boolean = true

    /**
     * Looked up through requireActivity on each access, so it throws if the fragment is not
     * attached.
     */
    private val preferences: SharedPreferences
        get() = requireActivity().getPreferences(Context.MODE_PRIVATE)

    /**
     * Returns `true` if there is at least one active layer.
     */
    private fun hasActiveLayers(): Boolean {
        val lmgr = listener?.getLayerManager() ?: return false
        // Only overlays reporting isVisible count; an empty list or a missing layer manager gives
        // false.
        return lmgr.getVisibleOverlays().any { it.isVisible }
    }

    /**
     * With no listener, clearing is always allowed. A base layer id of -1 allows it only while
     * some overlay is visible.
     */
    private fun canClear(): Boolean = listener?.let {
        if (it.getBaseLayerId() == -1L) hasActiveLayers() else true
    } ?: true

    private fun onCancelClick(v: View) {
        dismiss()
    }

    private fun onOkClick(v: View) {
        listener?.onMapViewChanged(-1)
        dismiss()
    }

    private fun onClearClick(v: View) {
        // Clearing sets the listener's map view to -1, refreshes the page currently shown through
        // onMapReady, then disables the button until updateClearButton re-evaluates it.
        listener?.setMapView(-1)
        // Look up the page the pager has attached for the current position (item ids equal positions).
        val bmf = childFragmentManager.findFragmentByTag("android:switcher:${viewPager.id}:${viewPager.currentItem}")
        (bmf as BaseMapFragment<*>?)?.onMapReady()
        // Disabled directly rather than through canClear; the next tab change or resume recomputes
        // the state.
        clearButton.isEnabled = false
    }

    /**
     * Maps a fixed tab position to a new page, and subclasses may override it. Position 1 depends
     * on tabCount: two tabs give MapOverlaysListTabFragment, three give TiledOverlayListFragment.
     * Any position outside 0..2 throws IllegalStateException.
     */
    protected open fun createPage(pos: Int): Fragment {

        var bmf: BaseMapFragment<*>

        when (pos) {
            TAB_DOWNLOAD_TILES -> {
                bmf = LayersTabFragment()
            }
            TAB_UP_DOWNLOADED_TILES -> {
                bmf = if (tabCount == TabCount.TwoTabs) {
                    MapOverlaysListTabFragment()
                } else {
                    TiledOverlayListFragment()
                }
            }

            TAB_ACTIVE_LAYERS -> {
                bmf = MapTiledAndMapViewOverlaysListTabFragment()
            }

            else -> throw IllegalStateException("Illegal position $pos")
        }

        return bmf
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // check for parameters
        arguments?.also {
            // Missing arguments or keys keep the defaults: id 0, not embedded, both button groups
            // shown.
            mapViewId = it.getInt("mapview_id", 0)
            embedded = it.getBoolean("emb", false)
            showCloseButton = it.getBoolean("show.close.bt", true)
            showManageAndClearButton = it.getBoolean("show.manage_and_clear.bt", true)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast throws ClassCastException if the activity does not implement the callback, and
        // gives null when no activity is attached.
        listener = activity as MapLayerToggleDialogCallback?
        val v = inflater.inflate(R.layout.layout_map_layer_dl_tabs_container, container, false)

        viewPager = v.findViewById(R.id.viewpager)
        viewPager.adapter = LayerTabsAdapter(childFragmentManager)
        // With the limit equal to the page count, no page is dropped for being offscreen.
        val pl = if (tabCount == TabCount.TwoTabs) 2 else 3
        viewPager.offscreenPageLimit = pl




        tabLayout = v.findViewById(R.id.tablayout)
        val viewSwitcher = v.findViewById<ViewSwitcher>(R.id.view_switcher)
        if (showManageAndClearButton) {
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    updateClearButton()

                    // The switcher has two children: the first tab shows child 0 and every other
                    // tab shows child 1, e.g. selecting tab 2 shows child 1. The clear button is
                    // re-evaluated on every selection.
                    val nextIdx = if (tab.position == 0) 0 else 1
                    if (nextIdx != viewSwitcher.displayedChild) {
                        viewSwitcher.displayedChild = nextIdx
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        } else {
            viewSwitcher.visibility = View.GONE
        }

        val cancelBt = v.findViewById<Button>(R.id.cancel_bt)
        if (showCloseButton) {
            cancelBt.setOnClickListener { onCancelClick(it) }
            val okBt = v.findViewById<Button>(R.id.ok_bt)
            okBt.setOnClickListener { onOkClick(it) }
        } else {
            // INVISIBLE keeps the button's space in the layout; in this branch the OK button gets
            // no click listener either.
            cancelBt.visibility = View.INVISIBLE
        }

        clearButton = v.findViewById(R.id.bt_clear_map)
        // Must come after clearButton is assigned, because updateClearButton reads the lateinit
        // field.
        updateClearButton()
        clearButton.setOnClickListener { onClearClick(it) }

        // dialog is null when the fragment is not shown as a dialog, and then nothing here is
        // applied.
        if (!embedded) {
            dialog?.apply {
                setCanceledOnTouchOutside(true)
                window?.requestFeature(Window.FEATURE_NO_TITLE)
            }
        }

        return v
    }

    override fun onPause() {
        val curTab = viewPager.currentItem
        // The position goes to the activity's preferences under one key, so two-tab and three-tab
        // dialogs share it; apply() writes asynchronously.
        preferences.edit().apply {
            putInt(PREFS_KEY_LAST_TAB, curTab)
            apply()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val lastTab = preferences.getInt(PREFS_KEY_LAST_TAB, 0)
        // Position 0 is the pager's default, so only higher saved positions are applied.
        if (lastTab > 0) {
            viewPager.currentItem = lastTab
        }
        updateClearButton()
    }

    private inner class LayerTabsAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Each page is built on first request and then reused, so createPage runs at most once per
         * position for each adapter.
         */
        private val tab0 by lazy { createPage(TAB_DOWNLOAD_TILES) }
        private val tab1 by lazy { createPage(TAB_UP_DOWNLOADED_TILES) }
        private val tab2 by lazy { createPage(TAB_ACTIVE_LAYERS) }

        /**
         * Item ids equal positions, which the fragment tag lookup in onClearClick relies on.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getPageTitle(position: Int): String {
            val id = when (position) {
                // In two-tab mode position 1 is the active-layers page, so it takes that title;
                // position 0 and any other position get the maps title.
                1 -> {
                    if (tabCount != TabCount.TwoTabs) R.string.actv_tab_up_dl_tiles
                    else R.string.actv_tab_active_layers
                }
                2 -> R.string.actv_tab_active_layers
                else -> R.string.maps
            }
            return getString(id)
        }

        override fun getCount(): Int {
            return if (tabCount == TabCount.TwoTabs) 2 else 3
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                // Positions above 1 fall through to tab2; a two-tab adapter reports a count of 2,
                // so it does not request that page.
                0 -> tab0
                1 -> tab1
                else -> tab2
            }
        }
    }

    /**
     * Overrides what canClear would give until the next updateClearButton call; calling it before
     * onCreateView throws, since clearButton is lateinit.
     */
    fun setClearEnabled(enabled: Boolean) {
        clearButton.isEnabled = enabled
    }

    fun updateClearButton() {
        clearButton.isEnabled = canClear()
    }

    companion object {

        private const val PREFS_KEY_LAST_TAB = "last_tab"

        private const val TAB0 = 0
        private const val TAB1 = 1
        private const val TAB2 = 2

        /**
         * Positions of the three pages, shared by createPage and the adapter.
         */
        private const val TAB_DOWNLOAD_TILES = TAB0

        private const val TAB_UP_DOWNLOADED_TILES = TAB1

        private const val TAB_ACTIVE_LAYERS = TAB2

    }

    /**
     * Two-tab variant with its own no-argument constructor, so the tab count does not depend on
     * constructor arguments.
     */
    class TwoTabsDialogFragment : MapLayerToggleTabsDialogFragment(TabCount.TwoTabs)

}
