package projection

import com.miberen.mapapp.ProjTransformer
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import app.track.BoundingBox
import app.track.DoublePoint
import app.track.FloatPoint
import app.track.LongPoint
import app.track.SrsBounds
import kotlin.math.max
import kotlin.math.min

/**
 * A wrapper for Proj4 transformations.
 *
 * @param targetProjType The target projection code (EPSG)
 * @param targetProjBounds The target projection's bounding box
 */
class Proj4Projection(targetProjType: Int = 3857, targetProjBounds: SrsBounds = WebMercatorProjection.defaultBounds) : WrappedProjection() {

    override val epsg: Int = targetProjType

    override val bounds: SrsBounds = targetProjBounds

    private val scratch = FloatPoint()

    private val targetCrs: CoordinateReferenceSystem

    /**
     * Maps lon/lat (EPSG:4326) to target coordinates; transform goes the other way.
     */
    protected val toTargetTransform: CoordinateTransform

    protected override val transform: CoordinateTransform

    /**
     * Width/Height of the used projection in meters.
     */
    override val minX: Double
    override val maxX: Double
    override val width: Double
    override val minY: Double
    override val maxY: Double
    override val height: Double

    private val centerX: Double
    private val centerY: Double

    init {
        val projTransformer = ProjTransformer.instance
        val coordinateSystemFactory = CRSFactory()

        // The source system is always EPSG:4326, so both transforms pivot on lon/lat in degrees.
        val srcCRS = coordinateSystemFactory.createFromParameters("4326", projTransformer.getProj4Def(4326))

        val dstProjParams = projTransformer.getProj4Def(epsg)
        targetCrs = coordinateSystemFactory.createFromParameters(projTransformer.toCodeString(epsg), dstProjParams)

        val transformFactory = CoordinateTransformFactory()
        toTargetTransform = transformFactory.createTransform(srcCRS, targetCrs)
        transform = transformFactory.createTransform(targetCrs, srcCRS)

        // Normalized with min/max because bounds may list corners in either order.
        // ProjectionFactory passes the 3395 bounds with the lower y above the upper y.
        minX = min(bounds.lowerX, bounds.upperX)
        maxX = max(bounds.lowerX, bounds.upperX)
        width = bounds.width

        minY = min(bounds.upperY, bounds.lowerY)
        maxY = max(bounds.upperY, bounds.lowerY)
        height = bounds.height

        centerX = minX + width / 2.0
        centerY = minY + height / 2.0

        // When the bounds carry no bbox, one is derived from the lowerX/maxY and upperX/minY
        // corners transformed to lon/lat. The arguments follow the same order as the Web Mercator
        // bbox. The result is stored on the passed SrsBounds object, so every holder of that
        // object sees it.
        if (bounds.bbox == null) {
            inputPoint.x = bounds.lowerX
            inputPoint.y = maxY

            transform.transform(inputPoint, outputPoint)
            val lon1 = outputPoint.x
            val lat1 = outputPoint.y
            inputPoint.x = bounds.upperX
            inputPoint.y = minY

            transform.transform(inputPoint, outputPoint)
            val lon2 = outputPoint.x
            val lat2 = outputPoint.y

            bounds.bbox = BoundingBox(lat1, lon2, lat2, lon1)
        }
    }

    /**
     * Number of tiles per axis at the given zoom level.
     */
    private fun tilesPerAxis(zoomLevel: Int): Long {
        // Zoom 3 gives 8 tiles per axis.
        return 1L shl zoomLevel
    }

