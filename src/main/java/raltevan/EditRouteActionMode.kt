/*
 * Runs the route-editing action mode on the map. Creating the mode builds the menu, a custom
 * distance view, a bottom sheet and a spot view. It takes the route-edit overlay (id 9), disables
 * the waypoint overlay (id 2) and loads a stored route when a real id was given. The activity
 * forwards touch events here, and each accepted edit leads either to calculateRoute (autoCalc) or
 * to a refresh of the distance text and menu state. When the mode is destroyed, unsaved changes go
 * to the save dialog unless editing was cancelled, the overlays are restored and the added views
 * are removed. startActionMode must be called to begin, and editRouteOverlay is assigned only in
 * onCreateActionMode.
 */
package raltevan

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.ActionMode

import app.track.BoundingBox
import app.track.GeoPoint
import app.track.GeoPoint2
import app.track.Marker
import app.track.Route
import app.track.Waypoint

import app.navigation.RouteProviders

import app.layers.RouteStore

import app.geo.DialogHelper
import app.geo.Measure
import app.geo.AppLog
import app.geo.PolylineCodec
import app.geo.UnitFormatter

import app.dialog.AlertDialogFragment
import app.dialog.WaypointSelectDialogFragment

import app.route2.RouteResult

import app.overlay.PointsOverlay
import app.overlay.WaypointOverlay

import com.miberen.mapapp.R
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.RouteEditOverlay
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.MiberenWebUtils
import com.miberen.mapapp.ui.AProgressbar

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * routeID keeps its default of -1 for a new route; any other value makes onCreateActionMode load
 * that route's info and points from RouteStore.
 */
