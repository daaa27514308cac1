/*
 * Turns the two coordinate preferences, a display format key and an EPSG reference key, into a
 * CoordinateFormatter that renders a latitude/longitude pair as text. Both preference readers
 * funnel into createFormatter. It picks UTM, NZTM or MGRS from the format key alone, and otherwise
 * decides by whether the reference system is geographic. The degree formatters and the generic one
 * share ProjectedCoordFormatter. Its project() normalizes the input, optionally transforms it, and
 * leaves the result in projectedX/projectedY for the subclass to read straight away. Each
 * formatter keeps reusable buffers or converters, so one instance overwrites its own state on
 * every call.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import androidx.preference.PreferenceManager
import app.geo.Coordinate
import app.geo.GeoMath
import app.geo.MgrsConverter
import app.geo.UtmConverter
import app.geo.getMessageOrDefault
import app.track.BoundingBox
import java.text.DecimalFormat
import kotlin.math.abs

/**
 * Factory class to get a selected CoordFormatter
 */
object CoordFormatFactory {
    /**
     * Returns the object itself, so CoordFormatFactory.instance and CoordFormatFactory reach the
     * same singleton.
     */
    val instance get() = this

    /**
     * Get the selected CoordinateFormatter from the default shared preferences.
     *
     * @param ctx The context.
     * @return The selected CoordinateFormatter.
     */
    fun fromDefaultPreferences(ctx: Context): CoordinateFormatter {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Falls back to decimal degrees when the key is unset; the elvis also covers a null coming
        // back from getString.
        val formatPref = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: "pref_def_coords_latlon"
        // The reference key is read even though createFormatter ignores it for the UTM, NZTM and
        // MGRS formats.
        val referencePref = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326"
        return createFormatter(ctx, formatPref, referencePref)
    }

    /**
     * Get the selected CoordinateFormatter from the preferences given.
     *
     * @param ctx The context.
     * @param prefs The prefs.
     * @return The selected CoordinateFormatter.
     */
    fun fromPreferences(ctx: Context, prefs: SharedPreferences): CoordinateFormatter {
        // Uses the same keys and defaults as fromDefaultPreferences, but reads them from the store
        // the caller passes in.
        val formatPref = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: "pref_def_coords_latlon"
        val referencePref = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326"
        return createFormatter(ctx, formatPref, referencePref)
    }

    /**
     * Create a new CoordinateFormatter from the format key and reference or projection key.
     *
     * @param ctx The context.
     * @param prefValFormat the value as given by the preference `pref_def_coord_format`.
     * @param prefRefSystem the value as given by the preference `pref_def_coord_ref`.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    fun createFormatter(ctx: Context, prefValFormat: String, prefRefSystem: String): CoordinateFormatter {
        // Grid formats are matched before the reference system is parsed, so for UTM, NZTM and
        // MGRS the prefRefSystem value has no effect.
        when (prefValFormat) {
            "pref_def_coords_utm" -> return UtmFormatter()
            "pref_def_coords_nztm" -> return NztmFormatter(ctx)
            "pref_def_coords_mgrs" -> return MgrsFormatter()
        }

        // Converts the EPSG key to the numeric projection id that isGeographic needs; the
        // formatter constructors convert the key again themselves.
        val projection = AppUtils.epsgToProj(prefRefSystem)

        //switch transformation if the reference system is a geographic one
        return if (ProjTransformer.instance.isGeographic(projection)) {
            // The degree formats apply only to geographic systems. For example, format latlon.dm
            // with a projected reference takes the else branch below and gets a
            // GenericProjFormatter, as does an unrecognised format key with a geographic
            // reference.
            when (prefValFormat) { // switch the format which should be used if the referencing system is geographic
                "pref_def_coords_latlon" -> // decimal degrees hddd.ddddd°
                    DecimalDegreesFormatter(ctx, prefRefSystem)

                "pref_def_coords_latlon.dm" ->  // deg-dec-min hddd°mm.mmm'
                    DegMinFormatter(ctx, prefRefSystem)

                "pref_def_coords_latlon.dms" -> // deg-min-sec  hddd°mm'ss.ss"
                    DegMinSecFormatter(ctx, prefRefSystem)

                else ->  //if no match default to GenericProjFormatter (see below) for decimal
                    GenericProjFormatter(ctx, prefRefSystem)
            }
        } else {
            GenericProjFormatter(ctx, prefRefSystem)
        }
    }

    /**
     * Abstract base-class for formats with projection support.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    internal abstract class ProjectedCoordFormatter(ctx: Context, val projType: Int) : AbstractCoordinateFormatter() {
        /**
         * Types -1 and 4326 both leave the values as latitude/longitude, so no transformer is
         * loaded and project() only normalizes.
         */
        private val needsProjection: Boolean = projType != -1 && projType != 4326

