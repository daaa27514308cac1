/*
 * Converts coordinates between WGS84 longitude/latitude and a fixed table of coordinate systems
 * keyed by integer type, and answers queries about those systems from their proj4 strings.
 * getProj4Def is the single source of definitions. The datum, unit and projection-name queries
 * parse those strings, while transform builds proj4j transforms from them. Transforms can be
 * cached in coordCache, under the type for forward and the negated type for inverse. Types 4267
 * and 27700 bypass proj4j and go to nativeTransform, which throws in this class and is open for a
 * subclass to replace.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.AppLog
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

/**
 * Coordinate transformer.
 */
open class ProjTransformer protected constructor() {

    /**
     * Keyed by type for WGS84-to-type transforms and by negated type for the reverse; this class
     * only ever adds entries.
     */
    private val coordCache = HashMap<Int, CoordinateTransform>()
    /**
     * Scratch points reused by every transform call; results are copied into the caller's array
     * before it returns.
     */
    private val srcPoint = ProjCoordinate()
    private val dstPoint = ProjCoordinate()

    companion object {

        // With the constructor protected, this lazily created instance or a subclass is the way to
        // obtain a transformer.
        val instance: ProjTransformer by lazy {
            ProjTransformer()
        }

        private val coordTransFactory = CoordinateTransformFactory()

        private val crsFactory = CRSFactory()

        // Pure membership test on the listed codes, independent of the proj4 table below.
        fun isWebMercator(crsType: Int) = (crsType == 900913 ||
                crsType == 3857 ||
                crsType == 3785 ||
                crsType == 54004 ||
                crsType == 41001 ||
                crsType == 102113)

    }

    private fun createTransform(pType: Int, spec: String, register: Boolean, inverse: Boolean): CoordinateTransform? {
        try {
            // WGS84 long/lat is always one end of the transform: forward goes from it to the spec,
            // inverse from the spec back to it.
            val wgsCrs = crsFactory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84") // this is reference crs
            val specCrs = createCrs(spec)
            val coordTransform = if (inverse) coordTransFactory.createTransform(specCrs, wgsCrs) else coordTransFactory.createTransform(wgsCrs, specCrs)
            // Stored only when register is set, under pType, which getTransform passes as the
            // already negated cache key.
            if (register)
                coordCache.put(pType, coordTransform)
            return coordTransform
        } catch (e: Exception) {
            // Any parsing or creation failure is logged and becomes a null return rather than an
            // exception.
            AppLog.logErrorTag(e)
        }
        return null
    }

    private fun createCrs(crsSpec: String): CoordinateReferenceSystem {
        // A spec without '+' or '=' is passed to crsFactory.createFromName as a name. Anything else
        // is parsed as proj4 parameters under the name "Anon".
        return if (crsSpec.indexOf("+") < 0 && crsSpec.indexOf("=") < 0) {
            crsFactory.createFromName(crsSpec)
        } else {
            crsFactory.createFromParameters("Anon", crsSpec)
        }
    }

    private fun getTransform(pType: Int, inverse: Boolean): CoordinateTransform? {
        // inverse transforms are cached under the negated type
        val cacheKey = if (inverse) pType.unaryMinus() else pType
        if (coordCache.containsKey(cacheKey))
            return coordCache[cacheKey]

        val spec = getProj4Def(pType)
        // Creates the transform and registers it under cacheKey, the negated key for inverse, so the
        // next lookup in that direction hits the cache.
        return if (spec != null) createTransform(cacheKey, spec, true, inverse) else null
    }

    /**
     * Maps the three datum codes produced by parseDatumType to names; any other value gives null.
     */
    private fun getDatumName2(datumType: Int): String? {
        return when (datumType) {
            84 -> "WGS84"
            83 -> "NAD83"
            27 -> "NAD27"
            else -> null
        }
    }

    private fun getUnits(proj4String: String?): String? {
        return extractParam(proj4String, "+units=")
    }

    /**
     * Returns the text after key up to the next blank or the end of the string, so '+proj=merc
     * +units=m' with '+units=' gives 'm'. A null string or key, or no match, gives null.
     */
    private fun extractParam(proj4: String?, key: String?): String? {
        if (proj4 == null || key == null)
            return null
        var pos1 = proj4.indexOf(key)
        if (pos1 == -1) return null
        pos1 += key.length
        var pos2 = proj4.indexOf(' ', pos1)
        if (pos2 == -1) pos2 = proj4.length
        return proj4.substring(pos1, pos2)
    }

    /**
     * The two types whose transforms are routed to nativeTransform instead of proj4j.
     */
    private fun isNativeProjection(pType: Int): Boolean {
        return pType == 4267 || pType == 27700
    }

