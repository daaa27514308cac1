/*
 * Shows one stored route: name, description, point counts, distance, start and end coordinates,
 * estimated travel times at three editable speeds, a map preview and an elevation profile.
 * setRouteAsync loads the route, then its points and bounding box, then its elevation data on the
 * IO dispatcher, and fills the views on the main thread after each step; fetchElevationsAsync can
 * also fetch elevations online. Once a profile is shown, a walk panel lets the user drag or
 * auto-play a marker along the route. The map and the elevation chart follow the marker through
 * walkState, walkDistance and the walkStopped and walkPlaying flags. Row taps go through
 * viewActions to dialogs, whose results come back through onInputResult and onMultiTextResult.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import com.miberen.mapapp.ui.LabelMarker as ElevationCursor
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.ui.MultiplyButton
import app.layers.RouteStore as RouteManager
import app.dialog.AlertDialogFragment as ConfirmDialogFragment
import app.dialog.EnterMultiTextDialogFragment as EditDialogFragment
import app.dialog.NameInputDialogFragment as EditTextDialogFragment
import app.dialog.CoordinateFormatsListFragment as PointInfoDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.track.ElevationDataSet
import app.track.GeoPoint
import app.track.Marker as RouteInfo
import app.overlay.MarkerOverlay
import com.miberen.mapapp.CoordinateFormatter as CoordProvider
import app.geo.GeoDistance
import app.geo.ViewAnimations as AnimUtils
import app.geo.DateFormatter as DateUtils
import app.geo.DialogHelper as DialogUtils
import kotlin.jvm.internal.Ref
import app.geo.MathUtils
import app.geo.NetworkUtils
import app.geo.TrackInterpolator as RouteWalker
import app.geo.UnitFormatter
import app.geo.PathPosition as WalkPosition
import app.geo.plainLatLon

/**
 * Show point-to-point route details including map and elevation.
 */
