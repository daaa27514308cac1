package projection

import app.track.BoundingBox
import app.track.DoublePoint
import app.track.FloatPoint
import app.track.LongPoint
import app.track.SrsBounds
import kotlin.math.E
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Spherical Mercator projection
 */
class WebMercatorProjection : BaseProjection() {

    companion object {
        /**
         * Extent in meters, ±originShift on both axes. The bbox limits latitude to ±85 degrees,
         * while metersToLonLat clamps only to ±90.
         */
        val defaultBounds = SrsBounds(-20037508.34, -20037508.34, 20037508.34, 20037508.34, 3857)
                .also {
                    it.bbox = BoundingBox(85.0, 180.0, -85.0, -180.0)
                }
    }

    /**
     * Shared by tileToLonLat, targetCoordToTile and tileToMeters. Each use holds the lock on it,
     * so concurrent conversions on one instance wait for each other.
     */
    private val scratch = FloatPoint()

    override val bounds: SrsBounds = defaultBounds

    private val minX = defaultBounds.lowerX
    private val spanX = defaultBounds.width

    private val maxY = defaultBounds.upperY
    private val spanY = defaultBounds.height

    /**
     * Half of the width/height of the used projection in meters.
     */
    private val originShift = 20037508.34

    /**
     * About 111319.49 meters per degree (20037508.34 / 180).
     */
    private val metersPerDegree = originShift / 180.0     // used to get meters by scaling with degrees

    private val degToRad = Math.PI / 180.0

    private val halfDegToRad = degToRad / 2.0

    private val _epsg: Int = 3857

    override val epsg: Int
        get() = _epsg

    /**
     * Converts WGS84 latitude to pixel y.
     */
    private fun latToPixelY(latitude: Double, zoom: Int, tileSize: Int): Double {
        val sinus = Math.sin(latitude * degToRad)
        // Latitude 0 gives sinus 0 and log(1) = 0, so y is half the map size, and north lies
        // towards 0. At ±90 degrees the log diverges, and this function does not clamp.
        return (0.5 - (Math.log((1.0 + sinus) / (1.0 - sinus)) / (4.0 * Math.PI))) * (tileSize.toLong() shl zoom)
    }

    /**
     * Converts WGS84 longitude to pixel x.
     */
    private fun lonToPixelX(longitude: Double, zoomLevel: Int, tileSize: Int): Double {
        // Map size is tileSize shifted by zoom as a Long: tileSize 256 at zoom 2 gives 1024 px, so
        // lon 0 maps to 512.
        return (longitude + 180) / 360 * (tileSize.toLong() shl zoomLevel)
    }

    /**
     * Convert a pixel x position to WGS84 longitude.
     */
    private fun pixelXToLon(pixelX: Double, zoom: Int, tileSize: Int): Double {
        return 360 * ((pixelX / (tileSize.toLong() shl zoom)) - 0.5)
    }

    /**
     * Convert a pixel x position to the tile number on the x axis.
     *
     * @param keepInBounds if set to 'true' the coordinates will be clipped into max/min bounds
     */
    private fun pixelXToTileX(pixelX: Double, zoom: Int, tileSize: Int, keepInBounds: Boolean): Long {
        var tx = pixelX / tileSize
        if (keepInBounds) {
            tx = min(max(tx, 0.0), (2.0.pow(zoom)) - 1)
        } else if (tx < 0) {
            // toLong() truncates toward zero, so negative values are floored first: -0.25
            // gives tile -1, and -1.0 stays tile -1.
            tx = floor(tx)
        }
        return tx.toLong()
    }

    /**
     * Converts the pixel y position to WGS84 latitude.
     */
    private fun pixelYToLat(pixelY: Double, zoom: Int, tileSize: Int): Double {
        // Inverse of latToPixelY: pixelY at half the map size gives 90 - 360 * atan(1) / π = 0.
        return 90 - 360 * Math.atan(Math.exp(-(0.5 - (pixelY / (tileSize.toLong() shl zoom))) * (2.0 * Math.PI))) / Math.PI
    }

    /**
     * Convert a pixel y position to the tile number on the y axis.
     *
     * @param keepInBounds if set to 'true' the coordinates will be clipped into max/min bounds
     */
    private fun pixelYToTileY(pixelY: Double, zoom: Int, tileSize: Int, keepInBounds: Boolean): Long {
        var ty = pixelY / tileSize
        if (keepInBounds) {
            ty = min(max(ty, 0.0), (2.0.pow(zoom)) - 1)
        } else if (ty < 0) {
            ty = floor(ty)
        }
        return ty.toLong()
    }

    /**
     * Convert WGS84 (lon, lat) to pixel coordinates.
     */
    override fun longLatToPixel(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: FloatPoint, keepInBounds: Boolean): FloatPoint {
        // keepInBounds is not applied here. Lon/lat outside the map produce pixels outside
        // 0..mapSize.
        reuse.x = lonToPixelX(lon, zoom, tileSize).toFloat()
        reuse.y = latToPixelY(lat, zoom, tileSize).toFloat()
        return reuse
    }