    /**
     * Tries to find out the datum type.
     *
     * @param pType The projection type (= EPSG code)
     * @return 27 = NAD27, 83 = NAD83, 84 = WGS84 or 0 otherwise.
     */
    fun getDatumType(pType: Int): Int {
        val proj4 = getProj4Def(pType) ?: return 0
        return parseDatumType(proj4)
    }

    fun parseDatumType(proj4String: String): Int {
        val datumKey = "+datum="
        var pos1 = proj4String.indexOf(datumKey)
        if (pos1 == -1) return 0
        // The blank search starts just past the '+' and the key holds no blank, so pos2 ends the
        // datum value. For example, '+datum=NAD83 +units=m' yields 'NAD83' and so 83.
        var pos2 = proj4String.indexOf(' ', pos1 + 1) // look for next blank
        pos1 += datumKey.length
        val datumToken = if (pos2 == -1) proj4String.substring(pos1) else proj4String.substring(pos1, pos2)
        val lc = datumToken.trim()

        return when {
            "wgs84".equals(lc, true) -> 84
            "nad27".equals(lc, true) -> 27
            "nad83".equals(lc, true) -> 83
            else -> 0
        }
    }

    fun getDatumName(pType: Int): String? {
        // The type is first tried as a datum code itself (84, 83, 27), then its proj4 string is
        // parsed. For 4267 the first lookup fails, its definition has +datum=NAD27, and the result
        // is 'NAD27'. A definition without +datum gives null.
        return getDatumName2(pType) ?: getDatumName2(getDatumType(pType))
    }

    fun toCodeString(pType: Int): String? {
        return when (pType) {
            // This type has no code string; every other value is printed as its number.
            100000 -> null
            else -> pType.toString()
        }
    }

    /**
     * Creates a name for the given CRS (EPSG) tag.
     */
    fun getDisplayName(ctx: Context, proj: Int): String {
        // Unlisted types fall back to the unknown string resource; a few entries return fixed text
        // instead of resources.
        return when (proj) {
            2180 -> ctx.getString(R.string.pt_epsg2180)
            2193 -> ctx.getString(R.string.pt_epsg2193)
            2263 -> ctx.getString(R.string.pt_epsg2263)
            4269 -> "EPSG:4269"
            4267 -> "EPSG:4267"
            4283 -> "EPSG:4283"
            3857 -> "3857"
            3978 -> ctx.getString(R.string.pt_epsg3978)
            3347 -> ctx.getString(R.string.pt_epsg3347)
            3348 -> ctx.getString(R.string.pt_epsg3348)
            3395 -> ctx.getString(R.string.pt_epsg3395)
            3006 -> ctx.getString(R.string.pt_epsg3006)
            4326 -> ctx.getString(R.string.pt_epsg4326)
            25830 -> ctx.getString(R.string.pt_epsg25830)
            25831 -> ctx.getString(R.string.pt_epsg25831)
            25832 -> ctx.getString(R.string.pt_epsg25832)
            25833 -> ctx.getString(R.string.pt_epsg25833)
            100000 -> ctx.getString(R.string.pt_us_cconic)
            32118 -> ctx.getString(R.string.pt_epsg32118)
            27700 -> "OS National Grid Reference"
            28992 -> "Amersfoort / RD New"
            else -> ctx.getString(R.string.unknown)
        }
    }

