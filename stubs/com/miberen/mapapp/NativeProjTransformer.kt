// Stand-in for the native proj library that ProjTransformer.nativeTransform stands for (datum
// shifts such as OSGB36 for EPSG:27700 and NAD27 for EPSG:4267): the flavour hands it out as its
// data store, and it runs the same proj4 definitions through the served proj4j library.
package com.miberen.mapapp

import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

class NativeProjTransformer : ProjTransformer() {

    override fun nativeTransform(fromProj4: String?, toProj4: String?, x: Double, y: Double, reuse: DoubleArray) {
        val crs = CRSFactory()
        val transform = CoordinateTransformFactory().createTransform(
            crs.createFromParameters("from", fromProj4!!), crs.createFromParameters("to", toProj4!!))
        val out = transform.transform(ProjCoordinate(x, y), ProjCoordinate())
        reuse[0] = out.x
        reuse[1] = out.y
    }
}
