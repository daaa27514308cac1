package placement

import app.track.FloatPoint
import app.track.Vector2

/**
 * Chooses the side of a route point on which its label hides the least of the route: the side
 * pointing away from the segments to the previous and the next point.
 */
class HitTester {

    /**
     * The side for the label at [point], given the points before ([from]) and after ([to]) it in
     * screen coordinates: 2 above, 4 right, 8 below, 16 left.
     */
    fun alignmentFor(point: FloatPoint, from: Vector2?, to: Vector2?): Int {
        var dx = 0.0
        var dy = 0.0
        for (v in arrayOf(from, to)) {
            if (v == null) continue
            val vx = v.x - point.x
            val vy = v.y - point.y
            val len = Math.hypot(vx, vy)
            if (len > 0.0) {
                dx += vx / len
                dy += vy / len
            }
        }
        // the side whose direction points most away from the route
        val sides = intArrayOf(ABOVE, RIGHT, BELOW, LEFT)
        val dirs = arrayOf(doubleArrayOf(0.0, -1.0), doubleArrayOf(1.0, 0.0), doubleArrayOf(0.0, 1.0), doubleArrayOf(-1.0, 0.0))
        var best = BELOW
        var bestDot = Double.MAX_VALUE
        for (i in sides.indices) {
            val dot = dirs[i][0] * dx + dirs[i][1] * dy
            if (dot < bestDot - 1e-9) {
                bestDot = dot
                best = sides[i]
            }
        }
        return best
    }

    companion object {
        const val ABOVE = 2
        const val RIGHT = 4
        const val BELOW = 8
        const val LEFT = 16
    }
}
