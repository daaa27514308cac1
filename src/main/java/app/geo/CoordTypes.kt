/*
 * Builds the coordinate display choices and turns a chosen one into formatted text. The
 * constructor fills five built-in types, adds a Proj4 type for each EPSG code reported by the app
 * specifics, and adds at most one plugin type, whose provider is kept in a map. Preference values
 * are mapped to a type by typeFromPrefs. formatCoord tries a built-in formatter first and falls
 * back to the plugin provider.
 */
package app.geo

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AppUtils
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.ProjTransformer
import com.miberen.mapapp.R
import plugin.CoordFormatProvider
import plugin.MatchingCriteriaBuilder
import provider.MatchingCriteria

class CoordTypes(activity: Activity) {

    /**
     * findType searches only this list, so it never returns Proj4 or plugin types.
     */
    val types: List<CoordType>

    val extraTypes: ArrayList<CoordType>

    private val projRegistry: ProjTransformer

    /**
     * Keys are matched by CoordType equality, which ignores the label, so any non-lat/lon Plugin
     * type with code -1 finds the stored provider.
     */
    private val pluginTypes: HashMap<CoordType, CoordFormatProvider>

    init {
        types = listOf(
            CoordType(CoordType.CoordFormat.LatLon, activity.applicationContext.getString(R.string.coords_latlon), true),
            CoordType(CoordType.CoordFormat.LatLonDegMin, "DDD MMM.MM", true),
            CoordType(CoordType.CoordFormat.LatLonDegMinSec, activity.applicationContext.getString(R.string.coords_latlon_dms), true),
            CoordType(CoordType.CoordFormat.UTM, "UTM (WGS84)", false),
            CoordType(CoordType.CoordFormat.MGRS, "MGRS/USNG (WGS84)", false)
        )
        extraTypes = ArrayList()
        pluginTypes = HashMap()

        val appCtx = activity.applicationContext
        val spec = MapAppSpecificsLoader.getSpecifics(appCtx)
        // projRegistry must be assigned before the loop below, because describeProj4 reads it to
        // build each Proj4 label.
        projRegistry = spec.getDataStore(appCtx)

        val epsgCodes = spec.getEpsgCodes()
        if (epsgCodes != null) {

            for (srid in epsgCodes) {
                val description = describeProj4(appCtx, srid)
                val type = CoordType(CoordType.CoordFormat.Proj4, description, false, srid)
                extraTypes.add(type)
            }
        }

        val tileCache = spec.getTileCache(appCtx)
        val criteria = MatchingCriteriaBuilder().preference(MatchingCriteria.Preference2.MUST).type(MatchingCriteria.Preference2.MUST)
        // The enabled flag of the lookup criteria follows the license check.
        criteria.setEnabled(AppUtils.isLicensed(activity.application))
        val coordFormats = tileCache.findProvider(criteria)
        if (null != coordFormats) {
            // The plugin type is added when the provider is not ready, or when it is ready and the
            // device is online. A provider that is ready while offline is left out.
            if (!coordFormats.isReady || coordFormats.isReady && NetworkUtils.isOnline(appCtx)) {
                val type = CoordType(CoordType.CoordFormat.Plugin, coordFormats.getLabel(appCtx), false)
                extraTypes.add(type)
                pluginTypes[type] = coordFormats
            }
        }
    }

    private fun createFormatter(ctx: Context, coordType: CoordType, refSystem: CoordType?): CoordinateFormatter? {
        var formatter: CoordinateFormatter? = null
        var epsgCode: String? = null

        // The reference system becomes an EPSG string. When there is no reference system, or it
        // has no EPSG mapping, "epsg:4326" is used. formatCoord always passes null, so that
        // default always applies there.
        if (null != refSystem) epsgCode = AppUtils.projToEpsg(refSystem.proj4Type)
        if (null == epsgCode) epsgCode = "epsg:4326"

        // MGRS and UTM ignore the reference system. Generic and Plugin fall through and yield
        // null, which formatCoord takes as the cue to look in the plugin map.
        when (coordType.type) {
            CoordType.CoordFormat.LatLon -> {
                formatter = CoordFormatFactory.DecimalDegreesFormatter(ctx, epsgCode)
            }
            CoordType.CoordFormat.LatLonDegMin -> {
                formatter = CoordFormatFactory.DegMinFormatter(ctx, epsgCode)
            }
            CoordType.CoordFormat.LatLonDegMinSec -> formatter = CoordFormatFactory.DegMinSecFormatter(ctx, epsgCode)
            CoordType.CoordFormat.MGRS -> formatter = CoordFormatFactory.MgrsFormatter()
            CoordType.CoordFormat.UTM -> formatter = CoordFormatFactory.UtmFormatter()
            CoordType.CoordFormat.Proj4 -> formatter = CoordFormatFactory.GenericProjFormatter(ctx, coordType.proj4Type)
            else -> {}
        }
        return formatter
    }


