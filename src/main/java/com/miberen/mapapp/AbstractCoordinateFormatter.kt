package com.miberen.mapapp

import android.content.Context
import android.location.Location
import app.track.BoundingBox
import app.track.GeoPoint2

abstract class AbstractCoordinateFormatter : CoordinateFormatter {

    /**
     * Format the [GeoPoint2].
     *
     * @param gp the [GeoPoint2] to format
     * @param sep the separator to separate lat/lon value(s)
     * @return the formatted geo point
     */
    override fun formatPoint(gp: GeoPoint2, sep: String): String {
        // formatPoint and formatLocation share toString, so they give the same text for the same
        // coordinates.
        return toString(gp.latitude, gp.longitude, sep)
    }

    override fun formatPointWithType(ctx: Context, gp: GeoPoint2, sep: String): String {
        return formatLatLonWithType(ctx, gp.latitude, gp.longitude, sep)
    }

    override fun formatLatLonWithType(ctx: Context, lat: Double, lon: Double, sep: String): String {
        val sb = StringBuilder()
        val type = getCoordinateUnit(ctx)
        sb.append(toString(lat, lon, sep))
        // The unit is added after another sep, in parentheses, and only when it is not blank. With
        // sep ", " and unit "UTM" the text ends in ", (UTM)".
        if (!type.isBlank()) {
            sb.append("$sep($type)")
        }
        return sb.toString()
    }

    abstract override fun getCoordinateUnit(ctx: Context): String

    /**
     * Format the [Location].
     *
     * @param location the [Location] to format
     * @param sep the separator to separate lat/lon value(s)
     * @return the formatted location
     */
    override fun formatLocationWithType(ctx: Context, location: Location, sep: String): String {
        return formatLatLonWithType(ctx, location.latitude, location.longitude, sep)
    }

    /**
     * Format the [Location].
     *
     * @param location the [Location] to format
     * @param sep the separator to separate lat/lon value(s)
     * @return the formatted location
     */
    override fun formatLocation(location: Location, sep: String): String {
        return toString(location.latitude, location.longitude, sep)
    }

    /**
     * Format a [BoundingBox]
     *
     * @param bbox the [BoundingBox] to format
     * @param sep the separator to separate values
     * @return the formatted [BoundingBox]
     */
    override fun formatBbox(bbox: BoundingBox, sep: String): String {
        // ";" is used as an internal separator. toString must yield two ";"-separated parts, and
        // the values must not contain ";".
        val tl = toString(bbox.north, bbox.west, ";").split(";")
        val br = toString(bbox.south, bbox.east, ";").split(";")
        // Gives "south - west", then sep, then "north - east".
        return "${br[0]} - ${tl[1]}$sep${tl[0]} - ${br[1]}"
    }
}
