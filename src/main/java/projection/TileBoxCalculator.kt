package projection

import app.track.DoublePoint
import app.track.SrsBounds
import kotlin.math.max
import kotlin.math.min

/**
 * Computes the bounds of a map tile, in the projection's coordinates or in degrees.
 */
class TileBoxCalculator {

    private val corner1 = DoublePoint()
    private val corner2 = DoublePoint()

    /**
     * Bounds of the tile in the projection's coordinates (e.g. meters for web mercator).
     */
    fun tileBBox(tileX: Long, tileY: Long, zoom: Int, projection: Projection, reuse: SrsBounds, tileSize: Int): SrsBounds {
        synchronized(this) {
            // The tile's top left corner and the top left corner of the tile diagonally below it.
            projection.tileToMeters(tileX, tileY, zoom, tileSize, corner1)
            projection.tileToMeters(tileX + 1, tileY + 1, zoom, tileSize, corner2)
            return fill(reuse)
        }
    }

    /**
     * Bounds of the tile in degrees: x is the longitude, y the latitude.
     */
    fun tileBBoxLatLon(tileX: Long, tileY: Long, zoom: Int, projection: Projection, reuse: SrsBounds, tileSize: Int): SrsBounds {
        synchronized(this) {
            projection.tileToLonLat(tileX, tileY, zoom, tileSize, corner1)
            projection.tileToLonLat(tileX + 1, tileY + 1, zoom, tileSize, corner2)
            return fill(reuse)
        }
    }

    private fun fill(reuse: SrsBounds): SrsBounds {
        reuse.lowerX = min(corner1.x, corner2.x)
        reuse.lowerY = min(corner1.y, corner2.y)
        reuse.upperX = max(corner1.x, corner2.x)
        reuse.upperY = max(corner1.y, corner2.y)
        return reuse
    }
}