class P2PRouteDetailsFragment : Fragment(), View.OnClickListener, EditTextDialogFragment.InputResultListener,
    EditDialogFragment.EnterMultiTextListener, TileMapPreviewFragment.TapListener {

    /**
     * Taken from the "routeIds" argument in onCreateView; onSingleTapConfirmed uses it to open the
     * route on the main map.
     */
    internal var routeId: Long = 0

    /**
     * Null until the load in setRouteAsync finishes; most menu actions and dialogs do nothing
     * while it is null.
     */
    internal var route: RouteInfo? = null

    /**
     * Full point list, filled by routeBBoxCoroutine; the start and end coordinate rows always come
     * from this list.
     */
    internal var routePoints: ArrayList<GeoPoint>? = null
    /**
     * Reduced point list, set only for some routes; when present it is used instead of routePoints
     * for the map preview, the elevation profile and the walk.
     */
    internal var simplifiedPoints: ArrayList<GeoPoint>? = null

    private lateinit var root: View
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvDist: TextView
    private lateinit var tvPoints: TextView
    private lateinit var tvStartCoord: TextView
    private lateinit var tvEndCoord: TextView
    private lateinit var tvET0Label: TextView
    private lateinit var tvET0: TextView
    private lateinit var tvET1Label: TextView
    private lateinit var tvET1: TextView
    private lateinit var tvET2Label: TextView
    private lateinit var tvET2: TextView

    private lateinit var tvAltMinMax: TextView
    private lateinit var tvAltDataSource: TextView
    private lateinit var tvElevGainLoss: TextView
    private lateinit var elevContainer: View
    private lateinit var tvXYScale: TextView
    private lateinit var viewflipperElevProfile: ViewFlipper
    private lateinit var elevView: ElevationProfileView
    /**
     * Last set passed to showElevationData; onPrepareOptionsMenu reads its source to decide
     * whether online fetching is still offered.
     */
    private var elevationData: ElevationDataSet? = null

    private lateinit var mapContainer: View
    private lateinit var mapPreviewFrag: TileMapPreviewFragment

    private lateinit var btCollapseExpandWalk: ImageButton
    private lateinit var btPlayWalk: ImageButton
    private lateinit var seekbarWalk: SeekBar
    private lateinit var tvWalkDist: TextView
    private lateinit var walkContainer: View
    private lateinit var btSpeedMultiply: MultiplyButton

    /**
     * True while the walk panel is open; only toggleWalkContainerExpandState changes it.
     */
    private var walkExpanded = false
    /**
     * Set once the walker, marker and seekbar range have been built, so later expands skip the
     * setup coroutine.
     */
    private var walkReady = false
    private var walkController: RouteWalker? = null
    /**
     * Shared output that walkController.getPointAt fills with position, elevation and time; the
     * play loop, the seekbar listener and the overlay text all read it.
     */
    internal val walkState = WalkPosition()
    private var mapOverlay: MarkerOverlay.Marker? = null
    /**
     * Current distance along the route for auto-play; each start seeds it from the seekbar.
     */
    private var walkDistance = 0.0
    /**
     * Tells the play loop to end at its next tick; pausing, dragging the seekbar and collapsing
     * the panel all set it.
     */
    private var walkStopped = false
    private var elevationCursor: ElevationCursor? = null

    /**
     * Speeds for the three estimated-time rows, in metres per second as produced by onInputResult;
     * onCreate may replace them with values stored under the keys speed0 to speed2.
     */
    private var speed0: Float = MathUtils.roundDecimals(1.3888888359069824, 0).toFloat()
    private var speed1: Float = MathUtils.roundDecimals(4.166666507720947, 0).toFloat()
    private var speed2: Float = MathUtils.roundDecimals(8.333333015441895, 0).toFloat()

    private var prefs: SharedPreferences? = null

    /**
     * Maps a row's parent view to its action code: 0 name, 1 description, 2 to 4 the three speed
     * rows.
     */
    private val viewActions = HashMap<View, Int>()

    internal lateinit var routeMan: RouteManager

    /**
     * Created in onResume and unbound in onPause, so it is null before the first resume.
     */
    private var locationTracker: TrackingServiceConnection? = null

    private var walkPlaying = false
    /**
     * Created on the first play and reused; message 0 is its only message, so removeMessages(0)
     * cancels the loop.
     */
    private var walkHandler: Handler? = null

    /**
     * Every calculate call gets estimatedTime as its result holder, so one instance is reused.
     */
    private var timeCalculator = EstimatedTimeCalculator()
    private val estimatedTime = EstimatedTime()

    private lateinit var coordProv: CoordProvider
    private lateinit var dateUtils: DateUtils

    /**
     * Selected means idle: either not playing, or playing but already told to stop.
     */
    private fun setWalkButtonSelected() {
        btPlayWalk.isSelected = !walkPlaying || walkStopped
    }

    /**
     * The click is registered on the parent row so the whole row can be tapped; onClick looks up
     * the parent in viewActions, and the tag keeps a link back to the text view.
     */
    private fun registerViewAction(tv: TextView, action: Int) {
        val p = tv.parent as View
        p.tag = tv
        p.setOnClickListener(this)
        viewActions[p] = action
    }

    private fun startRouteView(id: Long) {
        // Does nothing until onResume has created the connection and the connection has a bound
        // service.
        val lt = locationTracker ?: return
        val trackingService = lt.service ?: return

        // The map activity opens and this activity closes only when recording the route has
        // started; otherwise the screen stays as it is.
        if (TrackingServiceUtils.startRouteRecording(requireActivity(), trackingService, id)) {
            val intent = Intent(context, MapAppSpecificsLoader.getSpecifics(context).getMapActivityClass())
            intent.action = "android.intent.action.VIEW"
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("com.miberen.view.what", "com.miberen.view.route")
            intent.putExtra("routeIds", longArrayOf(id))
            startActivity(intent)

            activity?.finish()
        }
    }

    /**
     * Fetch elevations for the route in a coroutine.
     */
    private fun fetchElevationsAsync() {
        // There is nothing to fetch before setRouteAsync has loaded the route.
        if (route == null)
            return

        // The coroutine runs on the main dispatcher; only the request itself moves to IO.
        CoroutineScope(Dispatchers.Main).launch {
            // If the fetch returns nothing, the previous flipper child comes back, so the chart or
            // the no-data page stays as it was.
            val prevChild = viewflipperElevProfile.displayedChild
            viewflipperElevProfile.displayedChild = ELEV_VIEW_PROGRESSBAR

            var error: Throwable? = null
            // The IO call reports failure through this reference, because the block returns only
            // the data set.
            val errorRef = Ref.ObjectRef<Throwable?>()
            val data = withContext(Dispatchers.IO) {
                elevationDataSetCoroutine(errorRef)
            }
            // The fragment may have been detached while the request ran; its views and context
            // must not be touched then.
            if (!isAdded) return@launch
            error = errorRef.element
            if (data == null) viewflipperElevProfile.displayedChild = prevChild
            if (data != null) {
                // Marking the source as online makes onPrepareOptionsMenu hide the fetch item once
                // the menu is rebuilt.
                data.source = ELEV_SOURCE_ONLINE
                showElevationData(data)
                activity?.invalidateOptionsMenu()
            } else if (error != null) {
                val ctx = context
                val errMsg = error?.localizedMessage ?: error?.message
                Toast.makeText(ctx, errMsg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Hides the parent row so the label and the value disappear together.
     */
    private fun hideRow(row: TextView) {
        (row.parent as View).visibility = View.GONE
    }

    private fun setSeekbarProgress(d: Double) {
        // Progress holds whole distance units, so the fraction is dropped, e.g. 812.9 becomes 812.
        seekbarWalk.progress = d.toInt()
    }

    /**
     * Stores the set, writes min/max and gain/loss as "a / b" pairs, hands the set to the chart
     * and switches the flipper to the chart page. It also reveals the walk expand button, which
     * stays hidden until a profile has been shown.
     */
    private fun showElevationData(data: ElevationDataSet) {
        elevationData = data
        tvAltMinMax.text = StringFormatter.join(
            UnitFormatter.altitude(
                data.minAlt,
                null
            ), " / ", UnitFormatter.altitude(data.maxAlt, null)
        )
        tvElevGainLoss.text = StringFormatter.join(
            UnitFormatter.altitude(
                data.gain, null
            ), " / ", UnitFormatter.altitude(data.loss, null)
        )
        // The scale label is written only when the chart reports its data ready, which may be
        // after this call returns.
        elevView.setDataSet(data, object : ElevationDataSet.DataSetListener {
            override fun onError() {
            }

            override fun onDataReady(elevationDataSet: ElevationDataSet) {
                if (elevationDataSet.hasData()) {
                    tvXYScale.text = elevView.xyScaleString
                }
            }
        })
        val firstLine = getString(R.string.data_source)
        tvAltDataSource.text = "$firstLine: ${data.getSourceName(requireContext())}"
        tvAltDataSource.visibility = View.VISIBLE

        viewflipperElevProfile.displayedChild = ELEV_VIEW_CHART
        AnimUtils.animateShow(elevContainer)

        btCollapseExpandWalk.visibility = View.VISIBLE

        updateEtLabels()
    }

    /**
     * Does nothing before the walk marker exists. The first line is the caller's text (a distance
     * during the walk, a time at setup), followed by an elevation line when the position has one.
     */
    private fun buildOverlayText(pos: WalkPosition, str: String) {
        mapOverlay?.let { overlay ->

            val sb = StringBuilder(str)

            if (pos.hasElevation) {
                sb.append("\n").append(getString(R.string.elevation)).append(": ")
                    .append(UnitFormatter.altitude(pos.elevation, null))
            }

            overlay.setText(sb.toString())
        }
    }

    /**
     * One main-thread coroutine runs three IO steps in order: load the route, then its points and
     * bounding box, then its elevation data. Each result is shown before the next step starts, and
     * the coroutine ends early when the route, the context or the points are missing.
     */
    private fun setRouteAsync(id: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            route = withContext(Dispatchers.IO) { loadRouteCoroutine(id) }

            val r = route ?: return@launch
            val ctx = context ?: return@launch

            val name = r.name
            activity?.apply {
                // The activity title becomes the localized word for route followed by the name in
                // quotes.
                title = StringFormatter.join(getString(R.string.route), " \"", name, "\"")
                invalidateOptionsMenu()
            }

            tvName.text = name

            setTextOrHide(tvDesc, r.description)

            val sb = StringBuilder()
            sb.append(r.size.toString())

            // simplifiedPoints is assigned further down in this coroutine. The second count
            // appears here only when it was already set before this call, and is added below.
            if (simplifiedPoints != null) {
                sb.append(" / ").append(simplifiedPoints?.size.toString())
            }

            tvPoints.text = sb.toString()

            tvDist.text =
                UnitFormatter.distance(r.distance, null).formatWithValue(ctx)

            // Estimated times depend only on the route distance, so they can be shown before
            // points or elevations arrive.
            updateEtLabels()

            // Loads routePoints and, for routes with a contour, simplifiedPoints.
            val bb = withContext(Dispatchers.IO) {
                routeBBoxCoroutine(id, r)
            }
            // Rewrites the count now that the reduced list may have been loaded.
            simplifiedPoints?.let { sp -> tvPoints.text = "${r.size} / ${sp.size}" }

            val rp = routePoints ?: return@launch
            // The map is framed only when a bounding box came back; the drawn line uses the
            // reduced list when there is one.
            bb?.let { mapPreviewFrag.showRoutePoints(it, simplifiedPoints ?: rp) }
            AnimUtils.animateShow(mapContainer)

            // An empty point list hides both coordinate rows; each coordinate that is shown opens
            // a point dialog when tapped.
            rp.firstOrNull()?.let { pt ->
                tvStartCoord.text = coordProv.formatPoint(pt)
                tvStartCoord.setOnClickListener {
                    showPointDialog(pt)
                }
            } ?: hideRow(tvStartCoord)

            rp.lastOrNull()?.let { pt ->
                tvEndCoord.text = coordProv.formatPoint(pt)
                tvEndCoord.setOnClickListener {
                    showPointDialog(pt)
                }
            } ?: hideRow(tvEndCoord)

            // Elevation is computed from the same list the map shows; with no points the flipper
            // shows the no-data page and loading stops.
            val points = simplifiedPoints ?: rp

            if (points.isEmpty()) {
                viewflipperElevProfile.displayedChild = ELEV_VIEW_NO_DATA
                return@launch
            }

            val data = withContext(Dispatchers.IO) {
                routeElevDataSetCoroutine(points, r)
            }
            // Same detached-fragment check as in fetchElevationsAsync.
            if (!isAdded) return@launch
            // A returned set without data is treated like no set.
            if (data != null && data.hasData()) {
                showElevationData(data)
            } else {
                viewflipperElevProfile.displayedChild = ELEV_VIEW_NO_DATA
            }
        }
        // Runs right after the launch, before the route loads, so the menu is first prepared with
        // a null route; the coroutine invalidates it again once the route is set.
        activity?.invalidateOptionsMenu()
    }

    private fun setTextOrHide(row: TextView, str: String?) {
        // Null, empty or whitespace-only text hides the whole row.
        if (str != null && str.isBlank().not())
            row.text = str
        else
            hideRow(row)
    }

    /**
     * The point reaches the dialog through the "gpoint" argument.
     */
    private fun showPointDialog(pt: GeoPoint) {
        val dialog = PointInfoDialogFragment()

        val args = Bundle()
        args.putParcelable("gpoint", pt)
        dialog.arguments = args

        DialogUtils.show(this, dialog)
    }

    /**
     * Builds a geo: URI from the route's first point and starts a view intent for it; if there is
     * no first point, nothing happens.
     */
    private fun openRouteInMaps(id: Long) {
        routeMan.firstPoint(id)?.let { pt ->
            val r = "geo:${plainLatLon(pt.latitude, pt.longitude)}"
            val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(r))
            startActivity(viewIntent)
        }
    }

    /**
     * Needs the preferences that onCreate stored; apply updates the in-memory value at once and
     * writes to disk in the background.
     */
    private fun saveSpeedPref(key: String, value: Float) {
        val edit = prefs!!.edit()
        edit.putFloat(key, value)
        edit.apply()
    }

    /**
     * The new value of walkPlaying picks the branch. Turning playback off while the loop runs
     * stops the loop; anything else starts from the seekbar position. So a walk already stopped by
     * a seekbar drag or a panel collapse restarts on the next tap, without needing two taps.
     */
    private fun toggleWalkPlay() {
        walkPlaying = !walkPlaying

        if (walkPlaying.not() && walkStopped.not()) {
            walkStopped = true
            walkHandler?.removeMessages(0)
            // The screen is kept on only while the walk plays.
            root.keepScreenOn = false
        } else {
            root.keepScreenOn = true
            // Playback resumes wherever the seekbar is, including a position the user dragged to.
            walkDistance = seekbarWalk.progress.toDouble()
            if (walkHandler == null) {
                walkHandler = object : Handler(Looper.getMainLooper()) {
                    private fun finishWalk() {
                        removeMessages(0)
                        walkPlaying = false
                        setWalkButtonSelected()
                        root.keepScreenOn = false
                    }

                    override fun handleMessage(msg: Message) {
                        val ctx = context ?: return
                        // Each 20 ms tick advances multiplyFactor × 0.24 distance units. With the
                        // factor of 4 set in onCreateView that is 0.96 per tick, so a 1000-unit
                        // route takes about 1042 ticks.
                        val adv = btSpeedMultiply.multiplyFactor * 0.24
                        val wc = walkController ?: return

                        wc.getPointAt(walkDistance, walkState)
                        val distLbl = UnitFormatter.distance(walkDistance, null).formatWithValue(ctx)
                        tvWalkDist.text = distLbl

                        wc.getPointAt(walkDistance, walkState)

                        // Every tick recentres the map on the marker; a seekbar drag recentres
                        // only near the edge.
                        mapOverlay?.let { overlay ->
                            overlay.location.set(walkState.position)
                            buildOverlayText(walkState, distLbl)
                            setSeekbarProgress(walkDistance)

                            val mapView = mapPreviewFrag.getMapView(0)
                            mapView.setMapCenter(overlay.location)
                            mapView.redraw()
                        }
                        // Moves the chart cursor; does nothing when the route has no cursor.
                        updateElevationMarker(walkDistance.toFloat(), walkState)

                        walkDistance += adv

                        // A stop request ends the loop here without clamping, so the marker stays
                        // where it is.
                        if (!walkStopped) {
                            // Past the end, the distance is clamped to the whole-number part of
                            // the total, e.g. 1234.7 becomes 1234.0, which matches the seekbar
                            // maximum.
                            if (!(walkDistance > wc.totalLength)) {
                                walkHandler?.sendEmptyMessageDelayed(0, 20)
                                return
                            }
                            walkDistance = wc.totalLength.toLong().toDouble()
                            setSeekbarProgress(walkDistance)
                        }

                        finishWalk()
                    }
                }
            }
            // The flag is cleared before posting so the new loop keeps going; an earlier loop
            // ended by a stop did not repost and stays ended.
            walkStopped = false
            walkHandler?.sendEmptyMessage(0)
        }
        setWalkButtonSelected()
    }

    /**
     * Collapsing also sets walkStopped, so a running auto-play ends at its next tick.
     */
    private fun toggleWalkContainerExpandState() {
        walkExpanded = !walkExpanded
        setWalkButtonSelected()
        btCollapseExpandWalk.isSelected = walkExpanded

        if (!walkExpanded) {
            walkStopped = true
            AnimUtils.hideWithAnimation(activity, walkContainer)
        } else {
            AnimUtils.showWithAnimation(activity, walkContainer)
            val mapView = mapPreviewFrag.getMapView(0)
            val tiledMapLayer = mapView.tiledMapLayer
            // Zooms to the layer's maximum zoom, like the track walk; falls back to zoom level 12
            // when no tiled layer is set.
            mapView.zoomTo(tiledMapLayer?.maxZoomLevel ?: 12)
            // When a marker exists, the map centres on it.
            mapOverlay?.let {
                mapView.setMapCenter(it.location)
            }
        }

        // The walk marker and its label show only while the walk panel is open.
        mapOverlay?.apply {
            isEnabled = walkExpanded
            setLabelVisible(walkExpanded)
        }
        mapPreviewFrag.redrawMap()
        // The chart cursor's label follows the panel as well.
        elevationCursor?.labelVisible = walkExpanded
    }

    /**
     * Needs a loaded route. Only the first expand builds the walker; later calls just toggle the
     * panel.
     */
    private fun toggleWalkContainerExpandStateWithInitCheck() {
        val r = route ?: return
        if (!walkExpanded && !walkReady) {
            // The first expand builds the RouteWalker off the main thread, preferring simplified
            // points over the full list, and places walkState at the start. With no points the
            // walker is null and the panel does not expand.
            CoroutineScope(Dispatchers.Main).launch {
                val wc = withContext(Dispatchers.IO) {
                    walkPopupCoroutine()
                }
                // Stored even when null; the panel then stays closed, and walkReady stays false so
                // the next tap runs the setup again.
                walkController = wc
                if (wc != null) {
                    val ctx = context
                    if (ctx != null) {
                        // An elevation cursor and elevation calculator are attached only for
                        // routes that have elevations. updateElevationMarker does nothing without
                        // the cursor.
                        // Routes with elevations are flagged hidden (their elev column is set).
                        if (r.isHidden) {
                            wc.listener = RouteWalker.AltitudeInterpolator()
                            if (elevationCursor == null) {
                                // The cursor starts at distance 0 with the elevation of the start
                                // point.
                                elevationCursor = elevView.addMarker(ctx, 0f, walkState.elevation.toFloat())
                            } else {
                                elevationCursor!!.labelVisible = true
                            }
                        }

                        // The walk marker starts at the route's start position, labelled with the
                        // start time.
                        mapOverlay = mapPreviewFrag.addMarker(ctx, walkState.position)
                        buildOverlayText(walkState, dateUtils.formatTime(walkState.time))

                        tvWalkDist.text = UnitFormatter.distance(0.0, null).formatWithValue(ctx)
                        // Seekbar progress uses whole distance units, so a route of length 1234.7
                        // gets a maximum of 1234.
                        seekbarWalk.max = wc.totalLength.toInt()
                        walkReady = true

                        // scroll the map into view
                        if (root is ScrollView) {
                            // Measures how far the map container sits below the top of the scroll
                            // view, in window coordinates, and scrolls down that far so the map
                            // reaches the top; nothing scrolls when the map is already at or above
                            // the top.
                            val loc = IntArray(2)
                            root.getLocationInWindow(loc)
                            val rootTop = loc[1]
                            mapContainer.getLocationInWindow(loc)
                            val dy = loc[1] - rootTop
                            if (dy > 0) {
                                (root as ScrollView).smoothScrollBy(0, dy)
                            }
                        }
                    }
                    toggleWalkContainerExpandState()
                }
            }
        } else {
            toggleWalkContainerExpandState()
        }
    }

    /**
     * Needs the elevation cursor, which exists only for routes that got one during walk setup;
     * invalidate redraws the chart with the moved label.
     */
    private fun updateElevationMarker(dist: Float, pos: WalkPosition) {
        val ctx = context ?: return
        val eci = elevationCursor ?: return

        eci.showLabel(dist, pos.elevation.toFloat(), UnitFormatter.altitude(pos.elevation, null)
            .formatWithValue(ctx))

        elevView.invalidate()
    }

    /**
     * The speed is picked by which label view is passed in; the estimate divides the loaded
     * route's distance by that speed's setting and needs a loaded route.
     */
    private fun updateEtLabelPair(tvLabel: TextView, tvValue: TextView) {
        val ctx = context ?: return

        val speed = when (tvLabel) {
            tvET0Label -> speed0
            tvET1Label -> speed1
            tvET2Label -> speed2
            else -> 1f
        }

        val et = timeCalculator.calculate(
            route!!.distance.toFloat(), speed, 0f, estimatedTime
        )
        tvLabel.text = StringFormatter.join("ET ", UnitFormatter.speed(speed.toDouble(), null).formatWithValue(ctx))
        tvValue.text = UnitFormatter.formatDurationText(et.getDuration())
    }

    private fun updateEtLabels() {
        updateEtLabelPair(tvET0Label, tvET0)
        updateEtLabelPair(tvET1Label, tvET1)
        updateEtLabelPair(tvET2Label, tvET2)
    }

    /**
     * Handles the speed dialog opened from onClick; when it returns false, an error has been set
     * on the field and the input is rejected.
     */
    override fun onInputResult(actionCode: Int, editText: EditText, value: String): Boolean {
        if (value.isBlank()) {
            editText.error = getString(R.string.err_value_empty)
            return false
        } else {
            val newSpeed = try {
                val kmh = editText.text.toString().toFloat()
                // Input is in km/h; for example 18 becomes 18 × 10 / 36 = 5.0 m/s. Zero and
                // negative values are rejected here.
                if (kmh <= 0f) {
                    editText.error = getString(R.string.err_value_must_be_positive)
                    return false
                }
                // km/h to m/s
                kmh * 10f / 36f
            } catch (nfe: NumberFormatException) {
                editText.error = nfe.localizedMessage
                return false
            }

            // An unchanged speed returns early without saving; an unknown code is accepted but
            // changes nothing.
            var key = ""
            when (actionCode) {
                2 -> {
                    if (newSpeed == speed0) return true
                    speed0 = newSpeed
                    key = "speed0"
                    updateEtLabelPair(tvET0Label, tvET0)
                }
                3 -> {
                    if (newSpeed == speed1) return true
                    speed1 = newSpeed
                    key = "speed1"
                    updateEtLabelPair(tvET1Label, tvET1)
                }
                4 -> {
                    if (newSpeed == speed2) return true
                    speed2 = newSpeed
                    key = "speed2"
                    updateEtLabelPair(tvET2Label, tvET2)
                }
                else -> return true
            }
            // Saved under the same key that onCreate reads.
            saveSpeedPref(key, newSpeed)
        }

        return true
    }

    /**
     * Handles results of the name and description dialog opened for actions 0 and 1; saving runs
     * on IO, and a null result leaves the screen unchanged.
     */
    override fun onMultiTextResult(actionCode: Int, values: Array<String>, extra: Bundle) {
        if (actionCode == 0 || actionCode == 1) {
            CoroutineScope(Dispatchers.Main).launch {
                val r = withContext(Dispatchers.IO) {
                    saveRouteInfoCoroutine(*values)
                }

                r?.let {
                    route = r

                    tvName.text = it.name

                    val p = tvDesc.parent as View
                    // The description row animates in or out to match the saved text, because it
                    // may have been hidden as empty when the route loaded.
                    if (it.description.isNullOrBlank().not()) {
                        tvDesc.text = it.description
                        AnimUtils.showWithAnimation(context, p)
                    } else
                        AnimUtils.hideWithAnimation(context, p)

                    Toast.makeText(activity, R.string.route_updated, Toast.LENGTH_SHORT).show()
                } ?: return@launch
            }
        }
    }

    override fun onClick(v: View) {
        // Views that were never registered map to -1 and do nothing.
        val action = viewActions[v] ?: -1
        when (action) {
            0, 1 -> {
                // The focused field is the tapped one: 0 the name, 1 the description.
                route?.let { RouteActions.showRouteDialog(this, it, action, action) }
            }

            2, 3, 4 -> {
                val speed = when (action) {
                    2 -> speed0
                    3 -> speed1
                    4 -> speed2
                    else -> 1f
                }

                // The dialog is prefilled with the current speed in display units. The action code
                // goes along as the request code, and onInputResult branches on the same values 2
                // to 4.
                val frag = EditTextDialogFragment()
                val args = Bundle()
                args.putString(
                    "name.hint",
                    getString(R.string.speed)
                )
                args.putString(
                    "name.sug",
                    UnitFormatter.speed(speed.toDouble(), null).getValue()
                )
                frag.arguments = args
                frag.setTargetFragment(this, action)

                DialogUtils.show(this, frag)
            }
        }
    }

    /**
     * Creates the formatters and route store that the loading coroutines and the walk setup use
     * later, and loads the three speeds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)

        val ctx = requireContext()
        dateUtils = DateUtils(ctx)
        coordProv = CoordFormatFactory.fromDefaultPreferences(ctx)
        routeMan = RouteManager.getInstance(ctx)

        // Preferences private to the host activity; the speeds are read from and written to the
        // keys speed0 to speed2.
        val prefs = activity?.getPreferences(Context.MODE_PRIVATE)

        prefs?.let { p ->
            if (p.getBoolean("inited", false)) {
                with(p.edit()) {
                    putFloat("speed0", speed0)
                    putFloat("speed1", speed1)
                    putFloat("speed2", speed2)
                    putBoolean("inited", true)
                    apply()
                }
            } else {
                speed0 = p.getFloat("speed0", speed0)
                speed1 = p.getFloat("speed1", speed1)
                speed2 = p.getFloat("speed2", speed2)
            }
        }

        this.prefs = prefs
    }

    /**
     * Adds five items; onPrepareOptionsMenu sets the fetch item's visibility each time the menu is
     * prepared.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        menu.add(0, MENU_ITEM_VIEW, 0, R.string.view_route).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM
        )

        menu.add(0, MENU_ITEM_ADD_2_EXISTING_GPX_FILE, 0, R.string.add_to_gpx_file).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM
        )

        menu.add(
            0,
            MENU_ITEM_EXPORT_GPX_FILE,
            0,
            R.string.export_gpx_file
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(
            0,
            MENU_ITEM_FETCH_ELEVATIONS,
            0,
            R.string.fetch_elevations
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(0, MENU_ITEM_DELETE, 0, R.string.delete).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.frag_p2p_route_details, container, false)
        root = v.findViewById(R.id.root)
        tvName = v.findViewById(R.id.tv_name)
        // Tapping the name row opens the route dialog with the name field focused.
        registerViewAction(tvName, 0)

        tvDesc = v.findViewById(R.id.tv_desc)
        registerViewAction(tvDesc, 1)

        tvDist = v.findViewById(R.id.tv_dist)
        tvPoints = v.findViewById(R.id.tv_points)
        tvStartCoord = v.findViewById(R.id.tv_start_coord)
        tvEndCoord = v.findViewById(R.id.tv_end_coord)

        tvET0Label = v.findViewById(R.id.tv_label_et0)
        registerViewAction(tvET0Label, 2)

        tvET0 = v.findViewById(R.id.tv_et0)
        tvET1Label = v.findViewById(R.id.tv_label_et1)
        registerViewAction(tvET1Label, 3)

        tvET1 = v.findViewById(R.id.tv_et1)
        tvET2Label = v.findViewById(R.id.tv_label_et2)
        registerViewAction(tvET2Label, 4)

        tvET2 = v.findViewById(R.id.tv_et2)

        tvElevGainLoss = v.findViewById(R.id.tv_elev_gain_loss)
        tvAltMinMax = v.findViewById(R.id.tv_alt_min_max)
        tvAltDataSource = v.findViewById(R.id.tv_datasource)
        viewflipperElevProfile = v.findViewById(R.id.viewflipper_elev_profile)
        elevView = v.findViewById(R.id.elev_profile)
        elevContainer = v.findViewById(R.id.elev_container)
        tvXYScale = v.findViewById(R.id.tv_xy_scale)

        val ctx = requireContext()
        mapContainer = v.findViewById(R.id.map_container)
        // The map preview is a child fragment found by id; it is initialised only when a config
        // can be created.
        mapPreviewFrag =
            childFragmentManager.findFragmentById(R.id.map_preview_fragment) as TileMapPreviewFragment
        mapPreviewFrag.createInitConfig(ctx)?.let { config ->
            config.showZoomControls = true
            config.mapMovable = true
            mapPreviewFrag.initMap(ctx, config)
        }
        // A tap on the preview opens the full map through onSingleTapConfirmed.
        mapPreviewFrag.tapListener = this

        v.findViewById<Button>(R.id.bt_fetch_elevations).setOnClickListener {
            fetchElevationsAsync()
        }

        tvWalkDist = v.findViewById(R.id.tv_distance_walk)

        btCollapseExpandWalk = v.findViewById(R.id.bt_expand_collapse_walk)
        // Stays hidden until showElevationData reveals it, so the walk needs a profile on screen
        // first.
        btCollapseExpandWalk.visibility = View.GONE
        btCollapseExpandWalk.setOnClickListener {
            toggleWalkContainerExpandStateWithInitCheck()
        }

        btPlayWalk = v.findViewById(R.id.bt_play_walk)
        // Starts selected, which matches the idle state that setWalkButtonSelected sets.
        btPlayWalk.isSelected = true
        btPlayWalk.setOnClickListener {
            toggleWalkPlay()
        }
        btSpeedMultiply = v.findViewById(R.id.bt_play_speed_multiply)
        btSpeedMultiply.multiplyFactor = 4

        walkContainer = v.findViewById(R.id.container_expand_collapse_walk)
        // Follows walkExpanded so a recreated view shows the panel state the fragment holds.
        walkContainer.visibility = if (walkExpanded) View.VISIBLE else View.GONE

        seekbarWalk = v.findViewById(R.id.seekbar_walk)
        seekbarWalk.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags move the marker here; progress set by the play loop is ignored,
                // so the loop and this listener do not drive each other.
                if (fromUser) {
                    val ctx = context ?: return
                    // A drag stops a running auto-play at its next tick.
                    walkStopped = true
                    setWalkButtonSelected()
                    val dist = progress.toLong()
                    walkController?.getPointAt(dist.toDouble(), walkState)
                    val distLbl = UnitFormatter.distance(dist.toDouble(), null).formatWithValue(ctx)
                    tvWalkDist.text = distLbl

                    mapOverlay?.let { overlay ->
                        overlay.location.set(walkState.position)
                        buildOverlayText(walkState, distLbl)
                        // Recenters when the marker is near the edge (highlighted) or off the map.
                        if (overlay.isHighlighted || !overlay.isActive) {
                            mapPreviewFrag.getMapView(0).setMapCenter(overlay.location)
                        }
                    }

                    mapPreviewFrag.redrawMap()
                    updateElevationMarker(dist.toFloat(), walkState)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // A route loads only when exactly one id is passed; otherwise route stays null and the
        // screen stays empty.
        arguments?.let { args ->
            if (args.containsKey("routeIds")) {
                args.getLongArray("routeIds")?.let { ids ->
                    if (ids.size == 1) {
                        routeId = ids[0]
                        setRouteAsync(routeId)
                    }
                }
            }
        }

        return v
    }

    /**
     * Actions that need a route do nothing until it has loaded; each branch returns true to
     * consume the selection.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        MENU_ITEM_VIEW -> {
            route?.let {
                startRouteView(it.id)
            }
            true
        }

        MENU_ITEM_ADD_2_EXISTING_GPX_FILE -> {
            route?.let {
                // Written as a GPX file into the export folder: the tree has no writer that appends
                // to an existing file.
                RouteActions.exportRoutes(requireActivity(), it.id)
            }
            true
        }

        MENU_ITEM_EXPORT_GPX_FILE -> {
            route?.let {
                RouteActions.exportRoute(requireActivity(), it.id)
            }
            true
        }

        MENU_ITEM_FETCH_ELEVATIONS -> {
            fetchElevationsAsync()
            true
        }

        MENU_ITEM_SHOW_DISTANCE -> {
            val ctx = context
            // Path length of the full point list, or 0 before the points load.
            val v = UnitFormatter.distance(routePoints?.let { GeoDistance().pathLength(it) } ?: 0.0, null)
            Toast.makeText(ctx, v.formatWithValue(requireContext()), Toast.LENGTH_LONG).show()
            true
        }

        MENU_ITEM_EXPAND_COLLAPSE_DESC -> {
            val p = tvDesc.parent as View

            if (p.visibility == View.VISIBLE)
                AnimUtils.hideWithAnimation(context, p)
            else
                AnimUtils.showWithAnimation(context, p)
            true
        }

        MENU_ITEM_OPEN_IN_MAPS -> {
            val id = route?.id ?: -1L
            openRouteInMaps(id)
            true
        }

        MENU_ITEM_DELETE -> {
            // Asks for confirmation; the dialog receives MENU_ITEM_DELETE as its action code.
            val dialog = ConfirmDialogFragment()
            val args = Bundle()
            args.putString(
                "title",
                getString(R.string.delete)
            )
            args.putString(
                "msg",
                getString(R.string.delete_route_confirm)
            )
            args.putString(
                "bt.pos.txt",
                getString(R.string.delete)
            )
            args.putInt("action", MENU_ITEM_DELETE)
            dialog.arguments = args

            DialogUtils.show(this, dialog)
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Releases the tracking-service binding; onResume creates a new connection.
        locationTracker?.unbind()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // The fetch item is visible only with a loaded route, a network connection and no
        // elevation data already fetched online.
        menu.findItem(MENU_ITEM_FETCH_ELEVATIONS)?.let { mi ->
            val isVisible = route?.let {
                NetworkUtils.isOnline(requireContext()) && (elevationData == null || elevationData?.source != ELEV_SOURCE_ONLINE)
            } ?: false
            mi.isVisible = isVisible
        }
    }

    override fun onResume() {
        super.onResume()
        locationTracker = TrackingServiceConnection(requireContext())
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        // Opens the map activity on this route, reusing an instance already on top of the stack;
        // the intent is the same as in startRouteView, but no recording starts.
        val intent = Intent(activity, MapAppSpecificsLoader.getSpecifics(context).getMapActivityClass())
        intent.action = "android.intent.action.VIEW"
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("com.miberen.view.what", "com.miberen.view.route")
        intent.putExtra("routeIds", longArrayOf(routeId))
        startActivity(intent)
        return true
    }

    companion object {
        // Menu-Items
        private const val MENU_ITEM_VIEW = 1
        private const val MENU_ITEM_ADD_2_EXISTING_GPX_FILE = 2
        private const val MENU_ITEM_EXPORT_GPX_FILE = 3
        private const val MENU_ITEM_FETCH_ELEVATIONS = 4
        private const val MENU_ITEM_SHOW_DISTANCE = 5
        private const val MENU_ITEM_EXPAND_COLLAPSE_DESC = 6
        private const val MENU_ITEM_OPEN_IN_MAPS = 7
        private const val MENU_ITEM_DELETE = 9

        /**
         * Child indices of viewflipperElevProfile; they must follow the order of the flipper's
         * children in the layout.
         */
        private const val ELEV_VIEW_CHART = 1
        private const val ELEV_VIEW_NO_DATA = 2
        private const val ELEV_VIEW_PROGRESSBAR = 0

        /**
         * The source value that fetchElevationsAsync sets and onPrepareOptionsMenu checks.
         */
        private const val ELEV_SOURCE_ONLINE = 2
    }
}
