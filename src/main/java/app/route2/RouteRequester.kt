package app.route2

/**
 * Requests routes from one routing service; a [RouteRequesterBase] (a route provider) creates it.
 */
interface RouteRequester
