/*
 * Holds the routes found plus an outcome: the no-argument constructor marks success and the
 * message constructor marks failure.
 */
package app.route2

import app.track.Route

class RouteResult {
    val routes = ArrayList<Route>()
    val isSuccess: Boolean
    var errorMessage: String?
        private set

    constructor() {
        isSuccess = true
        errorMessage = null
    }
    constructor(errorMsg: String) {
        isSuccess = false
        errorMessage = errorMsg
    }
}
