/*
 * Supplies a new Coordinate built from 0.0 on each call.
 */
package com.miberen.mapapp

import app.geo.Coordinate

object InitialPositionFactory : () -> Coordinate {

    override fun invoke(): Coordinate {
        return Coordinate(0.0)
    }
}
