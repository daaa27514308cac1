/*
 * Base for fragments that show layers in an expandable list and remember, in the activity's
 * private preferences, which groups were collapsed and how far the list was scrolled, under keys
 * chosen by the subclass. onCreateView builds the subclass adapter on the IO dispatcher, then back
 * on the main thread attaches it, expands every group not stored as collapsed and restores the
 * scroll row. onPause writes both values back. refreshAdapter rebuilds the adapter on the calling
 * thread, and findLayerPosition turns a layer id into a flat row index of the visible list.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.geo.PrefsHelper
import app.layers.LayerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base class for fragments showing layers in an expandable list.
 *
 * @param pkeyCollapsedGroups the [SharedPreferences] key for the collapsed groups.
 * @param pkeyScrollPosition the [SharedPreferences] key for the scroll position.
 */
abstract class ExpandableLayerFragment<T>(
    private val pkeyCollapsedGroups: String,
    private val pkeyScrollPosition: String
) : BaseMapFragment<ExpandableListAdapter>(), ExpandableListView.OnChildClickListener {

    /**
     * Set in onCreateView; reading it earlier, for example in onPause or findLayerPosition before
     * the view exists, throws.
     */
    lateinit var listView: ExpandableListView

    protected lateinit var tvEmpty: TextView
    protected var groupState: MapLayerToggleDialogCallback? = null
        private set

    /**
     * groups[i] is the header label for the layers in children[i], so both lists must keep the
     * same length and order.
     */
    class LayerGroups(private val groups: List<String>, private val children: List<List<LayerManager.LayerInfo>>) {
        fun getGroups() = groups

        fun getChildren() = children
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The host must be a TileMapActivity, otherwise this cast throws during onCreate.
        mapActivity = activity as TileMapActivity
        groupState = mapActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_layer_list, container, false)

        tvEmpty = v.findViewById(android.R.id.empty)

        listView = v.findViewById<ExpandableListView>(android.R.id.list).apply {
            itemsCanFocus = false
            choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
        }

        val pbar = v.findViewById<View>(R.id.progress)

        val prefs = prefs
        // The collapsed set is read before the coroutine starts, so it reflects what onPause last
        // saved.
        val groupIndices = PrefsHelper.getIntSet(prefs, pkeyCollapsedGroups)
        // Bound to the view lifecycle, so the load is cancelled if the view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // If the fragment is no longer attached, the coroutine stops here and the spinner
            // stays visible.
            val ctx = context ?: return@launch
            // createAdapter runs off the main thread here, so implementations must not touch
            // views.
            val expListAdapter = withContext(Dispatchers.IO) { createAdapter(ctx, inflater) }
            if (expListAdapter != null) {
                payload = expListAdapter
                listView.setAdapter(expListAdapter)
                listView.setEmptyView(tvEmpty)
                // For an empty adapter, onMapUpdate, scroll restore and the child click listener
                // are all skipped, and only the empty view shows.
                if (!expListAdapter.isEmpty) {
                    // The stored set holds collapsed groups, so with nothing saved yet every group
                    // is expanded.
                    for (i in 0 until expListAdapter.groupCount) {
                        if (!groupIndices.contains(i)) {
                            listView.expandGroup(i)
                        }
                    }
                    onMapUpdate()
                    // The saved value is the flat firstVisiblePosition from onPause, so it is only
                    // accurate while the same groups are expanded as when it was saved.
                    listView.setSelectionFromTop(prefs.getInt(pkeyScrollPosition, 0), 0)
                    listView.setOnChildClickListener(this@ExpandableLayerFragment)
                }
                // The spinner is hidden only when an adapter was built; a null adapter leaves it
                // showing.
                pbar.visibility = View.GONE
            }
        }

        return v
    }

    override fun onPause() {
        // payload is still null if the background load has not finished, and then nothing is
        // written and the previous values stay.
        val expListAdapter = payload
        val listView = this.listView

        if (expListAdapter != null) {
            val editor = prefs.edit()
            val count = expListAdapter.groupCount
            val hset = HashSet<Int>()
            for (groupPosition in 0 until count) {
                // Only collapsed indices are stored; for example, with three groups and only group
                // 1 collapsed, the saved set is {1}.
                if (!listView.isGroupExpanded(groupPosition)) {
                    hset.add(groupPosition)
                }
            }
            PrefsHelper.putIntSet(editor, pkeyCollapsedGroups, hset)
            editor.putInt(pkeyScrollPosition, listView.firstVisiblePosition)
            editor.apply()
        }

        super.onPause()
    }

    /**
     * Build the [LayerGroups] to be displayed in the list: the built-in layers and, if present, the user layers.
     */
    protected open fun buildLayerGroups(builtInLayersLabel: String, layerInfosBuiltin: ArrayList<LayerManager.LayerInfo>, layerInfosUser: ArrayList<LayerManager.LayerInfo>?): LayerGroups {
        val groups = ArrayList<String>()
        val children = ArrayList<List<LayerManager.LayerInfo>>()

        // The built-in group is always group 0, and the user group, when added, is group 1.
        groups.add(builtInLayersLabel)
        children.add(layerInfosBuiltin)

        // A null or empty user list adds no group at all, rather than an empty header.
        if (layerInfosUser != null && !layerInfosUser.isEmpty()) {
            groups.add(getString(R.string.user_layers))
            children.add(layerInfosUser)
        }
        return LayerGroups(groups, children)
    }

    /**
     * Create the adapter responsible for the list's content.
     */
    abstract fun createAdapter(ctx: Context, inflater: LayoutInflater): ExpandableListAdapter?

    /**
     * Refresh the internal adapter.
     */
    open fun refreshAdapter() {
        val ctx = context ?: return
        val activity = activity ?: return
        val inflater = activity.layoutInflater
        // Unlike onCreateView, this runs createAdapter on the calling thread and does not restore
        // the scroll position.
        val expListAdapter = createAdapter(ctx, inflater)
        if (expListAdapter != null) {
            payload = expListAdapter
            listView.setAdapter(expListAdapter)
            val prefs = prefs
            val groupIndices = PrefsHelper.getIntSet(prefs, pkeyCollapsedGroups)
            for (i in 0 until expListAdapter.groupCount) {
                if (!groupIndices.contains(i)) {
                    listView.expandGroup(i)
                }
            }

            // Checked rows refer to flat positions in the old adapter, so they are cleared to
            // avoid marking the wrong layers.
            listView.clearChoices()
        }
    }

    /**
     * Look for the (flattened) position of the given layer in the expandable list.
     *
     * @param layerId the id of the layer to get the position for.
     * @param groupAndIndexReuse the [GroupIndex] instance to re-use for the fetched values.
     *
     * @return the flat index of the layer in the list or -1 if not found in the list.
     */
    fun findLayerPosition(layerId: Long?, groupAndIndexReuse: GroupIndex): Int {
        if (layerId == null) return -1
        val expListAdapter = payload
        if (expListAdapter != null) {

            // index counts flat rows as the loop walks them: each group header takes one row, then
            // its children if expanded.
            var index = 0
            val groupCount = expListAdapter.groupCount
            for (groupIndex in 0 until groupCount) {
                index++ // count the group row too
                if (listView.isGroupExpanded(groupIndex)) {
                    val childCount = expListAdapter.getChildrenCount(groupIndex)
                    for (childPosition in 0 until childCount) {
                        val layerInfo = expListAdapter.getChild(groupIndex, childPosition)
                        // Only a LayerInfo child can match; groupAndIndexReuse is left unchanged
                        // when nothing matches.
                        if (layerInfo is LayerManager.LayerInfo && layerInfo.id == layerId) {
                            groupAndIndexReuse.group = groupIndex
                            // Example: group 0 expanded with three children and group 1 expanded;
                            // the first child of group 1 is reached after rows 0 to 4, so index
                            // and the result are 5, and group is 1.
                            groupAndIndexReuse.index = index
                            return index
                        }
                        index++
                    }
                }
            }
        }

        return -1
    }

    class GroupIndex(var group: Int = 0, var index: Int = 0)

    /**
     * These are the hosting activity's own preferences, so the keys are shared only with code
     * using that activity's preferences; reading them while detached throws.
     */
    val prefs: SharedPreferences
        get() = requireActivity().getPreferences(Context.MODE_PRIVATE)

}
