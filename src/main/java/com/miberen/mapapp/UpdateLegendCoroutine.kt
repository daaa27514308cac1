/*
 * Builds the map legend off the main thread, then shows it in the legend fragment. Groups are
 * added in a fixed order: base tile layer, tile overlay, waypoints, tracks, routes, then shapes.
 * After the background work returns to the caller's context, the function checks that the activity
 * is still alive before touching any views. Callers must run it on the main thread, because the
 * second half changes views.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.miberen.mapapp.MapLegendFragment.LegendEntry
import com.miberen.mapapp.MapLegendFragment.LegendGroup
import app.geo.DeviceUtils
import app.geo2.GeoObjectFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.overlay.TrackOverlay
import app.overlay.VectorOverlay
import app.overlay.WaypointOverlay

suspend fun updateLegend(
    activity: FragmentActivity,
    fragment: MapLegendFragment,
    mapView: MapView,
    context: Context,
    baseMapActivity: BaseMapActivity
) {

    // Collection runs on Dispatchers.Default, and the list built here becomes legendData.
    val legendData = withContext(Dispatchers.Default) {
        val result = ArrayList<LegendGroup>()

        // A missing base layer or overlay contributes no group; fragment.addTileLayerGroup appends
        // into result.
        mapView.tiledMapLayer?.let { tl ->
            val legendEntries = tl.getInfoItems(context)
            fragment.addTileLayerGroup(
                result,
                tl,
                tl.getLabel(context),
                legendEntries
            )
        }

        mapView.tiledOverlay?.let { to ->
            val legendEntries = to.getInfoItems(activity)
            fragment.addTileLayerGroup(
                result,
                to,
                to.getLabel(context),
                legendEntries
            )
        }

        // Each overlay is looked up by numeric id and cast to its expected type; a different type
        // under that id throws ClassCastException and aborts the whole update.
        baseMapActivity.getOverlayManager().also { overlayManager ->
            if (overlayManager.hasOverlay(2)) {
                (overlayManager.getOverlay(2) as WaypointOverlay).getWaypoints()
                    .let { wayPoints ->
                        if (wayPoints.isNotEmpty()) {
                            // waypoints are located after any layers and before tracks
                            result.add(LegendGroup(fragment.getString(R.string.waypoints)).apply {
                                wayPoints.forEach { wp ->
                                    entries.add(LegendEntry().apply {
                                        item = wp
                                        label = wp.name
                                    })
                                }
                            })
                        }
                    }
            }

            // The tracks group is added only when trackIdCount is positive; if getTrackIds returns
            // null, the group is still added but stays empty.
            if (overlayManager.hasOverlay(3)) {
                (overlayManager.getOverlay(3) as TrackOverlay).also { trackOverlay ->
                    if (trackOverlay.trackIdCount > 0) {
                        //tracks are located after waypoints
                        result.add(LegendGroup(fragment.getString(R.string.tracks)).apply {
                            trackOverlay.getTrackIds()?.forEach { trackId ->
                                val stored = fragment.trackStore.findTrackInfo(trackId)
                                entries.add(LegendEntry().apply {
                                    item = stored
                                    // A track id with no stored info still gets an entry, with a
                                    // null item and an empty label, but keeps its overlay color.
                                    label = stored?.name ?: ""
                                    color = trackOverlay.getTrackColor(trackId)
                                })
                            }
                        })
                    }
                }
            }

            if (overlayManager.hasOverlay(10)) {
                (overlayManager.getOverlay(10) as P2PRouteOverlay).also { routeOverlay ->
                    if (routeOverlay.routeCount > 0) {
                        //routes are located after tracks
                        result.add(LegendGroup(fragment.getString(R.string.route)).apply {
                            // If the route query returns null, this throws NullPointerException
                            // and the legend is not built.
                            val routes = fragment.routeStore.queryRoutesByLongIds(routeOverlay.getRouteIds().toLongArray())!!
                            routes.forEach { route ->
                                entries.add(LegendEntry().apply {
                                    item = route
                                    label = route.name
                                    color = routeOverlay.getRouteColor(route.id)
                                })
                            }
                        })
                    }
                }
            }

            // Unlike the other groups, the shapes group is added whenever the overlay exists and
            // always holds exactly one entry for the whole feature collection.
            if (overlayManager.hasOverlay(27)) {
                (overlayManager.getOverlay(27) as VectorOverlay).also { vectorOverlay ->
                    //shapes should only have one group
                    result.add(LegendGroup(fragment.getString(R.string.shapes)).apply {
                        vectorOverlay.getFeatures().also { ce ->
                            val label =
                                ce.projection?.name ?: GeoObjectFactory.describeItems(
                                    context,
                                    ce
                                )
                            entries.add(LegendEntry().apply {
                                item = ce.projection
                                this.label = label
                                color =
                                    ContextCompat.getColor(context, R.color.defaultShape)
                                feature = ce
                            })
                        }
                    })
                }
            }
        }
        result
    }

    // The activity may have been destroyed during the background work; returning here leaves the
    // progress indicator as it was.
    if (!DeviceUtils.isActivityAlive(activity)) return

    val inflater = activity.layoutInflater

    // With an empty legend, the old adapter and the "no items" text are left unchanged, and only
    // the progress container is hidden.
    if (legendData.isNotEmpty()) {
        fragment.legendAdapter = fragment.ExpandableListAdapter(activity, mapView, inflater, legendData)
        fragment.listView.setAdapter(fragment.legendAdapter)
        fragment.listView.setOnChildClickListener(fragment)
        for (i in 0 until legendData.size) {
            // When isFirstGroupSkipped is set, group 0 stays collapsed; with three groups, only
            // groups 1 and 2 expand.
            if (i == 0 && fragment.isFirstGroupSkipped) continue
            fragment.listView.expandGroup(i, true)
        }
        fragment.tvNoItems
            .visibility = if (legendData.isNotEmpty()) View.GONE else View.VISIBLE
    }

    // Hidden whether or not any groups were found, but only when the activity was still alive.
    fragment.progressContainer.visibility = View.GONE
}
