package projection

import app.track.FloatPoint
import app.track.LongPoint
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Base class for projections.
 */
abstract class BaseProjection : Projection {
    override fun pixelToTile(px: Float, py: Float, zoom: Int, tileSize: Int, reuse: LongPoint, keepInBounds: Boolean): LongPoint {
        var tx = px / tileSize.toDouble()
        if (keepInBounds) {
            tx = min(max(tx, 0.0), (2.0.pow(zoom)) - 1)
        } else if (tx < 0) {
            // Without clamping, negative values are floored before toLong(), which
            // truncates toward zero. For example, -0.25 becomes -1.0 and gives tile -1 instead of
            // 0.
            tx = floor(tx)
        }
        reuse.x = tx.toLong()
        var ty = py / tileSize.toDouble()
        if (keepInBounds) {
            ty = min(max(ty, 0.0), (2.0.pow(zoom)) - 1)
        } else if (ty < 0) {
            ty = floor(ty)
        }
        reuse.y = ty.toLong()
        return reuse
    }

    fun tileToPixel(tileX: Long, tileY: Long, tileSize: Int, reuse: FloatPoint): FloatPoint {
        reuse.x = (tileX * tileSize).toFloat()
        reuse.y = (tileY * tileSize).toFloat()
        return reuse
    }
}
