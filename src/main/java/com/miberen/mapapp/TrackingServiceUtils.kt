/*
 * Coordinates the tracking service binder with the UI: it decides whether a record tap stops the
 * service or begins a new recording, and it gates every start on the location permission, the GPS
 * provider and, on the record path, on power and battery checks. Each start method first requests
 * the permission, then calls ensureGpsEnabled, and only after both pass calls the binder. When a
 * check fails, the method shows a dialog or a permission request and returns, so the caller must
 * retry after the user answers. The waypoint and route id fields keep the last requested values so
 * they can be read back after such a detour. Saving and deleting tracks run on the IO dispatcher
 * and report back on the main thread.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import app.dialog.BatteryOptimizationDialog
import app.dialog.LocationPermissionDialogFragment
import app.dialog.LocationSettingsDialogFragment
import app.dialog.PowerSaveDialog
import app.dialog.SystemCheckDialogFragment

import app.geo.AppLog
import app.geo.BatteryOptimization
import app.geo.BitFlags
import app.geo.DialogHelper
import app.geo.PermissionHelper
import app.geo.ScreenUtils

import app.layers.TrackRepository

import app.track.Route2
import app.track.Waypoint

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Helper-functions for starting, stopping, adding waypoints or adding routes.
 *
 */
object TrackingServiceUtils {

    /**
     * Set after the battery-optimization or system-check dialog has been shown once; while it is
     * true, prepareRecording skips both dialogs and starts recording directly, for as long as this
     * object lives.
     */
    private var gpsDialogShown = false

    /**
     * Assigned at the start of addWaypoint, before any check, so waypoint still returns it when
     * that call stops early for a permission request or the GPS dialog.
     */
    private var _waypoint: Waypoint? = null
    val waypoint: Waypoint?
        get() = _waypoint

    /**
     * Holds the route id of the last startRouteRecording call, stored before its checks; -1 until
     * the first call.
     */
    private var _routeId: Long = -1
    val pendingRouteId: Long
        get() = _routeId

    /**
     * Returns false only when there is no binder or the trial limit blocks recording. It returns
     * true otherwise, even when the start path ends in a dialog instead of a running recording.
     */
    fun onRecordClicked(ctx: FragmentActivity, service: TrackingService.TrackingBinder?): Boolean {
        if (null == service) return false

        val state = service.state

        // The state mask 386 selects the branch that stops the service rather than preparing a new
        // recording.
        if (BitFlags.hasFlag(state, 386)) {
            stopServiceWithToast(ctx, service)
        } else {

            // without a license only a limited number of tracks can be recorded
            if (!AppUtils.isLicensed(ctx.application)
                && TrackRepository.getInstance(ctx).countOtherTracks() >= 3L
            ) {
                AppUtils.showTrialEndedDialog(ctx)
                return false
            }

            prepareRecording(ctx, service)
        }
        return true
    }

    /**
     * Toggles the locate-me mode: with the 4100 mask set it stops it, otherwise it starts it.
     * Nothing happens without a binder or without the location permission, which is requested with
     * code 18.
     */
    fun handleGpsDialogState(act: FragmentActivity, service: TrackingService.TrackingBinder?) {
        if (null == service) return

        if (!checkLocationPermission(act, 18))
            return

        try {
            val state = service.state

            if (BitFlags.hasFlag(state, 4100)) {
                service.stopLocateMe()
            } else if (service.startLocateMe() == 3) {
                val fm = act.supportFragmentManager
                val ft = fm.beginTransaction()
                // Any earlier dialog tagged dlg.gps is removed in the same transaction, so only
                // one GPS dialog is on screen at a time.
                val prev = fm.findFragmentByTag("dlg.gps")
                if (null != prev) {
                    ft.remove(prev)
                }
                val dlg = LocationSettingsDialogFragment()
                val args = Bundle()
                args.putString(
                    "title",
                    act.getString(R.string.sig_lost_title)
                )
                args.putString(
                    "msg",
                    act.getString(R.string.sig_lost_msg)
                )
                dlg.arguments = args
                dlg.show(ft, "dlg.gps")
            }
        } catch (e: RemoteException) {
            AppLog.logErrorTag(e)
        }
    }

