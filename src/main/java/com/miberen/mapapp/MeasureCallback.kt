/*
 * Lets a host set the measure type and supply a map view, which may be null.
 */
package com.miberen.mapapp

interface MeasureCallback {
    fun setType(type: MeasureTool.MeasureType)
    fun getMapController(): MapView?
}
