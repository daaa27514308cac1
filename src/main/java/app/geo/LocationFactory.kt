package app.geo

import android.content.Context
import android.location.Location
import androidx.preference.PreferenceManager
import app.location.LocationManagerProvider
import app.location.LocationUtils
import com.miberen.mapapp.MapAppSpecificsLoader
import app.track.GeoPoint2

object LocationFactory {
    /**
     * Return a new [Location] for the given latitude and longitude values.
     */
    fun createLocation(lat: Double, lon: Double): Location {
        // Only latitude and longitude are set; every other field keeps Location's defaults.
        return Location("").apply {
            latitude = lat
            longitude = lon
        }
    }

    /**
     * Create a new [Location] instance from the given [GeoPoint2].
     *
     * Any attribute other than latitude and longitude will be ignored, e.g. if the
     * given [GeoPoint2] instance is representing a Waypoint.
     */
    fun toLocation(gp: GeoPoint2): Location {
        return createLocation(gp.latitude, gp.longitude)
    }

    /**
     * Get the best current Location according to the current specifics the app was built with and
     * the preferred [app.location.LocationProvider] (if needed by the specifics).
     *
     * @param ctx a non-null Activity's context
     * @return the most recent location update returned by the [app.location.LocationProvider]
     * if the specifics are not configured to just rely on phone-internal position management.
     */
    fun getLastKnownLocation(ctx: Context): Location? = getCurrentLocation(ctx)

    fun getCurrentLocation(ctx: Context): Location? {
        // Returns null when no application context is available.
        val appCtx = ctx.applicationContext ?: return null
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // A missing preference or a stored null both fall back to ALocationProviderALM, which
        // reads the last known location directly.
        val providerType = prefs.getString("location_provider_typeid", "ALocationProviderALM") ?: "ALocationProviderALM"
        return if ("ALocationProviderALM" == providerType) {
            LocationUtils.getLastKnownLocation(ctx)
        } else {
            val specs = MapAppSpecificsLoader.getSpecifics(appCtx)
            val provider = specs.helper.createProvider(appCtx, providerType)
            // If the factory has no provider for the stored type id, LocationManagerProvider is
            // used.
            val pr = provider ?: LocationManagerProvider(appCtx)
            pr.getLastKnownLocation(appCtx)
        }
    }
}
