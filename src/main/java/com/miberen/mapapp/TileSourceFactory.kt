package com.miberen.mapapp

/**
 * Factory to create `TileSource` instances.
 */
object TileSourceFactory {

    fun createTileSource(type: String, baseURL: String, urlSuffix: String? = null): TileSource {
        // The type must match exactly; any other value throws IllegalArgumentException. Bing
        // sources always get false as their third argument.
        return when(type) {
            "google" -> UrlTileSource.GoogleTileSource(baseURL, urlSuffix)
            "osm" -> UrlTileSource.OsmTileSource(baseURL, urlSuffix)
            "tms" -> UrlTileSource.TmsTileSource(baseURL, urlSuffix)
            "zyx" -> UrlTileSource.ZyxTileSource(baseURL, urlSuffix)
            "bing" -> UrlTileSource.BingTileSource(baseURL, urlSuffix, false)
            else -> throw IllegalArgumentException("unknown url scheme: $type")
        }
    }
}
