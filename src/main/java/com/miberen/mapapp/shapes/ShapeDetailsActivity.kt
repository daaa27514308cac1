/*
 * Shows one shape's details as a map preview above a two-page pager, a shape list and a location
 * info page, which both read from a shared ShapeViewModel. onCreate loads the shape and its
 * feature collection into the view model using the "shapeId" extra, then adds or reuses the
 * preview fragment and registers itself as its size listener. Once the map view's size is known,
 * onMapViewSizeKnown centers and zooms the map on the collection's bounding box and draws its
 * features. Tapping a feature selects its geometry and moves to the info page, and clearing the
 * selection returns to the list.
 */
package com.miberen.mapapp.shapes

import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.miberen.mapapp.BaseActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.LocatedItem
import app.geo.GeoMath
import app.info.LocationInfoFragment
import app.info.ShapeListFragment
import app.info.ShapeViewModel
import app.layers.ShapeStore

/**
 * Detail infos for a shape.
 *
 */
class ShapeDetailsActivity : BaseActivity(), TileMapPreviewFragment.SizeListener {

    private lateinit var mapPreviewFrag: TileMapPreviewFragment
    private lateinit var viewPager: ViewPager2

    private lateinit var shapeMan: ShapeStore
    private val viewModel: ShapeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shape_details)

        viewPager = findViewById(R.id.viewpager)
        // Swiping is off, so pages change only through the feature selection callback set below.
        viewPager.isUserInputEnabled = false
        viewPager.adapter = ShapeDetailsPagerAdapter(this)

        shapeMan = ShapeStore.getInstance(this)

        intent.extras?.let { bundle ->

            if (bundle.containsKey("shapeId")) {
                val id = bundle.getLong("shapeId")
                // The id must match a stored shape, because first() throws on an empty result.
                viewModel.setShape(shapeMan.findByIds(longArrayOf(id)).first())
                viewModel.geoObject.value = shapeMan.loadCollection(this, id)
            }
        }

        // A preview fragment already in the container is reused rather than added again, and the
        // listener and callback are set on each onCreate so they point at this activity instance.
        mapPreviewFrag = supportFragmentManager.findFragmentById(R.id.map_container) as? TileMapPreviewFragment ?: TileMapPreviewFragment()

        mapPreviewFrag.sizeListener = this

        if (!mapPreviewFrag.isAdded) supportFragmentManager.beginTransaction().add(R.id.map_container, mapPreviewFrag).commit()

        // Page 1 is LocationInfoFragment and page 0 is ShapeListFragment, as the adapter below
        // defines.
        mapPreviewFrag.featureSelectedCallback = { feature ->
            if (feature != null) {
                viewModel.geoObject.value?.findById(feature.id)?.let {
                    viewModel.geometry.value = it
                    mapPreviewFrag.getMapView(0).moveMap(it.center.latitude, it.center.longitude)
                    viewPager.currentItem = 1
                }
            } else {
                viewModel.geometry.value = null
                viewPager.currentItem = 0
            }
        }
    }

    override fun onMapViewSizeKnown() {

        // If createInitConfig returns null, nothing after this runs and the map stays
        // uninitialized.
        mapPreviewFrag.createInitConfig(this)?.apply {

            mapMovable = true
            showZoomControls = true
            showLayerToggleButton = false
            showZoomAnimation = true

        }?.let { mapCfg ->
            viewModel.geoObject.value?.let { fc ->
                val bbox = fc.boundingBox
                val center = bbox.getCenter()
                mapCfg.lat = center.latitude
                mapCfg.lon = center.longitude
                // Zoom fits the bounding box into the measured view size, is passed the layer's
                // max zoom, and is then raised to at least the layer's min zoom.
                mapCfg.zoom = GeoMath.zoomForBox(bbox, mapPreviewFrag.mapViewWidth, mapPreviewFrag.mapViewHeight, 1f, mapCfg.mapLayer.maxZoom).coerceAtLeast(mapCfg.mapLayer.minZoom)
                mapPreviewFrag.initMap(this, mapCfg)
                mapPreviewFrag.showGDFeatures(fc, false)
            }
        }
    }

    /**
     * Always exactly two pages, both recreated through createFragment by position.
     */
    private class ShapeDetailsPagerAdapter(act: FragmentActivity) : FragmentStateAdapter(act) {
        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            return if (position == 1) {
                LocationInfoFragment()
            } else {
                ShapeListFragment()
            }
        }
    }

    companion object
}
