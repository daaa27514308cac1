/*
 * Shows one geo-data object on a map preview next to a style properties editor. onCreate reads the
 * object id from the intent, looks the object up through the view model's loader and stores it in
 * the view model state, then adds both fragments only on first creation. Map setup is put off
 * until the preview reports its size, because the zoom that fits the object's bounds depends on
 * the view's width and height. The map is then centered on the object and the loader's features
 * are drawn.
 */
package com.miberen.mapapp.shapes

import android.os.Bundle
import androidx.activity.viewModels
import app.geo.GeoMath
import app.geo2.GeoObjectFactory
import app.info.StylePropertiesFragment
import app.info.StylePropertiesViewModel
import com.miberen.mapapp.BaseActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapPreviewFragment

/**
 * Shows a map-preview + generic style editor for properties for a single geo-data object.
 */
class EditGDObjectStylePropertiesWithMapActivity : BaseActivity(), TileMapPreviewFragment.SizeListener {

    companion object {}

    /**
     * Set in onCreate, before the preview can call onMapViewSizeKnown.
     */
    lateinit var mapPreviewFrag: TileMapPreviewFragment

    private val viewModel: StylePropertiesViewModel by viewModels()

    override fun onMapViewSizeKnown() {
        // If no init config is returned, the map is not set up and no features are shown.
        mapPreviewFrag.createInitConfig(this)?.let { config ->
            config.mapMovable = true
            config.showZoomControls = true
            config.showLayerToggleButton = false
            config.showZoomAnimation = true

            // Prepare the main location/area these settings are for. Update map view to show this.
            viewModel.state.value?.let { shape ->
                config.lat = shape.center.latitude
                config.lon = shape.center.longitude

                val geoRect = GeoObjectFactory.getBounds(shape)
                // Chooses a zoom that fits the object's bounds into the preview size, limited by
                // the layer's maximum zoom.
                config.zoom = GeoMath.calculateZoom(
                    geoRect,
                    mapPreviewFrag.mapViewWidth,
                    mapPreviewFrag.mapViewHeight,
                    1f,
                    config.mapLayer.maxZoom,
                    config.mapLayer.tileSize
                )
            }

            mapPreviewFrag.initMap(this, config)

            viewModel.loader?.let { loader ->
                mapPreviewFrag.showGDFeatures(loader, false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_style_with_map)

        // retrieve the id to find the object to display
        intent.extras?.let { extrs ->
            val id = extrs.getLong("gdId")
            viewModel.loader?.findById(id)?.let { shape ->
                viewModel.state.value = shape
            }
        }

        val restoredFrag = supportFragmentManager
            .findFragmentById(R.id.map_preview_container) as? TileMapPreviewFragment
        mapPreviewFrag = restoredFrag ?: TileMapPreviewFragment()
        // Set on both new and restored fragments so the size callback reaches this activity
        // instance.
        mapPreviewFrag.sizeListener = this

        // After recreation the fragment manager restores both fragments, so adding them again
        // would create duplicates.
        if (restoredFrag == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.map_preview_container, mapPreviewFrag)
                .add(R.id.style_properties_container, StylePropertiesFragment())
                .commit()
        }
    }
}
