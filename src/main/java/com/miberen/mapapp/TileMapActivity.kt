package com.miberen.mapapp

import android.location.Location
import android.view.View
import androidx.activity.ComponentActivity
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import export.copyAssetDb
import app.geo.ShareUtils
import app.geo.TextFetcher
import geo.getMessageOrDefault
import geo.logError
import geocode.NominatimReverseGeocoder
import geocode.SearchResult
import app.layers.WaypointStore
import mapview.toBBox
import app.overlay.WaypointOverlay
import search.SearchManager
import app.track.BoundingBox
import app.track.Marker
import track.Waypoint
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class TileMapActivity {
    class DefaultFactoryProvider(private val activity: ComponentActivity) :
        Function0<ViewModelProvider.Factory> {
        operator override fun invoke(): ViewModelProvider.Factory =
            activity.defaultViewModelProviderFactory
    }

    class ViewModelStoreProvider(private val activity: ComponentActivity) :
        Function0<ViewModelStore> {
        operator override fun invoke(): ViewModelStore = activity.viewModelStore
    }

    class CreationExtrasProvider(
        private val extrasProducer: (() -> CreationExtras)?,
        private val activity: ComponentActivity,
    ) : Function0<CreationExtras> {
        /**
         * An explicit extras producer takes precedence over the activity's default creation
         * extras.
         */
        operator override fun invoke(): CreationExtras = extrasProducer?.invoke()
            ?: activity.defaultViewModelCreationExtras
    }

    class StoreWaypointFastJob(
        private val waypoint: Waypoint,
        private val activity: TileMapActivity,
        private val store: WaypointStore,
    ) {
        class StoreWaypointGeocodeJob(
            private val activity: TileMapActivity,
            private val waypoint: Waypoint,
            private val store: WaypointStore,
        ) {
            suspend fun run() {
                val geocoder = NominatimReverseGeocoder(activity)
                val url =
                    geocoder.buildUrlWithDetails(waypoint.location.latitude, waypoint.location.longitude)
                try {
                    val jsonString = TextFetcher().fetch(url).result
                    if (jsonString != null) {
                        val json = JSONObject(jsonString)
                        val street = geocoder.getRoad(json)
                        val district = geocoder.getDistrict(json)
                        if (street != null) {
                            waypoint.name = street
                        }
                        // The description is replaced with the district whenever a response
                        // arrived, even when no street was found.
                        waypoint.setDescription(district)
                    }
                } catch (e: JSONException) {
                    logError(e)
                }
                // This covers a null response, a failed parse and a result without a road.
                // Exceptions other than JSONException propagate and skip this fallback.
                if (waypoint.name.isBlank()) {
                    waypoint.name = store.nextFolderName("")
                }
            }
        }

        suspend fun run() {
            withContext(Dispatchers.IO) {
                // The network fetch and JSON parsing run on the IO dispatcher. applyDataSource
                // runs afterwards on the caller's dispatcher, once the waypoint name is final.
                StoreWaypointGeocodeJob(activity, waypoint, store).run()
            }
            applyDataSource(store, activity, waypoint)
        }
    }

    class FetchWaypointsJob(
        private val activity: TileMapActivity,
        private val ids: LongArray,
    ) {
        suspend fun run(): ArrayList<Waypoint> {
            val trackManager = activity.trackManager
            return trackManager.loadWaypoints(ids)
        }
    }

    class ShowWaypointsJob(
        private val activity: TileMapActivity,
        private val waypoints: ArrayList<Waypoint>,
    ) {
        suspend fun run(): MapPosition? {
            var pos: MapPosition? = null
            // The overlay may be absent; the position is computed either way.
            val overlay = activity.gridOverlay?.getOverlay(2) as WaypointOverlay?

            overlay?.setWaypoints(waypoints)

            // One waypoint is centred at its own zoom level, and several are fitted by their
            // bounding box. An empty list yields null.
            if (waypoints.size == 1) {
                val wp = waypoints[0]
                pos = MapPosition(wp.geoPoint, wp.zoomLevel)
            } else if (waypoints.size > 1) {
                val bbox = BoundingBox.fromPoints(waypoints)
                pos = activity.getCenterZoomForBbox(bbox, -1)
            }

            return pos
        }
    }

    class ItemSearchJob(
        private val context: TileMapActivity,
        private val query: String,
        private val mapActivity: TileMapActivity,
        private val location: Location,
    ) {
        suspend fun run(): List<SearchResult> {
            val searchManager = SearchManager()
            val bbox = mapActivity.getMapView().toBBox()
            return searchManager.search(context, query, bbox, location)
        }
    }

    class LayerLoadJob(private val activity: TileMapActivity, private val layerId: Long) {
        suspend fun run(): Pair<TiledMapLayer?, LayerConfig> {
            val conf = LayerConfig()
            var layer: TiledMapLayer? = null
            try {
                val layerManager = activity.layerManager
                layer = layerManager.getLayerWithFallback(activity, layerId, true, conf)
                if (layer != null) {
                    // This stores the id of the layer actually loaded, which can differ from
                    // layerId when the fallback layer was used.
                    activity.setLastUsedLayerId(layer.getLayerId())
                }
            } catch (e: Exception) {
                logError(e)
                conf.addError("Exception", e.getMessageOrDefault())
            }
            return Pair(layer, conf)
        }
    }

    class LayerOpacityJob(
        private val activity: TileMapActivity,
        private val layer: TiledMapLayer,
        private val opacity: Float,
    ) {
        suspend fun run() {
            val layerManager = activity.layerManager
            layerManager.setLayerOpacity(layer.getLayerId(), opacity)
        }
    }

    class DrawerStateListener(
        private val toggle: ActionBarDrawerToggle,
        private val activity: TileMapActivity,
    ) : DrawerLayout.DrawerListener {
        override fun onDrawerClosed(drawerView: View) {
            when (drawerView.id) {
                R.id.navigation_drawer -> {
                    this.toggle.onDrawerClosed(drawerView)
                    // Runs the action queued for after the navigation drawer closes, then clears
                    // it so it fires at most once. The field is cleared after run(), so a runnable
                    // stored during run() is dropped as well.
                    val r = activity.pendingRunnable
                    r?.run()
                    activity.pendingRunnable = null
                }
                R.id.map_legend_drawer -> {
                    activity.legendFragment?.onLegendClosed()
                }
            }
        }

        override fun onDrawerOpened(drawerView: View) {
            // Opening events that arrive while the activity is finishing are ignored, so no
            // listeners are registered on a closing screen.
            if (activity.isFinishing) return

            when (drawerView.id) {
                R.id.navigation_drawer -> {
                    this.toggle.onDrawerOpened(drawerView)
                    activity.navigationDrawer?.noop()
                }
                R.id.map_legend_drawer -> {
                    if (activity.legendFragment != null) {
                        // The legend is registered as listener only once
                        if (!activity.legendListenersRegistered) {
                            // The flag is set only after all three registrations, so later
                            // openings never add the fragment to these listener lists again.
                            activity.trackManager.addListener(activity.legendFragment!!)
                            activity.getItemManager().addListener(activity.legendFragment!!)
                            activity.trackStore.addListener(activity.legendFragment!!)
                            activity.legendListenersRegistered = true
                        }
                        activity.legendFragment!!.onLegendOpened()
                    }
                }
            }
        }

        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            // Only the navigation drawer moves the toggle indicator, but state changes of both
            // drawers are forwarded.
            if (drawerView.id == R.id.navigation_drawer) {
                this.toggle.onDrawerSlide(drawerView, slideOffset)
            }
        }

        override fun onDrawerStateChanged(newState: Int) {
            this.toggle.onDrawerStateChanged(newState)
        }
    }

    class ExportFileJob(private val activity: TileMapActivity) {
        suspend fun run(): File {
            val tmpDir = ShareUtils.instance.getSharedDir(activity)
            return copyAssetDb(activity).exportGpx(activity, tmpDir)
        }
    }

    class SaveRouteJob(private val marker: Marker, private val activity: TileMapActivity) {
        suspend fun run(): Pair<Long, Long> {
            val sharedState = SharedState.instance
            var markerType = -1L
            val source = sharedState.mapSource
            if (source != null) {
                // An id of -1 marks a marker not yet stored, so its route data is saved as new.
                // Otherwise the existing route is updated with the source's points.
                if (marker.id != -1L) {
                    markerType = activity.trackStore.updateRoute(marker, source.settlePoints)
                } else {
                    marker.setIndex(sharedState.count)
                    source.setInfo(marker)
                    markerType = activity.trackStore.saveRouteData(source)
                }
            }

            // Shared route state is reset even when no source was present. In that case markerType
            // stays -1.
            sharedState.setMapSource(null)
            sharedState.setCount(0)

            return Pair(markerType, marker.getGroupId())
        }
    }
}
