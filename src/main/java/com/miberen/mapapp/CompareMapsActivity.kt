/*
 * The preview map starts from its defaults, and two buttons swap the container below it between
 * the base-layer list and the overlay list. Each list gets its mode in the "mode" argument. The
 * list fragment calls selectBaseLayer or selectOverlayLayer, which look the layer up by id, set it
 * on map view 0 and refresh that view.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.widget.Button
import app.layers.LayerManager

/**
 * Compares two layers: a base layer with a second layer drawn over it. The lists below the map pick
 * the base layer and the overlay ([CompareMapsSelectLayerFragment]).
 */
class CompareMapsActivity : BaseActivity() {

    private lateinit var mapFragment: TileMapPreviewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compare_maps)

        mapFragment = supportFragmentManager.findFragmentById(R.id.compare_map) as TileMapPreviewFragment
        // The map starts with the layer shown on the main map.
        mapFragment.initWithDefaults(this)

        findViewById<Button>(R.id.bt_base_layer).setOnClickListener {
            showLayerList(CompareMapsSelectLayerFragment.MODE_BASE_LAYER)
        }
        findViewById<Button>(R.id.bt_overlay).setOnClickListener {
            showLayerList(CompareMapsSelectLayerFragment.MODE_OVERLAY)
        }

        // Only on first creation; after recreation the fragment manager restores whichever list
        // was shown.
        if (savedInstanceState == null) {
            showLayerList(CompareMapsSelectLayerFragment.MODE_BASE_LAYER)
        }
    }

    private fun showLayerList(mode: Int) {
        // replace keeps only one list in the container at a time.
        supportFragmentManager.beginTransaction()
            .replace(R.id.layer_list_container, CompareMapsSelectLayerFragment().apply {
                arguments = Bundle().apply { putInt("mode", mode) }
            })
            .commit()
    }

    /**
     * Both selectors act on map view 0 of the preview fragment.
     */
    fun getMapView(): MapView = mapFragment.getMapView(0)

    fun selectBaseLayer(layerInfo: LayerManager.LayerInfo) {
        // An id that LayerManager cannot resolve leaves the map unchanged.
        val layer = LayerManager.getInstance(this).getLayer(this, layerInfo.id) ?: return
        getMapView().apply {
            setTiledMapLayer(layer)
            refresh()
        }
    }

    fun selectOverlayLayer(layerInfo: LayerManager.LayerInfo) {
        val layer = LayerManager.getInstance(this).getLayer(this, layerInfo.id) ?: return
        getMapView().apply {
            // Only the overlay changes; the base layer set by selectBaseLayer stays.
            tiledOverlay = layer
            refresh()
        }
    }
}