        /** X in case of projected coordinates. */
        protected var projectedX: Double = 0.0
            private set
        /** Y in case of projected coordinates. */
        protected var projectedY: Double = 0.0
            private set

        /**
         * Reused output buffer for transform(), overwritten by every project() call.
         */
        private val projBuffer = DoubleArray(2)

        val appContext: Context = ctx.applicationContext
        /**
         * Declared before label because buildLabel() reads it during construction; property
         * initializers run in declaration order, so moving this below label would make the label
         * come out empty.
         */
        val projection: ProjTransformer? = if (needsProjection) MapAppSpecificsLoader.getSpecifics(ctx).getProjTransformer(ctx) else null
        /**
         * GenericProjFormatter replaces this value in its own init block, which runs after this
         * initializer.
         */
        var label: String = if (needsProjection) buildLabel() else "WGS84"

        protected constructor(ctx: Context, prefRefSystem: String) : this(ctx, AppUtils.epsgToProj(prefRefSystem))

        /**
         * Joins units, datum and code as U/D (C) and leaves out any missing part. The '/' and the
         * parentheses are added only when text already precedes, so a lone code yields C and units
         * plus code yields U (C). The result is empty when projection is null.
         */
        private fun buildLabel(): String {
            return StringBuilder().apply {
                projection?.let { projTransformer ->
                    projTransformer.getUnitsForCrs(projType)?.also { append(it) }
                    projTransformer.getDatumName(projType)?.also { datum ->
                        if (isNotEmpty()) append("/")
                        append(datum)
                    }
                    projTransformer.toCodeString(projType)?.also { code ->
                        val notEmpty = isNotEmpty()
                        if (notEmpty) append(" (")
                        append(code)
                        if (notEmpty) append(")")
                    }
                }
            }.toString()
        }

        override fun getCoordinateUnit(ctx: Context) = label

