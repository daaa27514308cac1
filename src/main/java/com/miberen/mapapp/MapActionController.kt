/*
 * Routes map input and UI state for the map activity. It starts and ends the contextual edit modes
 * (add waypoint, route edit, measurement, selection, trim box), shows one bottom sheet at a time
 * under the "bottom_sheet_frag" tag, and adds or removes the route-calculation and navigation
 * fragments. The touch callbacks onDown, onTap and onTouch give each active mode the first chance
 * at an event, then fall through to the map overlays in a fixed order and open the matching sheet
 * on a hit. The mode fields are the shared state: a mode counts as active only while its field is
 * non-null, or while its editor reports isActive. Because of that, finishers and setters must
 * clear them. saveState and restoreState carry the trim-box, add-waypoint and route-edit modes
 * across activity recreation.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import android.location.Location
import android.os.Bundle
import android.os.Vibrator
import android.view.MotionEvent
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager
import raltevan.AddWaypointActionModeCallback
import raltevan.EditRouteActionMode
import raltevan.MeasureActionModeCallback
import raltevan.SearchActionMode
import raltevan.TrimBBoxActionModeCallback
import app.bottomsheet.BottomSheetFragment
import app.bottomsheet.BottomSheetMarkedLocationFragment
import app.bottomsheet.BottomSheetRouteInfoFragment
import app.bottomsheet.BottomSheetTrackInfoFragment
import app.bottomsheet.CurrentLocationSheetFragment
import app.bottomsheet.SearchResultSheet
import app.bottomsheet.WaypointInfoFragment
import app.dialog.EnterNameDialogFragment
import app.dialog.ExpandableListViewDialogFragment
import geocode.SearchResult
import app.overlay.LocationOverlay
import app.overlay.MarkerOverlay
import app.overlay.SearchResultsOverlay
import app.overlay.TrackOverlay
import app.overlay.WaypointOverlay
import app.track.GeoPoint
import app.track.Route
import app.track.Waypoint
import navigation.NavUpdate
import navigation.NavigableRoute
import app.navigation.NavigableRouteOverlay
import app.navigation.NavigationFragment
import app.navigation.RouteProviders
import app.route.CalculateRouteOnMapFragment
import app.layers.WaypointStore
import app.geo.AppLog
import app.geo.BitFlags
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.Measure
import app.geo.NetworkUtils
import app.geo.UnitFormatter

/**
 * Keeps the activity for its whole life and reads its map view once, at construction. A map view
 * the activity creates later is not seen here.
 */
class MapActionController(private val tileMapActivity: TileMapActivity) : OnIdsChangedListener {

    private val appContext: Context = tileMapActivity.applicationContext
    private val mapView: ScreenTileMapView2 = tileMapActivity.getMapView()
    /**
     * Non-null exactly while the add-waypoint action mode runs. isAddWaypointActive and saveState
     * test only this field.
     */
    private var addWaypointActionMode: ActionMode? = null
    /**
     * Kept next to the mode so that onSharedPreferenceChanged can refresh its coordinate provider
     * while the mode is active.
     */
    private var addWaypointController: AddWaypointActionModeCallback? = null
    /**
     * Non-null while the trim-box mode runs. It is cleared by onBackPressed, finishTrimBox or
     * setTrimBoxActionMode.
     */
    private var trimBoxActionMode: ActionMode? = null

    /**
     * If we are in route edit mode, this field holds the edit controller.
     * If null, no route is being edited.
     */
    private var routeEditor: EditRouteActionMode? = null
    /**
     * Unlike the action-mode fields, this field is never reset to null here. isMeasurementActive
     * asks the editor's isActive instead of testing for null.
     */
    private var measurementEditor: MeasureActionModeCallback? = null

    /**
     * Cleared only by onBackPressed or setSelectionActionMode. isSelectionActive tests it for
     * null.
     */
    private var selectionActionMode: ActionMode? = null

    private val vibrator =
        appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    /**
     * Read once here with a false default, and kept current afterwards by
     * onSharedPreferenceChanged. When it is true, onTap marks the pressed point on the map.
     */
    private var longPressEnabled = PreferenceManager.getDefaultSharedPreferences(appContext)
        .getBoolean("mrkr.lng_clck", false)

    /**
     * Set by handleLongPress and cleared whenever dismissBottomSheet closes a sheet.
     */
    private var lastTappedPoint: GeoPoint? = null
    /**
     * -1 means no long press has happened yet, so the elapsed time computed in canHandleTap is far
     * above two seconds.
     */
    private var lastLongPressTime = -1L
    /**
     * Cached by updateNavigation so that onNavigationUpdate can skip the fragment lookup.
     */
    private var navigationFragment: NavigationFragment? = null