    /**
     * Convert the given map matrix meter coordinate to a pixel position.
     *
     * @param cx    The x coordinate in map projection meters.
     * @param cy    The y coordinate in map projection meters.
     * @param reuse a point to store the result
     * @return the result of the conversion.
     */
    fun metersToPixel(cx: Double, cy: Double, zoom: Int, tileSize: Int, reuse: FloatPoint, keepInBounds: Boolean): FloatPoint {
        // Map size in pixels: zoom 2 with tileSize 256 gives 1024. The two ratios below are meters
        // per pixel.
        val mapSize: Double = (tilesPerAxis(zoom) * tileSize).toDouble()

        val metersPerPixelX: Double = width / mapSize
        val metersPerPixelY: Double = height / mapSize

        reuse.x = ((cx - minX) / metersPerPixelX).toFloat()
        // Pixel y grows downward: cy = maxY gives row 0, and lower y values give larger rows.
        reuse.y = (-(cy - maxY) / metersPerPixelY).toFloat()

        return reuse
    }


    override fun longLatToPixel(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: FloatPoint, keepInBounds: Boolean): FloatPoint {
        inputPoint.x = lon
        inputPoint.y = lat
        toTargetTransform.transform(inputPoint, outputPoint)
        // metersToPixel does not clamp. keepInBounds takes effect only later, in pixelToTile.
        metersToPixel(outputPoint.x, outputPoint.y, zoom, tileSize, reuse, keepInBounds)
        return reuse
    }

    override fun longLatToMeters(lon: Double, lat: Double, reuse: DoublePoint): DoublePoint {
        inputPoint.x = lon
        inputPoint.y = lat
        toTargetTransform.transform(inputPoint, outputPoint)
        reuse.x = outputPoint.x
        reuse.y = outputPoint.y
        return reuse
    }

    override fun tileToLonLat(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        tileToPixel(tileX, tileY, tileSize, scratch)
        pixelToLonLat(scratch.x, scratch.y, zoom, tileSize, reuse)
        return reuse
    }

    /**
     * The copy builds its own transforms and scratch points but shares the same bounds object.
     */
    override fun clone(): Proj4Projection = Proj4Projection(epsg, bounds)

    override fun targetCoordToTile(cx: Double, cy: Double, zoom: Int, tileSize: Int, reuse: LongPoint, keepInBounds: Boolean): LongPoint {
        metersToPixel(cx, cy, zoom, tileSize, scratch, keepInBounds)
        return pixelToTile(scratch.x, scratch.y, zoom, tileSize, reuse, keepInBounds)
    }

    override fun tileToMeters(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        tileToPixel(tileX, tileY, tileSize, scratch)
        pixelToMeters(scratch.x, scratch.y, zoom, tileSize, reuse)
        return reuse
    }

    override fun pixelToMeters(px: Float, py: Float, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        val mapSize: Double = (tilesPerAxis(zoom) * tileSize).toDouble()
        reuse.x = (px * (width / mapSize)) + minX
        reuse.y = maxY - (py / mapSize * height)
        return reuse
    }

    override fun longLatToTile(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: LongPoint, keepInBounds: Boolean): LongPoint {
        longLatToPixel(lon, lat, zoom, tileSize, scratch)
        return pixelToTile(scratch.x, scratch.y, zoom, tileSize, reuse, keepInBounds)
    }

    override fun pixelToLonLat(px: Float, py: Float, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        // reuse first holds the target coordinates and is then overwritten with lon/lat.
        pixelToMeters(px, py, zoom, tileSize, reuse)
        inputPoint.x = reuse.x
        inputPoint.y = reuse.y
        transform.transform(inputPoint, outputPoint)
        reuse.x = outputPoint.x
        reuse.y = outputPoint.y
        return reuse
    }

    override fun getMetersPerPixel(lon: Double, lat: Double, zoomLevel: Int, baseScale: Float, tileSize: Int): Double {
        // Independent of lon and lat: height / (mapSize * baseScale). For example, a height of
        // 1024 units at zoom 0 with tileSize 256 and baseScale 1 gives 4 units per pixel.
        return this.height / ((tileSize.toLong() shl zoomLevel) * baseScale)
    }

    override fun equals(other: Any?): Boolean {
        var eq = false
        if (other != null && other is Proj4Projection) {
            if (epsg == other.epsg && bounds == other.bounds) {
                eq = true
            }
        }
        return eq
    }

    override fun toString(): String  = epsg.toString()
}
