/*
 * Turns a scheme name into a matching TileSource, passing the base URL and optional suffix
 * unchanged to its constructor.
 */
package com.miberen.mapapp

/**
 * Factory to create `TileSource` instances.
 */
object TileSourceFactory {

    fun createTileSource(type: String, baseURL: String, urlSuffix: String? = null): TileSource {
        // Matching is exact and case-sensitive, so "OSM" or any unlisted name throws
        // IllegalArgumentException.
        return when(type) {
            "google" -> BaseTileSource.GoogleTileSource(baseURL, urlSuffix)
            "osm" -> BaseTileSource.OsmTileSource(baseURL, urlSuffix)
            "tms" -> BaseTileSource.TmsTileSource(baseURL, urlSuffix)
            "zyx" -> BaseTileSource.ZyxTileSource(baseURL, urlSuffix)
            "bing" -> BaseTileSource.BingTileSource(baseURL, urlSuffix, false)
            else -> throw IllegalArgumentException("unknown url scheme: $type")
        }
    }
}