    /**
     * The waypoint whose sheet onTouch last opened. A repeated tap on the same waypoint keeps the
     * open sheet instead of rebuilding it. Cleared when a sheet is dismissed.
     */
    private var selectedWaypoint: Waypoint? = null

    /**
     * Navigation needs four things: a tracking service, a service state for which BitFlags.hasFlag
     * with mask 1920 is false, a default route provider, and either offline support in that
     * provider or a network connection. If any one is missing, the method returns false.
     */
    fun canNavigate(): Boolean {
        val ts = tileMapActivity.trackingService ?: return false
        if (BitFlags.hasFlag(ts.state, 1920)) return false

        val rProvider = RouteProviders.getDefaultRouteProvider(appContext) ?: return false

        // The offline check runs first, so the network is queried only for providers that do not
        // support offline use.
        return rProvider.supportsOffline() || NetworkUtils.isOnline(appContext)
    }

    /**
     * Dismiss the expandable bottom sheet.
     */
    fun dismissBottomSheet(): Boolean {
        // Returns false when no sheet is shown, which lets onBackPressed and canHandleTap fall
        // through to their next case.
        val f = tileMapActivity.supportFragmentManager
            .findFragmentByTag("bottom_sheet_frag")

        // A fragment under the tag that is not a BottomSheetFragment is left in place and reported
        // as not dismissed.
        return if (f != null && f is BottomSheetFragment<*>) {
            // Clearing selectedWaypoint means the next tap on the same waypoint reopens its sheet
            // in onTouch.
            lastTappedPoint = null
            selectedWaypoint = null
            f.dismiss()
            mapView.recycle()
            true
        } else false
    }

