package com.miberen.mapapp

import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.RemoteException
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.widget.Toolbar
import com.miberen.mapapp.ui.FadeButton
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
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
import geocode.SearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.track.BoundingBox
import app.track.GeoPoint2
import track.Waypoint

/**
 * Allows to show a map.
 */
class TileMapActivity :
    TrackingControlActivity(),
    TileMapViewCallback
        , MapLayerToggleDialogCallback
        , WaypointListFragment.WaypointSelectionCallback
        , TrackListFragment.OnTracksSelectedListener
        , SharedPreferences.OnSharedPreferenceChangeListener
        , NameInputDialog.NameSelectionListener
        , EnterMultiTextDialogFragment.EnterMultiTextListener
        , ItemPickerDialog.ResultListener
        , ExpandableListViewDialogFragment.ExpandableListViewDialogFragmentCallback
        , PermissionResultListener
        , OnIdsChangedListener
        , TiledMapLayer.LayerListener {

    private var pendingAction: Runnable? = null

    internal lateinit var toolbar: Toolbar
    internal lateinit var mapContainer: RelativeLayout
    internal lateinit var zoomControls: SMZoomControls

    /**
     * Switches between the overlay controls and the overlay opacity slider.
     */
    private lateinit var viewSwitcherOverlayOpacity: ViewSwitcher
    private lateinit var seekbarOverlayOpacity: WideSeekbar

    private var gridOverlay: OverlayManager? = null
    private lateinit var tvZoomScale: TextView
    private lateinit var tvOverZoom: TextView

    /**
     * Container for the on-map data fields.
     */
    private var datafieldContainer: OnMapDatafieldContainer? = null
    private var datafieldHeight = 0f

    private lateinit var locationSyncButton: FadeButton

    private var locationSyncActive = false

    private var overlayView: View? = null

    private var pendingLayerId = -1L
    private val pendingActions = ArrayList<Runnable>()

    private var autoCenter = false
    private var autoZoom = true
    private var followLocation = false

    private var toolbarAtBottom = false

    /**
     * Map center and zoom level.
     */
    class MapPosition(val center: GeoPoint2, val zoom: Int)

    private fun scheduleTrackingCheck() {
        /**
         * The prompt needs the resource flag, a bound and present service, and a resumed activity.
         * It is posted only while the service state is 0.
         */
        if (resources.getBoolean(BoolResources.trackingCheckEnabled) && trackingBound && isResumedFlag && trackingService != null) {
            if (trackingService?.state == 0) {
                // Show the prompt after a short delay so the map finishes settling.
                mapContainer.postDelayed({ RatingDialogFragment.showRatingDialog(this, viewModel.zoomLevel) }, 1500L)
            }
        }
    }

    private var isResumedFlag = false

    private var trackingStateKnown = false

    private var trackingBound = false

    private inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mapView.setOffline(false);
            this@TileMapActivity.mapView.shutdown()
        }

        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    private fun hideViewOnUiThread(view: View) {
        // Calls on views that are already GONE are skipped. The fade is posted to the UI thread,
        // so this may be called from any thread.
        if (view.visibility != View.GONE) {
            runOnUiThread { ViewAnimations.fadeOut(this, view) }
        }
    }

    private fun zoomToArea(area: MapArea?) {
        if (area != null) {
            zoomToBBoxInZoomRange(area.boundingBox, area.minZoomLevel, area.maxZoomLevel)
        }
    }

    private fun updateZoomScaleViews(scale: Float, overZoom: Int) {
        // Scale is shown only above 1, e.g. 1.5 gives "1.5x". INVISIBLE keeps the view's layout
        // space.
        if (scale > 1f) {
            tvZoomScale.text = "${scale}x"
            tvZoomScale.visibility = View.VISIBLE
        } else {
            tvZoomScale.visibility = View.INVISIBLE
        }
        // An overZoom of 2 shows "+2".
        if (overZoom > 0) {
            tvOverZoom.text = "+$overZoom"
            ViewAnimations.fadeIn(this, tvOverZoom)
        } else {
            tvOverZoom.visibility = View.INVISIBLE
        }
    }

    /**
     * Whether the tracking service reports one of the tracking states.
     */
    private val isTracking: Boolean
        get() {
            // Until the tracking state is known, this is false whatever the service reports.
            if (!trackingStateKnown)
                return false
            // With no service bound, the state defaults to 0 before the mask test.
            return BitFlags.hasFlag(trackingService?.state ?: 0, 384)
        }

    private fun refreshState() {
        updateTrackingStatus()
        scheduleTrackingCheck()
    }

    private fun updateFirstRunFlag() {
        val isServiceActive = try {
            // A failed remote call counts as an inactive service.
            trackingService != null && trackingService?.state != 0
        } catch (e: RemoteException) {
            AppLog.logErrorTag(e)
            false
        }

        // This only switches autoZoom off; it never turns it back on.
        if (isServiceActive && autoZoom)
            autoZoom = false
    }

    private fun setTrackSegmentAsync(trackId: Long, trksegId: Int, doZoom: Boolean) {
        val o = gridOverlay ?: return

        // This scope is not bound to the activity lifecycle, so the result can arrive after the
        // activity is gone.
        CoroutineScope(Dispatchers.Main).launch {
            val bbox: BoundingBox? = withContext(Dispatchers.IO) {

                return@withContext TrackSegmentBoundsLoader(this@TileMapActivity, o, trackId, trksegId, doZoom).load()
            }

            // Checked after the IO load and before any UI work, because the activity may have been
            // destroyed meanwhile.
            if (!DeviceUtils.isActivityAlive(this@TileMapActivity)) return@launch
            hideProgressFragment()
            // Zooms only when the caller asked for it and the loader returned bounds.
            if (doZoom && bbox != null)
                zoomToBBox(bbox, -1)

            mapView.invalidate()
        }
    }

    private fun scheduleZoomLevel(level: Int) {
        updateZoomControls(level)
    }

    private fun maybeShowLocationDialog(): Boolean {

        // Returns false only when the type dialog was shown. A missing service or a failed remote
        // call lets the caller proceed.
        if (trackingService == null) return true
        try {
            val state = trackingService?.state ?: 0
            if (ItemTypeDialogFragment.requiresTypeSelection(state)) {
                val df = ItemTypeDialogFragment()
                DialogHelper.showInActivity(this@TileMapActivity, df)
                return false
            }

        } catch (e: RemoteException) {
            AppLog.logErrorTag(e)
        }
        return true
    }

    private fun internalFetchAndShowWaypointsAsync(wpIds: LongArray) {

        CoroutineScope(Dispatchers.Main).launch {
            val result: ArrayList<Waypoint>? = withContext(Dispatchers.IO) {

                return@withContext FetchWaypointsJob(this@TileMapActivity, wpIds).load()
            }

            // Nothing is shown when the load returned null or no waypoints.
            if (!result.isNullOrEmpty())
                showWaypointsBasedOnUserPreference(result)
        }
    }

    private fun setTracksAsync(tracksIds: LongArray, doZoom: Boolean) {
        // No coroutine is started for an empty id list or without a grid overlay.
        if (tracksIds.isEmpty()) return
        val o = gridOverlay ?: return

        CoroutineScope(Dispatchers.Main).launch {
            val bbox: BoundingBox? = withContext(Dispatchers.IO) {

                return@withContext TracksBoundsLoader(o, tracksIds, this@TileMapActivity, doZoom).load()
            }

            if (!DeviceUtils.isActivityAlive(this@TileMapActivity)) return@launch
            if (doZoom && bbox != null)
                zoomToBBox(bbox, -1)

            mapView.invalidate()
        }
    }

    private fun setTiledOverlay2(layer: TiledMapLayer?): Boolean {
        val currentLayer = mapView.tiledOverlay
        // Acts as a toggle: a layer that differs from the current overlay is set and true is
        // returned; null or the same layer id clears the overlay and returns false. Passing the
        // same layer twice therefore removes it.
        if (layer != null && (currentLayer == null || currentLayer.id != layer.id)) {
            setTiledOverlayLayer(layer)
            mapView.shutdown()
            return true
        }
        setTiledOverlayLayer(null)
        mapView.shutdown()
        return false
    }

    private fun internalShowWaypointsAsync(waypoints: ArrayList<Waypoint>?) {
        // A null list is ignored without launching the job.
        if (waypoints == null) return

        CoroutineScope(Dispatchers.Main).launch {
            // Runs on the main thread before the IO load starts.
            forwardToM1()

            val mapPos: MapPosition? = withContext(Dispatchers.IO) {

                return@withContext ShowWaypointsJob(this@TileMapActivity, waypoints).load()

            }

            if (!DeviceUtils.isActivityAlive(this@TileMapActivity)) return@launch
            if (mapPos != null) {
                val view = mapView
                view.setMapCenter(mapPos.center)
                view.isZoomLevelSupported(mapPos.zoom)
                view.invalidate()
            }

        }

    }

    private fun syncLocationButton() {
        showViewOnUiThread(locationSyncButton)
    }

    private val isTrackingStopped: Boolean
        get() {
            // Treated as stopped when no service is bound or the remote call fails.
            var result = true
            if (trackingService != null) {
                try {
                    result = trackingService?.state == 0
                } catch (e: RemoteException) {
                    AppLog.logErrorTag(e)
                }
            }
            return result
        }

    /**
     * Ensure the datafieldContainer instance is ready to display data field from the service.
     */
    private fun ensureDatafieldContainer() {
        // A ViewStub can be inflated only once, so this returns early when the container already
        // exists.
        if (datafieldContainer != null) return

        val vs = findViewById<ViewStub>(IdRes.datafieldStub)
        // The cast requires margin-capable layout params, which the top margin below needs.
        val lp = vs.layoutParams as ViewGroup.MarginLayoutParams
        val res = resources
        val horizontal = res.getBoolean(BoolResources.datafieldHorizontal)

        val lpRules = OnMapDatafieldContainer.layoutSpecFor(this)
        lp.topMargin = res.getDimensionPixelOffset(DimenRes.datafieldTopMargin)
        val w = lpRules.width

        // The spec's width is used for the width in horizontal mode and for the height otherwise.
        // datafieldHeight then reads lp.height, which in horizontal mode is the stub's own height.
        if (horizontal) lp.width = w else lp.height = w
        datafieldHeight = lp.height.toFloat()

        datafieldContainer = vs.inflate() as OnMapDatafieldContainer
        val position = if (horizontal) {
            ViewAnimations.Direction.Left
        } else {
            // Vertical containers animate from the edge away from the toolbar: from the top when
            // the toolbar sits at the bottom.
            if (toolbarAtBottom) ViewAnimations.Direction.Top else ViewAnimations.Direction.Bottom
        }
        datafieldContainer?.setPositionInfo(position)

        datafieldContainer?.setOnClickListener {
            openTripMaster()
        }
        onFullscreenChanged(true)
    }

    private fun toggleLocationSync() {
        // When sync is already active, only following is re-enabled and no GPS dialog is shown.
        if (locationSyncActive) {

            setLocationFollowing(true)

            return
        }

        GpsDialogHelper.handleGpsDialogState(this, trackingService)
    }

    /**
     * Updates the overlay controls based on the given layer:
     *
     * 1. Existence of the layer means the overlay controls are made `VISIBLE`,
     *    otherwise they are hidden (`GONE`).
     * 2. The slider position is set from the layer's opacity.
     *
     * @param layer the layer informations.
     */
    private fun updateOverlayControls(layer: TiledMapLayer?) {
        if (layer != null) {
            seekbarOverlayOpacity.setLabel(layer.labelFor(this))
            (seekbarOverlayOpacity.valueMapper as WideSeekbar.PercentValueMapper).setValue(layer.opacity)
            viewSwitcherOverlayOpacity.visibility = View.VISIBLE
        } else {
            viewSwitcherOverlayOpacity.visibility = View.GONE
        }
    }

    private fun showVersionInfoFor(version: Int) {
        showVersionInfo(version)
    }

    private fun createSearchResultsRunnable(searchResults: ArrayList<SearchResult>): Runnable {
        return Runnable { showSearchResultsOnMap(searchResults) }
    }

    private fun onToggleOverlayOpacityClick(v: View) {
        // Flips between child 0 (overlay controls) and child 1 (opacity slider). Opening the
        // slider loads the current overlay's opacity into it.
        viewSwitcherOverlayOpacity.displayedChild = if (viewSwitcherOverlayOpacity.displayedChild == 0) 1 else 0
        if (viewSwitcherOverlayOpacity.displayedChild == 1) {
            mapView.tiledOverlay?.let { to ->
                (seekbarOverlayOpacity.valueMapper as WideSeekbar.PercentValueMapper).setValue(to.opacity)
            }

            updateOverlayState()
            mapView.shutdown()
        }
    }

    private fun onOverlayResetClick(v: View) {

        // Returns to the controls child before the overlay is shown again.
        viewSwitcherOverlayOpacity.displayedChild = 0
        showLayerOverlay()
        mapView.shutdown()
    }

    companion object {

        private var pendingLayerInfo: LayerInfo? = null

        /**
         * Stores the layer info to be used by the activity.
         *
         * @param layerInfo the information.
         */
        fun dispatch(layerInfo: LayerInfo?) {
            // Held in the companion object, so the value is shared by all instances of the
            // activity and outlives any single one.
            pendingLayerInfo = layerInfo
        }
    }

}
