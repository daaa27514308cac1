package com.miberen.mapapp

/**
 * The feature flags that [FeatureProvider.hasFeatureFlag] checks, one bit each, as the "add map"
 * list ([SettingsFragment]) and the pro checks use them.
 */
object FeatureManager {
    const val FEATURE_TILE_SERVER = 1
    const val FEATURE_RASTER = 2
    const val FEATURE_LOCAL_MAP = 4
    const val FEATURE_WMS = 8
    const val FEATURE_GARMIN = 16
    const val FEATURE_MAPSFORGE = 32
    const val FEATURE_OZI = 64
    const val FEATURE_PRO = 256
    const val FEATURE_RASTER_MAP = 1024
    const val FEATURE_MBTILES = 2048
    const val FEATURE_GEOPDF = 4096
    const val FEATURE_GEOTIFF = 16384
}