        /**
         * Normalizes first, then either transforms, passing longitude before latitude, or copies
         * the values. Buffer index 0 goes to projectedY and index 1 to projectedX, so without
         * projection projectedX holds latitude and projectedY longitude. Callers read these fields
         * right after the call, before another call overwrites them.
         */
        protected fun project(lat: Double, lon: Double) {
            val normalizedLat = GeoMath.normalizeLatitude(lat)
            val normalizedLon = GeoMath.normalizeLongitude(lon)
            if (needsProjection) {
                projection!!.transform(projType, normalizedLon, normalizedLat, projBuffer)
                projectedY = projBuffer[0]
                projectedX = projBuffer[1]
            } else {
                /* use the normalized values */
                projectedY = normalizedLon
                projectedX = normalizedLat
            }
        }
    }

    /**
     * Decimal Degrees Formatter. 'pref_def_coords_latlon'
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    internal class DecimalDegreesFormatter constructor(ctx: Context, prefRefSystem: String) :
        ProjectedCoordFormatter(ctx, prefRefSystem) {

        /**
         * The pattern gives at least one integer digit and four to six fraction digits, e.g.
         * 12.3456789 becomes 12.345679 and 5.5 becomes 5.5000; the separators follow the default
         * locale.
         */
        private val decimalFormat = DecimalFormat("##0.0000##")

        private fun formatLat(lat: Double): String {
            // The sign is dropped from the number and shown as a hemisphere letter instead;
            // latitude 0 counts as N, so -41.5 gives 41.5000° S.
            val dec = decimalFormat.format(abs(lat))
            return StringBuilder().append(dec).append('\u00B0').append(' ').append(if (lat >= 0) 'N' else 'S').toString()
        }

        private fun formatLon(lon: Double): String {
            val dec = decimalFormat.format(abs(lon))
            // Longitude 0 prints as E; negative longitudes are W.
            return StringBuilder().append(dec).append('\u00B0').append(' ').append(if (lon >= 0) 'E' else 'W').toString()
        }

        /**
         * ctx is accepted, but the text depends only on the two values and the separator.
         */
        private fun formatPair(ctx: Context, lat: Double, lon: Double, sep: String): String {
            return formatLat(lat) + sep + formatLon(lon)
        }

        override fun formatLatLon(lat: Double, lon: Double, sep: String): String {
            // project() fills projectedX and projectedY, which are then passed on as latitude and
            // longitude in that order.
            project(lat, lon)
            return formatPair(appContext, projectedX, projectedY, sep)
        }

        companion object
    }

    /**
     * Decimal minutes Formatter 'DD MM.MMMM'.
     */
    internal class DegMinFormatter(ctx: Context, prefRefSystem: String) : ProjectedCoordFormatter(ctx, prefRefSystem) {

        /**
         * Scratch converter whose value is replaced on every call.
         */
        private val converter = Coordinate(0.0)

        private fun formatDegMin(lat: Double, lon: Double, sep: String): String {
            // A single Coordinate is reused for both axes, so the latitude text is captured before
            // the longitude is set; swapping these steps would format the longitude twice.
            converter.setDecimalDegrees(lat)
            val fmt = Coordinate.CoordinateFormat.DEGMIN
            val latFmt = converter.formatLatitude(fmt)

            converter.setDecimalDegrees(lon)
            return latFmt + sep + converter.formatLongitude(fmt)
        }

        override fun formatLatLon(lat: Double, lon: Double, sep: String): String {
            project(lat, lon)
            return formatDegMin(projectedX, projectedY, sep)
        }
    }


    /**
     * Degrees minutes seconds Formatter 'DD MM SS.SS'.
     */
    internal class DegMinSecFormatter(ctx: Context, prefRefSystem: String) : ProjectedCoordFormatter(ctx, prefRefSystem) {

        private val converter = Coordinate(0.0)

        /**
         * Uses the same capture-before-reuse order as DegMinFormatter: the latitude text is stored
         * before the shared converter is set to the longitude.
         */
        private fun formatDegMinSec(lat: Double, lon: Double, sep: String): String {
            converter.setDecimalDegrees(lat)
            val fmt = Coordinate.CoordinateFormat.DEGMINSEC_STEADY_LENGTH
            val latFmt = converter.formatLatitude(fmt)

            converter.setDecimalDegrees(lon)
            return latFmt + sep + converter.formatLongitude(fmt)
        }

        override fun formatLatLon(lat: Double, lon: Double, sep: String): String {
            project(lat, lon)
            return formatDegMinSec(projectedX, projectedY, sep)
        }
    }

    /**
     * UTM formatter.
     */
    internal class UtmFormatter: AbstractCoordinateFormatter() {

        private val utmConverter = UtmConverter()

        /**
         * The text comes wholly from the converter and does not use sep. An
         * IllegalArgumentException becomes a fixed message, and any other exception becomes its
         * message or the default from getMessageOrDefault, so the caller receives text instead of
         * an exception.
         */
        override fun formatLatLon(lat: Double, lon: Double, sep: String): String {
            return try {
                utmConverter.format(lat, lon)
            } catch (iae: IllegalArgumentException) {
                "UTM: Out of bounds"
            } catch (e: Exception) {
                e.getMessageOrDefault()
            }
        }

        override fun getCoordinateUnit(ctx: Context) = "UTM"
    }

    /**
     * MGRS formatter.
     */
    internal class MgrsFormatter : AbstractCoordinateFormatter() {
        private val mgrsConverter = MgrsConverter()

        /**
         * Handles errors the same way as UtmFormatter, with an MGRS-specific out-of-range message.
         */
        override fun formatLatLon(lat: Double, lon: Double, sep: String): String {
            return try {
                mgrsConverter.format(lat, lon)
            } catch(iae: IllegalArgumentException) {
                "MGRS: Out of range"
            } catch (e: Exception) {
                e.getMessageOrDefault()
            }
        }

        override fun getCoordinateUnit(ctx: Context) = "MGRS"
    }

    /**
     * Transforms only points inside one of two boxes with projection code 2193 and prints both
     * outputs; any other point gets a fixed message.
     */
    private class NztmFormatter(ctx: Context): AbstractCoordinateFormatter() {
        private val projection = MapAppSpecificsLoader.getSpecifics(ctx).getProjTransformer(ctx)
        /**
         * Keeps up to two fraction digits and drops trailing zeros, e.g. 12.0 prints as 12 and
         * 3.456 as 3.46.
         */
        private val decimalFormat = DecimalFormat("##0.##")
        private val reuse = DoubleArray(2)

        private fun isInNzBounds(lat: Double, lon: Double): Boolean {
            // Two boxes are checked because the region crosses 180° longitude and each box here
            // spans only one side of it.
            return nzBounds.contains(lat, lon) || antimeridianBounds.contains(lat, lon)
        }

        override fun formatLatLon(lat: Double, lon: Double, sep: String): String {
            if (isInNzBounds(lat, lon)) {
                // reuse is overwritten here and read at once: index 0 is printed first, then sep,
                // then index 1.
                projection.transform(2193, lon, lat, reuse, false, true)
                return StringBuilder().append(decimalFormat.format(reuse[0])).append(sep)
                        .append(decimalFormat.format(reuse[1])).toString()
            } else {
                return "NZTM: Out of bounds"
            }
        }

        override fun getCoordinateUnit(ctx: Context) = "NZTM2000"

        companion object {
            private val nzBounds = BoundingBox(-8.0, 180.0, -53.0, 165.0)
            /**
             * Handle the bounds that cross the antimeridian (180° longitude).
             */
            private val antimeridianBounds = BoundingBox(-8.0, -156.0, -53.0, -180.0)
        }
    }

    /**
     * Formatter for all generic projections not falling into any category.
     */
    internal class GenericProjFormatter(ctx: Context, pType: Int) : ProjectedCoordFormatter(ctx, pType) {

        private val decimalFormat = DecimalFormat("##0.##")

        /**
         * Converts the EPSG key to a projection type, the same way the base class's secondary
         * constructor does.
         */
        constructor(ctx: Context, prefRefSystem: String) : this(ctx, AppUtils.epsgToProj(prefRefSystem))

        init {
            // Runs after the base initializers and replaces the base label. When no transformer
            // was loaded (type -1 or 4326), projection is null and the label becomes the unknown
            // string rather than WGS84.
            label = projection?.getDisplayName(ctx, projType) ?: ctx.getString(R.string.unknown)
        }

        override fun formatLatLon(lat: Double, lon: Double, sep: String): String {
            // Any exception from project(), including one from the transformer, comes back as
            // message text.
            return try {
                project(lat, lon)
                // Prints projectedY first, i.e. transform output index 0; for an unprojected type
                // this means longitude, then latitude.
                StringBuilder().append(decimalFormat.format(projectedY)).append(sep).append(decimalFormat.format(projectedX)).toString()
            } catch (e: Exception) {
                e.getMessageOrDefault()
            }
        }

        override fun getCoordinateUnit(ctx: Context) = label
    }
}
