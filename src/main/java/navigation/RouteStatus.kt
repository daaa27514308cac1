package navigation

/**
 * Where guidance stands: not yet started, looking for the route's start, or following the route.
 */
enum class RouteStatus {
    NotStarted,
    SearchingStart,
    OnRoute
}
