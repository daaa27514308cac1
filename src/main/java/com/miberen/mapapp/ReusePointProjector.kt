package com.miberen.mapapp

import app.track.GeoPoint

/**
 * Instead of creating a new [GeoPoint], this predicate sets the coordinates in the given
 * [GeoPoint] object and always accepts the point.
 */
class ReusePointProjector : PointPredicate {
    override fun test(cx: Double, cy: Double, reuseGP: GeoPoint): Boolean {
        // GeoPoint.set receives y first, then x.
        reuseGP.set(cy, cx)
        return true
    }
}
