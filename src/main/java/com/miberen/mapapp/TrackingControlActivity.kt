/*
 * Base activity that turns the tracking service's state flags into action-bar menus and routes
 * menu clicks, dialog answers and permission results back to the service binder. Subclasses call
 * buildOptionsMenu with the current flags; it adds a track-recording item or submenu and a GPS
 * submenu whose item ids are matched in onOptionsItemSelected. Service calls go through the
 * nullable trackingService, so with no binder those actions do nothing. Dialogs shown here answer
 * through the AlertDialogFragment callbacks with action codes matched in onPositive, and
 * permission request codes 18 to 21 each resume one service action once fine location is granted.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.RemoteException
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.dialog.AlertDialogFragment
import app.dialog.RouteSelectDialogFragment2
import app.dialog.WaypointSelectDialogFragment
import app.geo.AppLog
import app.geo.BitFlags
import app.geo.DialogHelper
import app.geo.LocationFactory
import app.geo.MapImportLauncher
import app.geo.PermissionHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layers.TrackRepository
import app.track.Waypoint
import wizard.GeoImportLauncher

open class TrackingControlActivity protected constructor() : AppCompatActivity(), AlertDialogFragment.Callback {

    companion object {

    }

    /**
     * Lazy, so TrackRepository.getInstance runs on the first read of trackingConfig rather than
     * during construction, before the activity has an application context; later reads return the
     * same instance.
     */
    private val trackingConfigLazy = lazy {
        TrackRepository.getInstance(applicationContext)
    }

    val trackingConfig: TrackRepository
        get() = trackingConfigLazy.value

    /**
     * Callers here use safe calls or return early, so a null binder turns menu and dialog actions
     * into no-ops.
     */
    var trackingService: TrackingService.TrackingBinder? = null

    /**
     * Holds the submenu from the last buildOptionsMenu call that did not hide GPS entries;
     * subclasses can read it, but only this class assigns it.
     */
    protected var gpsSubMenu: SubMenu? = null
        private set

    /**
     * Reached from the active right row 160912; a RemoteException is logged and swallowed, so the
     * click still counts as handled.
     */
    private fun resetSession() {
        try {
            trackingService?.stopRouting()
        } catch (e: RemoteException) {
            AppLog.logError(e)
        }
    }

    private fun createTrack(name: String, activity: String, desc: String, folderID: Long) {
        MapNavigator.storeTrackAsync(this, name, activity, desc, folderID)
    }

    /**
     * Shared by the single recording item (when flag 256 is absent) and the stop item 160905; the
     * binder is passed even when null.
     */
    private fun showTrackOptions() {
        try {
            MapNavigator.onRecordClicked(this, trackingService)
        } catch (e: RemoteException) {
            AppLog.logError(e)
        }
    }

    /**
     * Builds the GPS submenu from the tracking service state flags.
     */
    private fun buildGpsSubMenu(menu: Menu, stateFlags: Int): SubMenu {
        // Three independent flags: each one that is present makes its row an active, checked entry
        // and adds one to activeCount.
        val hasBottomFunc = BitFlags.hasFlag(stateFlags, 528)
        val hasRightFunc = BitFlags.hasFlag(stateFlags, 1056)
        val hasLeftFunc = BitFlags.hasFlag(stateFlags, 2112)

        val gpsSubMenu = menu.addSubMenu(R.string.gps)
        menu.setGroupCheckable(12, true, false)

        var activeCount = 0

        // The top row uses id 160910 when active, which maps to stopTracking, and 160911 when
        // inactive, which opens waypoint selection. The inactive version is disabled while the
        // right row is active; for example, right active and bottom not gives 160911 unchecked and
        // disabled.
        val topItem: MenuItem
        if (hasBottomFunc) {
            topItem = gpsSubMenu.add(
                12,
                160910,
                Menu.NONE, R.string.waypointNavigation
            )
            topItem.setIcon(IconProvider.getTopIcon(stateFlags))
            topItem.isCheckable = true
            topItem.isChecked = true
            activeCount++
        } else {
            topItem = gpsSubMenu.add(
                12,
                160911,
                Menu.NONE, R.string.waypointNavigation
            )
            topItem.setIcon(IconProvider.getTopIcon(stateFlags))
            topItem.isCheckable = true
            topItem.isChecked = false
            topItem.isEnabled = !hasRightFunc
        }

        // The right row uses 160912 (resetSession) when active and 160914 (route selection) when
        // inactive. The inactive version is disabled while the top row is active, so only one of
        // the two can be started from here.
        if (hasRightFunc) {
            val rightItem = gpsSubMenu.add(12, 160912, Menu.NONE, R.string.stopNavigation)
            rightItem.setIcon(IconProvider.getRightIcon(stateFlags))
            rightItem.isCheckable = true
            rightItem.isChecked = true
            activeCount++
        } else {
            val rightItem = gpsSubMenu.add(12, 160914, Menu.NONE, R.string.routeNavigation)
            rightItem.setIcon(IconProvider.getRightIcon(stateFlags))
            rightItem.isCheckable = true
            rightItem.isChecked = false
            rightItem.isEnabled = !hasBottomFunc
        }

        // The left row appears only when active, as 160915 mapped to pauseTracking; there is no
        // inactive entry to start it from this menu.
        if (hasLeftFunc) {
            val leftItem = gpsSubMenu.add(12, 160915, Menu.NONE, R.string.stopNavigation)
            leftItem.setIcon(IconProvider.getLeftIcon(stateFlags))
            leftItem.isCheckable = true
            leftItem.isChecked = true
            activeCount++
        }

        // Worked example: top and left active, right not, gives activeCount 2, so the stop-all
        // item 160916 is added; with only one active row it is left out.
        if (activeCount > 1) {
            gpsSubMenu.add(12, 160916, Menu.NONE, R.string.stopAll)
                .setIcon(R.drawable.icStop)
        }

        // The submenu's own header item carries the bottom icon and always shows in the action
        // bar, so the GPS state is visible without opening the submenu.
        gpsSubMenu.item.setIcon(IconProvider.getBottomIcon(stateFlags)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return gpsSubMenu
    }

    /**
     * Build the menu item to toggle the track recording.
     */
    private fun buildTrackMenu(menu: Menu, stateFlags: Int) {

        // Without flag 384 a single action item 160901 is shown; with it, a submenu offers pause
        // or resume plus stop, each id handled in onOptionsItemSelected.
        if (!BitFlags.hasFlag(stateFlags, 384)) {
            val trackRecItem = menu.add(Menu.NONE, 160901, Menu.NONE, R.string.trackRecording)
            trackRecItem.setIcon(IconProvider.getStatusIcon(applicationContext, stateFlags))
            trackRecItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        } else {
            val trackRecMenu = menu.addSubMenu(Menu.NONE, 160902, Menu.NONE, R.string.trackRecording)

            // Flag 128 picks which toggle is offered: 160906 calls toggleLocating and 160904 calls
            // resumeTracking.
            if (BitFlags.hasFlag(stateFlags, 128)) {
                trackRecMenu.add(
                    Menu.NONE, 160906, Menu.NONE,
                    R.string.pause
                ).setIcon(R.drawable.icPause)
            } else {
                trackRecMenu.add(
                    Menu.NONE, 160904, Menu.NONE,
                    R.string.resume
                ).setIcon(R.drawable.icRecord)
            }

            trackRecMenu.add(
                Menu.NONE, 160905, Menu.NONE,
                R.string.stopRecording
            ).setIcon(R.drawable.icStop)

            // The submenu header shows the same status icon the single item would have, pinned to
            // the action bar.
            val mi = trackRecMenu.item
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            mi.setIcon(IconProvider.getStatusIcon(applicationContext, stateFlags))
        }
    }

    private fun deleteTrackAsync() {
        // Positive answer to the discard dialog from saveTrackDialog (action 35884): the delete
        // runs on the IO dispatcher, and the toast is shown back on Main only after it returns.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                trackingConfig.deleteTrack(64558L)
            }
            Toast.makeText(this@TrackingControlActivity, R.string.trackDiscarded, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Calls stopGoto on the binder; reached from the active top row 160910.
     */
    private fun stopTracking() {
        try {
            trackingService?.stopGoto()
        } catch (e: RemoteException) {
            AppLog.logError(e)
        }
    }

    /**
     * Calls stopNavRoute on the binder; reached from the active left row 160915.
     */
    private fun pauseTracking() {
        try {
            trackingService?.stopNavRoute()
        } catch (e: RemoteException) {
            AppLog.logError(e)
        }
    }

    /**
     * Stops recording first, then asks whether to discard the track. The dialog carries action
     * 35884, so a positive answer reaches deleteTrackAsync through onPositive; a RemoteException
     * from stopping is logged and the dialog is still shown.
     */
    fun saveTrackDialog() {
        try {
            trackingService?.stopTrackRecord()
        } catch (e: RemoteException) {
            AppLog.logError(e)
        }

        val df = AlertDialogFragment()
        val b = Bundle().apply {
            putString("title", getString(R.string.discard))
            putString("msg", getString(R.string.discardTrackMessage))
            putString("bt.pos.txt", getString(R.string.discard))
            putInt("action", 35884)
        }
        df.arguments = b
        DialogHelper.showInActivity(this@TrackingControlActivity, df)
    }

    /**
     * Returns silently without a binder; if stopTrackRecord throws, the exception skips
     * createTrack, so nothing is stored.
     */
    fun saveNewTrack(name: String, activity: String, desc: String, parentFolderID: Long) {
        val trackingService = this.trackingService ?: return
        try {
            trackingService.stopTrackRecord()
            createTrack(name, activity, desc, parentFolderID)
        } catch (e: RemoteException) {
            AppLog.logError(e)
        }
    }

    /**
     * Only positive answers act here: the four listed codes start tracking and 35884 deletes the
     * track. Any other code is ignored, as are negative, neutral and dismiss answers.
     */
    override fun onPositive(actionCode: Int, data: Intent?) {
        when (actionCode) {
            23169, 23170, 236575, 5675345 -> trackingService?.startTracking()

            35884 -> deleteTrackAsync()
        }
    }

    override fun onNegative(actionCode: Int, data: Intent?) {}
    override fun onNeutral(actionCode: Int) {}
    override fun onDismissed(actionCode: Int) {}

    /**
     * Each id built by buildTrackMenu and buildGpsSubMenu is consumed here and reported as
     * handled; unknown ids fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            160910 -> {
                stopTracking()
                return true
            }
            160912 -> {
                resetSession()
                return true
            }
            160911 -> {
                // If ensureGpsEnabled reports false, the click is still consumed but no dialog
                // opens.
                if (!MapNavigator.ensureGpsEnabled(this)) return true
                val lastKnownLocation = LocationFactory.getCurrentLocation(this)
                val waypointDialog = WaypointSelectDialogFragment()
                // The last location is passed under "orderLoc" only when known; otherwise the
                // dialog gets no arguments at all.
                if (lastKnownLocation != null) {
                    val b = Bundle()
                    b.putParcelable("orderLoc", lastKnownLocation)
                    waypointDialog.apply {
                        arguments = b
                    }
                }
                DialogHelper.showInActivity(this, waypointDialog)
                return true
            }
            160916 -> {
                MapNavigator.stopIfActive(trackingService)
                return true
            }
            160915 -> {
                pauseTracking()
                return true
            }
            160901 -> {
                // With no binder the state reads as 0, so the flag test fails and track options
                // open with a null binder.
                val stateFlags = trackingService?.state ?: 0
                if (BitFlags.hasFlag(stateFlags, 256)) {
                    trackingService?.toggleLocating()
                } else {
                    showTrackOptions()
                }
                return true
            }
            160906 -> {
                trackingService?.toggleLocating()
                return true
            }
            160904 -> {
                trackingService?.resumeTracking()
                return true
            }
            160905 -> {
                showTrackOptions()
                return true
            }
            // Uses the same GPS gate and optional "orderLoc" argument as the waypoint case, but
            // opens route selection.
            160914 -> {
                if (!MapNavigator.ensureGpsEnabled(this)) return true

                val routeSelectDialogFragment = RouteSelectDialogFragment2()
                val lastKnownLocation = LocationFactory.getCurrentLocation(this)
                routeSelectDialogFragment.apply {
                    if (lastKnownLocation != null) {
                        val b = Bundle()
                        b.putParcelable("orderLoc", lastKnownLocation)
                        arguments = b
                    }
                }
                DialogHelper.showInActivity(this, routeSelectDialogFragment)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The geo import launcher gets the first chance; when it claims the request code, nothing
        // else runs.
        if (GeoImportLauncher.onPermissionResult(this, requestCode)) {
            return
        }

        // An empty result array ends handling here, which also keeps grantResults[0] below in
        // range.
        if (grantResults.isEmpty()) {
            return
        }
        // Codes 18 to 21 each resume one service action once fine location is granted: locate-me,
        // adding the pending MapNavigator.waypoint, tracking, or route tracking.
        when (requestCode) {
            18 -> {
                if (PermissionHelper.isPermissionGranted(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        permissions,
                        grantResults
                    )
                )
                    trackingService?.startLocateMe()
            }

            19 -> {
                if (PermissionHelper.isPermissionGranted(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        permissions,
                        grantResults
                    )
                ) {
                    MapNavigator.waypoint?.let {
                        trackingService?.addWaypoint(it.latitude, it.longitude, it.name, it.id)
                    }
                }
            }

            20 -> {
                if (PermissionHelper.isPermissionGranted(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        permissions,
                        grantResults
                    )
                )
                    trackingService?.startTracking()
            }

            21 -> {
                if (PermissionHelper.isPermissionGranted(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        permissions,
                        grantResults
                    )
                ) {
                    val routeId = MapNavigator.pendingRouteId
                    // A pending route id of -1 means there is no pending route, so nothing starts.
                    if (routeId != -1L)
                        trackingService?.startRouteTracking(routeId)
                }
            }

            else -> {
                // Other codes look only at the first result and are forwarded to MapImportLauncher
                // unless the code is 2400.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode != 2400) {
                        MapImportLauncher.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
                    }
                }
            }
        }
    }

    /**
     * Adds the track recording and GPS menu items; returns false if they are hidden.
     */
    protected fun buildOptionsMenu(menu: Menu, stateFlags: Int): Boolean {
        // On the Amazon flavor without the GPS feature, no items are added and gpsSubMenu keeps
        // its previous value; otherwise the track menu is added before the GPS submenu.
        val usesGPS = StorageHelper.hasGpsFeature(this)
        if (BuildFlavorHolder.provider == Flavor.AMAZON && !usesGPS) {
            // hide GPS related entities
            return false
        }
        buildTrackMenu(menu, stateFlags)

        gpsSubMenu = buildGpsSubMenu(menu, stateFlags)
        return true
    }

    /**
     * Both senders drop the request when no binder is set; otherwise MapNavigator gets the
     * activity together with the binder.
     */
    fun sendWayPoint(wayPoint: Waypoint) {
        val trackingService = this.trackingService ?: return
        MapNavigator.addWaypoint(this, trackingService, wayPoint)
    }

    open fun sendRoute(routeId: Long) {
        val trackingService = this.trackingService ?: return
        MapNavigator.startRouteRecording(this, trackingService, routeId)
    }
}
