package com.miberen.mapapp

import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.RemoteException
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.ui.NorthUpButton
import com.miberen.mapapp.ui.ProgressDialogFragment
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.view.WideSeekbar
import com.google.android.material.snackbar.Snackbar
import app.dialog.AlertDialogFragment
import app.dialog.EnterMultiTextDialogFragment
import app.dialog.ExpandableListViewDialogFragment
import app.dialog.ItemPickerDialog
import app.dialog.NameInputDialog
import app.dialog.PermissionResultListener
import app.track.BoundingBox
import app.track.GeoPoint2
import geocode.SearchResult
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import layers.LayerManager
import app.overlay.MapOverlay
import app.overlay.ScaleBarOverlay
import app.overlay.SearchResultsOverlay
import projection.Projection
import app.geo.AppLog
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.ViewAnimations

open class TileMapActivity : TrackingControlActivity(),
    TileMapViewCallback,
    MapViewHost,
    WaypointSelector.WaypointSelectionCallback,
    TrackSelector.OnTracksSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    NameInputDialog.NameSelectionListener,
    EnterMultiTextDialogFragment.EnterMultiTextListener,
    ItemPickerDialog.ResultListener,
    ExpandableListViewDialogFragment.ExpandableListViewDialogFragmentCallback,
    PermissionResultListener,
    OnIdsChangedListener,
    TiledMapLayer.LayerListener {

    /**
     * Center and zoom level to apply to the map in one step.
     */
    class MapPosition(
        val center: GeoPoint2,
        val zoom: Int
    )

    lateinit var toolbar: Toolbar
    lateinit var drawerLayout: DrawerLayout
    private lateinit var attributionContainer: LinearLayout
    private lateinit var seekbarOverlayOpacity: WideSeekbar
    private lateinit var tvOverZoom: TextView
    private lateinit var hintText: TextView
    private lateinit var contentView: View
    private lateinit var statusText: TextView
    private lateinit var northUpButton: NorthUpButton
    private lateinit var navigationDrawer: NavigationDrawerFragment
    private lateinit var mapLegendFragment: MapLegendFragment

    private var bannerController: AbstractBannerAd? = null
    private var destroyRequested = false

    /**
     * Action to run once the drawer has been closed.
     */
    private var pendingAction: Runnable? = null

    lateinit var zoomControls: SMZoomControls
    private var layerOverlay: MapOverlay? = null
    private lateinit var zoomCtrlsContainer: View

    /*
     * Id of the current base map layer.
     */
    private var lastUpdateTime: Long = 0

    /*
     * Id of the layer that was active before the last layer switch.
     */
    private var pendingLayerId = -1L
    private var lastOverZoomTime = 0L
    private var overzoomHintShown = false
    private var datafieldIndex = 0

    private var datafieldContainer: OnMapDatafieldContainer? = null

    private lateinit var layerManager: LayerManager

    protected var gridOverlay: OverlayManager? = null
        private set

    var routeController: MapActionController? = null
        private set

    private var autoCenterEnabled = true

    /**
     * Id of the current base map layer.
     */
    override fun getOverlayId(mapViewId: Int): Long {
        return lastUpdateTime
    }

    open fun applyLayerIds(ls: LongArray?) {
        // A null or empty array does nothing.
        if (ls.isNullOrEmpty()) return
        showRoutesAsync(ls)
    }

    open fun applyTiledMapLayer(tiledMapLayer: TiledMapLayer, canCheckToBounds: Boolean) {
        // Read before lastUpdateTime is overwritten, so the out-of-bounds dialog can offer a
        // switch back to the earlier layer.
        val previousLayerId = lastUpdateTime
        lastUpdateTime = tiledMapLayer.id

        val mapView = this.mapView
        mapView.tiledMapLayer = tiledMapLayer

        // z is the zoom before clamping to the new layer's range, and the bounds check below uses
        // this value.
        val z = mapView.zoomLevel
        // Keeps the zoom inside the new layer's [minZoom, maxZoom] range.
        if (z > tiledMapLayer.maxZoom) {
            mapView.zoomTo(tiledMapLayer.maxZoom)
        } else if (z < tiledMapLayer.minZoom) {
            mapView.zoomTo(tiledMapLayer.minZoom)
        }

        mapView.postInvalidate()
        showAttribution(tiledMapLayer)
        updateZoomControls(mapView.zoomLevel)

        DialogHelper.dismissDialog(this)

        // The bounds check runs only when the caller allows it and the layer is a
        // BaseOobTileLayer.
        if (canCheckToBounds && tiledMapLayer is BaseOobTileLayer) {
            val center = mapView.getMapCenter()
            if (!tiledMapLayer.isLatLonInBounds(center.getLatitude(), center.getLongitude(), z)) {
                // Kept so the layer active before this switch can be restored if the map is
                // outside the new layer's bounds.
                pendingLayerId = previousLayerId

                val d = LayerActionDialog()
                val argsx = Bundle()
                argsx.putParcelable("bbox", tiledMapLayer.layerBounds)
                argsx.putInt("minz", tiledMapLayer.minZoom)
                argsx.putInt("maxz", tiledMapLayer.maxZoom)
                argsx.putLong("prevLayerId", previousLayerId)
                argsx.putBoolean("showSwitchBt", true)
                d.arguments = argsx

                DialogHelper.showOrAdd(this.supportFragmentManager, d, true)
            }
        }

        // The annotation is shown at most as often as AnnotationDialogHelper allows for this layer
        // id key.
        tiledMapLayer.getAnnotationInfo(this)?.let {
            val prefKey = tiledMapLayer.id.toString()
            if (AnnotationDialogHelper.shouldShow(this, prefKey))
                AnnotationDialogHelper.showAnnotation(this, tiledMapLayer.getTitle(this), it, prefKey)
        }
    }

    protected open fun addSearchMenuItem(menu: Menu): MenuItem {
        // Menu item id 300 identifies the search action.
        return menu.add(0, 300, 0,
            R.string.map_menu_loadlocation).setIcon(R.drawable.jk_tb_search_vector)
    }

    fun showProgressFragment(msg: String?) {
        val fm = supportFragmentManager
        var fragment = fm.findFragmentByTag("frg_pgr")
        // Any existing progress fragment is removed first, so at most one "frg_pgr" is added by
        // this method.
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
        fragment = ProgressDialogFragment()
        val args = Bundle()
        // A null message falls back to the generic in-progress text.
        args.putString("msg", msg ?: getString(R.string.op_in_progress))
        args.putBoolean("lck_or", true)
        fragment.arguments = args
        fm.beginTransaction().add(R.id.fragment_container, fragment, "frg_pgr")
            .commitAllowingStateLoss()

    }

    fun hideProgressFragment() {
        val fm = supportFragmentManager
        val fragment = fm.findFragmentByTag("frg_pgr")
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
    }

    override fun onTileMapLayerError(
        tcInfo: TiledMapLayer,
        errCode: TiledMapLayer.LayerListener.LayerErrorCode, errMessage: String?
    ) {
        // Only the fallback-URL error is handled. Identity comparison decides whether the base
        // layer or the overlay failed.
        if (errCode == TiledMapLayer.LayerListener.LayerErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK) {
            if (tcInfo === mapView.tiledMapLayer) {
                mapView.recycle()
            } else if (mapView.tiledOverlay === tcInfo) mapView.shutdown()
        }
    }

    fun refreshLocationMenuItem() {
        val overlayManager = gridOverlay
        if (overlayManager != null) {
            // The overlay under key 11 is the one onProjectionChanged treats as a ScaleBarOverlay.
            // It is hidden and kept in layerOverlay.
            val hasLocationOverlay = overlayManager.hasOverlay(11)
            if (hasLocationOverlay) {
                val o = gridOverlay?.getOverlay(11)
                o?.isVisible = false
                this.layerOverlay = o
            }
        }
    }

    protected open fun setTiledOverlayLayer(overlayLayer: TiledMapLayer?) {
        this.mapView.tiledOverlay = overlayLayer

        overlayLayer?.getAnnotationInfo(this)?.let {
            val prefKey = overlayLayer.id.toString()
            if (AnnotationDialogHelper.shouldShow(this, prefKey))
                AnnotationDialogHelper.showAnnotation(this, overlayLayer.getTitle(this), it, prefKey)
        }

        updateOverlayControls(overlayLayer)
    }

    fun showToolbarHint(): Boolean {
        return ViewAnimations.showHint(this, toolbar)
    }

    fun zoomToBoundingBox(bbox: BoundingBox, minZoom: Int, maxZoom: Int) {
        with(mapView) {
            mapCenter = bbox.getCenter()
            // The tile count is clamped into [minZoom, maxZoom]. Example: 3 with min 5 and max 12
            // gives 5. If minZoom exceeds maxZoom, maxZoom wins because it is applied last.
            val z = countTilesIn(bbox).coerceAtLeast(minZoom).coerceAtMost(maxZoom)
            this@TileMapActivity.zoomToLevel(z)
            postInvalidate()
        }
    }

    protected fun updateZoomControls(zoom: Int) {
        // Without a base layer the zoom controls keep their previous state.
        if (mapView.tiledMapLayer != null) {
            zoomControls.zoomLevel = zoom
            zoomControls.setIsZoomInEnabled(mapView.canZoomIn())
            zoomControls.setIsZoomOutEnabled(mapView.canZoomOut())
        }
    }

    private inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {

        /**
         * A newly available network clears offline mode before calling shutdown.
         */
        override fun onAvailable(network: Network) {
            mapView.isOffline = false
            mapView.shutdown()
        }

        override fun onLost(network: Network) {
            mapView.isOffline = true
        }

        override fun onUnavailable() {
            mapView.isOffline = true
        }
    }

    override fun onProjectionChanged(newProjection: Projection) {
        val gso = gridOverlay
        // Resets the scale bar under overlay key 11 so it is recomputed for the new projection.
        if (gso != null && gso.hasOverlay(11)) {
            val sbo = gso.getOverlay(11) as ScaleBarOverlay?
            sbo?.reset()
        }
        showOverlayStateFragment(false, null)
        notifyV()

        Snackbar.make(rootView,
            R.string.chng_proj_changed_alert, Snackbar.LENGTH_LONG).show()
    }

    override fun getOverlayManager(mapViewId: Int): OverlayManager? {
        return this.gridOverlay
    }

    fun checkOnlineRequirements(): Boolean {
        val tl = mapView.tiledMapLayer
        if (tl != null && !tl.isLocked()) {
            val dialogFragment = AlertDialogFragment()
            val args = Bundle()

            args.putString("msg", getString(R.string.msg_not_licensed_for_map))
            args.putString("bt.pos.txt", getString(android.R.string.ok))
            args.putBoolean("bt.neg.visible", false)
            dialogFragment.arguments = args
            DialogHelper.showInActivity(this, dialogFragment)
            return false
        }

        if (!AppUtils.isLicensed(application)) {
            AppUtils.showDefaultDialog(this)
            return false
        }

        val cacheRootDir = AppUtils.getCacheRootDir(this)
        if (!cacheRootDir.exists()) {
            val dialogFragment = AlertDialogFragment()
            val args = Bundle()
            val absPath = cacheRootDir.absolutePath

            args.putBoolean("bt.pos.visible", false)
            args.putString("title", getString(R.string.title_missing_sd_card_dir))
            args.putString("msg", getString(R.string.msg_missing_sd_card_dir, absPath))
            dialogFragment.arguments = args
            DialogHelper.showInActivity(this, dialogFragment)
            return false
        }

        // A binder that is null counts as state 0, so no running service never blocks the
        // download. A RemoteException is only logged and the checks go on.
        try {
            val binder = this.trackingService
            val state = binder?.state ?: 0


            if (state != 0) {
                val dialogFragment = AlertDialogFragment()
                val args = Bundle()
                args.putString("msg",
                    MapNavigator.describeServiceState(this, state) + "\n\n" + getString(
                        R.string.currently_restricted
                    ))

                args.putBoolean("bt.pos.visible", false)
                args.putString("bt.neg.txt", getString(android.R.string.ok))
                dialogFragment.arguments = args
                DialogHelper.showInActivity(this, dialogFragment)
                return false
            }
        } catch (e: RemoteException) {
            AppLog.logError(e)
        }

        // Only a rendered cache layer or a Wi-Fi connection returns true without a dialog. Every
        // other path shows a dialog and returns false.
        val isRenderedCache = tl is RenderedTileCacheLayer
        if (isRenderedCache) return true

        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        val alertFrag: AlertDialogFragment

        if (networkInfo == null || !networkInfo.isConnected) {
            alertFrag = AlertDialogFragment()
            val args = Bundle()
            args.putString("msg", getString(R.string.msg_no_network_so_no_download))
            args.putString("bt.neg.txt", getString(android.R.string.cancel))
            args.putBoolean("bt.pos.visible", false)
            alertFrag.arguments = args
        } else if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
            return true
        } else {
            alertFrag = AlertDialogFragment()
            val args = Bundle()
            val msg = if (networkInfo.isRoaming)
                R.string.whatsnew_86_tut_txt2_roaming
            else
                R.string.whatsnew_86_tut_txt2_connected
            args.putString("msg", getString(msg))
            args.putString("bt.pos.txt", getString(R.string.lbl_continue))

            // The continue button carries action code 2315, so going ahead on a mobile or roaming
            // connection is handled by whoever receives that action.
            args.putInt("action", 2315)
            alertFrag.arguments = args
        }
        DialogHelper.showInActivity(this, alertFrag)
        return false
    }

    fun showZoomControlsHint(): Boolean {
        return ViewAnimations.showHint(this, zoomCtrlsContainer)
    }

    /**
     * Shows the selected search results on the map.
     *
     * @param searchResults
     */
    override fun onWaypointsSelected(searchResults: List<SearchResult>) {
        showSearchResultsOnMap(searchResults)
    }

    override fun getActiveTiledOverlayId(mapViewId: Int): Long {
        // -1 means no tiled overlay is set.
        return mapView.tiledOverlay?.id ?: -1L
    }

    override fun onItemsSelected(
        actionCode: Int,
        selected: Array<ExpandableListViewDialogFragment.ReturnItem>,
        returnData: Intent?
    ) {
    }

    override fun onItemsPicked(actionCode: Int, selected: IntArray) {
        // Only action code 4 is handled. Ids are added in the order picked. Without a container or
        // controller the pick is ignored.
        if (actionCode == 4) {
            val container = datafieldContainer
            if (container != null) {
                container.getDatafieldController()?.let { controller ->
                    for (id in selected) {
                        controller.addDatafield(id)
                    }
                }
            }
        }
    }

    /**
     * Shows the error report if it contains messages.
     *
     * @param errorReport
     */
    protected open fun onErrorReport(errorReport: MessageCollector) {
        if (errorReport.hasMessages()) {
            DialogHelper.showInActivity(this,
                DialogHelper.newTitledDialog(errorReport.getTitle(), errorReport.buildMessage()))
        }
    }

    /**
     * Close the drawer and run the given action once it is closed.
     *
     * @param r The action to be run.
     */
    fun closeDrawerThen(r: Runnable?) {
        // Overwrites any earlier pending action, so passing null drops one that has not run yet.
        pendingAction = r
        drawerLayout.closeDrawer(Gravity.LEFT)
    }

    protected open fun onTrackingModeChanged(mode: ServiceStateMapper.ServiceMode) {
        // The container must exist before attach. Without a tracking service nothing is attached.
        ensureDatafieldContainer()
        trackingService?.let {
            datafieldContainer?.attach(this, it, mode)
        }
    }

    fun updateNorthUpButton() {
        showView(northUpButton)
    }

    override fun onLayerSelected(layerInfo: LayerManager.LayerInfo, mapViewId: Int): Boolean {
        // When a promo is shown, the layer is not loaded and the selection reports false.
        if (viewModel.showLayerPromo(this, layerInfo)) return false

        val layer = layerManager.getLayer(this, layerInfo.id)
        val wasSet = setTiledOverlay(layer)
        showOverlayStateFragment(wasSet, layer)
        return wasSet
    }

    protected open fun createDialogFragment(): DialogFragment {
        return LayerToggle.LayerToggleFragment()
    }

    protected open fun initBanner() {

        // Any banner failure is logged and never stops the activity from starting.
        try {
            val viewStub = findViewById<ViewStub>(R.id.banner_stub)

            bannerController = MapAppSpecificsLoader.getSpecifics(this).createBanner(this)
            bannerController?.loadBanner(this, viewStub, object : AbstractBannerAd.BannerListener {
                override fun shouldShowBanner(): Boolean {
                    return false
                }

                override fun onBannerInflated(banner: View) {
                    // Uses at least banner_min_height, even when the banner reports a height of 0.
                    mapScale = max(resources.getDimension(R.dimen.banner_min_height), banner.height.toFloat())
                    adjustScalebarOffset()
                }

                override fun onBannerClick() {
                    AppUtils.initLicenseCheck(this@TileMapActivity)
                }
            })
        } catch (e: Exception) {
            AppLog.logError(e)
        }
    }

    protected open fun onFullscreenChanged(fullscreen: Boolean) {
        val navVisible = resources.getBoolean(R.bool.nav_bar_visible)
        if (fullscreen) {
            datafieldContainer?.startPositioning()
        } else {
            datafieldContainer?.stopPositioning()
        }

        // The scale bar offset is only recomputed on devices whose navigation bar is configured as
        // not visible.
        if (!navVisible) adjustScalebarOffset()
    }

    override fun onScaleChanged(scale: Float) {
        updateZoomControls(mapView.zoomLevel)
        val overZoomStep = mapView.overZoomStep
        updateZoomLabels(mapView.getBaseScale(), overZoomStep)

        val now = System.currentTimeMillis()

        // The hint is throttled three ways: the overzoom hint must be enabled, the overzoom step
        // must exceed the step recorded at the last hint, and more than 15 s must have passed.
        // Example: a hint at step 1 at t=0, then step 2 at t=10 s, shows nothing; step 2 at t=16 s
        // shows it and records 2.
        if (overzoomHintShown && overZoomStep > datafieldIndex && now - lastOverZoomTime > 15000) {
            notifyV()
            Snackbar.make(rootView, R.string.val_use_other_layers, Snackbar.LENGTH_LONG)
                .setAction(R.string.lbl_help) {
                    showOverzoomHint(this@TileMapActivity, it)
                }
                .show()

            lastOverZoomTime = now
            // Only ever raised here, so returning to an overzoom step already hinted at does not
            // show the hint again.
            datafieldIndex = overZoomStep
        }
    }

    /**
     * Put one or more search results on the map.
     *
     * @param searchResults
     */
    fun showSearchResultsOnMap(searchResults: List<SearchResult>) {
        if (searchResults.isEmpty()) return

        // Each call starts a new coroutine, and earlier ones are not cancelled.
        CoroutineScope(Dispatchers.Main).launch {
            showSearchingProgress()

            val sr = Ref.ObjectRef<SearchResult>()

            // The loader runs off the main thread and fills sr with the selected result as an out
            // value.
            val position = withContext(Dispatchers.Default) {
                SearchResultsLoader(searchResults, this@TileMapActivity, sr)
            }

            // This scope is not tied to the activity lifecycle, so the activity may be gone by
            // now. A null position leaves the map unchanged.
            if (DeviceUtils.isActivityAlive(this@TileMapActivity) && position != null) {
                val mapView = mapView
                mapView.setMapCenter(position.center)
                mapView.zoomTo(position.zoom)
                mapView.invalidate()

                sr.element?.let { selected ->
                    val s = gridOverlay?.getOverlay(28) as SearchResultsOverlay?
                    s?.selected = selected

                    routeController?.showSearchResultSheet(selected)
                }
            }
        }
    }

    fun showTutorial(versionToPresent: Int) {
        // Skipped once the activity is finishing or its destruction was requested, to avoid adding
        // a fragment to a dying activity.
        if (isFinishing || destroyRequested) return

        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.tutorial_in, R.anim.tutorial_out)
            .add(R.id.fragment_container, MapTutorialFragment(), "frg_tut")
            .commitAllowingStateLoss()
    }

    override fun onScroll(startX: Float, startY: Float): Boolean {
        // The scroll start point is forwarded as a tap, and the event is always reported as
        // consumed.
        routeController?.onTap(startX, startY)
        return true
    }

    override fun onZoomLevelChanged(zoomLevel: Int) {
        // Posted to the zoom controls' queue, so the update runs on the UI thread after the
        // current work finishes.
        zoomControls.post { scheduleZoomLevel(zoomLevel) }
    }

    companion object {

        fun setPendingState(state: PendingState) {
            dispatch = state
        }
    }
}
