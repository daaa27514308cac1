package com.miberen.mapapp

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.miberen.mapapp.exp.ImageGridViewFragmentActivity
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.util.FileBrowseActivity
import app.dialog.EnterMultiTextDialogFragment
import app.dialog.ExpandableListViewDialogFragment
import app.dialog.ItemPickerDialog
import app.dialog.LayerIconDialogFragment
import app.dialog.NameInputDialog
import app.dialog.PermissionResultListener
import geo.GeoPoint
import app.track.GeoPoint2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layers.BulkDownloadStore
import layers.LayerManager
import app.layers.RouteStore
import app.layers.SearchRepository
import app.layers.TrackRepository
import app.layers.WaypointStore
import app.overlay.BboxOverlay
import tools.ToolLauncher
import app.geo.AppLog
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.GeoMath
import app.geo.LocationFactory
import app.geo.ShareUtils
import app.geo.getErrorMessage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

open class BaseMapActivity : TrackingControlActivity(), TileMapViewCallback,
        MapViewHost,
        WaypointListFragment.WaypointSelectionCallback, TrackListFragment.OnTracksSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener,
        NameInputDialog.NameSelectionListener, EnterMultiTextDialogFragment.EnterMultiTextListener,
        ItemPickerDialog.ResultListener, ExpandableListViewDialogFragment.ExpandableListViewDialogFragmentCallback,
        PermissionResultListener, OnIdsChangedListener, TiledMapLayer.LayerListener {

    lateinit var toolbar: Toolbar
    lateinit var drawerLayout: DrawerLayout
    lateinit var rootView: RelativeLayout
    lateinit var mapView: ScreenTileMapView2
    lateinit var zoomControls: SMZoomControls
    private var datafieldContainer: OnMapDatafieldContainer? = null
    private lateinit var layerManager: LayerManager
    private var gridOverlay: OverlayManager? = null
    private var trackingController: TrackingController? = null
    private var bannerController: BannerController? = null
    private val pendingRunnables = ArrayList<Runnable>()

    /**
     * Evaluate what the user has selected.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Item ids are plain integers and any id not listed goes to super.
        when (item.itemId) {
            3 -> openOptions()
            1 -> openTripMaster()
            12 -> refreshMapState()
            2 -> refreshTrackingUi()
            // Overlays are reset only when the online requirements check passes.
            18 -> if (checkOnlineRequirements()) resetOverlays()
            43 -> {
                val frag = LayerIconDialogFragment()
                val args = Bundle()
                args.putInt("zoom", mapView.zoomLevel)
                args.putParcelable("cp", mapView.getMapCenter())
                val layer = mapView.tiledMapLayer
                // -1 marks that no tiled layer is set.
                args.putLong("tc_id", layer?.getTileCacheId() ?: -1L)
                frag.arguments = args
                DialogHelper.showInActivity(this, frag)
            }

            5 -> openHelp()
            324 -> {
                (gridOverlay?.getOverlay(12) as GridOverlay2?)?.apply {
                    gridType = GridOverlay2.GridType.LATLON
                }
                mapView.shutdown()
            }
            325 -> {
                (gridOverlay?.getOverlay(12) as GridOverlay2?)?.apply {
                    gridType = GridOverlay2.GridType.UTM
                }
                mapView.shutdown()
            }

            311 -> {
                GeoImportLauncher.startImport(this)
            }

            38 -> {
                DialogHelper.showInActivity(this, AddMapDialogFragment())
            }

            31 -> {
                (mapView.tiledMapLayer as? BaseOobTileLayer?)?.let { layer ->
                    applyTrackData(layer)
                    mapView.bringOverlayToFront(
                        BboxOverlay(this, layer.getLayerBounds())
                    )
                    mapView.shutdown()
                }
            }
            39 -> {
                trackingController?.startMeasurement()
            }
            300 -> {
                trackingController?.startSelectionMode()
            }
            34 -> {
            }
            35 -> {
                // The same item saves the track record while tracking is flagged, otherwise it
                // enters add waypoint mode.
                if (isTrackingFlagSet()) {
                    saveTrackRecord()
                }
                else {
                    trackingController?.startAddWaypointMode()
                }
            }
            11 -> {
                // Unlicensed use only shows the dialog and still consumes the item.
                if (!AppUtils.isLicensed(application)) {
                    AppUtils.showDefaultDialog(this@BaseMapActivity)
                    return true
                }
                trackingController?.startNewRoute()
            }
            15 -> datafieldContainer?.startPositioning()

            20 -> {
                val layer = mapView.tiledMapLayer
                if (layer is BaseOobTileLayer) {
                    val dialog = BBoxDialogFragment()
                    val args = Bundle()
                    args.putString("msg", getString(R.string.bbox_dialog_msg) + "?")
                    args.putParcelable("bbox", layer.getLayerBounds())
                    args.putInt("minz", layer.getMinZoomLevel())
                    args.putInt("maxz", layer.getMaxZoomLevel())
                    dialog.arguments = args
                    DialogHelper.showInActivity(this, dialog)
                }
            }
            26 -> {
                gridOverlay?.getOverlay(102)
                mapView.shutdown()
            }
            326 ->
                    mapView.getViewBoundingBox().also {
                        AppLog.logMessage("bbox: $it")
                    }
            42 -> {
                try {
                    getTrackingService()?.setTestValues(14.42, 11780.0, 23.0, 23.0)
                } catch (e: RemoteException) {
                    AppLog.logError(e)
                }
            }

            46 -> {
                CoroutineScope(Dispatchers.Main).launch {
                    // The export runs on the IO dispatcher and the share call runs back on Main.
                    val file = withContext(Dispatchers.IO) {
                        ExportFileJob(this@BaseMapActivity).koExecute()
                    }
                    val fName = file.name
                    // A blank file name falls back to the waypoint string as share title.
                    val title = if (!fName.isBlank()) fName.trim() else getString(R.string.waypoint)
                    ShareUtils.shareFile(
                        this@BaseMapActivity,
                        file,
                        null,
                        title
                    )
                }
            }
            27 -> {
                gridOverlay?.getOverlay(103)
            }
            28 -> {
                gridOverlay?.getOverlay(12)
            }
            310 -> {
                val file = AppLog.getTempFile()
                if (file != null && file.exists()) {
                    try {
                        val cal = Calendar.getInstance()
                        // Calendar.MONTH is zero based, hence the +1, so March gives 3. Month and
                        // day are not zero padded.
                        val logFileName = "atlsend-${cal[Calendar.YEAR]}-${cal[Calendar.MONTH] + 1}-${cal[Calendar.DAY_OF_MONTH]}.log"
                        val logFile = ShareUtils.createSharedFile(this, logFileName)
                        FileUtils.copyFile(file, logFile)

                        ShareUtils.sendFileMail(
                            this,
                            logFile,
                            "",
                            file.name,
                            "",
                            "text/plain"
                        )

                        // The temp log is deleted only after the copy and the mail call finished.
                        // On IOException it is kept.
                        AppLog.deleteTempFile()

                        // Returns early so the consumed result does not depend on the shared
                        // return below.
                        return true
                    } catch (e: IOException) {
                        AppLog.logError(e)
                        Toast.makeText(this@BaseMapActivity, getErrorMessage(e), Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this@BaseMapActivity, "No log file yet.", Toast.LENGTH_SHORT).show()
                }
            }

            32 -> {
                try {
                    // Without an external files dir the item is consumed and nothing is shown.
                    val targetFolder = getExternalFilesDir(null) ?: return true
                    Toast.makeText(
                        this,
                        layerManager.copyDatabaseTo(targetFolder).absolutePath,
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: IOException) {
                    AppLog.logError(e)
                }
                // The item counts as handled even when the copy threw.
                return true
            }

            19 -> {
                startActivity(Intent(this, CachedMapsListFragmentActivity::class.java))
            }
            44 -> {
                val fm = supportFragmentManager
                // The same id toggles the status fragment: it is removed if the "frag_44" tag is
                // found, else added into rootView.
                val fragment = fm.findFragmentByTag("frag_44")
                val transaction = fm.beginTransaction()
                (if (fragment != null) transaction.remove(fragment)
                else transaction.add(rootView.id, MapTileStatusFragment(), "frag_44")).commit()
                return true
            }
            321 -> {
                printMap(this)
            }
            323 -> {
                renderMapAsync(this, getPrintFile())
            }

            45 -> {
                mapView.isDebugEnabled(3)
                mapView.shutdown()
                return true
            }

            16 -> {
                try {
                    // The bitmap has the view's current size. A view with zero width or height
                    // makes createBitmap throw, which the catch below logs.
                    val bmp = Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)
                    mapView.renderTo(bmp)
                    val file = File(cacheDir, "render.png")
                    FileOutputStream(file).use { stream ->
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
                        // The bitmap is recycled right after compress and before the stream is
                        // closed, so it must not be used after this block.
                        bmp.recycle()
                    }
                    Toast.makeText(this, "Rendered map to " + file.absolutePath, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    AppLog.logError(e)
                }
            }

            6 -> {
                val center = mapView.getMapCenter()
                val uri = Uri.parse("geo:" + center.latitude + "," + center.longitude)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            21 -> {
                val intent = Intent(this, FileBrowseActivity::class.java)
                intent.putExtra("start.dir", AppUtils.getAppDir(this).absolutePath)
                // The request code equals the menu id, so the result can be matched to this item.
                startActivityForResult(intent, 21)
            }
            22 -> {
                startActivity(Intent(this, ImageGridViewFragmentActivity::class.java))
            }
            23 -> showTutorial(0)
            33 -> {
                if (!drawerLayout.isDrawerOpen(5)) {
                    drawerLayout.openDrawer(5)
                } else {
                    drawerLayout.closeDrawer(5)
                }
            }
            37 -> ToolLauncher.start(this)
            // Navigation starts only if a route overlay is shown, a last known location exists,
            // exactly one route is shown and that route has a start point within 1000.0 of the
            // location by GeoMath.distance. Any failed check falls through to super.
            160914 -> {
                // starts the navigation along the single shown route if the user is near its start point
                if (gridOverlay?.hasOverlay(10) == true) {
                    val location = LocationFactory.getLastKnownLocation(this)
                    if (location != null) {
                        val routeOverlay = gridOverlay?.getOverlay(10) as P2PRouteOverlay
                        if (routeOverlay.getRouteCount() == 1) {
                            val routeIds = routeOverlay.getRouteIds()
                            if (routeIds.size == 1) {
                                val routeId = routeIds.first()
                                val startPoint = getTrackStore().getStartPoint(routeId)
                                if (startPoint != null && GeoMath.distance(GeoPoint.fromLocation(location), startPoint) <= 1000.0) {
                                    getTrackingService()?.startRouteNavigation(routeId)
                                    return true
                                }
                            }
                        }
                    }
                }
                return super.onOptionsItemSelected(item)
            }


            else -> return super.onOptionsItemSelected(item)
        }

        // Every branch that did not return earlier consumes the item.
        return true

    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(15)?.apply {
            // A null datafieldContainer hides the item, because null == false is false.
            isVisible = !isTrackingStopped() && datafieldContainer?.shown == false
        }
        return true
    }

    /**
     * make sure we save the state of the map.
     */
    override fun onPause() {
        super.onPause()
        AppLog.logMessage("TileMapActivity: onPause()")
        // These shared selection and id values are reset on every pause, not only on finish.
        SharedState.setSelectedId(-1L)
        SharedState.setDownloadIds(null)
        SharedState.setPendingIds(null)

        // The tracking service is unbound before the map state is saved.
        unbindTrackingService()

        saveMapState()

        datafieldContainer?.pauseUpdates()
        bannerController?.pause()

        // Singletons are cleared only when the activity is really finishing, so a pause for
        // rotation or backgrounding keeps the layer, waypoint, track, route, download and search
        // stores alive.
        if (isFinishing) {
            AppLog.logMessage("TileMapActivity: shutDown()")

            LayerManager.LayerFactoryHolder.clearInstance()
            WaypointStore.factory.clearInstance()
            TrackRepository.TrackManagerFactory.clearInstance()
            RouteStore.clearInstance()
            BulkDownloadStore.clearInstance()
            SearchRepository.clearInstance()

            MapAppSpecificsLoader.reset()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    /**
     * Immutable pair of a map center and a zoom level.
     */
    class MapPosition(private val center: GeoPoint2, private val zoom: Int) {

        fun getCenter(): GeoPoint2 {
            return center
        }

        fun getZoom(): Int {
            return this.zoom
        }
    }

    private inner class NetworkStateCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            // A regained network clears offline mode and then calls shutdown on the map view.
            mapView.setOffline(false)
            mapView.shutdown()
        }

        override fun onLost(network: Network) {
            mapView.setOffline(true)
        }

        /**
         * Losing a network and never getting one both switch the map view to offline.
         */
        override fun onUnavailable() {
            mapView.setOffline(true)
        }
    }

    companion object {

        /**
         * Forwards the layer info to setPendingState.
         */
        fun dispatch(b1: LayerInfo) { setPendingState(b1) }
    }
}
