/*
 * Shows one search result, passed in the arguments under "searchResult", in a bottom sheet: label,
 * name, optional description, phone and opening hours, distance and bearing from the current
 * location, formatted coordinates and, if enabled, an altitude fetched from a web service.
 * onCreateView looks up and wires the views, then bindSearchResult fills them and finally calls
 * showSheet. The buttons save the result as a stored waypoint, share it as a temporary waypoint,
 * hand it to the tracking service for navigation, or clear the search overlay. The save, share and
 * navigate actions read the searchResult field at click time and do nothing while it is null.
 * Before dismissal the selection in the search results overlay (id 28) is cleared.
 */
package app.bottomsheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.dialog.OsmTagsDialogFragment
import app.dialog.ShareFormatDialog
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.GeoDistance
import app.geo.LocationFactory
import app.geo.Measure
import app.geo.NetworkUtils
import app.geo.UnitFormatter
import app.geo.HtmlText.setTextOrHide
import geocode.SearchPickerLauncher
import geocode.SearchResult
import app.layers.SearchRepository
import app.layers.WaypointStore
import app.overlay.SearchResultsOverlay
import app.overlay.WaypointOverlay
import app.track.Waypoint
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.R
import com.miberen.mapapp.ErrorListener
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.MiberenWebUtils as WebUtils
import com.miberen.mapapp.JsonResultListener
import com.miberen.mapapp.view.IdLabelView
import org.json.JSONException
import util.CollectionUtils

/**
 * To show details of a search result.
 */
class SearchResultSheet : BottomSheetFragment<SearchResult>() {

    /*
    reference UI components
     */
    private lateinit var containerPeek: View
    private lateinit var idLabelView: IdLabelView
    private lateinit var btMore: ImageButton
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvPhone: TextView
    private lateinit var tvOpeningHours: TextView
    private lateinit var tvAlt: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView
    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsPlugin: TextView
    private lateinit var btSave: Button
    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btRoute: Button
    private lateinit var btSearchNearby: Button
    private lateinit var btWeather: Button

    /**
     * Assigned in onCreateView only after binding. It is read at click time by save, share and
     * waypoint creation, each of which returns early while it is null.
     */
    private var searchResult: SearchResult? = null

    /**
     * Shared calculator for the distance and bearing between the result and the current location.
     */
    private val distanceCalculator = GeoDistance()

    override val peekEnabled: Boolean = true

    /**
     * Mirrors peekEnabled, so the sheet is hideable, and onHidden turns hiding into a dismissal.
     */
    override val isHideable: Boolean
        get() = peekEnabled

    /**
     * Every lateinit view is assigned here before bindSearchResult runs, so bindSearchResult must
     * not be called before this method.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ctx = context
        val rootView = inflater.inflate(R.layout.search_result_sheet, container, false)
        containerPeek = rootView.findViewById(R.id.container_peek)
        idLabelView = rootView.findViewById(R.id.idLabelView)
        btMore = rootView.findViewById(R.id.btMore)
        tvName = rootView.findViewById(R.id.tv_name)
        tvDesc = rootView.findViewById(R.id.tv_desc)
        tvPhone = rootView.findViewById(R.id.tv_phone)
        tvOpeningHours = rootView.findViewById(R.id.tv_opening_hours)
        tvAlt = rootView.findViewById(R.id.tv_alt)
        tvBearing = rootView.findViewById(R.id.tv_bearing)
        tvDistance = rootView.findViewById(R.id.tv_distance)

        coordsContainer = rootView.findViewById(R.id.container_coords)
        tvCoords = rootView.findViewById(R.id.tv_coords)
        tvCoordsPlugin = rootView.findViewById(R.id.tv_coords_plugin)

        btSave = rootView.findViewById(R.id.bt_save)
        btSave.setOnClickListener {
            saveToWaypoints()
            // Close the bottom sheet
            dismiss()
        }
        btGoto = rootView.findViewById(R.id.bt_goto)
        btShare = rootView.findViewById(R.id.bt_share)
        btShare.setOnClickListener { openShareDialog() }

        btWeather = rootView.findViewById(R.id.bt_weather)

        // The clear-search button is always made visible, whatever the layout declares.
        val btClearSearch = rootView.findViewById<Button>(R.id.bt_clear_search)
        btClearSearch.visibility = View.VISIBLE
        btClearSearch.setOnClickListener {
            removeSearchOverlay()
            // Close the bottom sheet
            dismiss()
        }

        btRoute = rootView.findViewById(R.id.bt_route)
        btSearchNearby = rootView.findViewById(R.id.bt_search_nearby)

        val mapSpecs = MapAppSpecificsLoader.getSpecifics(context)
        mapSpecs.getTileCache(requireContext())

        val args = arguments
        if (args != null) {
            // If the key is missing or there is no context, bindSearchResult is skipped, so
            // nothing is filled in and showSheet is not called from here.
            val result = args.getParcelable<SearchResult>("searchResult")
            if (result != null && ctx != null) {
                bindSearchResult(ctx, result)
            }

            searchResult = result
        }

        return rootView
    }

    /**
     * Fills every view from the given result and ends with showSheet, so the sheet appears only
     * after its content is bound. Listeners set here capture the parameter rather than the field.
     */
    fun bindSearchResult(ctx: Context, searchResult: SearchResult) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        idLabelView.text = searchResult.label

