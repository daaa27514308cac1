/*
 * Toggles a legend row's shape on or off when its checkbox changes, then either pans the map to
 * the shape's center or, if the map is already centered there, just redraws the overlays.
 */
package com.miberen.mapapp

import com.miberen.mapapp.ui.CheckableLinearLayout

class CheckableLayoutListener(private val row: MapLegendFragment.FeatureList.FeatureRow, private val fragment: MapLegendFragment) : CheckableLinearLayout.OnCheckedChangedListener {

    override fun onCheckedChanged(checked: Boolean) {
        val shape = row.shape ?: return
        shape.isEnabled = checked

        // Returns quietly if the fragment has no activity or the map view is not a
        // ScreenTileMapView2.
        val activity = this@CheckableLayoutListener.fragment.activity as BaseMapActivity? ?: return
        val mapView = activity.getMapView() as ScreenTileMapView2? ?: return

        if (mapView.getMapCenter() != shape.center) {
            mapView.moveMap(shape.center.latitude, shape.center.longitude, 0f, 0f, true)
        } else {
            mapView.redrawWithOverlays()
        }
    }
}
