/*
 * Shows a single-choice, expandable list of map layers so the compare-maps screen can pick either
 * its base layer or its overlay, depending on the "mode" argument. Each onResume launches a
 * coroutine on the main thread, builds the adapter on the IO dispatcher, and binds it only if the
 * host activity is still alive. The list then expands every group and checks the row of the layer
 * currently in use. A click forwards the chosen layer to CompareMapsActivity. onPause cancels the
 * pending load.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.ListView
import android.content.Context
import androidx.fragment.app.Fragment
import app.geo.DeviceUtils
import app.geo.NetworkUtils
import app.layers.LayerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompareMapsSelectLayerFragment : Fragment() {

    /**
     * Bundle.getInt yields 0 when "mode" is missing, so base-layer mode is the default.
     */
    private var mode = 0

    private lateinit var listView: ExpandableListView
    private lateinit var progressView: View
    private var loadJob: Job? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val result = inflater.inflate(R.layout.fragment_layer_expandable_list, container, false)
        listView = result.findViewById(android.R.id.list)
        // Single choice keeps at most one row checked when setItemChecked is called later.
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.setEmptyView(result.findViewById(android.R.id.empty))
        progressView = result.findViewById(R.id.progress)
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mode = it.getInt("mode")
        }
    }

    /**
     * Builds up to two groups, each added only if its query result is non-empty. The hidden layer
     * id is filtered out after that check, so a group can end up with no children.
     */
    private fun createAdapter(ctx: Context, inflater: LayoutInflater, hiddenLayerId: Long): LayersExpandableListAdapter {
        val lm = LayerManager.getInstance(ctx)

        val online = NetworkUtils.isOnline(ctx)
        val groups = ArrayList<String>()
        val pairs = ArrayList<List<LayerManager.LayerInfo>>()

        val mapView = (activity as CompareMapsActivity).getMapView()
        // In overlay mode, only layers whose crs equals the base map's crs are offered. 3857 is
        // used when no tiled map layer is set.
        val showCRS = mapView.tiledMapLayer?.crs ?: 3857

        var userLayers: List<LayerManager.LayerInfo> = lm.queryUserLayers(online, false)

        if (mode == MODE_OVERLAY) {
            userLayers = userLayers.filter { it.crs == showCRS }
        }

        if (userLayers.isNotEmpty()) {
            groups.add(ctx.getString(R.string.provider_layers))
            pairs.add(userLayers.filter { it.id != hiddenLayerId })
        }

        var providerLayers: List<LayerManager.LayerInfo> = lm.queryUserLayers(online, true)
        if (mode == MODE_OVERLAY) {
            providerLayers = providerLayers.filter { it.crs == showCRS }
        }

        if (providerLayers.isNotEmpty()) {
            groups.add(ctx.getString(R.string.user_layers))
            pairs.add(providerLayers.filter { it.id != hiddenLayerId })
        }

        return LayersExpandableListAdapter(ctx, inflater, groups, pairs, true)
    }

    /**
     * Converts a layer id into the list's flat row index, where each group header takes one row
     * and only children of expanded groups take rows. For example, with group 0 holding 3 expanded
     * children, child 1 of group 1 is at 1+3+1+1 = 6. Returns -1 for a null id, an unknown id or a
     * collapsed group.
     */
    private fun findFlatPosition(adapter: LayersExpandableListAdapter, layerId: Long?): Int {
        layerId ?: return -1

        val groupCount = adapter.groupCount
        var flatPos = 0

        for (groupPos in 0 until groupCount) {
            flatPos++ // Gruppe zählt
            // Wenn die Gruppe expandiert ist, auch Kinder als sichtbare Positionen werten
            if (listView.isGroupExpanded(groupPos)) {
                val childCount = adapter.getChildrenCount(groupPos)
                for (childPos in 0 until childCount) {
                    if (adapter.getChild(groupPos, childPos).id == layerId) return flatPos
                    flatPos++
                }
            }
        }
        return -1
    }

    override fun onResume() {
        super.onResume()

        loadJob = CoroutineScope(Dispatchers.Main).launch {
            val mapView = (activity as CompareMapsActivity).getMapView()

            // Base-layer mode hides the current overlay's layer, and overlay mode hides the
            // current base layer, so one layer cannot fill both roles.
            val hiddenLayerId = if (mode == MODE_BASE_LAYER) {
                mapView.tiledOverlay?.layerId ?: -1
            } else {
                mapView.tiledMapLayer?.layerId ?: -1
            }

            // Stops if the fragment is no longer attached to a context.
            val hostContext = context ?: return@launch
            val adapter = withContext(Dispatchers.IO) {
                hostContext.let { ctx ->
                    val inflater = LayoutInflater.from(ctx)
                    if (DeviceUtils.isActivityAlive(activity))
                        createAdapter(ctx, inflater, hiddenLayerId)
                    else
                        null
                }
            }

            activity?.let { act ->
                if (adapter == null || adapter.isEmpty || !DeviceUtils.isActivityAlive(act)) {
                    return@launch
                }

                progressView.visibility = View.GONE
                listView.setAdapter(adapter)

                val groupCount = adapter.groupCount
                // Groups must be expanded before findFlatPosition runs, because it counts children
                // only in expanded groups.
                for (i in 0 until groupCount) {
                    listView.expandGroup(i)
                }

                //set selected item
                val selectedLayerId = if (mode == MODE_BASE_LAYER) {
                    mapView.tiledMapLayer?.layerId ?: -1
                } else {
                    mapView.tiledOverlay?.layerId ?: -1
                }
                if (selectedLayerId != -1L) {
                    val flatPosition = findFlatPosition(adapter, selectedLayerId)
                    if (flatPosition != -1) {
                        listView.setItemChecked(flatPosition, true)
                    }
                }

                // Returning true marks the click as handled.
                listView.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
                    val layerInfo = adapter.getChild(groupPosition, childPosition)
                    when (mode) {
                        MODE_BASE_LAYER -> (activity as CompareMapsActivity).selectBaseLayer(layerInfo)
                        MODE_OVERLAY -> (activity as CompareMapsActivity).selectOverlayLayer(layerInfo)
                    }

                    val flatPosition =  findFlatPosition(adapter, layerInfo.id)
                    listView.setItemChecked(flatPosition, true)

                    true
                }
            }
        }
    }

    override fun onPause() {
        // The coroutine scope is not tied to the fragment's lifecycle, so the load is cancelled
        // here.
        loadJob?.cancel()
        super.onPause()
    }

    companion object {
        const val MODE_BASE_LAYER = 0
        const val MODE_OVERLAY = 1
    }
}
