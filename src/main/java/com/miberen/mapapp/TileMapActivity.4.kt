package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.RemoteException
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.dialog.CheckBoxDialogFragment
import app.dialog.EnterMultiTextDialogFragment
import app.dialog.ExpandableListViewDialogFragment
import app.dialog.ItemPickerDialog
import app.dialog.NameInputDialog
import app.dialog.PermissionResultListener
import app.geo.AppLog
import app.geo.BitFlags
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.ViewAnimations
import geo.getMessageOrDefault
import app.layers.ShapeStore
import app.overlay.VectorOverlay
import app.track.BoundingBox
import app.track.GeoPoint2
import track.Waypoint
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.SMZoomControls
import geocode.SearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TileMapActivity : TrackingControlActivity(), TileMapViewCallback, MapViewHost, WaypointListFragment.WaypointSelectionCallback, TrackListFragment.OnTracksSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener, NameInputDialog.NameSelectionListener, EnterMultiTextDialogFragment.EnterMultiTextListener, ItemPickerDialog.ResultListener, ExpandableListViewDialogFragment.ExpandableListViewDialogFragmentCallback, PermissionResultListener, OnIdsChangedListener, TiledMapLayer.LayerListener {
    private var readyForActions = false

    /**
     * Network availability drives the map's offline mode. Losing the network and having none
     * available both switch it to offline.
     */
    private inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mapView.setOffline(false)
            mapView.shutdown()
        }

        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    class MapPosition(val center: GeoPoint2, val zoom: Int)

    private var flagHasPermissionFINE_LOCATION = false
    private var flagWasOffline = false

    private var conReceiver: BroadcastReceiver? = null
    private var connectivityCallback: ConnectivityManager.NetworkCallback? = null

    private lateinit var attributionContainer: LinearLayout
    private lateinit var btnToggleScaleBar: ImageButton
    private lateinit var progressBar: AProgressbar
    private lateinit var northUpButton: NorthUpButton

    lateinit var mapContainer: RelativeLayout
    lateinit var mapView: ScreenTileMapView2

    lateinit var zoomControls: SMZoomControls

    private var overlayView: View? = null
    private var flagShowOverzoomHint = false

    /**
     * A container for widgets being shown on top of the map
     */
    private var datafieldContainer: OnMapDatafieldContainer? = null

    private var gridOverlay: LayerManager? = null
    private var routeController: MapActionController? = null

    private var fadeButton: FadeButton? = null

    /**
     * Holds the actions queued by runWhenReady while readyForActions is false.
     */
    private val pendingActions = ArrayList<Runnable>()

    private var autoCenterEnabled = true
    private var appSettingsLazy: Lazy<*>? = null

    private fun showRoutesAsync(ls: LongArray) {
        val layerManager = gridOverlay ?: return

        // The bounds are computed on the IO dispatcher, then the UI is updated back on Main.
        CoroutineScope(Dispatchers.Main).launch {
            val bounds: BoundingBox? = withContext(Dispatchers.IO) {
                RoutesBoundsLoader(layerManager, ls)
            }

            // The activity may have been destroyed during the IO work, so all UI updates are
            // skipped then.
            if (!DeviceUtils.isActivityAlive(this@TileMapActivity)) return@launch
            if (bounds != null) {
                zoomToBBox(bounds, -1)
            }

            // A single route opens its sheet unless the tracking state passes the flag check.
            // Several routes close any open bottom sheet.
            if (ls.size == 1) {
                getTrackingService()?.apply {
                    if (!BitFlags.hasFlag(getTrackingState(), 3168)) {
                        getMapEventHandler()?.showRouteSheet(ls.first())
                    }
                }
            } else {
                getMapEventHandler()?.dismissBottomSheet()
            }
        }
    }

    private fun createWPointsRunnable(wPoints: ArrayList<Waypoint>) = Runnable {
        showWaypointsAsync(wPoints)
    }

    private fun createWPointIdsRunnable(ids: LongArray) = Runnable {
        fetchAndShowWaypointsAsync(ids)
    }

    /**
     * Does nothing for a null or empty array.
     */
    private fun loadWPointsIfNotEmpty(ls: LongArray?, z1: Boolean) {
        if (ls != null && ls.isNotEmpty()) {
            setTracksAsync(ls, z1)
        }
    }

    private fun onAttributionClick(view: View) {
        // The drawer opens only while the attribution container is visible.
        if (attributionContainer.visibility == View.VISIBLE) {
            drawerLayout.openDrawer(Gravity.RIGHT)
        }
    }

    private fun onOverzoomTvHintClick(view: View) {
        // While the "overzoom_tv_hint" preference allows it, a tap shows the hint dialog. After
        // that, a tap toggles overzoom directly.
        if (!CheckBoxDialogFragment.shouldShow(this, "overzoom_tv_hint")) mapView.toggleOverzoom()
        else {
            val dataMap = CheckBoxDialogFragment()

            val args = Bundle()
            args.putString("title", getString(StringRes.overzoom_tv_hint_title))
            args.putString("msg", getString(StringRes.overzoom_hint_msg))
            args.putString("pref_key", "overzoom_tv_hint")
            dataMap.arguments = args

            DialogHelper.showInActivity(this, dataMap)
        }
    }

    /**
     * Removes only the first fragment found, checking tags in the given order, and returns true.
     * It returns false when no tag matches or no tags are given.
     */
    private fun removeFragmentsByTag(vararg tags: String): Boolean {
        var i = 0
        val fm = supportFragmentManager

        var fragment: Fragment?
        while (i < tags.size) {
            fragment = fm.findFragmentByTag(tags[i])
            i++
            if (null != fragment) {
                fm.beginTransaction().setCustomAnimations(R.anim.slide_in, R.anim.slide_out).remove(fragment).commit()
                return true
            }
        }
        return false
    }

    /**
     * Returns true when the intent was consumed. Some branches return true even when nothing was
     * queued, such as a missing id. Others fall through to false when their id array is missing or
     * empty.
     */
    private fun handleIntent(intent: Intent): Boolean {
        // 1. Handle Start Locate Me
        val extras = intent.extras
        // The "as_action" extra is checked before the ACTION_VIEW test, so it works with any
        // intent action.
        if (extras != null && extras.containsKey("as_action")) {
            val action = extras.getString("as_action") // getString returns String?

            if (action == "start_locate_me") {
                runWhenReady { LocateMeHelper.startLocateMe(this, getTrackingService()) }
                return true // We handled the intent
            }
        }

        // 2. Handle ACTION_VIEW
        if (intent.action != Intent.ACTION_VIEW) return false

        val what = extras?.getString("com.miberen.view.what")

        val uri = intent.dataString

        // When a geo: URI fails to parse, the intent is reported as unhandled and the "what"
        // dispatch is skipped.
        if (intent.scheme != null && uri != null && uri.startsWith("geo:")) {
            val loc = GeoIntentParser.parseGeoUri(uri)
            if (loc != null) {
                val extras = loc.extras
                val wpName = if (extras != null && extras.containsKey("qname")) {
                    extras.getString("qname")
                } else {
                    "geo"
                }
                // Without a "qname" extra the waypoint is named "geo". A null qname value becomes
                // an empty name, so the constructor never gets null.
                val waypoint = Waypoint(-1L, wpName ?: "", loc, 14)
                runWhenReady(createWPointsRunnable(arrayListOf(waypoint)))
                return true
            }
        } else {
            AppLog.d("parseIntent: what $what")
            // Null-safe when on the string
            when (what) {
                "measurement" -> {
                    // The value -1 marks a missing id. The intent still counts as handled, but
                    // nothing is selected.
                    val id = extras!!.getLong("measure_info_id", -1L)
                    if (id != -1L) {
                        runWhenReady { selectWaypoint(id) }
                    }
                    return true
                }
                "measure_wps" -> {
                    if (intent.hasExtra("wps_ids")) {
                        val wpIds = intent.getLongArrayExtra("wps_ids")
                        if (wpIds != null) runWhenReady { applyWaypointIds(wpIds) }
                    }
                    return true
                }
                "calc_route" -> {
                    val wayPoints = extras!!.getParcelableArrayList<Waypoint>("agPoints")
                    // A route needs at least two points, so shorter lists are ignored.
                    if (wayPoints != null && wayPoints.size >= 2) runWhenReady {
                        applyTwoPoints(wayPoints)
                    }
                    return true
                }
                "com.miberen.view.bbox" -> {
                    if (extras!!.containsKey("bbox")) {
                        runWhenReady {
                            val bbox: BoundingBox? = extras.getParcelable("bbox")
                            if (bbox != null) {
                                // With a "zoom" extra, the map centers on the bbox and uses that
                                // zoom instead of fitting the whole bbox.
                                if (extras.containsKey("zoom")) {
                                    mapView.setMapCenter(bbox.getCenter())
                                    mapView.setZoomLevel(extras.getInt("zoom"))
                                    mapView.shutdown()
                                } else {
                                    zoomToBBox(bbox)
                                }
                            }
                        }
                    }
                    return true
                }
                "com.miberen.view.route" -> {
                    // A missing or empty routeIds array is not handled here, so the method returns
                    // false.
                    val routeIds: LongArray? = intent.extras!!.getLongArray("routeIds")
                    if (routeIds != null && routeIds.isNotEmpty()) {
                        runWhenReady { applyLayerIds(routeIds) }
                        return true
                    }
                }
                "com.miberen.edit.route" -> {
                    val id = intent.extras!!.getLongArray("routeIds")
                    if (id != null && id.isNotEmpty()) {
                        runWhenReady {
                            gridOverlay?.removeOverlay(10)
                            routeController?.startRouteEdit(id[0])
                        }
                        return true
                    }
                }
                "view_new_msgs" -> {
                    MapAppSpecificsLoader.getSpecifics(this).showNewMessages()
                    return true
                }
                "com.miberen.cached_layer" -> {
                    val tlId = intent.getLongExtra("blkDlId", -1L)
                    runWhenReady { applyLayerFromDb(tlId) }
                    return true
                }
                "com.miberen.view.track", "com.miberen.view.tracks" -> {
                    val tIds: LongArray? = intent.getLongArrayExtra("trackIds")
                    if (tIds != null && tIds.isNotEmpty()) {
                        val center = intent.getBooleanExtra("centerMapOnTrack", true)
                        runWhenReady { loadWPointsIfNotEmpty(tIds, center) }
                        return true
                    }
                }
                "com.miberen.view.wpoints" -> {
                    val wpPrep = IntentHelper.getWaypointsFromIntent(intent)
                    if (wpPrep != null && wpPrep.isNotEmpty()) {
                        runWhenReady(createWPointsRunnable(wpPrep))
                    }
                    return true
                }
                "com.miberen.view.wpoints_ids" -> {
                    // Without the "wps_ids" extra, the intent is rejected at once rather than
                    // falling through.
                    if (!intent.hasExtra("wps_ids")) {
                        return false
                    }
                    val ids = intent.getLongArrayExtra("wps_ids")
                    if (ids != null && ids.isNotEmpty()) {
                        runWhenReady(createWPointIdsRunnable(ids))
                        return true
                    }
                }
                "com.miberen.view.track_segment" -> {
                    val trackId = intent.getLongExtra("trackId", -1L)
                    val segmentIdx = intent.getIntExtra("track.segment", -1)
                    // Both the track id and the segment index must be present; -1 marks a missing
                    // value.
                    if (trackId != -1L && segmentIdx != -1) {
                        val centerOnTrack = intent.getBooleanExtra("centerMapOnTrack", true)
                        runWhenReady { setTrackSegmentAsync(trackId, segmentIdx, centerOnTrack) }
                    }
                    return true
                }
                "com.miberen.view.searchresults" -> {
                    var parList = intent.getParcelableArrayListExtra<SearchResult>("searchResults")
                    if (parList != null && parList.isNotEmpty()) {
                        runWhenReady(createSearchResultsRunnable(parList))
                    }
                    return true
                }
                "bd_am" -> {
                    runWhenReady { restoreTrimBBox(intent) }
                    return true
                }
                "com.miberen.view.vector_fts" -> {
                    val shapeId = intent.getLongExtra("shapeId", -1L)
                    runWhenReady {
                        // Failures while loading the shape are logged and shown as a toast, so
                        // they do not reach the caller.
                        try {
                            val store = ShapeStore.holder.getInstance(this)
                            val geoFeatures = store.getFeatures(this, shapeId)

                            if (geoFeatures != null) {
                                val vo = gridOverlay?.getOverlay(27) as VectorOverlay?
                                vo?.setFeatures(geoFeatures)
                                zoomToBBox(geoFeatures.getBounds())
                                mapView.shutdown()
                            }
                        } catch (e: Exception) {
                            AppLog.e(e)
                            Toast.makeText(this, e.getMessageOrDefault(), Toast.LENGTH_LONG).show()
                        }
                    }
                    return true
                }
            }
        }

        return false
    }

    /**
     * Runs the action at once if the activity is ready; otherwise it joins pendingActions, which
     * keeps them in arrival order. Every intent branch goes through here, so intents that arrive
     * before the map is ready are not lost.
     */
    private fun runWhenReady(runnable: Runnable) {
        if (readyForActions) {
            runnable.run()
        } else {
            pendingActions.add(runnable)
        }
    }

    private fun showOverzoomHint(v: View) {
        val dataMap = CheckBoxDialogFragment()

        val args = Bundle()
        args.putString("title", getString(StringRes.overzoom_hint_title))
        args.putString("msg", getString(StringRes.overzoom_hint_msg))
        args.putString("pref_key", "overzoom_hint")
        dataMap.arguments = args

        DialogHelper.showInActivity(this, dataMap)

        // Clearing the flag means the hint is shown only once per time the flag is set.
        flagShowOverzoomHint = false
    }

    private fun toggleNorthUp(v: View) {
        try {
            val service = getTrackingService()
            // When the tracking state passes the flag check, the button switches between
            // auto-center and north-up. The map rotates to north only when auto-center is turned
            // off. Otherwise the map just rotates to north and the button is highlighted.
            if (service != null && BitFlags.hasFlag(service.getTrackingState(), 5760)) {
                autoCenterEnabled = !autoCenterEnabled
                northUpButton.setNorthUpMode(!autoCenterEnabled)
                if (!autoCenterEnabled) {
                    mapView.rotateTo(0f, true)
                    mapView.shutdown()
                }
            } else {
                mapView.rotateTo(0f, true)
                mapView.shutdown()

                ViewAnimations.highlight(this@TileMapActivity, northUpButton)
            }
        } catch (e: RemoteException) {
            AppLog.e(e)
        }
    }

    private fun onSelectionButtonClick(v: View) {
        toggleLocationSync()
    }

    private fun onZoomScaleClick(v: View) {
        showZoomScaleFragment()
    }

    private fun showLayerToggle() {
        DialogHelper.showDialogWithTag(this@TileMapActivity, createDialogFragment(), "layerToggle")
    }

    /**
     * Adds the zoom scale fragment unless there is no route controller or it has an active mode.
     *
     * @return true if the fragment is shown
     */
    private fun showZoomScaleFragment(): Boolean {
        val route = routeController
        // No fragment is added without a route controller or while it has an active mode.
        if (route == null || route.hasActiveMode()) {
            return false
        }
        val fm = supportFragmentManager
        // An existing fragment with tag "zscl" is reused, so repeated taps do not stack copies.
        var fragment = fm.findFragmentByTag("zscl")
        if (null == fragment) {
            fragment = ZoomControlFragment()
            fm.beginTransaction()
                .add(getRootView().id, fragment, "zscl")
                .commit()
        }
        return true
    }

    private fun showViewOnUiThread(v: View) {
        // Views that are already visible are skipped. The animation is posted to the UI thread, so
        // callers may be on any thread.
        if (v.visibility != View.VISIBLE) {
            runOnUiThread { ViewAnimations.showAnimated(this, v) }
        }
    }

    companion object {
        /**
         * This is stored in the companion object, so it outlives any single activity instance.
         */
        private var _instanceState: LayerInfo? = null

        fun setPendingState(b: LayerInfo?) {
            _instanceState = b
        }
    }
}
