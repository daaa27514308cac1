package com.miberen.mapapp

import app.track.GeoPoint

/**
 * Predicate on a coordinate.
 */
interface PointPredicate {

    /**
     * Tests the given coordinate.
     *
     * @param cx x coordinate
     * @param cy y coordinate
     * @param reuseGP GeoPoint that the implementation may reuse
     */
    fun test(cx: Double, cy: Double, reuseGP: GeoPoint): Boolean
}
