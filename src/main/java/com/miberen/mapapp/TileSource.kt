package com.miberen.mapapp

/**
 * Tiles are addressed by x, y and zoom level z; layerName must be unique among layers.
 */
interface TileSource {
    /**
     * Get the min zoom level.
     */
    val minZoom: Int

    /**
     * Get the unique layer name.
     */
    val layerName: String

    /**
     * Get the attribution information.
     */
    val attribution: String?

    /**
     * Get the description (might include the attribution).
     */
    val description: String

    /**
     * Create a url for a MapTile.
     */
    fun getTileUrl(tx: Long, ty: Long, z: Int): String
}
