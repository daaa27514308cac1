/*
 * Wraps the Android LocationManager as a LocationProvider. For FollowPosition it registers two
 * listener objects, one for network and one for gps, each only if that source can be used. For
 * other scenarios it registers this object for gps alone. The two flags record which listener
 * objects are registered, so stop() removes exactly those. The shared listener field receives
 * every fix, and stop() clears it so later callbacks reach no one.
 */
package app.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.content.ContextCompat

class LocationManagerProvider(ctx: Context): LocationProvider(), LocationListener
{
    /*
     * FollowPosition uses both gps and network
     * if network is available, use it
     * When a location is received from gps, stop network
     *
     */
    private var listener: LocationUpdateListener? = null

    // Set when the matching request is made and cleared when it is removed. The gps listener and
    // stop() check them so they do not remove a request that was never made.
    private var networkUpdatesActive = false
    private var gpsUpdatesActive = false

    // Same string as id in the companion; getProviderId returns this field.
    private val providerId = "ALocationProviderALM"

    private val locationManager: LocationManager
    private val status: ProviderStatus

    companion object {
        const val id = "ALocationProviderALM"
    }

    // Gives empty bodies for the status callbacks, so each listener below only has to implement
    // onLocationChanged.
    abstract class SimpleLocationListener: LocationListener {

        override fun onProviderDisabled(provider: String) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }
    }

    private val networkListener =
            object : SimpleLocationListener() {
                @Override
                override fun onLocationChanged(location: Location) {
                    listener?.locationUpdate(location)
                }
            }


    // The first gps fix removes the network request and clears its flag, so later gps fixes skip
    // that step. Each fix, the first included, is still forwarded.
    private val gpsListener =
            object : SimpleLocationListener() {
                @Override
                override fun onLocationChanged(location: Location) {
                    if(networkUpdatesActive) {
                        stopNetworkUpdates()
                    }

                    listener?.locationUpdate(location)
                }
            }

    init {
        locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        status = ConstantStatus()
    }

    private fun isGpsEnabled(ctx: Context): Boolean {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun isNetworkEnabled(ctx: Context): Boolean {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    private fun stopGpsUpdates() {
        locationManager.removeUpdates(gpsListener)
        gpsUpdatesActive = false
    }

    private fun stopNetworkUpdates() {
        locationManager.removeUpdates(networkListener)
        networkUpdatesActive = false
    }

    override fun getStatus(): ProviderStatus {
        return status
    }

    // Returns the youngest fix among enabled providers, or null when none has one. For example,
    // fixes 5000 ms and 60000 ms old give the 5000 ms one. On equal ages the strict < keeps the
    // provider seen first.
    override fun getLastKnownLocation(ctx: Context): Location? {
        val providerNames = locationManager.getProviders(true)
        var bestNetLocation: Location? = null
        var minAge = Long.MAX_VALUE

        val curMillis = System.currentTimeMillis()

        for (pp in providerNames) {
            val loc = locationManager.getLastKnownLocation(pp)
            if (loc != null) {
                val time = loc.time

                /**
                 * prefer most recent location
                 */
                val age = curMillis - time
                if (age < minAge) {
                    bestNetLocation = loc
                    minAge = age
                }
            }
        }

        return bestNetLocation
    }

    override fun getProviderId(): String {
        return providerId
    }


    // The when covers every UsageScenario value, so adding a value will not compile until it is
    // handled here.
    override fun isAvailable(ctx: Context, usageScenario: UsageScenario): Boolean {
        return when(usageScenario) {
            UsageScenario.FollowPosition -> (isNetworkEnabled(ctx) || isGpsEnabled(ctx))

            UsageScenario.TrackRecord, UsageScenario.Navigate ->
                isGpsEnabled(ctx)
        }
    }


    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates(ctx: Context,
                        locListener: LocationUpdateListener,
                        usageScenario: UsageScenario,
                        profile: LocationProfile): Boolean {

        // Set before any request is made, so a fix delivered right after registration reaches the
        // listener.
        this.listener = locListener

        when(usageScenario) {
            UsageScenario.FollowPosition -> {
                // minTime is widened to the Long milliseconds that LocationManager takes, and
                // minDist is passed on in metres.
                val minTime = profile.minTime.toLong()
                val minDist = profile.minDist

                if(isNetworkEnabled(ctx)) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            minTime,
                            minDist,
                            networkListener)
                    networkUpdatesActive = true
                }

                val fineLocPerm =  ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

                // Gps requires the fine-location permission, an enabled gps provider, and a
                // profile that does not ask for network only. If neither branch registers, the
                // method still returns true and no fixes arrive.
                if(fineLocPerm == PackageManager.PERMISSION_GRANTED &&
                        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                        !profile.useNetworkOnly) {

                    locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                            minTime,
                            minDist,
                            gpsListener)

                    gpsUpdatesActive =   true
                }
            }

            else -> {
                // A minimum time of 0 and distance of 0 deliver every gps fix. This request sets
                // no flag, because stop() always removes this object.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, 0.0f,
                        this)
            }
        }

        return true
    }

    override fun stop() {
        if(networkUpdatesActive) {
            stopNetworkUpdates()
        }

        if(gpsUpdatesActive) {
            stopGpsUpdates()
        }

        // Called every time because no flag records whether this object was registered.
        locationManager.removeUpdates(this)

        // Cleared last, so callbacks still queued after removal are dropped by the null-safe
        // calls.
        this.listener = null
    }




    /// LocationListener

    override fun onLocationChanged(location: Location) {
        listener?.locationUpdate(location)
    }

    override fun onProviderDisabled(provider: String) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }



    override fun toString(): String {
        return "Android Location Manager"
    }

}
