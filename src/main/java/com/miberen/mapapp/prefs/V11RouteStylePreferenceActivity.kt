/*
 * Shows the route style preferences beside a map preview. Once the map is ready, it loads one
 * route on the IO dispatcher and zooms the preview to it. That is the route named by the routeId
 * extra or, without the extra, the newest stored route. If nothing loads, it draws a sample line
 * across the visible map instead.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import app.track.GeoPoint
import app.layers.RouteStore
import app.track.BrowseItem
import com.miberen.mapapp.R
import com.miberen.mapapp.MapView
import com.miberen.mapapp.P2PRouteOverlay
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Preferences for the route style
 *
 */
class V11RouteStylePreferenceActivity : BaseMapPreferenceActivity(R.layout.v_11_prefs_route_style_with_map) {

    private lateinit var routeFragment: V11RouteStylePreferenceFragment
    private var routeOverlay: P2PRouteOverlay? = null
    /**
     * -1 means no route was requested, so the newest route is used.
     */
    private var routeId: Long = -1

    override fun onMapViewReady() {
        showPreviewRoute(mapPreviewFragment.getMapView(0))
    }

    private fun showPreviewRoute(mapView: MapView) {
        val me = this
        val routeStore = RouteStore.get(applicationContext)

        lifecycleScope.launch(Dispatchers.Main) {
            me.routeOverlay = mapPreviewFragment.getOverlayManager(0).getOverlay(10) as P2PRouteOverlay?

            val resultBox = withContext(Dispatchers.IO) {
                val ri: BrowseItem? = if (me.routeId != -1L) {
                    routeStore.getRouteInfo(me.routeId)
                } else {
                    // Takes the highest _id among items whose itemType is 0, limited to one row.
                    // firstOrNull gives null when none match.
                    routeStore.queryRoutes("itemType =?", arrayOf("0"), "_id DESC", "1").firstOrNull()
                }

                if (ri != null) {
                    // resultBox holds what loadRoutes returns. It is null when no route was found
                    // or the overlay is missing, and a non-null result is used as the box to zoom
                    // to.
                    me.routeOverlay?.loadRoutes(longArrayOf(ri.id))
                } else null

            }

            if (resultBox != null) {
                mapView.setDoDraw(true)
                me.mapPreviewFragment.zoomToBBox(resultBox)
            } else {
                mapView.setDoDraw(true)
                // The sample line is added 250 ms later, and only if the activity has not been
                // destroyed by then.
                mapView.redrawWithOverlays()
                // If there is no route to show, show a dummy route instead
                (mapView as View).postDelayed({ if (!me.isDestroyed) zoomToRoute(mapView, me) }, 250)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        routeFragment = supportFragmentManager.findFragmentById(R.id.fragment_route) as V11RouteStylePreferenceFragment
        routeId = intent.getLongExtra("routeId", routeId)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "pref_route_style_line_width_int",
            "pref_route_style_show_end_icon",
            "pref_route_style_show_start_icon" -> {
                mapPreviewFragment.redrawMap()
            }
        }
    }

    companion object {
        private fun zoomToRoute(mapView: MapView, activity: V11RouteStylePreferenceActivity) {
            val bb = mapView.getVisibleBoundingBox()
            // Example: for west 20, east 28 and south 10 with height 4, wXOff is 2 and hXOff is 1.
            // That gives points at latitude 12 from longitude 22 to 26.
            val wXOff = bb.getWidth() / 4.0
            val hXOff = bb.getHeight() / 4.0
            // horizontal line through the middle, spanning the central half of the visible width
            val coords = arrayOf(
                GeoPoint(bb.south + hXOff * 2, bb.west + wXOff),
                GeoPoint(bb.south + hXOff * 2, bb.east - wXOff)
            )

            val list = arrayListOf(*coords)
            val box = activity.routeOverlay?.setSingleRoute(list)
            // If the overlay is absent or returns no box, the map is only redrawn.
            if (box != null) {
                activity.mapPreviewFragment.zoomToBBox(box)
            }

            mapView.redrawWithOverlays()
        }
    }
}
