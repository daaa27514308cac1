/*
 * Builds tile image URLs from a tile column, row and zoom for several tile naming schemes. The
 * base class keeps the base URL and an optional suffix and exposes them through `layerName` and
 * `attribution`. Each nested source overrides `getTileUrl` to arrange the coordinates in its own
 * order around those two strings. The TMS source flips the row and hands the work to an OSM
 * source. The Bing source encodes the coordinates as a quadkey and can add a market parameter
 * taken from the default locale. Only the OSM source adds a trailing slash to the base URL; the
 * other sources use it exactly as given.
 */
package com.miberen.mapapp

import java.util.Locale
import kotlin.math.pow

/**
 * Base implementation for tile source.
 */
abstract class BaseTileSource protected constructor(
    private val baseUrl: String,
    private val urlSuffix: String?
) : TileSource {

    /**
     * The minimum zoom is 0 for every source except Bing, which overrides `minZoom` with 1.
     */
    private val zoomLevel = 0

    override val minZoom: Int
        get() = zoomLevel

    /**
     * Returns the base URL, and the subclasses start every tile URL with this value.
     */
    override val layerName: String
        get() = baseUrl

    /**
     * Returns the URL suffix, which the subclasses append unchanged to the end of the URL when it
     * is not null.
     */
    override val attribution: String?
        get() = urlSuffix

    /**
     * Tile source using the OSM tile naming convention.
     */
    class OsmTileSource(baseUrl: String, urlSuffix: String?) : BaseTileSource(addTrailingSlash(baseUrl), urlSuffix) {

        private val sourceName = "osm"

        override val description: String
            get() = sourceName

        /**
         * The base URL already ends with a slash, so for a base of "tiles", z=3, tx=5 and ty=2
         * this gives "tiles/3/5/2", followed by the suffix if there is one.
         */
        override fun getTileUrl(tx: Long, ty: Long, z: Int): String {
            val sb = StringBuilder(layerName)
            sb.append(z)
                .append("/")
                .append(tx)
                .append("/")
                .append(ty)

            if (attribution != null) {
                sb.append(attribution)
            }

            return sb.toString()
        }
    }

    /**
     * Tile source using the TMS tile naming convention.
     */
    class TmsTileSource(baseUrl: String, urlSuffix: String?) : BaseTileSource(baseUrl, urlSuffix) {

        /**
         * The delegate builds the string, so a TMS URL gets the same trailing slash and suffix
         * handling as an OSM URL.
         */
        private val osmDelegate = OsmTileSource(baseUrl, urlSuffix)

        private val sourceName = "tms"

        override val description: String
            get() = sourceName

        override fun getTileUrl(tx: Long, ty: Long, z: Int): String {
            // TMS counts rows from the bottom, so the row becomes 2^z - ty - 1. For z=2, ty=0
            // gives 3 and ty=3 gives 0. The value is computed as a double and then truncated to a
            // Long.
            val inversedY = (2.0.pow(z.toDouble()) - ty - 1).toLong()
            return osmDelegate.getTileUrl(tx, inversedY, z)
        }
    }

    /**
     * Tile source using "zyx naming".
     */
    class ZyxTileSource(baseUrl: String, urlSuffix: String?) : BaseTileSource(baseUrl, urlSuffix) {

        private val sourceName = "zyx"

        override val description: String
            get() = sourceName

        /**
         * The row comes before the column, so z=3, tx=5 and ty=2 append "3/2/5". The base URL is
         * not given a slash here, so it must supply its own separator.
         */
        override fun getTileUrl(tx: Long, ty: Long, z: Int): String {
            val sb = StringBuilder(layerName)
            sb.append(z)
                .append("/")
                .append(ty)
                .append("/")
                .append(tx)

            if (attribution != null) {
                sb.append(attribution)
            }

            return sb.toString()
        }
    }

    /**
     * A tile source that follows the "google" naming.
     */
    class GoogleTileSource(baseUrl: String, urlSuffix: String?) : BaseTileSource(baseUrl, urlSuffix) {

        private val sourceName = "google"

        override val description: String
            get() = sourceName

        /**
         * No separator goes in before "x=", so the base URL ends directly in front of it. For
         * tx=5, ty=2 and z=3 the text "x=5&y=2&z=3" is appended.
         */
        override fun getTileUrl(tx: Long, ty: Long, z: Int): String {
            val sb = StringBuilder()
            sb.append(layerName)
                .append("x=$tx")
                .append("&y=$ty")
                .append("&z=$z")

            if (attribution != null) {
                sb.append(attribution)
            }

            return sb.toString()
        }
    }

    /**
     * A tile source for the Bing Map Source.
     */
    class BingTileSource(baseUrl: String, urlSuffix: String?, appendLangAttr: Boolean) : BaseTileSource(baseUrl, urlSuffix) {

        /**
         * The URL suffix comes first. When `appendLangAttr` is set, "mkt=language-country" is
         * added after "?" if there is no suffix, or after "&" if there is. For example, a null
         * suffix with locale en_US gives "?mkt=en-US". An empty result becomes null, so nothing is
         * appended.
         */
        private val localizedSuffix: String? = StringBuilder().apply {
            if (urlSuffix != null) {
                append(urlSuffix)
            }

            if (appendLangAttr) {
                val locale = Locale.getDefault()
                append(if (urlSuffix == null) "?" else "&")
                append("mkt=").append(locale.language)
                append("-").append(locale.country)
            }
        }.toString().takeIf { it.isNotEmpty() }

        /**
         * A quadkey at zoom 0 would be an empty string, so Bing tiles start at zoom 1.
         */
        private val minZoomLevel = 1

        private val sourceName = "bing"

        override val minZoom: Int
            get() = minZoomLevel

        override val description: String
            get() = sourceName

        /**
         * Works from the highest bit down to the lowest. Each digit is '0', plus 1 if the x bit is
         * set, plus 2 if the y bit is set. For tx=3 (011), ty=5 (101) and level 3 this gives
         * "213". A level of 0 gives an empty string.
         */
        private fun toQuadKey(tileX: Long, tileY: Long, levelOfDetail: Int): String {
            val quadKey = StringBuilder()
            for (i in levelOfDetail downTo 1) {
                var digit = '0'
                val mask = 1L shl (i - 1)
                if (tileX and mask != 0L) {
                    digit++
                }
                if (tileY and mask != 0L) {
                    digit++
                    digit++
                }
                quadKey.append(digit)
            }
            return quadKey.toString()
        }

        /**
         * `localizedSuffix` already contains the original suffix, so the suffix is not appended a
         * second time here.
         */
        override fun getTileUrl(tx: Long, ty: Long, z: Int): String {
            val quadKey = toQuadKey(tx, ty, z)

            val sb = StringBuilder()
            sb.append(layerName)
                .append(quadKey)

            if (localizedSuffix != null) {
                sb.append(localizedSuffix)
            }

            return sb.toString()
        }
    }

    companion object {
        /**
         * Used only by the `OsmTileSource` constructor.
         */
        private fun addTrailingSlash(baseURL: String): String {
            return if (baseURL.endsWith("/")) baseURL else "$baseURL/"
        }
    }
}
