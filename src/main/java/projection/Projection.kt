package projection

import app.track.DoublePoint
import app.track.FloatPoint
import app.track.LongPoint
import app.track.SrsBounds

/**
 * Defines the interface of replaceable projection.
 */
interface Projection {
    /**
     * Convert geographic coordinates into pixel coordinates of the map matrix.
     *
     * @param lon longitude.
     * @param lat latitude.
     * @param keepInBounds if set to 'true' (default is 'true') the coordinates will be clipped into max/min bounds
     */
    fun longLatToPixel(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: FloatPoint, keepInBounds: Boolean = true): FloatPoint

    /**
     * Convert geographic coordinates into the coordinates (meter) of the projection.
     *
     * @param lon longitude.
     * @param lat latitude.
     */
    fun longLatToMeters(lon: Double, lat: Double, reuse: DoublePoint): DoublePoint

    /**
     * Convert a tile number into geographic coordinates.
     *
     * @param reuse a point to store the result (allow for optimization)
     * @return returns the converted point coordinates
     */
    fun tileToLonLat(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint

    /**
     * Returns a clone of this instance
     */
    fun clone(): Projection

    /**
     * Extent of the projection in its own units: meters for the Web Mercator bounds, degrees for
     * the geographic ones. Each implementation also exposes a bbox with the lon/lat limits.
     * Proj4Projection derives that bbox from the transformed corners when it is absent.
     */
    val bounds: SrsBounds

    /**
     * EPSG code of the target system, such as 3857 or 4326. A request for 900913 yields a
     * projection that reports 3857, so compare this value rather than the code that was asked for.
     */
    val epsg: Int

    /**
     * Return the (lon,lat) point at a given coordinate of the map projection.
     *
     * @param keepInBounds if set to 'true' the coordinates will be kept within the max/min bounds
     * @param cx x position (meter) on the map matrix.
     * @param cy y position (meter) on the map matrix.
     */
    fun metersToLonLat(cx: Double, cy: Double, reuse: DoublePoint, keepInBounds: Boolean): DoublePoint

    /**
     * Return the tile coordinates (tile number) for given pixel coordinates of the map matrix.
     *
     * @param px pixel x position on the map matrix.
     * @param py pixel y position on the map matrix.
     * @param reuse a point to store the result (allow for optimization)
     * @param keepInBounds if set to 'true' (default is 'true') the coordinates will be clipped into max/min bounds
     * @return returns the converted point coordinates
     */
    fun pixelToTile(px: Float, py: Float, zoom: Int, tileSize: Int, reuse: LongPoint, keepInBounds: Boolean = true): LongPoint

    /**
     * Return the tile coordinates (tile number) for given (map projection) meter coordinates of the map matrix.
     *
     * @param cx x position (meter) on the map matrix.
     * @param cy y position (meter) on the map matrix.
     * @param keepInBounds if set to 'true' (default is 'true') the coordinates will be clipped into max/min bounds
     */
    fun targetCoordToTile(cx: Double, cy: Double, zoom: Int, tileSize: Int, reuse: LongPoint, keepInBounds: Boolean = true): LongPoint

    /**
     * Convert a tile number into meter coordinates (core dependend).
     *
     * @param reuse a point to store the result (allow for optimization)
     * @return returns the result
     */
    fun tileToMeters(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint

    /**
     * Converts pixel coordinates to meter (core dependend).
     *
     * @param px x position (pixel) on the map matrix.
     * @param py y position (pixel) on the map matrix.
     * @param reuse a point to store the result (allow for optimization)
     * @return returns the converted coordinates.
     */
    fun pixelToMeters(px: Float, py: Float, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint

    /**
     * Tile number containing the given lon/lat at the zoom level. Like the other conversions, it
     * writes into reuse and returns that same object, so copy the result before passing reuse to
     * another call. With keepInBounds, WebMercatorProjection and Proj4Projection clamp each index
     * to 0..2^zoom - 1. GeographicProjection ignores the flag.
     */
    fun longLatToTile(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: LongPoint, keepInBounds: Boolean = true): LongPoint

    /**
     * Converts pixel coordinates to geographic coordinates (EPSG:4326).
     *
     * @param px x position (pixel) on the map matrix.
     * @param py y position (pixel) on the map matrix.
     * @param reuse a point to store the result (allow for optimization)
     * @return returns the converted geographic coordinates.
     */
    fun pixelToLonLat(px: Float, py: Float, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint

    /**
     * Get the meter per pixel resolution at a given zoom level (core dependend).
     *
     * @param lon longitude
     * @param lat latitude
     * @param zoomLevel zoomLevel
     * @param baseScale baseScale (if active)
     * @return returns the meter per pixel resolution.
     */
    fun getMetersPerPixel(lon: Double, lat: Double, zoomLevel: Int, baseScale: Float, tileSize: Int): Double
}
