package app.route2

import android.content.Context

abstract class RouteRequesterBase {
    /**
     * These are not open and are always null.
     */
    val name: String? = null
    val description: String? = null
    open val isEnabled: Boolean = false
    /** True when the provider routes without a network. */
    open fun supportsOffline(): Boolean = false
    abstract fun getRouteRequester(ctx: Context, apiKey: String? = null): RouteRequester
}
