/*
 * Declares the positioning methods a coordinate format must provide. Each CoordFormatter toString
 * or toStringWithType overload is implemented by calling the matching format method with the same
 * separator, so an implementation only writes the format methods. Calls made through either
 * interface name reach the same code.
 */
package com.miberen.mapapp

import android.content.Context
import android.location.Location
import app.track.BoundingBox
import app.track.GeoPoint2

/**
 * A coordinate format (decimal degrees, DM, DMS, UTM, MGRS, a projection): formats positions,
 * with or without the name of the format. It serves the [CoordFormatter] names as well.
 */
interface CoordinateFormatter : CoordFormatter {

    /**
     * The separator goes between the two parts of the output and is a single space unless given.
     */
    fun formatLatLon(lat: Double, lon: Double, sep: String = " "): String

    fun formatPoint(gp: GeoPoint2, sep: String = " "): String

    fun formatPointWithType(ctx: Context, gp: GeoPoint2, sep: String = " "): String

    fun formatLatLonWithType(ctx: Context, lat: Double, lon: Double, sep: String = " "): String

    fun formatLocationWithType(ctx: Context, location: Location, sep: String = " "): String

    fun formatLocation(location: Location, sep: String = " "): String

    fun formatBbox(bbox: BoundingBox, sep: String = " "): String

    /**
     * Overrides cannot redeclare defaults, so callers through CoordFormatter always pass a
     * separator, which is handed on unchanged.
     */
    override fun toString(lat: Double, lon: Double, sep: String): String = formatLatLon(lat, lon, sep)

    override fun toString(gp: GeoPoint2, sep: String): String = formatPoint(gp, sep)

    override fun toStringWithType(ctx: Context, gp: GeoPoint2, sep: String): String = formatPointWithType(ctx, gp, sep)

    override fun toStringWithType(ctx: Context, lat: Double, lon: Double, sep: String): String =
        formatLatLonWithType(ctx, lat, lon, sep)

    override fun toStringWithType(ctx: Context, location: Location, sep: String): String =
        formatLocationWithType(ctx, location, sep)

    override fun toString(location: Location, sep: String): String = formatLocation(location, sep)

    override fun toString(bbox: BoundingBox, sep: String): String = formatBbox(bbox, sep)
}
