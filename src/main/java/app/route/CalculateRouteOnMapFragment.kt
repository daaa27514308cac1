/*
 * Lets the user compute a route between a start and an end point, preview it on the map and then
 * start it. Both points come from the fragment arguments; when the shared view model emits the
 * route types, showRouteTypes builds the type buttons and calls setupRouteOverlay, which fetches
 * the map view and the navigable route overlay and calls requestRouteAsync. requestRouteAsync runs
 * the routing off the main thread and then fills the overlay, the distance and time, the elevation
 * profile and the details sections. A separate bottom sheet view is attached to the activity's
 * bottom sheet container while the view exists. The start button either hands the route to the
 * tracking service for guided navigation or saves it and starts recording, after which the
 * fragment removes itself; the navigationStarted flag decides whether onDestroyView also clears
 * the preview overlay.
 */
package app.route

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.preference.PreferenceManager
import app.geo.AppLog
import app.geo.Measure
import app.geo.UnitFormatter
import app.geo.setTextOrHide
import app.layers.RouteStore
import app.navigation.NavigableRouteOverlay
import app.route2.Settings
import app.track.BoundingBox
import app.track.ElevationDataSet
import app.track.GeoPoint
import app.track.GeoPoint2
import app.track.Route
import app.track.Waypoint
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteActions
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.SearchListFragment
import com.miberen.mapapp.TrackingServiceUtils
import com.miberen.mapapp.route.AbstractRouteDetailsFragment
import com.miberen.mapapp.route.RoadClassesDetailsFragment
import com.miberen.mapapp.route.SurfaceDetailsFragment
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.view.ExpandableTitledLinearLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Calculates a route between a start and an end point and shows it on the map.
 */
class CalculateRouteOnMapFragment : Fragment() {

    companion object {}

    private lateinit var mapActivity: BaseMapActivity
    private lateinit var mapView: ScreenTileMapView2
    private lateinit var navigableRouteOverlay: NavigableRouteOverlay

    private lateinit var bottomSheetView: View
    private lateinit var tvDistance: TextView
    private lateinit var tvTime: TextView
    private lateinit var btStart: Button
    private lateinit var elevView: ElevationProfileView
    private lateinit var tvElevViewXYScale: TextView
    private lateinit var tvElevMin: TextView
    private lateinit var tvElevMax: TextView
    private lateinit var tvElevGain: TextView
    private lateinit var tvElevLoss: TextView

    private lateinit var expandableSurfaceTitleView: ExpandableTitledLinearLayout
    private lateinit var expandableRoadClassesTitleView: ExpandableTitledLinearLayout
    private lateinit var expandableInstructionsTitleView: ExpandableTitledLinearLayout

    /**
     * Navigable route built from the last successful calculation; startGuidedNavigation hands this
     * to the tracking service.
     */
    private var guidedRoute: navigation.NavigableRoute? = null
    private var requesting = false
    /**
     * Set only by startGuidedNavigation; while false, onDestroyView removes the preview overlay
     * and restores the toolbar insets.
     */
    private var navigationStarted = false

    private lateinit var rootView: View

    /**
     * The view that displays the status or error messages.
     */
    private lateinit var tvError: TextView

    private lateinit var tvRouteStart: TextView
    private lateinit var tvRouteEnd: TextView
    private lateinit var btRouteInverse: ImageButton

    /**
     * The container for the type/request method buttons
     */
    private lateinit var btRouteTypeContainer: LinearLayout

    /**
     * The currently selected route type button.
     */
    private var selectedRouteTypeButton: View? = null

    /**
     * Behavior of the activity's bottom sheet container, which bottomSheetView is placed into, not
     * of a view inside this fragment's layout.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>

    /**
     * The currently active route start point.
     */
    private var startPoint: GeoPoint? = null

    /**
     * The currently active route end point.
     */
    private var endPoint: GeoPoint? = null

    /**
     * The formatter for point labels.
     */
    private lateinit var cProv: CoordinateFormatter

    /*
     * Formatter for measurement units.
     */
    private val formatter = Measure()

    /*
     * The view model.
     */
    private val routeViewModel by activityViewModels<RouteViewModel>()

    /**
     * The current Bounding box for the route shows on the map.
     */
    private var routeBounds: BoundingBox? = null