class EditRouteActionMode(
    private val mapActivity: TileMapActivity,
    val routeID: Long = -1
) : ActionMode.Callback, RouteEditOverlay.MapViewProvider {

    private lateinit var spotView: ImageView
    private var ready: Boolean = false
    private lateinit var editRouteOverlay: RouteEditOverlay
    /**
     * Result of route calculation; it is read only when autoCalc is true, by saveRoute and
     * updateDistanceText.
     */
    private var routeHolder: RouteResult? = null
    /**
     * Marker of the stored route being edited; it stays null for a new route, in which case
     * saveRoute creates a fresh marker.
     */
    private var routeInfo: Marker? = null
    private lateinit var distanceView: TextView
    private var actionMode: ActionMode? = null
    /**
     * Set by cancelEditing and by the A-to-B action so that onDestroyActionMode skips the
     * automatic save.
     */
    private var cancelled: Boolean = false
    /**
     * When true, edits trigger calculateRoute instead of a plain refresh, and saving uses the
     * calculated route rather than the raw edit points.
     */
    private var autoCalc: Boolean = false
    private lateinit var cbCalcRoute: CheckBox
    private lateinit var progressBar: AProgressbar
    private lateinit var spinnerCalcRoute: Spinner
    private lateinit var containerRoundTrip: View
    private lateinit var cbRoundTrip: CheckBox
    private lateinit var spinnerRoundTripDistance: Spinner
    private lateinit var bottomSheetView: View
    private var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>? = null
    /**
     * Records that the waypoint overlay was disabled at creation, so onDestroyActionMode
     * re-enables it only in that case.
     */
    private var waypointLayerOn: Boolean = false

    private val appContext = mapActivity.applicationContext
    private val distanceFormat = Measure()

    val isReady: Boolean
        get() = ready

    init {
        val routeProvider = RouteProviders.getDefaultRouteProvider(appContext)
        if (routeProvider != null) {
            routeProvider.getRouteRequester(appContext)
        }
        ready = true
    }

    /**
     * Hands the activity's map view to the edit overlay, which receives this object through
     * setMapViewProvider.
     */
    override fun getMapView(): ScreenTileMapView2 {
        return mapActivity.mapView
    }

    /**
     * Reads the round-trip options from the bottom sheet; the spinner's selected item text is
     * parsed as a number, e.g. "5" becomes 5.0.
     */
    private fun calculateRoute() {
        val roundTrip = cbRoundTrip.isChecked
        val roundTripDistance = spinnerRoundTripDistance.selectedItem.toString().toDouble()
        onCalculate(roundTrip, roundTripDistance)
    }

    private fun onCalculate(roundTrip: Boolean, roundTripDist: Double) {
    }

    /**
     * Passes the edited route (or the calculated one in auto-calc mode) to the map event
     * handler for saving. Shows a message if there is no route to save.
     */

    private fun saveRoute(autoclose: Boolean) {
        // A route needs at least two points; with zero or one point this returns without showing
        // the snackbar.
        if (editRouteOverlay.pointCount < 2) {
            return
        }
        var ri = routeInfo

        var route: Route? = null

        if (ri == null) {
            // A new marker keeps routeID (possibly -1) and gets a name from the store made unique
            // from the localized "route" string.
            ri = Marker(routeID, RouteStore.getInstance(appContext).uniqueRouteName(appContext.getString(R.string.route)))
        }

        if (autoCalc) {
            val routeHolder = this.routeHolder

            if (routeHolder != null && routeHolder.isSuccess) {
                // Only the first calculated route is saved, and its info is replaced by the marker
                // so the name and id carry over.
                route = routeHolder.routes.first()
                route.info = ri
            }
        } else {
            // Manual mode: the saved route is exactly the points placed in the overlay.
            route = Route(ri, editRouteOverlay.routePoints)
        }

        if (route != null) {
            // autoclose is false from the save menu item and true from onDestroyActionMode. If the
            // event handler is null, nothing is saved or shown.
            mapActivity.getMapEventHandler()?.showRouteSaveDialog(autoclose, route)
        } else {
            // Reached only in autoCalc mode when there is no successful calculation result.
            Snackbar.make(mapActivity.rootView, R.string.no_route_to_save, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun refreshActionMode() {
        updateDistanceText()
        // invalidate makes the framework call onPrepareActionMode again, which re-evaluates which
        // menu items are enabled.
        actionMode?.invalidate()
    }

    private fun updateDistanceText() {
        // In autoCalc with a result, the distance comes from the calculated route; otherwise it
        // falls through to the overlay's own length.
        if (autoCalc) {
            val result = routeHolder
            if (result != null) {

                val route = result.routes.first()
                distanceView.text = mapActivity.getString(
                    R.string.route_distance_format,
                    UnitFormatter.formatDistanceInUnit(route.info.distance, distanceFormat).formatWithValue(appContext)
                )
                return
            }
        }
        // fallback: use whatever the edit overlay is having
        distanceView.text = mapActivity.getString(
            R.string.route_distance_format,
            UnitFormatter.formatDistanceInUnit(editRouteOverlay.length, distanceFormat)
                .formatWithValue(appContext)
        )
    }

    /**
     * Appends a waypoint as a route point, centers the map on it and refreshes the display.
     */
    fun addWaypoint(wp: Waypoint) {
        val gp = wp.geoPoint
        if (editRouteOverlay.pointCount > 0) {

            val last = editRouteOverlay.routePoints.last()

            // Adding the same point as the current last point is ignored, so the same waypoint
            // picked twice in a row does not create a duplicate consecutive point.
            if (last == gp) {
                return
            }
        }

        // The waypoint name travels with the point as the "label" extra.
        gp.putExtra("label", wp.name);

        val mapView = mapActivity.getMapView()
        editRouteOverlay.addRoutePoint(mapView, gp)
        mapView.setMapCenter(gp)
        mapView.redrawWithOverlays()

        refreshActionMode()
    }

    /**
     * Hit-tests a press against the route points; it returns false before the mode is ready.
     */
    fun onDownAt(x: Float, y: Float): Boolean {
        return if (isReady) {
            editRouteOverlay.selectPointAt(
                x, y,
                mapActivity.getMapView()
            )
        } else false
    }

    fun onSingleTap(event: MotionEvent): Boolean {
        if (!isReady) return false
        // Recalculation needs at least two points; in autoCalc with a single point the display is
        // only refreshed.
        if (editRouteOverlay.handleTap(event, mapActivity.getMapView())) {
            if (autoCalc && editRouteOverlay.pointCount > 1) {
                calculateRoute()
            } else refreshActionMode()
            return true
        }
        return false
    }

    fun onTouchUp(event: MotionEvent): Boolean {
        if (!isReady) return false
        var handled = false
        // Any drag event the overlay consumes counts as handled, but recalculation or refresh runs
        // only on ACTION_UP, so intermediate moves do not trigger it.
        if (editRouteOverlay.handleDrag(event, mapActivity.getMapView())) {

            handled = true
            if (event.action == MotionEvent.ACTION_UP) {
                if (autoCalc) {
                    calculateRoute()
                } else {
                    refreshActionMode()
                }
            }
        }
        return handled
    }

    /** While the action mode runs. */
    fun isActive(): Boolean = actionMode != null

    /**
     * Prefers the id of the loaded marker and falls back to the constructor's id, which is -1 for
     * a new route.
     */
    fun getRouteId(): Long = routeInfo?.id ?: routeID

    /**
     * Finishing leads to onDestroyActionMode, which saves pending changes because cancelled is
     * still false.
     */
    fun finishEditing() {
        if (actionMode != null) {
            actionMode!!.finish()
        }
    }

    /**
     * Flags this edit-mode as cancelled. Will finish the action mode.
     */
    fun cancelEditing() {
        // The flag must be set before finish so that onDestroyActionMode sees it and skips the
        // save.
        cancelled = true
        if (actionMode != null) {
            actionMode!!.finish()
        }
    }

    /**
     * Ids 1 to 8 match the items added in onCreateActionMode; any other id returns false.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            // save
            1 -> {
                saveRoute(false)
                return true
            }

            // undo
            6 -> {
                // Undo and redo report whether anything changed; only then is the route
                // recalculated or the display refreshed.
                if (editRouteOverlay.undo()) {
                    if (autoCalc) {
                        calculateRoute()
                    } else {
                        refreshActionMode()
                    }
                }
                return true
            }

            // redo
            5 -> {
                if (editRouteOverlay.redo()) {
                    if (autoCalc) {
                        calculateRoute()
                    } else {
                        refreshActionMode()
                    }
                }
                return true
            }

            // delete selected point
            2 -> {
                if (editRouteOverlay.deleteSelectedPoint(mapActivity.mapView)) {
                    if (autoCalc) calculateRoute() else refreshActionMode()
                }
                return true
            }

            // add waypoints
            7 -> {
                val fragment = WaypointSelectDialogFragment()
                val args = Bundle()
                args.putInt("mode", 1)
                args.putInt("wp_limit", 100)
                args.putInt("reqCode", 24)
                fragment.arguments = args
                DialogHelper.showDialog(mapActivity.supportFragmentManager, fragment)
                return true
            }

            // reverse route
            3 -> {
                // Reversing recalculates only in autoCalc mode.
                editRouteOverlay.reverseRoute(mapActivity.mapView)
                if (autoCalc) {
                    calculateRoute()
                }
                return true
            }
            // clear route
            4 -> {
                editRouteOverlay.clearRoute(mapActivity.mapView)
                return true
            }
            // refresh
            8 -> {
                mapActivity.refreshMapState()
                return true
            }

            // interpolate path
            9 -> {
                // The network request and decoding run on Dispatchers.Default, and the overlay
                // work runs back on the main thread. The result is null when there are no points,
                // when the response is null or when the JSON cannot be parsed.
                CoroutineScope(Dispatchers.Main).launch {
                    val result = withContext(Dispatchers.Default) {
                        val geoPoints: List<GeoPoint2>? = null
                        try {
                            if (editRouteOverlay.routePoints.isNotEmpty()) {
                                val resp =
                                    MiberenWebUtils.interpolatePath(appContext, editRouteOverlay.routePoints, 10.0)
                                if (resp != null) {
                                    val jo = JSONObject(resp)
                                    val joRes = jo.getJSONObject("result")
                                    val polyline = PolylineCodec()
                                    // Returns the decoded "GPoly" string of the "result" object as
                                    // the block's value, skipping the null fallback below.
                                    return@withContext polyline.decode(joRes.getString("GPoly"))
                                }
                            }
                        } catch (e: JSONException) {
                            AppLog.logErrorTag(e)
                        }
                        geoPoints
                    }

                    if (result != null) {
                        // add the points
                        val mv = mapActivity.mapView
                        // A new PointsOverlay holding the decoded points is brought to the front
                        // and the map is redrawn.
                        val pointsOL = PointsOverlay(appContext)
                        pointsOL.setPoints(result)
                        mv.bringOverlayToFront(pointsOL)
                        mv.redrawWithOverlays()
                    }
                }

                return true
            }

            // route from A to B
            10 -> {
                // A route from A to B needs exactly two points; with any other count only a toast
                // is shown.
                if (editRouteOverlay.pointCount != 2) {
                    Toast.makeText(mapActivity, "We need exaclty 2 points.", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    val gpStart = GeoPoint(editRouteOverlay.routePoints[0])
                    val gpEnd = GeoPoint(editRouteOverlay.routePoints[1])
                    // Routing is handed to the event handler. Editing is then marked cancelled and
                    // finished, so the edited points are not also offered for saving.
                    mapActivity.getMapEventHandler()?.startRouteCalc(gpStart, gpEnd)
                    cancelled = true
                    finishEditing()
                }
                return true
            }

            // route provider info
            11 -> {
                val df = AlertDialogFragment()
                val args = Bundle()
                args.putString("title", "Routeprovider")
                val rp = RouteProviders.getDefaultRouteProvider(appContext)
                // rp is null when there is no default provider, so the message is null as well.
                args.putString("msg", rp?.description)
                args.putBoolean("bt.neg.visible", false)
                df.arguments = args
                DialogHelper.showInActivity(mapActivity, df)
                return true
            }

        }
        return false
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Save, redo and undo start disabled; onPrepareActionMode enables them from the overlay's
        // state.
        menu.add(
            0,
            1,
            0,
            R.string.save
        ).setIcon(R.drawable.ic_save)
            .setEnabled(false)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(
            0,
            5,
            0,
            R.string.redo
        ).setIcon(R.drawable.ic_redo)
            .setEnabled(false)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(
            0,
            6,
            0,
            R.string.undo
        ).setIcon(R.drawable.ic_undo)
            .setEnabled(false)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(
            0,
            2,
            0,
            R.string.delete
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(
            0,
            7,
            0,
            R.string.add_waypoints
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(
            0,
            3,
            0,
            R.string.reverse_route
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(
            0,
            4,
            0,
            R.string.clear_route
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(
            0,
            8,
            0,
            R.string.refresh
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)


        // Custom action-mode view whose text view shows the route distance.
        val view = mapActivity.layoutInflater.inflate(R.layout.actionmode_route_edit, null)
        distanceView = view.findViewById(R.id.tv_route_dist)
        mode.customView = view

        // Setup the bottom sheet view
        bottomSheetView =
            mapActivity.layoutInflater.inflate(R.layout.bottomsheet_route_edit, mapActivity.rootView, false)
        cbCalcRoute = bottomSheetView.findViewById(R.id.cb_calc_route)
        progressBar = bottomSheetView.findViewById(R.id.progressbar)
        spinnerCalcRoute = bottomSheetView.findViewById(R.id.sp_calc_route)
        containerRoundTrip = bottomSheetView.findViewById(R.id.container_roundtrip)
        // The round-trip options start hidden.
        containerRoundTrip.visibility = View.GONE
        cbRoundTrip = bottomSheetView.findViewById(R.id.cb_roundtrip)
        spinnerRoundTripDistance = bottomSheetView.findViewById(R.id.sp_roundtrip_distance)

        val res = mapActivity.resources
        // Grey square shown over the map's top-left area, starting hidden; the edit overlay
        // receives it through updateSpotView.
        spotView = ImageView(mapActivity)
        spotView.setBackgroundColor(Color.parseColor("#cccccc"))
        spotView.visibility = View.GONE
        val padd = res.getDimensionPixelSize(R.dimen.spot_padding)
        spotView.setPadding(padd, padd, padd, padd)
        val spotParams = RelativeLayout.LayoutParams(
            res.getDimensionPixelSize(R.dimen.spot_size),
            res.getDimensionPixelSize(R.dimen.spot_size)
        )
        spotParams.addRule(RelativeLayout.ALIGN_LEFT)
        // The top margin adds the padding to spot_margin_top, so the spot sits below that offset
        // by its own padding.
        spotParams.topMargin = padd + res.getDimensionPixelSize(R.dimen.spot_margin_top)
        spotParams.leftMargin = padd
        mapActivity.rootView.addView(spotView, spotParams)

        val lm = mapActivity.getOverlayManager()
        if (lm != null) {
            // overlay 2 is the waypoint overlay, overlay 9 the route edit overlay
            if (lm.hasOverlay(2)) {
                // The waypoint overlay is disabled while editing and re-enabled in
                // onDestroyActionMode.
                val wpOl = lm.getOverlay(2) as WaypointOverlay
                wpOl.setDisabled(true)
                waypointLayerOn = true
            }

            editRouteOverlay = lm.getOverlay(9) as RouteEditOverlay
            editRouteOverlay.setMapViewProvider(this)

            editRouteOverlay.updateSpotView(spotView)
        }

        // A stored route is loaded only for a real id. Its points set the map center, and the zoom
        // is set one level below the fitting level, e.g. a fit of 14 becomes 13.
        if (routeID != -1L) {
            val routeStore = RouteStore.getInstance(mapActivity)
            routeInfo = routeStore.getRouteInfo(routeID)
            val pts = routeStore.getRoutePoints(routeID)
            if (pts != null && !pts.isEmpty()) {
                val bbox = BoundingBox.FACTORY.fromPoints(pts)
                val mv = mapActivity.getMapView()
                val fitZoom = mv.getZoomLevelToFit(bbox)
                mv.setMapCenter(bbox.getCenter())
                mv.setZoomLevelIfSupported(fitZoom - 1)
                editRouteOverlay.setRoute(pts, routeID)
            }
        }

        // Shows the distance right away, either from the loaded route or 0 for an empty overlay.
        updateDistanceText()

        mapActivity.showToolbarHint()
        mapActivity.hideDatafieldsTemporarily()

        val specs = MapAppSpecificsLoader.getSpecifics(appContext)
        specs.createTileSource(mapActivity.application).hasFeatureFlag(appContext, 32768)

        // Marks the mode ready once the overlay and views are set up.
        ready = true
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // The save runs first, while the edit overlay is still present, because saveRoute reads
        // its points.
        if (editRouteOverlay.hasChanges() && !cancelled) {
            saveRoute(true)
        }

        if (waypointLayerOn) {
            val lm = mapActivity.getOverlayManager()
            if (lm != null) {
                val wpOl =
                    lm.getOverlay(2) as WaypointOverlay
                wpOl.setDisabled(false)
            }
        }

        // The finally block clears ready even if removing the overlay or redrawing throws, so
        // later touch events are rejected.
        try {
            val lm = mapActivity.getOverlayManager()
            lm?.removeOverlay(9)
            val mapView = mapActivity.mapView
            mapView.redrawWithOverlays()
            mapView.gc()
        } finally {
            ready = false
        }

        if (bottomSheetBehavior != null) {
            val bottomSheetContainer = mapActivity.findViewById<LinearLayout>(R.id.bottom_sheet_container)
            if (bottomSheetContainer != null) bottomSheetContainer.removeView(bottomSheetView)
        }

        mapActivity.applyToolbarInsets()
        mapActivity.hideDatafieldIfNeeded()
        mapActivity.rootView.removeView(spotView)
        // After this, isActive returns false and finishEditing or cancelEditing do nothing.
        actionMode = null
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Save needs unsaved changes, redo and undo need history, and delete needs a selected
        // point.
        menu.findItem(1)?.isEnabled = editRouteOverlay.hasChanges()
        menu.findItem(5)?.isEnabled = editRouteOverlay.canRedo()
        menu.findItem(6)?.isEnabled = editRouteOverlay.canUndo()
        menu.findItem(2)?.isEnabled = editRouteOverlay.hasSelectedPoint()

        return true
    }

    fun startActionMode() {
        // The returned mode is stored; isActive and the finish methods depend on it.
        actionMode = mapActivity.startSupportActionMode(this)
    }

    companion object
}