        // The "more" button appears only when the result has tags, and it opens the tag dialog
        // with the map under "stringMap".
        if (searchResult.tags.isNotEmpty()) {
            btMore.visibility = View.VISIBLE
            btMore.setOnClickListener {
                val frag = OsmTagsDialogFragment()
                frag.arguments = Bundle().apply {
                    putSerializable("stringMap", searchResult.tags)
                }
                DialogHelper.showInActivity(activity, frag)
            }
        } else {
            btMore.visibility = View.GONE
        }

        tvName.text = searchResult.name

        setTextOrHide(tvDesc, searchResult.description)
        setTextOrHide(tvPhone, searchResult.phone)
        setTextOrHide(tvOpeningHours, searchResult.openingHours)


        // With no current location only the distance view is hidden, and tvBearing keeps whatever
        // visibility it had.
        val location = LocationFactory.getCurrentLocation(ctx)
        if (location != null) {
            val pos = searchResult
            val distance = this.distanceCalculator.distance(pos, location)
            tvDistance.text = UnitFormatter.formatDistanceInUnit(distance, null).formatWithValue(ctx)
            tvDistance.visibility = View.VISIBLE
            if (prefs.getBoolean("mrkr_bear", true)) {
                // The arguments are reversed compared with distance: the bearing runs from the
                // user's location towards the result.
                val bear = this.distanceCalculator.bearing(location, pos)
                val sb = StringBuilder()
                sb.append(getString(R.string.bearing)).append(": ")
                    .append(UnitFormatter.formatBearing(bear.toFloat(), null).formatWithValue(ctx, Measure.Format.NORMAL))
                tvBearing.text = sb.toString()
                tvBearing.visibility = View.VISIBLE
            } else {
                tvBearing.visibility = View.GONE
            }
        } else {
            tvDistance.visibility = View.GONE
        }

        // The nearby-search button is wired and shown only when the extra provider is enabled;
        // otherwise it keeps its layout visibility and has no listener.
        if (SearchRepository.getInstance(ctx).isExtraProviderEnabled(ctx)) {
            btSearchNearby.setOnClickListener {
                val a = activity
                if (a is BaseMapActivity) {
                    SearchPickerLauncher.launchPicker(a, 2317, LocationFactory.toLocation(searchResult))
                }
            }
            btSearchNearby.visibility = View.VISIBLE
        }

        // The coordinate notation follows the user's preferences, so the same point can be
        // rendered in different formats.
        val coordNotation = CoordFormatFactory.fromPreferences(ctx, prefs)
        val coordsText = coordNotation.formatPointWithType(ctx, searchResult)
        tvCoords.text = coordsText
        coordsContainer.visibility = View.VISIBLE

        // Configures the go-to button now, so it has its label and listener even if the tracking
        // service is not connected yet.
        onTrackingReady()

        btShare.setOnClickListener { openShareDialog() }
        btShare.isEnabled = true

        btWeather.visibility = View.GONE

        // Runs asynchronously, so the altitude text can appear after the sheet is already shown.
        fetchAltitude(ctx, searchResult)