    /**
     * Reads the two route end points from the arguments; if either is missing, setupRouteOverlay
     * returns at once and no route is ever requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            startPoint = it.getParcelable("startPoint")
            endPoint = it.getParcelable("endPoint")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.frag_calculate_route_on_map, container, false)

        val ctx = requireContext()

        // The close button does not remove the fragment directly; it asks the activity's map event
        // handler to dismiss the route calculation fragment.
        rootView.findViewById<View>(R.id.bt_close).setOnClickListener {
            this.onMapButtonClicked(it)
        }

        tvRouteStart = rootView.findViewById(R.id.tv_route_start)
        tvRouteStart.setOnClickListener { onRouteStartClicked(it) }

        tvRouteEnd = rootView.findViewById(R.id.tv_route_end)

        tvError = rootView.findViewById(R.id.tvError)

        btRouteInverse = rootView.findViewById(R.id.bt_route_inverse)
        btRouteInverse.setOnClickListener {
            onInverseClicked(it)
        }

        btRouteTypeContainer = rootView.findViewById(R.id.buttonContainerRouteTypes)
        // Formatter read from the default preferences; setRouteLabel falls back to it for points
        // that have no description or name.
        cProv = CoordFormatFactory.fromDefaultPreferences(ctx)
        mapActivity = activity as BaseMapActivity

        // Inflated with the container only for layout parameters and not attached to it; it is
        // added to the activity's bottom sheet further down and removed again in onDestroyView.
        bottomSheetView = inflater.inflate(R.layout.calc_route_bottomsheet, container, false)
        bottomSheetView.apply {
            tvDistance = findViewById(R.id.tv_distance)
            tvTime = findViewById(R.id.tv_time)
            btStart = findViewById(R.id.btStart)
            // Stays disabled until a route calculation succeeds, so there is nothing to start
            // before a route exists.
            btStart.isEnabled = false
            btStart.setOnClickListener {
                onStartButtonClicked(it)
            }
            elevView = findViewById(R.id.elevView)
            elevView.xyScaleMax = 10.0
            tvElevViewXYScale = findViewById(R.id.tvElevViewXYScale)
            tvElevMin = findViewById(R.id.tvElevMin)
            tvElevMax = findViewById(R.id.tvElevMax)
            tvElevGain = findViewById(R.id.tvElevGain)
            tvElevLoss = findViewById(R.id.tvElevLoss)

            expandableSurfaceTitleView = findViewById(R.id.expandable_surface)
            // Expanding adds a SurfaceDetailsFragment inside the expandable layout under the tag
            // "frag_surface"; collapsing removes it by that tag. The same tag lets
            // refreshDetailsFragment find the open fragment after a new route arrives.
            expandableSurfaceTitleView.expandedStateChangedListener = (object :
                ExpandableTitledLinearLayout.ExpandedStateChangedListener2 {
                override fun onExpandedStateChanged(expanded: Boolean) {
                    if (expanded) {
                        parentFragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.details_in, R.anim.details_out)
                            .add(R.id.expandable_surface, SurfaceDetailsFragment(), "frag_surface")
                            .commit()
                    } else {
                        removeFragmentByTag("frag_surface")
                    }
                }
            })

            // Same pattern as the surface section, with a RoadClassesDetailsFragment under the tag
            // "frag_road_classes".
            expandableRoadClassesTitleView = findViewById(R.id.expandable_road_classes)
            expandableRoadClassesTitleView.expandedStateChangedListener = (object :
                ExpandableTitledLinearLayout.ExpandedStateChangedListener2 {
                override fun onExpandedStateChanged(expanded: Boolean) {
                    if (expanded) {
                        parentFragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.details_in, R.anim.details_out)
                            .add(R.id.expandable_road_classes, RoadClassesDetailsFragment(), "frag_road_classes")
                            .commit()
                    } else {
                        removeFragmentByTag("frag_road_classes")
                    }
                }
            })

            // Unlike the other two sections, the instructions fragment goes into the
            // activity-level fragment_container rather than the expandable layout. The bottom
            // sheet is collapsed so the instructions are not covered. Collapsing goes through
            // closeInstructions, which also resets the expanded flag.
            expandableInstructionsTitleView = findViewById(R.id.expandable_instructions)
            expandableInstructionsTitleView.expandedStateChangedListener = (object :
                ExpandableTitledLinearLayout.ExpandedStateChangedListener2 {
                override fun onExpandedStateChanged(expanded: Boolean) {
                    if (expanded) {
                        val fm = parentFragmentManager
                        fm.beginTransaction().setCustomAnimations(
                            R.anim.instructions_in, R.anim.instructions_out
                        ).add(R.id.fragment_container, RouteInstructionFragment(), "frag_instr").commit()
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    } else {
                        closeInstructions()
                    }
                }
            })
        }


        /*
         * Setup the bottom sheet view with anchor
         */
        mapActivity.findViewById<LinearLayout>(R.id.bottom_sheet)?.also { llm ->
            bottomSheetBehavior = BottomSheetBehavior.from(llm).also {
                // Starts collapsed at the peek height; with hiding disabled, toggleBottomSheet
                // only ever switches between the collapsed and expanded states.
                it.state = BottomSheetBehavior.STATE_COLLAPSED
                it.peekHeight = resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_height)
                it.isHideable = false
            }

