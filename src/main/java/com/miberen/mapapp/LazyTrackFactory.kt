/*
 * A private factory that returns a new MgrsConverter on each call.
 */
package com.miberen.mapapp

import app.geo.MgrsConverter

private object LazyTrackFactory : () -> MgrsConverter {

    override fun invoke() = MgrsConverter()

}
