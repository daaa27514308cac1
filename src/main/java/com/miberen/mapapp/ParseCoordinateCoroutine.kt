package com.miberen.mapapp

import app.geo.CoordType
import com.miberen.mapapp.AddWaypointFromCoordinatesActivity.CoordPoint

/**
 * Parse the coordinate from the input fields.
 *
 * @param ctpe The selected CoordType
 * @param activity The current activity
 * @param pluginCoord A point if a plugin was used.
 */
private suspend fun AddWaypointFromCoordinatesActivity.parseCoordinateCoroutine(
    ctpe: CoordType,
    activity: AddWaypointFromCoordinatesActivity,
    pluginCoord: CoordPoint?
): CoordPoint? = when (ctpe.type) {
    CoordType.CoordFormat.LatLon -> {
        val lonStr = getLonET(activity).text.toString().trim()
        val latStr = getLatET(activity).text.toString().trim()
        val coord = parseDecimalCoordOf(activity, lonStr, latStr)

        val coordRefType = getRefSystemType(activity)
        // With a reference system set and not disabled, the parsed input goes through proj4 and
        // the projected point replaces it; otherwise the parsed point keeps the format's label.
        if (!getRefSystemDisabled(activity) && coordRefType != null) {

            getProjReg(activity).transform(
                coordRefType.proj4Type,
                coord!!.longitude, coord.latitude,
                getProjectedResult(activity),
                true, false
            )

            // The transform fills a shared result array; components are read back as [1] then [0],
            // mirroring the longitude-then-latitude order passed in.
            CoordPoint(getProjectedResult(activity)[1], getProjectedResult(activity)[0]).apply {
                name = coordRefType.label
            }
        } else {
            coord?.apply {
                name = ctpe.label
            }
        }
    }
    // For DegMin the seconds are empty strings, so one parser serves both degree formats.
    CoordType.CoordFormat.LatLonDegMin, CoordType.CoordFormat.LatLonDegMinSec -> {
        // degree formats
        val parseDegMin = ctpe.type === CoordType.CoordFormat.LatLonDegMin
        val lonDeg = getLonDegET(activity).text.toString().trim()
        val lonMin = getLonMinET(activity).text.toString().trim()
        val lonSec =
            if (parseDegMin) "" else getLonSecET(activity).text.toString().trim()
        val latDeg = getLatDegET(activity).text.toString().trim()
        val latMin = getLatMinET(activity).text.toString().trim()
        val latSec =
            if (parseDegMin) "" else getLatSecET(activity).text.toString().trim()
        val coord = parseDmsCoordOf(activity, lonDeg, lonMin, lonSec, latDeg, latMin, latSec)
        // Unparseable degree input returns null before any projection is attempted.
        if (coord == null) {
            null
        } else {
            val coordRefType = getRefSystemType(activity)
            if (!getRefSystemDisabled(activity) && coordRefType != null) {
                getProjReg(activity).transform(
                    coordRefType.proj4Type, coord.longitude, coord.latitude,
                    getProjectedResult(activity), true, false
                )
                CoordPoint(
                    getProjectedResult(activity)[1],
                    getProjectedResult(activity)[0]
                ).apply {
                    name = coordRefType.label
                }
            } else {
                coord.apply {
                    name = ctpe.label
                }
            }
        }
    }
    CoordType.CoordFormat.MGRS -> parseMgrsCoordOf(
        activity,
        getMgrsET(activity).text.toString()
    )?.apply {
        name = ctpe.label
    }
    // The zone text is passed untrimmed, while easting and northing are trimmed.
    CoordType.CoordFormat.UTM -> parseUtmCoordOf(
        activity,
        getUtmZoneET(activity).text.toString(),
        getEastingET(activity).text.toString().trim(),
        getNorthingET(activity).text.toString().trim()
    )?.apply {
        name = ctpe.label
    }
    // A plugin point is returned as given; no input fields are read.
    CoordType.CoordFormat.Plugin -> pluginCoord
    CoordType.CoordFormat.Proj4 -> {
        val easting = getEastingET(activity).text.toString().trim()
        val northing = getNorthingET(activity).text.toString().trim()
        projectToLatLonOf(activity, ctpe, easting.toDouble(), northing.toDouble())
    }
    else -> {
        val easting = getEastingET(activity).text.toString().trim()
        val northing = getNorthingET(activity).text.toString().trim()
        projectToLatLonOf(activity, ctpe, easting.toDouble(), northing.toDouble())
    }
}