    /**
     * @param pType CRS (EPSG) tag for identification of the coordinate system.
     * @return A proj4 definition (if available).
     */
    fun getProj4Def(pType: Int): String? {
        // Only types listed here can be transformed or queried for datum, units or projection
        // name; 25833 and 3006 share one definition.
        return when (pType) {
            4326 -> "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs"
            3857 -> "+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +wktext  +no_defs"
            3395 -> "+proj=merc +lon_0=0 +k=1 +x_0=0 +y_0=0 +datum=WGS84 +units=m +no_defs"
            25830 -> "+proj=utm +zone=30 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25831 -> "+proj=utm +zone=31 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25832 -> "+proj=utm +zone=32 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            25833, 3006 -> "+proj=utm +zone=33 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            32118 -> "+proj=lcc +lat_1=41.03333333333333 +lat_2=40.66666666666666 +lat_0=40.16666666666666 +lon_0=-74 +x_0=300000 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs"
            2263 -> "+proj=lcc +lat_1=41.03333333333333 +lat_2=40.66666666666666 +lat_0=40.16666666666666 +lon_0=-74 +x_0=300000.0000000001 +y_0=0 +ellps=GRS80 +datum=NAD83 +to_meter=0.3048006096012192 +no_defs"
            100000 -> "+proj=lcc +lat_1=20 +lat_2=60 +lat_0=40 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs" // USA
            4267 -> "+proj=longlat +datum=NAD27 +no_defs"
            27700 -> "+proj=tmerc +lat_0=49 +lon_0=-2 +k=0.9996012717 +x_0=400000 +y_0=-100000 +datum=OSGB36 +units=m +no_defs"
            2180 -> "+proj=tmerc +lat_0=0 +lon_0=19 +k=0.9993 +x_0=500000 +y_0=-5300000 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            2193 -> "+proj=tmerc +lat_0=0 +lon_0=173 +k=0.9996 +x_0=1600000 +y_0=10000000 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            4269 -> "+proj=longlat +datum=NAD83 +no_defs"
            4283 -> "+proj=longlat +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +no_defs"
            3347 -> "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=63.390675 +lon_0=-91.86666666666666 +x_0=6200000 +y_0=3000000 +ellps=GRS80 +datum=NAD83 +units=m +no_defs"
            3348 -> "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=63.390675 +lon_0=-91.86666666666666 +x_0=6200000 +y_0=3000000 +ellps=GRS80 +units=m +no_defs"
            3978 -> "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=49 +lon_0=-95 +x_0=0 +y_0=0 +datum=NAD83 +units=m +no_defs"
            28992 -> "+proj=sterea +lat_0=52.15616055555555 +lon_0=5.38763888888889 +k=0.9999079 +x_0=155000 +y_0=463000 +ellps=bessel +towgs84=565.417,50.3319,465.552,-0.398957,0.343988,-1.8774,4.0725 +units=m +no_defs"
            4647 -> "+proj=tmerc +lat_0=0 +lon_0=9 +k=0.9996 +x_0=32500000 +y_0=0 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs"
            else -> null
        }
    }

    fun getProjName(proj4String: String?): String? {
        return extractParam(proj4String, "+proj=")
    }

    fun getUnitsForCrs(pType: Int): String? {
        // Reads '+units=' from the definition, giving 'm' for 3857; 2263 has +to_meter but no
        // +units and so gives null.
        return getUnits(getProj4Def(pType))
    }

    fun preload(pType: Int) {
        // Builds and caches the forward transform ahead of use, so later cached transform calls
        // skip creating it.
        getTransform(pType, false)
    }

    fun isGeographic(pType: Int): Boolean {
        // An unlisted type throws here rather than returning false.
        val p = getProj4Def(pType) ?: throw IllegalArgumentException("illegal pType!")
        // Every listed definition starts with +proj=, so a name is found; 4326 yields 'longlat'
        // and therefore true.
        val projName = getProjName(p.trim())!!
        return "longlat".equals(projName, true) || "latlon".equals(projName, true)
    }

    /**
     * Transformer using the current proj4 definitions.
     * @param pType The desired projection type.
     * @param x Source coordinate x value. To transform coordinates the correct order is mandatory!
     * @param y Source coordinate y value.
     * @param reuse An array with 2 elements.
     * @param inverse transform inverse? (default=false)
     * @param useCache use coordinate systems cache? default = false
     */
    fun transform(pType: Int, x: Double, y: Double, reuse: DoubleArray, inverse: Boolean = false, useCache: Boolean = false) {
        // Native types never touch proj4j or the cache. The pair of definitions is swapped for
        // inverse, with 4326 as the other end.
        if (isNativeProjection(pType)) {
            val fromProj4 = if (inverse) getProj4Def(pType) else getProj4Def(4326)
            val toProj4 = if (inverse) getProj4Def(4326) else getProj4Def(pType)
            nativeTransform(fromProj4, toProj4, x, y, reuse)
        } else {
            // With useCache the transform is read from, or stored into, coordCache. Without it a
            // new transform is built on every call, and an unlisted type throws
            // IllegalStateException.
            val coordTrans: CoordinateTransform? = when (useCache) {
                true -> {
                    getTransform(pType, inverse)
                }
                else -> {
                    val spec = getProj4Def(pType) ?: throw IllegalStateException("No proj4 definition found for $pType")
                    createTransform(pType, spec, false, inverse)
                }
            }
            srcPoint.x = x
            srcPoint.y = y
            coordTrans!!.transform(srcPoint, dstPoint)
            reuse[0] = dstPoint.x
            reuse[1] = dstPoint.y
        }
    }

    /**
     * Reached only from transform for 4267 and 27700; this class has no native implementation and
     * throws for them.
     */
    protected open fun nativeTransform(fromProj4: String?, toProj4: String?, x: Double, y: Double, reuse: DoubleArray) {
        throw IllegalStateException("native lib proj calls not available!")
    }
}
