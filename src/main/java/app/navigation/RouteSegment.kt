package app.navigation

import app.track.TurnInstruction

/**
 * A stretch of a navigable route from point [startIndex] to point [endIndex] (both inclusive),
 * with the turn instruction that leads into it.
 */
class RouteSegment(val startIndex: Int, val endIndex: Int, val instruction: TurnInstruction? = null) {

    /** The route's points of this segment, set when the segment is added to the route. */
    var points: List<RoutePoint> = emptyList()

    /** The distance from the route's start to this segment's first point. */
    val startDistance: Double
        get() = points.firstOrNull()?.distanceFromStart ?: 0.0
}
