/*
 * Maps lon/lat linearly onto a square grid of tileSize shl zoom pixels per axis, with x running
 * from lon -180 to 180 and y from lat 90 at the top to -90 at the bottom. Projection meters are
 * plain degrees, so the meter conversions copy values through. Tile-to-coordinate calls go through
 * pixels: BaseProjection.tileToPixel fills the shared scratch point, then pixelToLonLat reads it.
 */
package projection

import app.track.BoundingBox
import app.track.DoublePoint
import app.track.FloatPoint
import app.track.LongPoint
import app.track.SrsBounds

/**
 * Common projection for geographic coordinates (lon/lat).
 */
class GeographicProjection : BaseProjection() {

    /**
     * Shared across calls; tileToLonLat locks on it so concurrent calls cannot overwrite each
     * other's pixel values.
     */
    private val scratch = FloatPoint()

    override val bounds: SrsBounds = defaultBounds

    private val _epsg: Int = 4326

    override val epsg: Int
        get() = _epsg

    companion object {
        private val defaultBounds = SrsBounds(-180.0, -90.0, 180.0, 90.0, 4326)
                .also {
                    it.bbox = BoundingBox(85.0, 180.0, -85.0, -180.0)
                }
    }

    override fun longLatToPixel(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: FloatPoint, keepInBounds: Boolean): FloatPoint {
        // Example: tileSize 256, zoom 1 gives mapSize 512, so lon 0 maps to x 256 and lat 0 to y
        // 512 - 256 = 256.
        val mapSize = (tileSize.toLong() shl zoom).toDouble()
        reuse.x = ((lon + 180) / 360 * mapSize).toFloat()
        reuse.y = (mapSize - ((lat + 90) / 180 * mapSize)).toFloat()
        return reuse
    }

    /**
     * Meters equal degrees here, so the input is returned unchanged.
     */
    override fun longLatToMeters(lon: Double, lat: Double, reuse: DoublePoint): DoublePoint {
        reuse.x = lon
        reuse.y = lat
        return reuse
    }

    override fun tileToLonLat(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        synchronized(scratch) {
            tileToPixel(tileX, tileY, tileSize, scratch)
            pixelToLonLat(scratch.x, scratch.y, zoom, tileSize, reuse)
        }

        return reuse
    }

    override fun clone(): Projection = GeographicProjection()

    override fun metersToLonLat(cx: Double, cy: Double, reuse: DoublePoint, keepInBounds: Boolean): DoublePoint {
        reuse.x = cx
        reuse.y = cy
        return reuse
    }

    override fun targetCoordToTile(cx: Double, cy: Double, zoom: Int, tileSize: Int, reuse: LongPoint, keepInBounds: Boolean): LongPoint =
            // Convert to tile coordinates
           longLatToTile(cx, cy, zoom, tileSize, reuse, keepInBounds)

    /**
     * Returns lon/lat, which are this projection's meters.
     */
    override fun tileToMeters(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint =
        tileToLonLat(tileX, tileY, zoom, tileSize, reuse)

    override fun pixelToMeters(px: Float, py: Float, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        val mapSize = (tileSize.toLong() shl zoom).toDouble()
        reuse.x = (px * (360.0 / mapSize)) - 180.0
        reuse.y = 90.0 - (py / mapSize) * 180.0
        return reuse
    }

    override fun longLatToTile(
        lon: Double,
        lat: Double,
        zoom: Int,
        tileSize: Int,
        reuse: LongPoint,
        keepInBounds: Boolean
    ): LongPoint {
        // Counts tiles directly without using tileSize, and toLong() truncates toward zero.
        // Example: zoom 1 gives n = 2; lon 90 gives 1.5, so tile x is 1; lat 45 gives 2 - 1.5 =
        // 0.5, so tile y is 0.
        val n = 1L shl zoom
        reuse.x = (((lon + 180) / 360) * n).toLong()
        reuse.y = (n - (((lat + 90) / 180) * n)).toLong()
        return reuse
    }

    override fun pixelToLonLat(px: Float, py: Float, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        // Inverse of longLatToPixel: with div 512, px 256 gives lon 0 and py 0 gives lat 90.
        val div: Float = (tileSize.toLong() shl zoom).toFloat()
        reuse.x = ((px / div) - 0.5) * 360
        reuse.y = -((py / div) - 0.5) * 180
        return reuse
    }

    // 4.007501668557849E7: circumference of the equator in meters
    override fun getMetersPerPixel(lon: Double, lat: Double, zoomLevel: Int, baseScale: Float, tileSize: Int): Double =
        Math.cos(lat * (Math.PI / 180.0)) * 4.007501668557849E7 / ((tileSize.toLong() shl zoomLevel) * baseScale)
}
