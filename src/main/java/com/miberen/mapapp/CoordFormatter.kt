package com.miberen.mapapp

import android.content.Context
import android.location.Location
import app.track.BoundingBox
import app.track.GeoPoint2

/**
 * Interface for types that format geographic coordinates as text.
 */
interface CoordFormatter {

    /**
     * Formats the given lat/lon point.
     *
     * @param lat The latitude
     * @param lon The longitude
     * @param sep The separator to use; default " " (space)
     * @return The formatted lat/lon point.
     */
    fun toString(lat: Double, lon: Double, sep: String= " "): String

    /**
     * Formats the given geo point.
     * @param gp the geo point to format
     * @param sep The separator to use; default " " (space)
     * @return The formatted lat/lon point.
     */
    fun toString(gp: GeoPoint2, sep: String=" "): String

    /**
     * Formats the given geo point together with the coordinate type.
     *
     * @param ctx The application context.
     * @param gp the geo-point to format.
     * @param sep The separator to use; default " " (space)
     * @return Formatted lat/lon geopoint with the coordinate type.
     */
    fun toStringWithType(ctx: Context, gp: GeoPoint2, sep: String= " "): String

    /**
     * Formats the given lat/lon point together with the coordinate type.
     */
    fun toStringWithType(ctx: Context, lat: Double, lon: Double, sep: String = " "): String

    /**
     * Get the current coordinate-unit.
     */
    fun getCoordinateUnit(ctx: Context): String?

    /**
     * Formats the given location together with the coordinate type.
     */
    fun toStringWithType(ctx: Context, location: Location, sep: String = " "): String

    /**
     * Formats the given location.
     * @param location the location to format.
     * @param sep The separator to use; default " " (space)
     * @return The formatted lat/lon point.
     */
    fun toString(location: Location, sep: String= " "): String

    /**
     * Convert a bounding box to a string.
     *
     * @param sep The separator to use; default - a space " "
     * @return a human readable string representation of this bounding box.
     */
    fun toString(bbox: BoundingBox, sep: String = " "): String
}
