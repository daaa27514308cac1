package app.geo

/**
 * Defines the interface for providing a URL for a tile.
 *
 */
interface TileUrlProvider {

    /**
     * Return the URL to get the map-tile for the given parameters.
     *
     * @param tx The x coordinate of the tile at the given zoom-level.
     * @param ty The y coordinate of the tile at the given zoom-level.
     * @param zoomLevel The zoom-level.
     * @return The URL to get the map-tile as image for the given arguments or `null` if this
     * is not possible.
     */
    fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String?
}