    /**
     * Show the bottom sheet.
     */
    private fun showBottomSheet(f: BottomSheetFragment<*>): BottomSheetFragment<*>? {
        // A fragment is returned only by the early return for a sheet of the same class. For a
        // newly added sheet, commit is asynchronous and null is returned. The callers' refresh
        // calls therefore run only on a sheet of the same class that is already open.
        var rF: BottomSheetFragment<*>? = null
        try {
            val fm: FragmentManager = tileMapActivity.supportFragmentManager
            val ft: FragmentTransaction = fm.beginTransaction()
            val prev: Fragment? =
                fm.findFragmentByTag("bottom_sheet_frag")
            if (prev != null) {
                // With the same class, the visible sheet is reused. The fragment f passed in is
                // dropped and the existing sheet is handed back for the caller to refresh.
                if (prev::class == f::class) {
                    return prev as BottomSheetFragment<*>
                } else {
                    // A sheet of another class is replaced in one transaction: it receives
                    // onBeforeDismiss, it is removed, and the new sheet is added under the same
                    // tag. The container never holds two sheets.
                    tileMapActivity.prepareBottomSheet()
                    if (prev is BottomSheetFragment<*>) {
                        prev.onBeforeDismiss()
                    }
                    ft.remove(prev)
                    ft.add(R.id.activity_tile_map_bottom_sheet, f, "bottom_sheet_frag")
                }
            } else {
                tileMapActivity.prepareBottomSheet()
                ft.add(R.id.activity_tile_map_bottom_sheet, f, "bottom_sheet_frag")
            }
            ft.commit()
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        return rF
    }

    fun showLocationSheet(currentLocation: Location) {
        var bottomSheet = CurrentLocationSheetFragment()
        // The location is set before showing so that a freshly added sheet has it. An already open
        // location sheet is refreshed in place through updateLocation.
        bottomSheet.content = currentLocation
        val shownSheet = showBottomSheet(bottomSheet)
        if (shownSheet != null && shownSheet is CurrentLocationSheetFragment) {
            shownSheet.updateLocation(appContext, currentLocation)
        }
    }

    private fun showNavigationMessage(route: NavigableRoute) {
        tileMapActivity.showToast(route.routeInfo.name)
    }

    /**
     * Returns false without changing anything when canNavigate fails. Otherwise any active routing
     * and navigation route are stopped first, so the new calculation does not run alongside them.
     */
    fun startRouteCalc(startPoint: GeoPoint, endPoint: GeoPoint): Boolean {

        return if (canNavigate()) {
            val ts = tileMapActivity.trackingService
            // A missing service yields state 0, and stopRouting is skipped.
            if (BitFlags.hasFlag(ts?.state ?: 0, 4096) && ts != null) {
                ts.stopRouting()
            }
            ts?.stopNavRoute()
            dismissBottomSheet()
            val fm = tileMapActivity.supportFragmentManager
            val f = CalculateRouteOnMapFragment()
            val args = Bundle()
            args.putParcelable("startPoint", startPoint)
            args.putParcelable("endPoint", endPoint)

            f.arguments = args
            // getRouteCalcFragment and dismissRouteCalcFragment find the fragment by this tag.
            fm.beginTransaction().add(R.id.fragContainer, f, "frag_calc_route_on_map")
                    .commit()
            true
        } else {
            false
        }
    }

    /**
     * Start the mode to add waypoints.
     */
    fun startAddWaypointMode() {
        // Every mode start first closes the bottom sheet, so a sheet and an action mode are never
        // started together from here.
        dismissBottomSheet()

        val callback = AddWaypointActionModeCallback(tileMapActivity)
        addWaypointController = callback
        // startSupportActionMode can return null. In that case isAddWaypointActive stays false,
        // although the controller is still kept.
        addWaypointActionMode = tileMapActivity.startSupportActionMode(callback)
    }

    /**
     * Start the action mode to edit a route.
     */
    fun startRouteEdit(routeId: Long) {
        dismissBottomSheet()

        // The editor keeps the route id, so saveState can later read it back through getRouteId.
        routeEditor = EditRouteActionMode(tileMapActivity, routeId).apply {
            startActionMode()
        }
    }

    fun startNewRoute() {
        dismissBottomSheet()

        // Without a route id, the editor starts on a new route.
        routeEditor = EditRouteActionMode(tileMapActivity).apply {
            startActionMode()
        }
    }

    /**
     * Start the contextual mode to measure distances and areas on the map.
     */
    fun startMeasurement(measurementId: Long = -1L) {
        dismissBottomSheet()

        // The default -1L is passed unchanged to MeasureActionModeCallback, the same id that
        // startMeasurementForWaypoints uses.
        measurementEditor = MeasureActionModeCallback(tileMapActivity, measurementId).apply {
            startActionMode()
        }
    }

    fun startMeasurementForWaypoints(wpIds: LongArray) {
        dismissBottomSheet()

        // The waypoint ids go to the editor together with the -1L measurement id.
        measurementEditor = MeasureActionModeCallback(tileMapActivity, -1L, wpIds).apply {
            startActionMode()
        }
    }

    /**
     * Start the action mode that is used for selections on the map.
     */
    fun startSelectionMode() {
        dismissBottomSheet()

        selectionActionMode = tileMapActivity.startSupportActionMode(SearchActionMode(tileMapActivity))
    }

    /**
     * Start mode that allows the user to select a region to trim it.
     */
    fun startTrimBox(savedState: RectF? = null) {
        dismissBottomSheet()

        // The saved rectangle, when given, lets restored state reopen the box where it was.
        // restoreState passes none.
        trimBoxActionMode =
            tileMapActivity.startSupportActionMode(TrimBBoxActionModeCallback(tileMapActivity, savedState))
        mapView.recycle()
    }

    /**
     * Show the expandable bottom sheet with the GeoPoint info.
     */
    private fun showPointSheet(point: GeoPoint) {
        val bottomSheet = BottomSheetMarkedLocationFragment()
        val args = Bundle()
        // The point goes into the arguments for a new sheet and also to showFeature for a sheet
        // that is already open.
        args.putParcelable("gp", point)
        bottomSheet.arguments = args

        (showBottomSheet(bottomSheet))?.let { shownSheet ->
            if (shownSheet is BottomSheetMarkedLocationFragment) {
                shownSheet.showFeature(appContext, point)
            }
        }
    }

    /**
     * Show the expandable bottom sheet with the track info.
     */
    private fun showTrackSheet(id: Long) {
        val bottomSheet = BottomSheetTrackInfoFragment()
        val args = Bundle()
        // The track id is stored twice, the same way: in the arguments for a new sheet and in
        // updateTrackInfo for an open one.
        args.putLong("trackId", id)
        bottomSheet.arguments = args

        (showBottomSheet(bottomSheet))?.let {
            if (it is BottomSheetTrackInfoFragment) {
                it.updateTrackInfo(appContext, id)
            }
        }
    }

    private fun getRouteCalcFragment(): CalculateRouteOnMapFragment? {
        val fm = tileMapActivity.supportFragmentManager

        // Nullable cast: the result is null when no fragment has the tag, but a fragment of
        // another type under the tag throws.
        return fm.findFragmentByTag("frag_calc_route_on_map") as CalculateRouteOnMapFragment?
    }

    // Taps are currently never passed to the route calculation fragment.
    private fun canStartRouteCalc(): Boolean = false

    private fun isMeasurementActive(): Boolean = measurementEditor?.isActive() ?: false

    private fun isAddWaypointActive() = addWaypointActionMode != null

    private fun isTrimBoxActive() = trimBoxActionMode != null

    /**
     * Dismisses an open bottom sheet, unless a long press happened within the last two seconds.
     *
     * @return `true` if a bottom sheet was dismissed, else `false`.
     */
    private fun canHandleTap(): Boolean {
        // The time check comes first, and && short-circuits. Example: after a long press at 10000
        // ms, a tap at 11500 ms gives 1500, which is not above 2000, so the sheet stays open. A
        // tap at 12001 ms gives 2001, and the sheet is dismissed.
        return (System.currentTimeMillis() - lastLongPressTime > 2000)
                && dismissBottomSheet()
    }

    /**
     * Safe-call with false as the fallback, so a null editor counts as not editing.
     */
    fun isRouteEditing() = routeEditor?.isActive() ?: false

    fun isSelectionActive() = selectionActionMode != null

    fun onActionResult(
        actionCode: Int, selected: ExpandableListViewDialogFragment.ReturnItem,
        returnData: Intent?
    ) {
        // For both codes, selected must be a MeasureActionModeCallback.UnitState, since it is cast
        // without a check. CUSTOM becomes a null config and every other unit a ResultConfig for
        // that unit. The labels are then redrawn so the new unit shows at once. Any other code is
        // ignored.
        when (actionCode) {
            // 4565 sets the length unit and 4566 the area unit. Both do nothing if no measurement
            // editor exists.
            4565 -> {
                measurementEditor?.let {
                    val unit = (selected as MeasureActionModeCallback.UnitState).unit
                    it.setLengthUnit(if (unit == Measure.MeasureUnit.CUSTOM) null else UnitFormatter.ResultConfig(unit))
                    it.updateValueLabels()
                }
            }

            4566 -> {
                measurementEditor?.let {
                    val unit = (selected as MeasureActionModeCallback.UnitState).unit
                    it.setAreaUnit(if (unit == Measure.MeasureUnit.CUSTOM) null else UnitFormatter.ResultConfig(unit))
                    it.updateValueLabels()
                }
            }
        }
    }

    /**
     * Each back press undoes only the top layer, in this priority: bottom sheet, add-waypoint
     * mode, trim box, route editing, selection mode, route-calculation fragment, navigation, then
     * measurement.
     */
    fun onBackPressed(): Boolean {
        if (dismissBottomSheet()) return true
        if (isAddWaypointActive()) {
            addWaypointActionMode?.finish()
            addWaypointActionMode = null
            return true
        }

        if (isTrimBoxActive()) {
            trimBoxActionMode?.finish()
            trimBoxActionMode = null
            return true
        }

        if (isRouteEditing()) {
            routeEditor?.finishEditing()
            routeEditor = null
            return true
        }
        selectionActionMode?.let {
            it.finish()
            selectionActionMode = null
            return true
        }

        // The route-calculation fragment first gets a chance to close its top panel. Either way,
        // the press counts as handled.
        if (dismissRouteCalcFragment()) return true

        // Uses the same 2112 mask test as isNavigated. The navigation fragment is removed when
        // present, and the service's navigation route is stopped.
        if (BitFlags.hasFlag(
                tileMapActivity.trackingService?.state ?: 0,
                2112
            )
        ) {
            val f =
                tileMapActivity.supportFragmentManager.findFragmentByTag("frag_nav_on_map")
            f?.let {
                tileMapActivity.supportFragmentManager.beginTransaction().remove(f).commit()
            }
            tileMapActivity.trackingService?.stopNavRoute()
            return true
        }

        // Measurement is finished, but false is still returned, so the caller also runs its own
        // back handling.
        if (isMeasurementActive()) {
            measurementEditor?.finishActionMode()
            return false
        }

        return false
    }

    fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            "pref_def_coord_format", "pref_def_coord_ref" -> {
                // The coordinate provider is refreshed only while the add-waypoint mode is active.
                // Otherwise the change is ignored here.
                if (isAddWaypointActive()) {
                    addWaypointController?.updateCoordProvider()
                }
            }

            "mrkr.lng_clck" -> {
                // The default false matches the initial read in the field.
                longPressEnabled = sharedPreferences.getBoolean(key, false)
            }
        }
    }

    /**
     * Adds the first of the selected waypoints to the edited route (24) or to the
     * active measurement (2318).
     */
    override fun onIdsChanged(
        itemType: ItemActionListener.ItemKind, selItemsCount: Int,
        vararg selectedIDs: Long
    ) {
        // The branches switch on selItemsCount. Nothing happens when the editor is missing or
        // inactive, or when the store returns null or an empty list.
        when (selItemsCount) {
            24 -> {
                // waypoints selected. Update the edited route.
                routeEditor?.let {
                    if (it.isActive()) {
                        val waypoints =
                            WaypointStore.getInstance(appContext).loadWaypoints(selectedIDs)
                        if (waypoints != null && waypoints.isNotEmpty()) {
                            it.addWaypoint(waypoints.first())
                        }
                    }
                }
            }

            2318 -> {
                // waypoints selected. Update the measurement.
                measurementEditor?.let {
                    if (it.isActive()) {
                        val waypoints =
                            WaypointStore.getInstance(appContext).loadWaypoints(selectedIDs)
                        if (!waypoints.isNullOrEmpty()) {
                            it.addWaypoint(waypoints.first())
                        }
                    }
                }
            }
        }
    }

    /**
     * @param e The [MotionEvent]
     * @return `true` if the event was handled, else `false`.
     */
    fun onDown(e: MotionEvent): Boolean {
        // Editors get the event first. The route editor checks its press point and then the single
        // tap; the measurement editor checks its hit test and then the map tap.
        if (isRouteEditing()) {
            routeEditor?.let {
                if (it.onDownAt(e.x, e.y) || it.onSingleTap(e)) return true
            }
        }
        if (isMeasurementActive()) {
            measurementEditor?.let {
                if (it.isHit(e.x, e.y) || it.onMapTap(e)) return true
            }
        }

        val omgr = tileMapActivity.getOverlayManager()
        omgr?.let {
            // Overlay 6 is fetched only when hasOverlay reports it, and is cast to
            // LocationOverlay.
            val locOverlay: LocationOverlay? = if (it.hasOverlay(6)) it.getOverlay(6) as LocationOverlay? else null
            if (locOverlay != null && locOverlay.isVisible) {
                // A hit on the visible location marker is consumed even when it has no location.
                // In that case no sheet opens.
                if (locOverlay.hitTest(e)) {
                    val currLocation = locOverlay.location
                    currLocation?.let {
                        showLocationSheet(it)
                    }
                    return true
                }
            }
        }

        // As a last step, a plain press closes an open sheet, unless a long press happened within
        // the last two seconds.
        if (canHandleTap()) return true

        return false
    }

    /**
     * Takes screen coordinates. A hit on an editor's point is consumed and confirmed with a
     * vibration.
     */
    fun onTap(x: Float, y: Float): Boolean {
        if (isRouteEditing()) {
            routeEditor?.let {
                if (it.onDownAt(x, y)) {
                    DeviceUtils.vibrate(vibrator)
                    return true
                }
            }
        }
        if (isMeasurementActive()) {
            measurementEditor?.let {
                if (it.isHit(x, y)) {
                    DeviceUtils.vibrate(vibrator)
                    return true
                }
            }
        }

        if (canStartRouteCalc()) {
            val fragRouteCalc = getRouteCalcFragment()
            if (fragRouteCalc?.onMapTouch(x, y) == true) {
                DeviceUtils.vibrate(vibrator)
                return true
            }
        } else {
            // Since canStartRouteCalc returns false, every remaining tap lands here. It marks the
            // point when long press is enabled and none of route editing, add waypoint or
            // measurement is active; trim box and selection mode do not block it.
            if (longPressEnabled && !isRouteEditing() && !isAddWaypointActive() && !isMeasurementActive()) {
                handleLongPress(x, y)
                return true
            }
        }

        return false
    }

    /**
     * The order is: route editor, measurement, trim box, then the track, route, search-result and
     * waypoint overlays. The first handler that accepts the event ends the search.
     */
    fun onTouch(e: MotionEvent): Boolean {
        if (isRouteEditing()) {
            routeEditor?.let {
                if (it.onTouchUp(e)) return true
            }
        }

        if (isMeasurementActive()) {
            measurementEditor?.let {
                if (it.onMapTouch(e)) return true
            }
        }

        if (isTrimBoxActive()) {
            val handle = tileMapActivity.getOverlayManager()?.getTrimBBoxOverlay()
                ?.onTouchEvent(e, mapView)
            if (handle == true) return true
        }

        val omgr = tileMapActivity.getOverlayManager() ?: return false
        // Masking strips the pointer index bits, so multi-touch events compare correctly with
        // ACTION_DOWN.
        val action = e.action and MotionEvent.ACTION_MASK

        if (omgr.hasOverlay(3)) {
            val trackOverlay: TrackOverlay? = omgr.trackOverlay

            if (trackOverlay != null && trackOverlay.onTouchEvent(e)) {
                // Only ACTION_DOWN opens a sheet. Later events of the same gesture are still
                // consumed, so nothing further down handles them.
                if (action == MotionEvent.ACTION_DOWN) {
                    val trackId = trackOverlay.getTouchedTrackId()
                    // -1 from getTouchedTrackId is treated as no track, and no sheet opens.
                    if (trackId != -1L) {
                        showTrackSheet(trackId)
                    }
                }

                return true
            }
        }

        if (omgr.hasOverlay(10)) {
            val routeOverlay: P2PRouteOverlay? = omgr.getOverlay(10) as P2PRouteOverlay?
            if (routeOverlay != null && routeOverlay.handleTouch(e)) {
                if (action == MotionEvent.ACTION_DOWN) {
                    val routeId = routeOverlay.selectedRouteId
                    if (routeId != -1L) {
                        showRouteInfoSheet(routeId)
                    }
                }

                return true
            }
        }

        // The search-result overlay is fetched through getInfoOverlay once hasOverlay(28) is true.
        val searchResultOverlay: SearchResultsOverlay? = if (omgr.hasOverlay(28)) omgr.getInfoOverlay() else null
        if (searchResultOverlay != null && searchResultOverlay.isVisible) {
            if (searchResultOverlay.handleTap(e)
            ) {
                val result = searchResultOverlay.getSelected()
                if (result != null && action == MotionEvent.ACTION_DOWN) {
                    showSearchResultSheet(result)
                }
                return true
            }
        }

        val wpOverlay: WaypointOverlay? = if (omgr.hasOverlay(2)) omgr.getOverlay(2) as WaypointOverlay? else null
        if (wpOverlay != null && wpOverlay.isVisible) {
            if (wpOverlay.onTouchEvent(e)) {
                if (action == MotionEvent.ACTION_DOWN) {
                    wpOverlay.getFocusedWaypoint()?.let {
                        // The sheet is opened only for a waypoint other than the last one
                        // selected. Tapping the same waypoint again keeps the current sheet.
                        if (it != selectedWaypoint) {
                            showWaypointSheet(it.id)
                        }
                        selectedWaypoint = it
                        // Runs even when the same waypoint is tapped again, so the map redraws
                        // after every selection.
                        mapView.invalidate()
                    }
                }
                return true
            }
        }

        return false
    }

    /**
     * Returns true whenever the fragment exists. The first call may only close its top panel, and
     * a later call removes the fragment. A fragment of another type under the tag throws on the
     * cast.
     */
    fun dismissRouteCalcFragment(): Boolean {
        val fm = tileMapActivity.supportFragmentManager
        val f = fm.findFragmentByTag("frag_calc_route_on_map")
        return if (f != null) {
            if ((f as CalculateRouteOnMapFragment).dismissTopPanel()) {
                true
            } else {
                fm.beginTransaction().remove(f).commit()
                true
            }
        } else false
    }

    fun showRouteInfoSheet(routeId: Long) {
        val bottomSheet = BottomSheetRouteInfoFragment()
        val args = Bundle()
        args.putLong("routeId", routeId)
        bottomSheet.arguments = args

        (showBottomSheet(bottomSheet))?.let { shownSheet ->
            if (shownSheet is BottomSheetRouteInfoFragment) {
                shownSheet.updateRouteInfo(appContext, routeId)
            }
        }
    }

    /**
     * Show the expandable bottom sheet with the search result info.
     */
    fun showSearchResultSheet(searchResult: SearchResult) {
        // The map is centered on the result before the sheet is shown.
        mapView.setMapCenter(searchResult.latitude, searchResult.longitude)
        val bottomSheet = SearchResultSheet()
        val args = Bundle()
        args.putParcelable("searchResult", searchResult)
        bottomSheet.arguments = args

        (showBottomSheet(bottomSheet))?.let { shownSheet ->
            if (shownSheet is SearchResultSheet) {
                shownSheet.bindSearchResult(appContext, searchResult)
            }
        }
    }

    fun showWaypointSheet(wpId: Long) {
        val bottomSheet = WaypointInfoFragment()
        val args = Bundle()
        args.putLong("featureId", wpId)
        bottomSheet.arguments = args

        (showBottomSheet(bottomSheet))?.let { shownSheet ->
            if (shownSheet is WaypointInfoFragment) {
                shownSheet.showWaypoint(appContext, wpId)
            }
        }
    }

    private fun isNavigated(): Boolean {
        return BitFlags.hasFlag(tileMapActivity.trackingService?.state ?: 0, 2112)
    }

    /**
     * Returns true whenever navigation is active, even if no navigation fragment is found to hide.
     */
    fun pauseNavigation(): Boolean {
        return if (isNavigated()) {
            val f =
                tileMapActivity.supportFragmentManager.findFragmentByTag("frag_nav_on_map") as NavigationFragment?
            f?.hideNavigation()
            true
        } else false
    }

    fun resumeNavigation(): Boolean {
        return if (isNavigated()) {
            val f =
                tileMapActivity.supportFragmentManager.findFragmentByTag("frag_nav_on_map") as NavigationFragment?
            f?.showNavigation()
            true
        } else false
    }

    /**
     * Restores at most one mode, checked in the order trim box, add waypoint, route edit.
     * containsKey guards against bundles saved without these keys. Measurement and selection modes
     * are not restored.
     */
    fun restoreState(savedInstanceState: Bundle) {
        if (savedInstanceState.containsKey("am.trimbbox.active") &&
            savedInstanceState.getBoolean("am.trimbbox.active")
        ) {
            startTrimBox()
        } else if (savedInstanceState.containsKey("am.addwp.active") &&
            savedInstanceState.getBoolean("am.addwp.active")
        ) {
            startAddWaypointMode()
        } else if (savedInstanceState.containsKey("am.route.active") &&
            savedInstanceState.getBoolean("am.route.active")
        ) {
            startRouteEdit(savedInstanceState.getLong("am.route.route_id"))
        }
    }

    fun saveState(outState: Bundle) {
        outState.putBoolean("am.addwp.active", addWaypointActionMode != null)
        outState.putBoolean("am.trimbbox.active", trimBoxActionMode != null)
        outState.putBoolean("am.route.active", isRouteEditing())
        // The route id is written only while editing. restoreState reads it only when
        // am.route.active is true, so the two keys stay paired.
        if (isRouteEditing()) {
            // The !! holds because isRouteEditing is false whenever routeEditor is null.
            val routeId = routeEditor!!.getRouteId()
            outState.putLong("am.route.route_id", routeId)
        }
    }

    /**
     * Show the dialog to save the given route, titled "save as" if the route has not been saved yet.
     */
    fun showRouteSaveDialog(calledFromOnDestroy: Boolean, route: Route) {
        // The route is placed in SharedState.mapSource before the dialog opens.
        SharedState.mapSource = route

        val ria = route.info

        val f = EnterNameDialogFragment()

        val fargs = Bundle()
        fargs.putBoolean("store_with_on_finish_listener", true)
        fargs.putString(
            "title",
            if (ria.id == -1L) appContext.getString(R.string.save_as_ellipsis)
            else appContext.getString(
                R.string.save_changes_ellipsis
            )
        )
        fargs.putString("name.sug", ria.name)
        // From onDestroy, the negative button reads No and the cnclbl flag is set to false. The
        // action value also differs: 2312 there, 2311 otherwise.
        if (calledFromOnDestroy) {
            fargs.putString("bt.neg.txt", appContext.getString(R.string.no))
            fargs.putBoolean("cnclbl", false)
        }
        val action =
            if (calledFromOnDestroy) 2312 else 2311
        fargs.putInt("action", action)
        // The route info id travels in a nested bundle under "xtra".
        val xtraBundle = Bundle()
        xtraBundle.putLong("routeInfoId", ria.id)
        fargs.putBundle("xtra", xtraBundle)
        f.arguments = fargs
        DialogHelper.showInActivity(tileMapActivity, f)
    }

    /**
     * Selection mode is not counted here.
     */
    fun hasActiveMode() =
        isAddWaypointActive() || isRouteEditing() || isMeasurementActive() || isTrimBoxActive()

    /**
     * Update the navigation.
     */
    fun updateNavigation() {
        // If the tracking service has a navigation route, that route is set on overlay 29. The
        // route name is toasted whenever the route changes. The navigation fragment is then added
        // once, or the existing one is cached.
        val overlayManager =
            tileMapActivity.getOverlayManager()
        var fragNav: Fragment? = null

        if (overlayManager != null) {
            val trackingService = tileMapActivity.trackingService
            val route = trackingService?.navRoute
            route?.let { newRoute ->
                if (!overlayManager.hasOverlay(29)) {
                    // Needs to be initiated.
                    val routeOverlay =
                        tileMapActivity.getOverlayManager()
                            ?.getOverlay(29) as NavigableRouteOverlay?
                    routeOverlay?.route = newRoute
                    showNavigationMessage(newRoute)
                } else {
                    // We already have it
                    val routeOverlay = overlayManager.getOverlay(29) as NavigableRouteOverlay
                    // != compares with equals, so an equal route does not trigger the message
                    // again.
                    if (routeOverlay.route != newRoute) {
                        routeOverlay.route = newRoute
                        showNavigationMessage(newRoute)
                    }
                }
            }
        }

        val fm = tileMapActivity.supportFragmentManager
        fragNav = fm.findFragmentByTag("frag_nav_on_map")
        // Added only when missing, so repeated calls do not stack navigation fragments.
        if (fragNav == null) {
            val newFragNav = NavigationFragment()
            navigationFragment = newFragNav
            fm.beginTransaction()
                .add(R.id.fragContainer, newFragNav, "frag_nav_on_map")
                .commit()
        } else navigationFragment = fragNav as NavigationFragment
    }

    /**
     * Stop navigation.
     */
    fun stopNavigation() {
        // Removes only overlay 29 and the navigation fragment. The tracking service's navigation
        // route is left as it is.
        val lmgr = tileMapActivity.getOverlayManager()
        if (lmgr != null && lmgr.hasOverlay(29)) {
            lmgr.removeOverlay(29)
        }

        val fm: FragmentManager = tileMapActivity.supportFragmentManager
        val fragNav = fm.findFragmentByTag("frag_nav_on_map")

        if (fragNav != null) {
            fm.beginTransaction().remove(fragNav).commit()
        }
    }

    fun finishTrimBox() {
        // Safe to call when no trim box is active. The field is cleared either way.
        trimBoxActionMode?.finish()
        trimBoxActionMode = null
    }

    fun getRouteEditor(): EditRouteActionMode? {
        return routeEditor
    }

    fun getMeasurementEditor(): MeasureActionModeCallback? {
        return measurementEditor
    }

    /**
     * isSelectionActive only checks this field for null, so whoever ends the mode must pass null
     * here.
     */
    fun setSelectionActionMode(am: ActionMode?) {
        this.selectionActionMode = am
    }

    fun getSelectionActionMode(): ActionMode? {
        return selectionActionMode
    }

    fun getAddWaypointActionMode(): ActionMode? {
        return addWaypointActionMode
    }

    /**
     * isAddWaypointActive and saveState depend only on this field being non-null.
     */
    fun setAddWaypointActionMode(addWpAm: ActionMode?) {
        addWaypointActionMode = addWpAm
    }

    fun setTrimBoxActionMode(trimAm: ActionMode?) {
        this.trimBoxActionMode = trimAm
    }

    fun onNavigationUpdate(ctx: Context, navigationUpdateInfo: NavUpdate) {
        var f = navigationFragment
        // Falls back to the tag lookup when updateNavigation has not cached a fragment. If neither
        // exists, it does nothing.
        if (f == null) {
            f =
                tileMapActivity.supportFragmentManager
                    .findFragmentByTag("frag_nav_on_map") as NavigationFragment?
        }
        f?.updateNavInfo(ctx, navigationUpdateInfo)
    }

    /**
     * Mark the tapped location on the map, center the map on it and show its bottom sheet.
     *
     * @param x The x coordinate on the screen where the event occurred.
     * @param y The y coordinate on the screen where the event occurred.
     */
    private fun handleLongPress(x: Float, y: Float) {
        // Recorded before anything else, even if the overlay manager is missing, so canHandleTap
        // will not close the new sheet within the next two seconds.
        lastLongPressTime = System.currentTimeMillis()
        val manager =
            tileMapActivity.getOverlayManager() ?: return
        val geoPoint = GeoPoint()
        // Fills geoPoint in place from the screen coordinates.
        mapView.screenToMapPoint(x, y, geoPoint)
        geoPoint.normalize()

        // Overlay 25 is cast without a null check, so it must exist as a MarkerOverlay.
        val overlay =
            manager.getOverlay(25) as MarkerOverlay
        overlay.addMarkerAt(geoPoint)
        mapView.setMapCenter(
            geoPoint.latitude,
            geoPoint.longitude
        )

        showPointSheet(geoPoint)
        // Stored after the sheet is shown, and cleared again by dismissBottomSheet.
        lastTappedPoint = geoPoint
    }

    companion object
}