    override fun longLatToMeters(lon: Double, lat: Double, reuse: DoublePoint): DoublePoint {
        reuse.x = lon * metersPerDegree
        // ln(tan(45° + lat/2)) in radians, converted to degrees and then to meters. Latitude 0
        // gives tan(45°) = 1 and y = 0.
        reuse.y = Math.log(Math.tan((90 + lat) * halfDegToRad)) / degToRad
        reuse.y *= metersPerDegree
        return reuse
    }

    override fun tileToLonLat(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        synchronized(scratch) {
            tileToPixel(tileX, tileY, tileSize, scratch)
            pixelToLonLat(scratch.x, scratch.y, zoom, tileSize, reuse)
        }
        return reuse
    }

    override fun clone(): Projection = createCopy()

    override fun metersToLonLat(cx: Double, cy: Double, reuse: DoublePoint, keepInBounds: Boolean): DoublePoint {
        val lon: Double = cx / metersPerDegree
        // Inverse of longLatToMeters: cy = 0 gives atan(e^0) = π/4, divided by π/360 that is 90,
        // and minus 90 gives latitude 0.
        val lat: Double = Math.atan(Math.pow(E, degToRad * (cy / metersPerDegree))) / (degToRad / 2.0) - 90.0

        if (keepInBounds) {
            reuse.x = min(max(-180.0, lon), 180.0)
            reuse.y = min(max(-90.0, lat), 90.0)
        } else {
            reuse.x = lon
            reuse.y = lat
        }
        return reuse
    }

    override fun targetCoordToTile(cx: Double, cy: Double, zoom: Int, tileSize: Int, reuse: LongPoint, keepInBounds: Boolean): LongPoint {
        synchronized(scratch) {
            metersToPixel(cx, cy, zoom, tileSize, scratch, keepInBounds)
            pixelToTile(scratch.x, scratch.y, zoom, tileSize, reuse, keepInBounds)
        }
        return reuse
    }

    override fun tileToMeters(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        synchronized(scratch) {
            tileToPixel(tileX, tileY, tileSize, scratch)
            pixelToMeters(scratch.x, scratch.y, zoom, tileSize, reuse)
        }
        return reuse
    }

    override fun pixelToMeters(px: Float, py: Float, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        val mapSize = (tileSize.toLong() shl zoom).toDouble()
        reuse.x = (px * (spanX / mapSize)) + minX
        // Pixel y grows southward: py = 0 is maxY, and py = mapSize is maxY - spanY.
        reuse.y = maxY - (py / mapSize * spanY)
        return reuse
    }

    override fun longLatToTile(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: LongPoint, keepInBounds: Boolean): LongPoint {
        reuse.x = pixelXToTileX(lonToPixelX(lon, zoom, tileSize), zoom, tileSize, keepInBounds)
        reuse.y = pixelYToTileY(latToPixelY(lat, zoom, tileSize), zoom, tileSize, keepInBounds)
        return reuse
    }

    override fun pixelToLonLat(px: Float, py: Float, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        reuse.x = pixelXToLon(px.toDouble(), zoom, tileSize)
        reuse.y = pixelYToLat(py.toDouble(), zoom, tileSize)
        return reuse
    }

    /**
     * With baseScale 1 and tileSize 256 at zoom 0, the equator gives 4.0075e7 / 256 ≈ 156543 m per
     * pixel. Each zoom step halves this, and cos(lat) shrinks it away from the equator.
     */
    override fun getMetersPerPixel(lon: Double, lat: Double, zoomLevel: Int, baseScale: Float, tileSize: Int): Double {
        // 4.007501668557849E7: circumference of the equator in meters
        return Math.cos(lat * degToRad) * 4.007501668557849E7 / ((tileSize.toLong() shl zoomLevel) * baseScale)
    }

    fun createCopy() = WebMercatorProjection()

    override fun toString() = _epsg.toString()

    /**
     * Converts the given map matrix meter coordinates into pixel position.
     *
     * @param cx    The x coordinate in map projection meters.
     * @param cy    The y coordinate in map projection meters.
     * @param reuse a point to store the result
     * @return the result of the conversion.
     */
    fun metersToPixel(cx: Double, cy: Double, zoom: Int, tileSize: Int, reuse: FloatPoint, keepInBounds: Boolean): FloatPoint {
        val mapSize: Double = (tileSize.toLong() shl zoom).toDouble()

        // These hold meters per pixel (span / mapSize), so dividing by them yields pixels.
        val metersPerPixelX: Double = spanX / mapSize
        val metersPerPixelY: Double = spanY / mapSize

        reuse.x = ((cx - minX) / metersPerPixelX).toFloat()
        reuse.y = (-(cy - maxY) / metersPerPixelY).toFloat()

        return reuse
    }

}