            // Removed again in onDestroyView, so the shared container never holds two copies when
            // the fragment view is recreated.
            llm.addView(bottomSheetView)

            // A tap anywhere on the sheet container flips it between collapsed and expanded.
            llm.setOnClickListener {
                toggleBottomSheet()
            }
        }

        // Observed with this fragment's view as lifecycle owner.
        routeViewModel.statusMessage.observe(viewLifecycleOwner) {
            this.showError(it)
        }

        // The load starts before observing; each emission of routeTypes rebuilds the buttons and,
        // through showRouteTypes, starts a new route request.
        routeViewModel.loadRouteTypes(requireContext())
        routeViewModel.routeTypes.observe(viewLifecycleOwner) {
            this.showRouteTypes(it)
        }

        return rootView
    }

    /**
     * The bottom sheet view is always detached. The preview overlay with id 29 and the toolbar
     * changes are undone only when no guided navigation was started; in that case the overlay is
     * left showing the route being navigated.
     */
    override fun onDestroyView() {
        mapActivity.findViewById<LinearLayout>(R.id.bottom_sheet)?.also { llm ->
            llm.removeView(bottomSheetView)
        }

        if (!navigationStarted) {
            mapActivity.applyToolbarInsets()
            // 29 is the id of the navigable route overlay
            mapActivity.getOverlayManager()?.removeOverlay(29)
            // mapView is assigned only in setupRouteOverlay, which never runs when a point is
            // missing, so the check avoids touching an uninitialized property.
            if (::mapView.isInitialized) {
                mapView.redrawWithOverlays()
            }
        }
        super.onDestroyView()
    }

    /**
     * Change start and end.
     */
    private fun invertRoute() {
        // Does nothing unless both points are set, the same condition under which
        // setupRouteOverlay has already run.
        val vp = startPoint ?: return
        val wp = endPoint ?: return
        val rotateAnim = RotateAnimation(
            0f,
            180f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        rotateAnim.duration = 300
        btRouteInverse.startAnimation(rotateAnim)
        // The point built from the old start becomes the new end, and the old end becomes the new
        // start.
        val tmpWp1 = GeoPoint(vp)

        this.startPoint = wp
        this.endPoint = tmpWp1
        setRouteLabel(tvRouteStart, this.startPoint)
        setRouteLabel(tvRouteEnd, this.endPoint)
        // Recalculates with the swapped points while the button turns 180 degrees over 300 ms. For
        // example, start A and end B become start B and end A, and the labels are updated first.
        requestRouteAsync(wp, tmpWp1)
    }

    /**
     * Uses the "name" extra of both points, e.g. "from A to B", only when both are present; if
     * either is missing it asks the route store for a unique name based on the "route" string.
     */
    private fun buildRouteTitle(): String {
        val startName = startPoint?.getExtra("name")
        val endName = endPoint?.getExtra("name")


        if (startName != null && endName != null) {
            return getString(R.string.from_start_to_end, startName, endName)
        }

        // Fallback - generate a unique name
        val store = RouteStore.get(requireContext())
        return store.uniqueRouteName(getString(R.string.route))
    }

    private fun onMapButtonClicked(mv: View) {
        val mapActivity = activity as BaseMapActivity
        mapActivity.getMapEventHandler()?.dismissRouteCalcFragment()
    }

    /**
     * Clears and rebuilds every button on each emission. The button whose type equals the view
     * model's current type is marked selected and remembered, so a later click can unselect it.
     */
    private fun showRouteTypes(routeTypes: List<Settings>) {
        val ctx: Context = context ?: return

        btRouteTypeContainer.removeAllViews()
        for (rt in routeTypes) {
            val button = RouteActions.createRouteButton(ctx, rt, btRouteTypeContainer)
            button.isSelected = rt == routeViewModel.routeType
            if (button.isSelected) {
                selectedRouteTypeButton = button
            }
            button.setOnClickListener {
                this.onRouteTypeButtonClicked(rt, button, it)
            }
            btRouteTypeContainer.addView(button)
        }

        // Runs after every rebuild, so each new list of route types also recalculates the route.
        setupRouteOverlay(ctx, startPoint, endPoint)
    }

    private fun onRouteTypeButtonClicked(
        routeType: Settings,
        routeTypeButton: Button,
        v: View
    ) {
        // Clicking the already selected type does nothing. Otherwise the selection moves to the
        // new button and the type is stored in the activity-scoped view model before
        // recalculating, but only when both points are set.
        if (routeType != routeViewModel.routeType) {
            selectedRouteTypeButton?.isSelected = false
            routeTypeButton.isSelected = true
            selectedRouteTypeButton = routeTypeButton
            routeViewModel.routeType = routeType
            val vp = startPoint ?: return
            val wp = endPoint ?: return
            requestRouteAsync(vp, wp)
        }
    }

    /**
     * Sets the labels, takes the map view and the overlay with id 29 from the activity and
     * requests the first route. requestRouteAsync depends on the mapView and navigableRouteOverlay
     * set here.
     */
    private fun setupRouteOverlay(context: Context, vp: GeoPoint?, wp: GeoPoint?) {
        if (vp == null || wp == null) return

        setRouteLabel(tvRouteStart, vp)
        setRouteLabel(tvRouteEnd, wp)

        mapView = mapActivity.mapView
        val ovlMgr = mapActivity.getOverlayManager()
        // 29 is the id of the navigable route overlay
        navigableRouteOverlay = ovlMgr?.getOverlay(29) as NavigableRouteOverlay

        mapActivity.showToolbarHint()

        requestRouteAsync(vp, wp)
    }

    /**
     * Remove the given [Fragment] from the [FragmentManager]
     *
     * @param tag The [Fragment]'s tag.
     * @return Returns `true` when the [Fragment] has been removed.
     */
    private fun removeFragmentByTag(tag: String): Boolean {
        // Commits a removal only when a fragment with the tag exists; the Boolean lets callers
        // chain several attempts.
        val fm = parentFragmentManager
        val frag = fm.findFragmentByTag(tag)
        return if (frag != null) {
            fm.beginTransaction()
                .remove(frag)
                .commit()
            true
        } else false
    }

    /**
     * Request a route from [vp] to [wp].
     *
     * @param vp Start coordinate
     * @param wp End coordinate
     */
    private fun requestRouteAsync(vp: GeoPoint2, wp: GeoPoint2) {
        // Without a selected route type no request is made, and the start button keeps its current
        // state.
        val settings = routeViewModel.routeType ?: return

        requesting = false

        // Disabled for the whole calculation so a route from an earlier request cannot be started
        // while a new one is pending.
        btStart.isEnabled = false
        CoroutineScope(Dispatchers.Main).launch {
            // createRoute runs on the Default dispatcher; the code after withContext runs back on
            // the main thread, where the views are updated.
            val routeResult = withContext(Dispatchers.Default) {
                routeViewModel.createRoute(mapActivity.applicationContext, settings, listOf(vp, wp))
            }

            // The views are updated only if the fragment is still attached, which is when context
            // is non-null.
            context?.also { ctx ->
                if (routeResult.isSuccess && routeResult.routes.isNotEmpty()) {
                    // Only the first route of the result is shown and used for navigation.
                    val r = routeResult.routes.first()

                    val navRoute = navigation.NavigableRoute.create(r)
                    navigableRouteOverlay.route = navRoute
                    guidedRoute = navRoute
                    val routeBbox = navRoute.bbox
                    val center = routeBbox.getCenter()

                    // The zoom is changed only when there are no earlier bounds or the new box
                    // does not fit inside them. For example, inverting a route gives the same box,
                    // so the zoom stays and only the map center moves.
                    if (routeBounds == null || !routeBounds!!.containsBox(routeBbox)) {
                        val zoomLevel = mapView.getZoomLevelToFit(routeBbox)
                        mapView.setZoomLevelIfSupported(zoomLevel)
                    }
                    // Remembers the shown box for the containment check on the next request.
                    routeBounds = BoundingBox(routeBbox)

                    mapView.moveMap(center.latitude, center.longitude)
                    mapView.redrawWithOverlays()

                    tvDistance.text = UnitFormatter.formatDistanceInUnit(navRoute.totalDistance, formatter).formatWithValue(ctx)
                    tvTime.text = UnitFormatter.formatDuration(navRoute.routeInfo.time, formatter).formatWithValue(ctx)
                    showElevationProfile(r)
                    btStart.isEnabled = true
                    // A route without legs has no surface data, so that section is hidden;
                    // otherwise an open surface fragment reloads its content.
                    if (r.legs == null) {
                        expandableSurfaceTitleView.visibility = View.GONE
                    } else {
                        expandableSurfaceTitleView.visibility = View.VISIBLE
                        refreshDetailsFragment("frag_surface")
                    }
                    // Likewise, the road classes section depends on the route segments.
                    if (r.segments == null) {
                        expandableRoadClassesTitleView.visibility = View.GONE
                    } else {
                        expandableRoadClassesTitleView.visibility = View.VISIBLE
                        refreshDetailsFragment("frag_road_classes")
                    }
                } else {
                    // On failure, or on success with no routes, the error is logged and shown as a
                    // long toast, using a generic message when none is given.
                    AppLog.d(routeResult.errorMessage)
                    Toast.makeText(
                        mapActivity,
                        routeResult.errorMessage ?: getString(R.string.error_occurred),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            // Set after both branches, including when the fragment was already detached.
            requesting = routeResult.isSuccess
        }
    }

    /**
     * Show the elevation profile for the given [route].
     */
    private fun showElevationProfile(route: Route) {
        // Prefers the route contour and uses settlePoints when there is no contour.
        val pts = route.contour ?: route.settlePoints

        // The profile data is produced asynchronously; the labels are filled only in onDataReady,
        // and errors leave them unchanged.
        elevView.setData(pts, object : ElevationDataSet.DataSetListener {
            override fun onError() {
            }

            override fun onDataReady(dataSet: ElevationDataSet) {
                // The callback can arrive after the fragment is detached; it returns then instead
                // of formatting with a missing context.
                val ctx: Context = this@CalculateRouteOnMapFragment.context ?: return

                tvElevViewXYScale.text = elevView.xyScaleString
                val gain = UnitFormatter.formatAltitude(dataSet.gain, formatter).formatWithValue(ctx)
                val loss = UnitFormatter.formatAltitude(dataSet.loss, formatter).formatWithValue(ctx)

                tvElevMin.text = UnitFormatter.formatAltitude(dataSet.minAlt, formatter).formatWithValue(ctx)
                tvElevMax.text = UnitFormatter.formatAltitude(dataSet.maxAlt, formatter).formatWithValue(ctx)
                tvElevGain.text = gain
                tvElevLoss.text = loss
            }

        })
    }

    /**
     * Always returns false, so map touches are never consumed here.
     */
    fun onMapTouch(x: Float, y: Float): Boolean {
        return false
    }

    /**
     * Try to remove a fragment that is on top of the route navigator fragment.
     *
     * @return Returns `true` if a fragment has been removed.
     */
    fun dismissTopPanel(): Boolean {
        // Because of short-circuit evaluation, the search fragment is removed only when no
        // instructions fragment was open; at most one panel closes per call.
        return closeInstructions() || removeFragmentByTag("frag_spec_loc_by_name")
    }

    /**
     * Close the turn-by-turn instructions.
     *
     * @return Returns `true` when the fragments have been closed.
     */
    fun closeInstructions(): Boolean {
        // The expanded flag is reset even when no instructions fragment was found.
        return removeFragmentByTag("frag_instr").also {
            expandableInstructionsTitleView.expanded = false
        }
    }

    /**
     * Set the route label.
     */
    private fun setRouteLabel(view: TextView, wp: GeoPoint2?) {
        // Label precedence: a Waypoint's description, then a non-blank "name" extra of a GeoPoint,
        // otherwise the point formatted by cProv.
        if (wp == null) return

        var wasSet = false
        if (wp is Waypoint) {
            view.text = wp.description
            wasSet = true
        } else if (wp is GeoPoint) {
            val name = wp.getExtra("name")
            if (!name.isNullOrBlank()) {
                view.text = name
                wasSet = true
            }
        }

        if (!wasSet) {
            view.text = cProv.formatPoint(wp)
        }
    }

    /**
     * Adds the search list under the tag "frag_spec_loc_by_name", which dismissTopPanel removes;
     * any exception from the transaction is only logged.
     */
    private fun showLocationSearch(location: GeoPoint2?) {
        try {
            val fm = parentFragmentManager
            val frag = SearchListFragment()
            fm.beginTransaction()
                .add(R.id.fragment_container, frag, "frag_spec_loc_by_name")
                .commit()
        } catch (e: Exception) {
            AppLog.e(e)
        }
    }

    private fun onInverseClicked(v: View) {
        invertRoute()
    }

    private fun onRouteStartClicked(v: View) {
        showLocationSearch(startPoint)
    }

    /**
     * The user clicked on the start route button in the bottom sheet view.
     * This can be the start of the guided navigation or the just the simple
     * point to point route recording, depending on the user preferences.
     *
     * @param v The clicked view - here, the start button.
     */
    private fun onStartButtonClicked(v: View) {
        startNavigation()
    }

    /**
     * If the guided navigation was turned on, start this navigation mode.
     * Otherwise, start just a simple point to point route recording.
     */
    private fun startNavigation() {
        // The guided navigation preference defaults to false, so without it the route is recorded
        // point to point.
        val ctx = requireContext()
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        if (prefs.getBoolean("cb_nav_guided_navigation", false)) {
            startGuidedNavigation()
        } else {
            startPoint2PointNavigation()
        }
    }

    /**
     * Start the guided navigation for the calculated route.
     */
    private fun startGuidedNavigation() {
        // Does nothing until a route calculation has succeeded.
        val route = guidedRoute ?: return

        val trackingService = mapActivity.trackingService
        trackingService?.startNavRoute(route)
        // Set before removal so onDestroyView keeps the overlay that now shows the navigated
        // route.
        navigationStarted = true
        val fm = mapActivity.supportFragmentManager
        fm.beginTransaction()
            .remove(this)
            .commit()
    }

    /**
     * Start the route tracking.
     */
    private fun startPoint2PointNavigation() {
        // Uses the view model's current route result and its first route, and names it from the
        // point names before saving.
        val rr = routeViewModel.currentRoute ?: return
        val r = rr.routes.first()
        r.info.name = buildRouteTitle()
        val routeStore = RouteStore.get(requireContext())


        CoroutineScope(Dispatchers.Main).launch {
            val routeId = withContext(Dispatchers.Default) {
                // Saving runs on the Default dispatcher and returns the id used for recording and
                // for the map layer.
                routeStore.saveRouteData(r)
            }
            val activity = activity
            if (activity is BaseMapActivity) {
                val trackingService = activity.trackingService
                // The layer is shown and the fragment removed only if a tracking service exists
                // and recording started. navigationStarted stays false here, so onDestroyView
                // still removes the preview overlay.
                if (trackingService != null && TrackingServiceUtils.startRouteRecording(
                        requireActivity(),
                        trackingService,
                        routeId
                    )
                ) {
                    activity.applyLayerIds(longArrayOf(routeId))
                    val fm = mapActivity.supportFragmentManager
                    fm.beginTransaction()
                        .remove(this@CalculateRouteOnMapFragment)
                        .commit()
                }
            }
        }
    }

    /**
     * Show the given status message, or hide the view when there is none.
     */
    private fun showError(msg: String?) {
        // A null message hides the view, as setTextOrHide's name indicates.
        tvError.setTextOrHide(msg)
    }

    private fun toggleBottomSheet() {
        // Any state other than collapsed, including expanded, is collapsed.
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Get the route details fragment by it's tag and trigger it to refresh it's content.
     *
     * @param tag The fragment's tag.
     */
    private fun refreshDetailsFragment(tag: String) {
        // Only an open details section has its fragment added, so the refresh happens only when
        // the section is expanded; the fragment is cast to AbstractRouteDetailsFragment to call
        // updateData.
        val fm = parentFragmentManager
        fm.findFragmentByTag(tag)?.also {
            (it as AbstractRouteDetailsFragment).updateData()
        }
    }
}
