package utils

import android.app.Activity

/**
 * Where the map goes after a route was saved.
 */
object RouteListHelper {

    /** The route list is opened again when the map was opened from it to edit a route. */
    fun shouldOpenRouteList(activity: Activity): Boolean =
        activity.intent?.getStringExtra("com.miberen.view.what") == "com.miberen.edit.route"
}