        showSheet()
    }

    /**
     * Fetch the altitude for the given point from the web-service.
     */
    private fun fetchAltitude(context: Context, result: SearchResult) {
        // Requests are made only when online and when the "mrkr.fetch_height" preference is set;
        // that preference defaults to false.
        if (NetworkUtils.isOnline(context)) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            if (sp.getBoolean("mrkr.fetch_height", false)) {
                val successListener = JsonResultListener { json ->
                    if (!isAdded) return@JsonResultListener

                    // Expects a response shaped like {"result":[{"height":...}]} and reads only
                    // the first element. A missing or empty array throws JSONException, which is
                    // logged, and tvAlt stays unchanged.
                    try {
                        val resultArr = json.getJSONArray("result")
                        val eleData = resultArr.getJSONObject(0)

                        if (eleData != null && eleData.has("height")) {
                            val h = eleData.getDouble("height")

                            // Only the text is set here; the visibility of tvAlt is not changed.
                            tvAlt.text =
                                "${getString(R.string.altitude)}: ${
                                    UnitFormatter.formatAltitude(h, null).formatWithValue(context)
                                }"
                        }
                    } catch (e: JSONException) {
                        AppLog.logError(e)
                    }
                }
                // Failures go to ErrorCallback, which only logs them, so the altitude view is left
                // as it was.
                WebUtils.fetchAsyncByPoint(context, result, successListener, ErrorCallback())
            }
        }
    }

    /**
     * Writes the error message to the debug log and ignores the error code.
     */
    internal class ErrorCallback : ErrorListener {
        override fun onError(errorCode: ErrorListener.ErrorCode, message: String?) {
            AppLog.debugLog(message)
        }
    }

    /**
     * Removes the search overlay markers.
     */
    private fun removeSearchOverlay() {
        // Takes effect only when hosted by a BaseMapActivity; in any other host the overlay stays
        // and the sheet is still dismissed by the caller.
        val a = activity
        if (a is BaseMapActivity) {
            val om = a.getOverlayManager()
            // search results overlay
            om?.removeOverlay(28)
            a.mapView.redraw()
        }
    }

    /**
     * Returns false only when there is no activity or result. If the trial prompt is shown it
     * returns true without saving anything.
     */
    private fun saveToWaypoints(): Boolean {
        val a = activity ?: return false
        val searchResult = searchResult ?: return false

        if (AppUtils.promptTrialIfNeeded(a)) {
            return true
        }

        // The waypoint is written to the store before the host and overlay checks, so it stays
        // persisted even when no overlay is updated.
        val wp = createWaypoint()
        if (wp != null && a is BaseMapActivity) {
            val om = a.getOverlayManager()
            if (om != null) {
                val siOvl = om.getInfoOverlay()
                // Removes the result's marker from the info overlay, since the saved waypoint is
                // drawn in the waypoint overlay instead.
                siOvl?.removeResult(searchResult)

                // waypoint overlay
                val wpOvl = om.getOverlay(2) as WaypointOverlay
                // The cast throws if overlay 2 is not a WaypointOverlay, and it also throws if
                // getOverlay returns null.
                wpOvl.addWaypoint(wp)

                a.mapView.redraw()

                dismiss()
            }
        }
        return true
    }

    /**
     * Creates a waypoint from the given search result, saves it and returns the waypoint.
     */
    private fun createWaypoint(): Waypoint? {
        // Converts the result, inserts it with the flag true, then reloads it by the returned id
        // so the caller receives the stored record. It returns null when there is no context, no
        // result or the conversion fails.
        val ctx = context ?: return null
        val searchResult = searchResult ?: return null

        val wpStore = WaypointStore.getInstance(ctx)

        val wp = AppUtils.searchResultToWaypoint(ctx, searchResult)
        if (wp != null) {
            val wpId = wpStore.insertWaypoint(wp, true)
            return wpStore.findById(wpId)
        }
        return null
    }

    /**
     * Opens the share dialog for a temporary waypoint made from the search result.
     */
    private fun openShareDialog() {
        val ctx = context ?: return
        val searchResult = searchResult ?: return

        // This waypoint is never inserted into the store. It is passed as a one-element "tmpWPs"
        // list with dbItemType 0.
        val tmpWP = AppUtils.searchResultToWaypoint(ctx, searchResult)
        val a = activity

        val sf = ShareFormatDialog()
        sf.arguments = Bundle().apply {
            putInt("dbItemType", 0)
            putParcelableArrayList("tmpWPs", CollectionUtils.arrayListOf(tmpWP))
        }
        DialogHelper.showInActivity(a, sf)
    }

    private fun navigateToWaypoint() {
        val ts = trackingService
        // Navigation first saves a waypoint. If creation fails it returns without dismissing, and
        // nothing reaches the tracking service.
        val wp = createWaypoint() ?: return

        // A null tracking service skips navigation, but the waypoint has already been stored and
        // is still added to the overlay.
        ts?.addWaypoint(wp.latitude, wp.longitude, wp.name, wp.id)


        // add to waypoint overlay
        val a = activity
        if (a is BaseMapActivity) {
            val om = a.getOverlayManager()
            if (om != null) {
                val wps = om.getOverlay(2) as WaypointOverlay
                wps.addWaypoint(wp)
            }
        }
        dismiss()
    }

    /**
     * Sets the label and listener every time it runs. The button is enabled only if
     * trackingService is non-null when this is called.
     */
    override fun onTrackingReady() {
        val ts = trackingService
        btGoto.setText(R.string.go_to)
        btGoto.setOnClickListener { navigateToWaypoint() }
        btGoto.isEnabled = ts != null
    }

    /**
     * Until the peek container has been laid out its height is not known, so the peek_height
     * dimension in pixels is used as a fallback.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.height
        } else {
            resources.getDimensionPixelSize(R.dimen.peek_height)
        }
    }

    override fun onHidden() {
        super.onHidden()
        // Hiding the sheet is treated the same as closing it.
        dismiss()
    }

    /**
     * Clears the selected marker in overlay 28 and redraws, but only when the host is a
     * BaseMapActivity.
     */
    override fun onBeforeDismiss() {
        val a = activity
        if (a is BaseMapActivity) {
            val om = a.getOverlayManager()
            // search results overlay
            val rl = om?.getOverlay(28) as SearchResultsOverlay
            rl.setSelected(null)
            a.mapView.redraw()
        }
    }

    companion object
}
