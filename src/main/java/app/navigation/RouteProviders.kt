/*
 * Finds route requesters in the app-specific list from MapAppSpecificsLoader, either by name or
 * through the saved preference. Both lookups return null when the loader supplies no list.
 */
package app.navigation

import android.content.Context
import androidx.preference.PreferenceManager
import app.route2.RouteRequesterBase
import com.miberen.mapapp.MapAppSpecificsLoader

object RouteProviders {

    /**
     * Returns the first requester whose name equals id, or null when none matches.
     */
    fun findRouteProvider(ctx: Context, id: String): RouteRequesterBase? {
        var result: RouteRequesterBase? = null
        MapAppSpecificsLoader.getSpecifics(ctx.applicationContext).routeProviders?.also {
            for (item in it) {
                if (item.name == id) {
                    result = item
                    break
                }
            }
        }
        return result
    }

    fun getDefaultRouteProvider(ctx: Context): RouteRequesterBase? {
        MapAppSpecificsLoader.getSpecifics(ctx.applicationContext).routeProviders?.also {
            // The returns inside also exit the whole function, because also is inline.
            if (it.isEmpty()) {
                return null
            }

            val id =
                PreferenceManager.getDefaultSharedPreferences(ctx).getString("routeprovider_id", null)
            // A stored id that matches no requester falls through to the first entry, the same as
            // a missing id.
            if (id != null) {
                var result: RouteRequesterBase? = null
                for (item in it) {
                    if (item.name == id) {
                        result = item
                        break
                    }
                }
                if (result != null) {
                    return result
                }
            }

            return it.first()
        }

        return null
    }
}
