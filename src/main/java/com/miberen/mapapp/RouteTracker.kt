/*
 * Follows a route of GeoPoints against incoming location fixes, keeping one target point that only
 * moves forward. onLocationUpdate drives everything: it filters fixes and advances the target when
 * within 25 m of it. It jumps ahead to the nearest later point once a DistanceTrend confirms the
 * user keeps moving away. Each target change resets the trend and recomputes remainingDistance; a
 * close fix at the final target sets isFinished, after which updates are ignored.
 */
package com.miberen.mapapp

import android.location.Location
import app.geo.AppLog
import app.geo.GeoDistance
import app.geo.GeoMath
import app.track.GeoPoint

/**
 * The route must be non-empty, since route[0] and route[size - 1] are read during construction and
 * throw on an empty list.
 */
class RouteTracker(private val route: ArrayList<GeoPoint>) {

    private val routeSize: Int = route.size
    private val distanceCalculator = GeoDistance()

    private var segmentIndex: Int = 0

    var currentPoint: GeoPoint? = route[segmentIndex]
        private set
    private var nextPoint: GeoPoint? = null
    private val endPoint: GeoPoint = route[routeSize - 1]

    private var lastLeg: Boolean = false
    private var finished: Boolean = false

    /**
     * Computed once over the whole route; totalDistance keeps this first value while
     * remainingDistance is replaced on each target change.
     */
    var remainingDistance: Double = GeoMath.pathLength(route)
        private set
    val totalDistance: Double = remainingDistance

    private var approachTrend: DistanceTrend? = null
    private var pendingTrend: DistanceTrend? = null

    private var lastLocation: Location? = null

    val isFinished: Boolean
        get() = finished

    /**
     * The name of the followed route, if known.
     */
    var routeName: String? = null

    fun getCurrentLabel(): String {
        // Uses the point's label extra unless it is missing or empty, otherwise the 1-based
        // position; segmentIndex 2 gives "3".
        return currentPoint?.getExtra("label")?.ifEmpty { null } ?: (segmentIndex + 1).toString()
    }

    /**
     * Scans only points after the current target and returns null when the target is already last;
     * with a strict comparison, ties keep the earlier point.
     */
    private fun nearestPointAhead(loc: Location): GeoPoint? {
        var candidate: GeoPoint? = null
        var candidateDist = Integer.MAX_VALUE.toDouble()

        for (i in segmentIndex + 1 until routeSize) {
            val pt = route[i]
            val d = distanceCalculator.distance(pt, loc.latitude, loc.longitude)
            if (d < candidateDist) {
                candidateDist = d
                candidate = pt
            }
        }

        return candidate
    }

    /**
     * Call with incoming location updates.
     *
     * @return true if progress was made
     */
    fun onLocationUpdate(loc: Location): Boolean {
        if (finished) return false

        // Fixes without an accuracy value pass; a reported accuracy worse than 150 m is dropped
        // without touching lastLocation.
        if (loc.hasAccuracy() && loc.accuracy > MAX_ACCURACY_METERS) {
            // ignore crappy fix
            return false
        }

        // The first accepted fix is only stored and counted as progress; distance checks start
        // with the second fix.
        if (lastLocation == null) {
            lastLocation = loc
            return true
        }

        val distanceToTarget = distanceCalculator.distance(currentPoint!!, loc.latitude, loc.longitude)

        lastLocation = loc

        // Branches are tried in order, so the trend only gets samples while the target is farther
        // than 25 m; the else branch returns before lastLeg is recomputed.
        val accepted = when {
            distanceToTarget <= 25.0 -> {
                if (lastLeg) {
                    finished = true
                    return true
                }
                advanceToNextPoint()
            }

            isMovingAway(loc, distanceToTarget) -> {
                jumpToNearestPoint(loc)
            }

            else -> {
                return false
            }
        }
        // Set once segmentIndex reaches the final point, so arriving takes one more fix within 25
        // m after that.
        lastLeg = isAtRouteEnd()
        return accepted
    }

    private fun isAtRouteEnd(): Boolean {
        return segmentIndex == routeSize - 1
    }

    /**
     * The trend is created lazily and dropped on each target change. Example with threshold 10:
     * samples 100, 112, 125, 140 give away counts 0, 1, 2, so the fourth returns true.
     */
    private fun isMovingAway(loc: Location, distance: Double): Boolean {
        val trend = approachTrend ?: DistanceTrend().also { approachTrend = it }

        trend.addSample(distance)

        return trend.direction == DistanceTrend.DIR_AWAY && trend.directionCount >= DIRECTION_CONFIRM_COUNT
    }

    private fun advanceToNextPoint(): Boolean {
        // Advancing stops at the last point. Returning false leaves the target unchanged.
        if (segmentIndex >= routeSize - 1) {
            return false
        }
        segmentIndex++
        currentPoint = route[segmentIndex]
        approachTrend = null
        pendingTrend = null
        nextPoint = if (segmentIndex < routeSize - 2) route[segmentIndex + 1] else null

        updateRemainingDistance()

        return true
    }

    private fun jumpToNearestPoint(loc: Location): Boolean {
        val nearest = nearestPointAhead(loc) ?: return false
        // indexOf gives the first equal index, so the guard below rejects any result not lying
        // past the current target.
        val nearestIndex = route.indexOf(nearest)

        if (nearestIndex <= segmentIndex) {
            return false
        }

        segmentIndex = nearestIndex
        currentPoint = nearest
        approachTrend = null
        pendingTrend = null
        nextPoint = if (nearestIndex < routeSize - 2) route[nearestIndex + 1] else null

        updateRemainingDistance()

        return true
    }

    private fun updateRemainingDistance() {
        remainingDistance = GeoMath.pathLengthFrom(route, segmentIndex)
    }

    // Tracks whether the distance to the target keeps growing or shrinking
    private class DistanceTrend() {

        var direction = DIR_NONE
            private set
        var directionCount = 0
            private set
        private var lastDistance: Double = -1.0
        private var minDistance: Double = 0.0

        /**
         * The first sample only seeds lastDistance. A positive delta means the user got closer;
         * state and lastDistance change only when the step exceeds DIRECTION_THRESHOLD, so slow
         * drift accumulates against the same reference. A direction flip resets directionCount to
         * 0.
         */
        fun addSample(dist: Double) {
            if (lastDistance == -1.0) {
                lastDistance = dist
                minDistance = dist
                return
            }

            val delta = lastDistance - dist

            AppLog.debugLog("delta: $delta")
            when {
                delta > DIRECTION_THRESHOLD -> {
                    if (direction != DIR_TOWARDS) {
                        direction = DIR_TOWARDS
                        directionCount = 0
                    } else {
                        directionCount += 1
                    }
                    lastDistance = dist
                }
                delta < -DIRECTION_THRESHOLD -> {
                    if (direction != DIR_AWAY) {
                        direction = DIR_AWAY
                        directionCount = 0
                    } else {
                        directionCount += 1
                    }
                    lastDistance = dist
                }
            }

            // update best known distance (for reference)
            if (dist < minDistance) {
                minDistance = dist
            }

            AppLog.debugLog(if (direction == DIR_AWAY) "moving away" else "moving towards")
        }

        companion object {
            const val DIR_NONE: Int = 0
            const val DIR_AWAY: Int = 1
            const val DIR_TOWARDS: Int = 2
        }
    }

    companion object {
        const val MAX_ACCURACY_METERS = 150f
        const val DIRECTION_CONFIRM_COUNT = 2
        const val DIRECTION_THRESHOLD = 10
    }
}
