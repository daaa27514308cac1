/*
 * Builds tile addresses from a base path, zoom level, tile coordinates and file extension.
 */
package app.geo

abstract class TileSource(localBasePath: String, imgFileExt: String) : TileUrlProvider {
    private val fileExtension: String
    private val basePath: String

    init {
        fileExtension = imgFileExt

        // Adds a missing trailing slash, so base tiles, zoom 3, x 4, y 5 and .png give
        // tiles/3/4/5.png.
        basePath = if (!localBasePath.endsWith("/")) "$localBasePath/" else localBasePath
    }

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String {
        return basePath + zoomLevel + "/" + tx + "/" + ty + fileExtension
    }

    class SimpleTileSource(localBasePath: String, imgFileExt: String?) : TileSource(localBasePath, imgFileExt ?: "")
}
