/*
 * Applies opacity changes from a legend seekbar to a tiled map layer. The value is clamped,
 * applied to the layer, and the map is redrawn at once. The new opacity is then persisted through
 * the fragment's layer manager on a main-thread coroutine.
 */
package com.miberen.mapapp

import com.miberen.mapapp.view.WideSeekbar
import app.geo.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.layers.LayerManager
import kotlin.math.max
import kotlin.math.min

class OpacitySeekbarListener(
    private val layerInfo: LayerManager.LayerInfo,
    private val layer: TiledMapLayer,
    private val adapter: MapLegendFragment.ExpandableListAdapter,
    private val fragment: MapLegendFragment,
) : WideSeekbar.ValueListener<Float> {

    override fun onValueChanged(value: Float, fromUser: Boolean) {
        setOpacity(value, fromUser)
    }

    fun setOpacity(newOpacityParam: Float, fromUser: Boolean) {
        // Clamps to the range 10..100, so an input of 5 becomes 10 and 120 becomes 100.
        val newOpacity = min(100f, max(10f, newOpacityParam))

        // Compares against the opacity held in layerInfo, not the layer's, so an unchanged clamped
        // value skips both the redraw and the store.
        if (layerInfo.opacity != newOpacity) {
            AppLog.logMessage("newOpacity: $newOpacity")
            layer.opacity = newOpacity
            adapter.mapView.redrawWithOverlays()
            CoroutineScope(Dispatchers.Main).launch {
                fragment.layerManager.setLayerOpacity(layerInfo.id, newOpacity)
            }
        }
    }
}
