/*
 * Keeps route state for screens and follows which route provider the preferences select. On
 * creation it asks the default provider for a route requester and registers as a preference
 * listener, which onCleared undoes. When routeprovider_id changes, it asks the new provider for a
 * requester. Status, route types and the loading flag are LiveData; loadRouteTypes and
 * reportNoService only post a no-service message and an empty list.
 */
package app.route

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import app.navigation.RouteProviders
import app.route2.RouteResult
import app.route2.Settings
import app.track.BoundingBox
import app.track.GeoPoint2

class RouteViewModel(app: Application) : AndroidViewModel(app), SharedPreferences.OnSharedPreferenceChangeListener {

    val routeTypes: MutableLiveData<List<Settings>> = MutableLiveData()

    var routeType: Settings? = null

    var currentRoute: RouteResult? = null
        private set
    private val loading: MutableLiveData<Boolean> = MutableLiveData(false)
    val statusMessage: MutableLiveData<String> = MutableLiveData()

    /**
     * Set once registration is done, so onCleared only unregisters a listener that was actually
     * registered.
     */
    private var listening: Boolean = false

    init {
        val ctx = getApplication<Application>().applicationContext
        val provider = RouteProviders.getDefaultRouteProvider(ctx)
        provider?.getRouteRequester(ctx)

        PreferenceManager.getDefaultSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(this)
        listening = true

        statusMessage.value = "No Route service"
    }

    /**
     * Publishes the route types the route provider offers. The app names no provider that lists
     * types, so without one the status says there is no route service and the list is empty.
     */
    fun loadRouteTypes(ctx: Context) {
        val provider = RouteProviders.getDefaultRouteProvider(ctx)
        // A missing or disabled provider posts the no-service status; the list is set to empty in
        // either case.
        if (provider == null || !provider.isEnabled) {
            reportNoService(ctx)
        }
        routeTypes.value = emptyList()
    }

    fun reportNoService(ctx: Context, bbox: BoundingBox? = null) {
        statusMessage.value = "No route service available"
    }

    fun createRoute(ctx: Context, routeType: Settings, routePoints: List<GeoPoint2>): RouteResult {
        return RouteResult("No route provider")
    }

    /**
     * This method is called when this object is no longer used and just before it is destroyed.
     */
    override fun onCleared() {
        if (listening) {
            val ctx = getApplication<Application>().applicationContext
            PreferenceManager.getDefaultSharedPreferences(ctx).unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onCleared()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        when (key) {
            "routeprovider_id" -> {
                // Only the provider id key is handled; a removed value, or an id that matches no
                // provider, changes nothing.
                prefs.getString(key, null)?.let { prId ->
                    val ctx = getApplication<Application>().applicationContext
                    RouteProviders.findRouteProvider(ctx, prId)?.getRouteRequester(ctx)
                }
            }
        }
    }
}