    private fun readPrefType(ctx: Context, prefs: SharedPreferences): CoordType? {
        // getString is nullable to Kotlin, so the Elvis keeps a non-null value to pass to
        // typeFromPrefs.
        val prefValFormat = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: "pref_def_coords_latlon"
        val prefRefSystem = prefs.getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326"
        return typeFromPrefs(ctx, prefValFormat, prefRefSystem)
    }


    private fun typeFromPrefs(ctx: Context, prefValFormat: String, prefRefSystem: String): CoordType? {
        // UTM, NZTM and MGRS are chosen whatever the reference says. NZTM is a new unlabelled
        // Proj4 type with code 2193, not an entry from the lists.
        when (prefValFormat) {
            "pref_def_coords_utm" -> return findType(CoordType.CoordFormat.UTM)
            "pref_def_coords_nztm" -> return CoordType(CoordType.CoordFormat.Proj4, "", false, 2193)
            "pref_def_coords_mgrs" -> return findType(CoordType.CoordFormat.MGRS)
        }
        // Lat/lon formats map to built-in types only with reference "epsg:4326". For example,
        // "pref_def_coords_latlon.dm" with any other reference skips this block and becomes a
        // Proj4 type for that reference, if it has a code.
        if ("epsg:4326" == prefRefSystem) {
            when (prefValFormat) {
                "pref_def_coords_latlon" -> return findType(CoordType.CoordFormat.LatLon)
                "pref_def_coords_latlon.dm" -> return findType(CoordType.CoordFormat.LatLonDegMin)
                "pref_def_coords_latlon.dms" -> return findType(CoordType.CoordFormat.LatLonDegMinSec)
            }
        }

        val dataStore = MapAppSpecificsLoader.getSpecifics(ctx).getDataStore(ctx)
        val proj4Type = AppUtils.epsgToProj(prefRefSystem)
        // -1 means the reference has no mapping, so null is returned. Otherwise the new type is
        // geographic exactly when the data store reports it so.
        if (proj4Type != -1) {
            return CoordType(CoordType.CoordFormat.Proj4, "", dataStore.isGeographic(proj4Type), proj4Type)
        }
        return null

    }

    /**
     * Finds the basic coord type (LatLon, LatLonDegMin, etc) using the type given.
     *
     * @param type The coord format to look up.
     * @return coord type or `null` if none found.
     */
    fun findType(type: CoordType.CoordFormat): CoordType? {
        for (ct in types) {
            if (ct.type == type) {
                return ct
            }
        }
        return null
    }

    /**
     * Get the value of the default coordinate format type from the preferences (See settings).
     */
    fun getDefaultType(ctx: Context): CoordType? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        return readPrefType(ctx, prefs)
    }

    /**
     * Returns the display name and the datum name of the given application specific type.
     *
     *
     * If there is no datum defined the returned value will only contain the display name. If the
     * datum was found then the display name will be suffixed with the datum name in parentheses.
     */
    fun describeProj4(ctx: Context, appSpecificType: Int): String {
        // A datum type of 0 means none, so only the display name is returned. Otherwise a name "A"
        // with datum name "B" becomes "A (B)".
        val sb = StringBuilder(projRegistry.getDisplayName(ctx, appSpecificType))

        val datum = projRegistry.getDatumType(appSpecificType)
        if (datum != 0) {
            sb.append(" (")
            sb.append(projRegistry.getDatumName(datum))
            sb.append(")")
        }

        return sb.toString()
    }

    fun formatCoord(ctx: Context, coordType: CoordType, lat: Double, lon: Double): String {

        // Built-in formatters take priority. The plugin map is consulted only when createFormatter
        // returns null, and a missing provider or a null result gives the unknown-type text.
        val formatter = createFormatter(ctx, coordType, null)
        if (null != formatter) {
            return formatter.formatLatLon(lat, lon)
        } else if (pluginTypes.containsKey(coordType)) {
            val cp = pluginTypes[coordType]
            var res = cp?.format(lat, lon)
            if (null != res) {
                return res
            }
            return ctx.getString(R.string.unknown_type)
        }
        return ctx.getString(R.string.unknown_type)
    }
}
