package com.miberen.mapapp

import android.Manifest
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

/**
 * Starts the tracking service's locate-me mode from the map.
 */
object LocateMeHelper {

    /**
     * Without the fine location permission it is asked for first (request code 18, which starts
     * locate-me once granted); a missing location provider leads to the GPS settings prompt.
     */
    fun startLocateMe(activity: FragmentActivity, service: TrackingService.TrackingBinder?) {
        if (service == null) return
        if (!TrackingServiceUtils.hasFineLocationPermission(activity)) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 18)
            return
        }
        // 3: no location provider is enabled.
        if (service.startLocateMe() == 3) {
            TrackingServiceUtils.ensureGpsEnabled(activity)
        }
    }
}
