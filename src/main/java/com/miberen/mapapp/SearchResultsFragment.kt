/*
 * Shows the groups of the latest stored search as an expandable multi-choice list, with every
 * group expanded, under a header naming where the search was made. onCreate reads the location
 * argument, the result groups and the coordinate formatter. onCreateView inflates the layout and
 * keeps its views. onActivityCreated then builds the adapter and starts the reverse geocoding, so
 * it relies on both earlier steps having run. Tapping a child toggles its check and keeps a
 * support action mode in step with the count, and that mode's one item hands the checked results
 * on.
 */
package com.miberen.mapapp

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import app.geo.UnitFormatter
import geocode.ReverseGeocodingHelper
import geocode.SearchResult
import app.layers.SearchRepository

class SearchResultsFragment : Fragment(), ExpandableListView.OnChildClickListener {

    private lateinit var rootView: RelativeLayout
    private lateinit var listView: ExpandableListView
    /**
     * Stays null when the repository holds neither a last nor a previous search, and then no
     * adapter is ever attached.
     */
    private var groups: ArrayList<SearchResultCategory>? = null
    private var lastLocation: Location? = null
    private lateinit var coordStringProvider: CoordFormatter
    private lateinit var adapter: SearchResultAdapter2

    private lateinit var locationContainer: View
    private lateinit var locLabel: TextView
    private lateinit var locationText: TextView
    private lateinit var previewContainer: LinearLayout
    private lateinit var inflater: LayoutInflater
    private var embedded: Boolean = false
    private var actionMode: ActionMode? = null

    /**
     * checkedItemPositions can also hold entries whose value is false, so only true entries are
     * kept. Only onChildClick checks rows, so each key is a child's flat position and resolves to
     * a SearchResult.
     */
    private fun collectCheckedResults(): ArrayList<SearchResult> {
        val result = ArrayList<SearchResult>()
        val positions = listView.checkedItemPositions
        val size = positions.size()
        for (i in 0 until size) {
            if (positions.valueAt(i)) {
                val key = positions.keyAt(i)
                val item = listView.getItemAtPosition(key) as SearchResult
                result.add(item)
            }
        }
        return result
    }

    /**
     * Children are reported by group and child index, but the list stores check state by flat
     * position, so the packed position is converted each time.
     */
    private fun getFlatPosition(group: Int, child: Int): Int {
        val packedPos = ExpandableListView.getPackedPositionForChild(group, child)
        return listView.getFlatListPosition(packedPos)
    }

    private fun openResults(results: ArrayList<SearchResult>?) {
        // A null or empty list returns without doing anything.
        if (results?.isNotEmpty() != true) return
        val ctx = activity
        // When embedded in a host that accepts waypoints, results that searchResultToWaypoint
        // cannot convert are dropped by mapNotNull, and the rest go straight to the host instead
        // of opening the map.
        if (embedded && ctx is WaypointListFragment.WaypointSelectionCallback) {
            ctx.onWaypointsSelected(ArrayList(results.mapNotNull { AppUtils.searchResultToWaypoint(ctx, it) }))
        } else {
            val intent = Intent(ctx, ActivityHelper.getSpecifics(ctx).getMapActivityClass())
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("com.miberen.view.what", "com.miberen.view.searchresults")
            intent.putParcelableArrayListExtra("searchResults", results)
            startActivity(intent)
        }
    }

    /**
     * With two rows checked the title reads "2". Unchecking the last row finishes the mode.
     */
    private fun updateActionMode() {
        val selectedItemIds = listView.checkedItemIds
        if (selectedItemIds.isNotEmpty()) {
            if (actionMode == null) {
                // Started once and then reused, because onDestroyActionMode clears the field
                // whenever the mode is dismissed.
                actionMode = (activity as AppCompatActivity).startSupportActionMode(ActionModeCallback())
            }

            actionMode?.run {
                title = "${selectedItemIds.size}"
                invalidate()
            }

        } else {
            actionMode?.finish()
            actionMode = null
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val ctx = activity
        val groups = groups
        // Without groups nothing is bound, so the list shows its empty view.
        if (ctx == null || groups == null) return
        adapter =
            SearchResultAdapter2(
                ctx,
                inflater,
                groups,
                coordStringProvider,
                AppUtils.isLicensed(ctx.application)
            )
        listView.setAdapter(adapter)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // Every group is expanded, so all children take part in flat positions.
        for ((idx, _) in groups.withIndex()) {
            listView.expandGroup(idx)
        }

        val loc = lastLocation
        if (loc != null) {
            // The label is replaced only when the fix has an accuracy, and otherwise the layout's
            // own text stays.
            if (loc.hasAccuracy()) {
                locLabel.text = StringBuilder().append(
                    getString(
                        R.string.location_accuracy,
                        UnitFormatter.formatPlusMinus(loc.accuracy, null).formatWithValue(ctx)
                    )
                ).append(":").toString()
            }

            val context = requireContext()
            ReverseGeocodingHelper.reverseGeocodeNominatim(
                context,
                loc.latitude,
                loc.longitude
            ) {
                var txt: String? = it
                // fall back to the formatted coordinates when no address was found
                if (txt.isNullOrBlank()) {
                    txt = coordStringProvider.toStringWithType(context, loc)
                }
                locationText.text = txt
                // The location row appears only once the lookup callback has run.
                locationContainer.visibility = View.VISIBLE
            }
        }
    }

    override fun onChildClick(
        parent: ExpandableListView?,
        v: View?,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        val flatPos = getFlatPosition(groupPosition, childPosition)
        val currentCheckedStatus = listView.isItemChecked(flatPos)
        listView.setItemChecked(flatPos, !currentCheckedStatus)
        updateActionMode()
        // Returning false leaves the click unconsumed by this listener.
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            lastLocation = getParcelable("loc.prc")
        }

        val ctx = requireContext()

        val repo = SearchRepository.getInstance(ctx)
        // The latest search wins, and the previous one is used only when no latest exists.
        groups = (repo.lastSearch ?: repo.previousSearch)?.results

        coordStringProvider = CoordFormatFactory.fromDefaultPreferences(ctx)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.frag_search_results, container, false) as RelativeLayout

        listView = rootView.findViewById(android.R.id.list)
        listView.setOnChildClickListener(this)
        // Also set again after the adapter is attached in onActivityCreated.
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        listView.setEmptyView(rootView.findViewById(android.R.id.empty))

        locationContainer = rootView.findViewById(R.id.location)
        locLabel = rootView.findViewById(R.id.label_location)
        locationText = rootView.findViewById(R.id.tv_location)

        previewContainer = rootView.findViewById(R.id.preview_container)

        // Kept because the adapter is only built later, in onActivityCreated.
        this.inflater = inflater

        return rootView
    }

    private inner class ActionModeCallback : ActionMode.Callback {

        override fun onDestroyActionMode(mode: ActionMode?) {
            // Clearing the field lets updateActionMode start a fresh mode on the next selection.
            actionMode = null
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Item id 1 is the id that onActionItemClicked matches to open the results.
            menu.add(
                Menu.NONE,
                1,
                Menu.NONE,
                R.string.show_on_map
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val selectedItems = collectCheckedResults()
            // With nothing checked the click is reported as unhandled.
            if (selectedItems.size == 0) return false
            return when (item.itemId) {
                1 -> {
                    openResults(selectedItems)
                    true
                }
                else -> false
            }
        }
    }
}