    /**
     * Check if the location service is on.
     *
     * @param ctx Context
     * @return true if the location service is on.
     */
    private fun isLocationServiceOn(ctx: Context): Boolean {
        // Without the GPS feature the answer is false, so checkLocationPermission then falls back
        // to asking for coarse location.
        if (AppUtils.hasGpsFeature(ctx)) {
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
        return false
    }

    fun hasFineLocationPermission(activity: FragmentActivity): Boolean {
        // Below Android M permissions are granted at install time, so the check is true there
        // without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun hasBackgroundLocationPermission(ctx: Context): Boolean {
        // Background location exists as a separate permission only from Android Q, so older
        // releases count as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Check the location permission and request it if it hasn't been granted yet.
     *
     * @param activity Fragment Activity
     * @return true if permission has already been granted.
     */
    private fun checkLocationPermission(activity: FragmentActivity, reqCode: Int): Boolean {
        // On the Amazon flavor a device without GPS skips the permission check and counts as
        // granted.
        if (BuildFlavorHolder.provider == Flavor.AMAZON && !AppUtils.hasGpsFeature(activity)) {
            return true
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Fine location is requested when the GPS provider is on, coarse location when it is
            // off.
            val perm = if (isLocationServiceOn(activity.applicationContext)) {
                Manifest.permission.ACCESS_FINE_LOCATION
            } else {
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                // Returning false after the request means the caller must wait for the permission
                // result carrying reqCode before acting.
                PermissionHelper.requestPermission(activity, perm, reqCode)
                return false
            }
        }
        return true
    }

    /**
     * Will request fine location permission grant if not already granted.
     *
     * @param ctx Context
     * @param reqCode the onRequestPermissionsResult request code for callbacks.
     * @return false if permission not already grant. This will trigger a runtime permission request.
     */
    private fun requestFineLocationPermission(ctx: FragmentActivity, reqCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // From Android Q on, the app shows its own explanation dialog when the system suggests
            // a rationale, passing reqCode so the dialog can make the request later; otherwise it
            // asks the system directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // show an own rationale dialog if the system suggests it
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        ctx,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    val dlg = LocationPermissionDialogFragment()
                    val args = Bundle()
                    args.putInt("reqCode", reqCode)
                    dlg.arguments = args
                    DialogHelper.showInActivity(ctx, dlg)
                } else {
                    ActivityCompat.requestPermissions(
                        ctx, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), reqCode
                    )
                }
            } else {
                PermissionHelper.requestPermission(
                    ctx,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    reqCode
                )
            }
            // Every branch that requests the permission returns false, so callers stop and retry
            // after the result arrives.
            return false
        }
        return true
    }

    /**
     * Display a dialog asking the user to turn on the GPS location service.
     *
     * @param ctx the Fragment Activity.
     */
    private fun showGpsDialog(ctx: FragmentActivity) {
        val fm = ctx.supportFragmentManager
        val ft = fm.beginTransaction()
        val prev = fm.findFragmentByTag("dlg.gps")
        if (null != prev) {
            ft.remove(prev)
        }
        // Shown without arguments, unlike the signal-lost variant in handleGpsDialogState, which
        // uses the same tag.
        LocationSettingsDialogFragment().show(ft, "dlg.gps")
    }

    /**
     * Returns false when the activity is missing or finishing, when the permission (code 19) must
     * still be granted, or when GPS is off. Otherwise it returns the binder's result, and false if
     * the binder throws.
     */
    fun addWaypoint(act: FragmentActivity?, service: TrackingService.TrackingBinder, wp: Waypoint): Boolean {
        _waypoint = wp
        return if (null == act || act.isFinishing) {
            false
        } else if (!requestFineLocationPermission(
                act,
                19
            )
        ) {
            false
        } else if (!ensureGpsEnabled(act)) {
            false
        } else {
            try {
                val location = wp.location
                service.addWaypoint(location.latitude, location.longitude, wp.name, wp.id)
            } catch (e: RemoteException) {
                AppLog.logErrorTag(e)
                false
            }
        }
    }

    /**
     * Saves the current recording as a track on the IO dispatcher, then acts on the result on the
     * main thread.
     */
    fun storeTrackAsync(
        activity: FragmentActivity,
        trackName: String,
        trackActivity: String,
        trackDesc: String,
        parentFolderID: Long
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            // keep the screen orientation while the track is being stored
            ScreenUtils.setOrientationLock(activity, true)

            val id = withContext(Dispatchers.IO) {
                val mgr = TrackRepository.getInstance(activity)
                val route = Route2(trackName, trackActivity, trackDesc)
                // A parentFolderID of -1 means no folder, and the route keeps its default sort
                // key.
                if (parentFolderID != -1L) {
                    route.sortKey = parentFolderID
                }
                mgr.saveRecordingAsTrack(route)
            }

            ScreenUtils.setOrientationLock(activity, false)

            // An id of -1 signals that nothing was saved, and no follow-up is shown.
            if (id != -1L) {
                // depending on the preference, show the track on the map, its details or a message
                val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                // When the preference is missing, the default makes the saved track appear on the
                // map; any value other than the two handled ones only shows a toast.
                val saveAction = prefs.getString(
                    "pkey_wf_track_save",
                    "pref_wf_show_on_map"
                )
                when (saveAction) {
                    "pref_wf_show_on_map" -> {
                        TrackRepository.showTracks(activity, longArrayOf(id), false)
                    }
                    "pref_wf_show_details" -> {
                        val intent = Intent(activity, TrackDetailsFragmentActivity::class.java)
                        intent.putExtra("trackId", id)
                        activity.startActivity(intent)
                    }
                    else -> {
                        Toast.makeText(activity, R.string.track_saved, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Depending if GPS is already turned on or not, either turn on tracking (recording of a new route)
     * or display the GPS setting dialog.
     *
     * @param ctx Fragment Activity
     */
    fun startRecording(ctx: FragmentActivity, service: TrackingService.TrackingBinder) {
        // Uses request code 20, the same code prepareRecording uses, so both paths answer to one
        // permission result.
        if (!requestFineLocationPermission(
                ctx,
                20
            )
        ) {
            return
        }

        // If GPS is off, the settings dialog is shown and tracking is not started.
        if (ensureGpsEnabled(ctx)) {
            try {
                service.startTracking()
            } catch (e: RemoteException) {
                AppLog.logErrorTag(e)
            }
        }
    }

    /**
     * If GPS is already turned on, start record route
     *
     * @param routeId the route id.
     */
    fun startRouteRecording(ctx: FragmentActivity, service: TrackingService.TrackingBinder, routeId: Long): Boolean {
        // Returns false when the permission (code 21) is still pending, when GPS is off, or when
        // the binder throws; otherwise it returns what startRouteTracking returns.
        _routeId = routeId
        return if (!requestFineLocationPermission(
                ctx,
                21
            )
        ) {
            false
        } else if (!ensureGpsEnabled(ctx)) {
            false
        } else {
            try {
                service.startRouteTracking(routeId)
            } catch (e: RemoteException) {
                AppLog.logErrorTag(e)
                false
            }
        }
    }

    /**
     * Stop any tracking (recording) of a route service.
     *
     * @param service the service binder.
     */
    fun stopIfActive(service: TrackingService.TrackingBinder?) {
        try {
            // A null binder makes the method return at once through the elvis operator.
            val state = service?.state ?: return

            // The two masks are checked separately, so stopGoto and stopRouting can both run in
            // one call.
            if (BitFlags.hasFlag(state, 528)
            ) {
                service.stopGoto()
            }
            if (BitFlags.hasFlag(state, 1056)
            ) {
                service.stopRouting()
            }
        } catch (e: RemoteException) {
            AppLog.logErrorTag(e)
        }
    }

    /**
     * Check the Tracking Service's state whether recording is allowed/available or not.
     *
     * @return true if creating a track is allowed.
     */
    fun canStartTrack(service: TrackingService.TrackingBinder?): Boolean {
        return try {
            val state = service?.state ?: return false
            // A track may start only when the 1056 mask is not set; no binder or a RemoteException
            // also count as not allowed.
            !BitFlags.hasFlag(state, 1056)
        } catch (e: RemoteException) {
            AppLog.logErrorTag(e)
            false
        }
    }

    /**
     * Check the Tracking Service's state whether recording is allowed/available or not.
     *
     * @return true if recording a route is allowed.
     */
    fun canStartRoute(service: TrackingService.TrackingBinder?): Boolean {
        return try {
            val state = service?.state ?: return false
            // A route may start only when the 528 mask is not set, the same mask stopIfActive uses
            // for stopGoto.
            !BitFlags.hasFlag(state, 528)
        } catch (e: RemoteException) {
            AppLog.logErrorTag(e)
            false
        }
    }

    fun isGpsProviderEnabled(ctx: Context): Boolean {
        // Unlike isLocationServiceOn, this asks the LocationManager without checking first whether
        // the device has the GPS feature.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Make sure the GPS is turned on or ask the user to turn GPS on.
     *
     * @param ctx Context
     * @return true if GPS is already on.
     */
    fun ensureGpsEnabled(ctx: FragmentActivity): Boolean {
        // Returns false after showing the GPS settings dialog, so callers stop there and the user
        // must start again once GPS is on.
        return if (!isGpsProviderEnabled(ctx)) {
            showGpsDialog(ctx)
            false
        } else true
    }

    /**
     * Describe the current state of the TrackingService.
     *
     * @param state the bitmask as given by the service.
     * @return a readable description of the service state.
     */
    fun describeServiceState(ctx: Context, state: Int): String {
        // Each flag maps to one bullet line in the text below.
        val hasGpsNoReception =
            BitFlags.hasFlag(state, 128)
        val hasFlagNotifyGpsDisabled =
            BitFlags.hasFlag(state, 512)
        val hasFlagBatteryOptimized =
            BitFlags.hasFlag(state, 1024)
        val hasFlagBatteryLevelLow =
            BitFlags.hasFlag(state, 4096)
        val hasFlagIsSaving =
            BitFlags.hasFlag(state, 54)

        // With none of the five flags set, the text is only the not-idle error message.
        return if (!hasGpsNoReception && !hasFlagNotifyGpsDisabled && !hasFlagBatteryOptimized && !hasFlagBatteryLevelLow && !hasFlagIsSaving) {
            ctx.getString(R.string.err_service_not_idle)
        } else {
            val sb =
                StringBuilder(ctx.getString(R.string.tracking_interruptions))

            // The first possible bullet is preceded by a blank line to separate it from the
            // heading; the later ones start on a new line. For example, with only the
            // battery-optimized and low-battery flags set, the result is the heading and then two
            // bullets, each on its own line.
            if (hasGpsNoReception) {
                sb.append("\n\n• ")
                sb.append(ctx.getString(R.string.no_fix))
            }
            if (hasFlagNotifyGpsDisabled) {
                sb.append("\n• ")
                sb.append(ctx.getString(R.string.gps_disabled))
            }
            if (hasFlagBatteryOptimized) {
                sb.append("\n• ")
                sb.append(ctx.getString(R.string.battery_opt))
            }
            if (hasFlagBatteryLevelLow) {
                sb.append("\n• ")
                sb.append(ctx.getString(R.string.battery_level))
            }
            if (hasFlagIsSaving) {
                sb.append("\n• ")
                sb.append(ctx.getString(R.string.power_save))
            }
            sb.toString()
        }
    }

    /**
     * Deletes the given track on the IO dispatcher, and only after the delete returns shows the
     * toast and goes through the full startRecording checks on the main thread.
     */
    fun deleteTrackAsyncAndStartRecording(frgAct: FragmentActivity, service: TrackingService.TrackingBinder, trackId: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                val mgr = TrackRepository.getInstance(frgAct)
                mgr.deleteTrack(trackId)
            }
            Toast.makeText(frgAct, R.string.info_old_track_deleted, Toast.LENGTH_SHORT)
                .show()

            startRecording(frgAct, service)
        }
    }

    private fun stopServiceWithToast(ctx: FragmentActivity, service: TrackingService.TrackingBinder) {
        try {
            // Recorded points that are not yet saved open the create-track dialog instead of
            // stopping, so the user can keep them; with no points the service stops and a toast
            // confirms it.
            if (TrackRepository.getInstance(ctx).hasRecordingPoints()) {
                DialogHelper.showInActivity(ctx, CreateTrackDialog())
            } else {
                service.stopTrackRecord()
                Toast.makeText(ctx, R.string.auto_stop_tracking, Toast.LENGTH_SHORT)
                    .show()
            }
        } catch (e: RemoteException) {
            AppLog.logErrorTag(e)
        }
    }

    /**
     * Goes through a fixed order of checks: unsaved recorded data, then the fine permission, then
     * power-save mode, then battery optimization, then background location. The first one that
     * fails shows its screen or dialog, and recording starts only when none of them does.
     */
    private fun prepareRecording(activity: FragmentActivity, service: TrackingService.TrackingBinder) {
        val mgr = TrackRepository.getInstance(activity)
        if (mgr.hasRecordingPoints()) { // there is one track, but not saved yet
            val opts = ActivityOptionsCompat.makeCustomAnimation(
                activity,
                android.R.anim.fade_in,
                android.R.anim.fade_out
            ).toBundle()
            // The unsaved-data screen opens with a fade animation, and recording does not start
            // from this call.
            activity.startActivity(
                Intent(activity, UnsavedTrackDataActivity::class.java),
                opts
            )
        } else {

            if (!hasFineLocationPermission(activity)) {
                requestFineLocationPermission(
                    activity,
                    20
                )
            } else {
                // The power-save dialog is checked only below Android Q, and it is shown each
                // time, because it is not limited by gpsDialogShown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && PowerSaveDialog.isPowerSaveModeEnabled(activity)) {
                    DialogHelper.showInActivity(activity, PowerSaveDialog())
                } else {
                    // Battery optimization takes priority over the background-location check;
                    // after either dialog has been shown once, later calls go straight to
                    // startRecording.
                    val dlg = if (BatteryOptimization.isBatteryOptimized(activity)
                        && !gpsDialogShown
                    ) {
                        BatteryOptimizationDialog()
                    } else if (!hasBackgroundLocationPermission(activity) && !gpsDialogShown) {
                        SystemCheckDialogFragment()
                    } else {
                        startRecording(
                            activity,
                            service
                        )
                        return
                    }

                    DialogHelper.showInActivity(activity, dlg)
                    gpsDialogShown = true
                }
            }
        }
    }
}
