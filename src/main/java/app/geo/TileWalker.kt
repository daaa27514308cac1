/*
 * Walks or counts the map tiles that cover a bounding box over a range of zoom levels. Each corner
 * is converted to tile indices through a Projection, Web Mercator by default. forEachTile reports
 * to a TileVisitor in one of three orders: column first, row first, or spiralling out from the
 * centre. Each walk calls onZoomLevel once per zoom and onTile once per tile, and calls onFinish
 * after the zoom loop ends. Every loop polls isCancelled, so a cancel stops the walk at the next
 * tile. countTiles only does arithmetic on the tile rectangle of each zoom and never visits tiles.
 */
package app.geo

import app.track.BoundingBox
import app.track.DoublePoint
import app.track.GeoPoint
import app.track.LongPoint
import projection.Projection
import projection.WebMercatorProjection

/**
 * type fixes the order forEachTile uses. A null mapTileProjection falls back to
 * WebMercatorProjection.
 */
class TileWalker (private val type: TileOrder = TileOrder.ZXY,
                  mapTileProjection: Projection? = null) {

    enum class TileOrder {
        ZXY,
        ZYX,
        RADIAL
    }

    private var projection: Projection = mapTileProjection ?: WebMercatorProjection()
    private val tileCounts = HashMap<Any, Long>()
    /**
     * Holds the last callback given to forEachTile only when that callback is a CountingVisitor,
     * so that setCancelled can reach it.
     */
    private var visitor: CountingVisitor? = null

    fun setProjection(projection: Projection) {
        this.projection = projection
    }

    interface TileVisitor {
        fun onTile(x: Long, y: Long, zoom: Int)
        fun onZoomLevel(zoom: Int, minX: Long, maxX: Long, minY: Long, maxY: Long)
        fun onFinish()
        fun isCancelled(): Boolean
    }

    /**
     * Counts onTile calls and ignores the other events. The cancel flag is set from outside, and
     * the walks poll it through isCancelled.
     */
    class CountingVisitor : TileVisitor {
        private var count = 0L
        private var cancelled = false

        override fun onTile(x: Long, y: Long, zoom: Int) {
            count++
        }

        override fun onZoomLevel(zoom: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {
        }

        override fun onFinish() {
        }

        override fun isCancelled(): Boolean {
            return cancelled
        }

        fun getCount() : Long {
            return count
        }

        fun setCancelled(cancelled: Boolean) {
            this.cancelled = cancelled
        }
    }

    /**
     * Converts both corners to projected metres once, then turns them into tile indices at each
     * zoom and adds the inclusive rectangle. For example, columns 3..5 and rows 7..8 give 3 × 2 =
     * 6 tiles. abs makes the corner order irrelevant. If fromZoom > toZoom the loop never runs and
     * the result is 0.
     */
    fun countTiles(bbox: BoundingBox, fromZoom: Int, toZoom: Int, tileSize: Int = 256): Long {
        val nw0 = GeoPoint()
        bbox.getNorthWest(nw0)
        val se0 = GeoPoint()
        bbox.getSouthEast(se0)

        val nw = projection.longLatToMeters(nw0.longitude, nw0.latitude, DoublePoint())
        val se = projection.longLatToMeters(se0.longitude, se0.latitude, DoublePoint())

        val min0 = LongPoint()
        val max0 = LongPoint()
        var z = fromZoom
        var result = 0L
        while (z <= toZoom) {
            // calculamos elementos que tendra esta capa
            projection.targetCoordToTile(nw.x, nw.y, z, tileSize, min0)
            projection.targetCoordToTile(se.x, se.y, z, tileSize, max0)

            val mathUtils = MathUtils.instance
            val x0 = min0.x
            val y0 = min0.y
            val x1 = max0.x
            val y1 = max0.y
            val cols = mathUtils.abs(x1 - x0) + 1
            val rows = mathUtils.abs(y1 - y0) + 1

            result += cols * rows

            z++
        }

        return result
    }

    /**
     * Has an effect only when the last forEachTile callback was a CountingVisitor; any other
     * visitor must answer isCancelled itself.
     */
    fun setCancelled(cancelled: Boolean) {
        val visitor = visitor
        if (visitor != null) {
            visitor.setCancelled(cancelled)
        }
    }

    fun forEachTile(bbox: BoundingBox, fromZoom: Int, toZoom: Int, callback: TileVisitor, tileSize: Int = 256) {
        val nw = GeoPoint()
        bbox.getNorthWest(nw)
        val se = GeoPoint()
        bbox.getSouthEast(se)

        // Stores the callback before walking, so setCancelled can be called from elsewhere while
        // the walk is running.
        visitor = callback as? CountingVisitor

        when (type) {
            TileOrder.ZXY -> {
                walkZxy(nw, se, fromZoom, toZoom, callback, tileSize)
            }
            TileOrder.ZYX -> {
                walkZyx(nw, se, fromZoom, toZoom, callback, tileSize)
            }
            TileOrder.RADIAL -> {
                walkRadial(bbox, nw, se, fromZoom, toZoom, callback, tileSize)
            }
        }
    }

    /**
     * At each zoom the centre tile is reported first. Then the offsets from SpiralWalker are added
     * to the centre, and every position inside the zoom's tile rectangle is reported. A position
     * outside sets one flag on the spiral for each side it crosses. When all four flags are set,
     * the spiral is reset and the walk moves to the next zoom.
     */
    private fun walkRadial(bbox: BoundingBox, nw: GeoPoint, se: GeoPoint, fromZoom: Int,
                           toZoom: Int, visitor: TileVisitor, tileSize: Int) {
        val spiral = SpiralWalker()
        val centerPoint = bbox.getCenter()
        val min0 = LongPoint()

        var z = fromZoom
        whileLoop@ while (z <= toZoom) {
            if (visitor.isCancelled()) {
                break
            }

            // The north-west corner supplies x0 and y0, and the south-east corner supplies x1 and
            // y1. min0 is overwritten by the second call, so the values are copied out first.
            projection.longLatToTile(nw.longitude, nw.latitude, z, tileSize, min0)

            val x0 = min0.x
            val y0 = min0.y

            projection.longLatToTile(se.longitude, se.latitude, z, tileSize, min0)
            val x1 = min0.x
            val y1 = min0.y

            visitor.onZoomLevel(z, x0, x1, y0, y1)

            val center1 = LongPoint()
            projection.longLatToTile(centerPoint.longitude, centerPoint.latitude, z, tileSize, center1)

            val cx = center1.x
            val cy = center1.y

            // The centre tile is reported without checking it against the rectangle.
            visitor.onTile(cx, cy, z)

            var ringStart = false

            spiralLoop@ while (true) {
                if (visitor.isCancelled()) {
                    break@whileLoop
                }
                spiral.advance()

                val x = cx + spiral.getX()
                val y = cy + spiral.getY()

                if (x0 <= x && x <= x1 && (y0 <= y && y <= y1)) {
                    visitor.onTile(x, y, z)
                    continue
                } else {
                    if (x < x0) {
                        spiral.setXLimited(true)
                    }
                    if (x > x1) {
                        spiral.setYLimited(true)
                    }

                    if (y < y0) {
                        spiral.setRingLimited(true)
                    }

                    if (y > y1) {
                        spiral.setDone(true)
                    }
                }

                ringStart = spiral.isXLimited() && spiral.isYLimited()
                        && spiral.isRingLimited() && spiral.isDone()

                if (ringStart) {
                    // The reset clears the spiral's position and flags so the next zoom starts
                    // again from its centre.
                    spiral.reset()
                    z++
                    continue@whileLoop
                }
            }
        }

        visitor.onFinish()
    }

    /**
     * Visits columns in the outer loop and rows in the inner loop, both inclusive. For example, x
     * 2..3 and y 5..6 give (2,5), (2,6), (3,5), (3,6). A range whose start exceeds its end is
     * skipped.
     */
    private fun walkZxy(nw: GeoPoint, se: GeoPoint, fromZoom: Int, toZoom: Int, visitor: TileVisitor,
                        tileSize: Int) {
        val min0 = LongPoint()
        var z = fromZoom

        whileLoop@ while (z <= toZoom) {
            if (visitor.isCancelled()) {
                break
            }

            projection.longLatToTile(nw.longitude, nw.latitude, z, tileSize, min0)
            val x0 = min0.x
            val y0 = min0.y

            projection.longLatToTile(se.longitude, se.latitude, z, tileSize, min0)
            val x1 = min0.x
            val y1 = min0.y

            visitor.onZoomLevel(z, x0, x1, y0, y1)

            if (x0 <= x1) {
                var x = x0
                filasLoop@ while (true) {
                    if (visitor.isCancelled()) {
                        break
                    }

                    if (y0 <= y1) {
                        var y = y0
                        columnasLoop@ while (true) {
                            if (visitor.isCancelled()) {
                                // A cancel in the inner loop leaves both loops. The zoom loop then
                                // sees the flag at its top and stops.
                                break@filasLoop
                            }

                            visitor.onTile(x, y, z)

                            // Breaking on equality before the increment ends the inclusive range
                            // without stepping past y1.
                            if (y == y1)
                                break

                            y++
                        }
                    }

                    if (x == x1)
                        break

                    x++
                }
            }

            z++
        }

        visitor.onFinish()
    }

    /**
     * Visits rows in the outer loop and columns in the inner loop. The same example gives (2,5),
     * (3,5), (2,6), (3,6).
     */
    private fun walkZyx(nw: GeoPoint, se: GeoPoint, fromZoom: Int, toZoom: Int, visitor: TileVisitor,
                        tileSize: Int) {

        val min0 = LongPoint()

        var z = fromZoom
        whileLoop@ while (z <= toZoom) {
            if (visitor.isCancelled()) {
                break
            }

            projection.longLatToTile(nw.longitude, nw.latitude, z, tileSize, min0)
            val x0 = min0.x
            val y0 = min0.y

            projection.longLatToTile(se.longitude, se.latitude, z, tileSize, min0)
            val x1 = min0.x
            val y1 = min0.y

            visitor.onZoomLevel(z, x0, x1, y0, y1)

            var y = y0
            // The y0 <= y1 check makes an inverted range visit nothing, like the guard in walkZxy.
            forYLoop@ while (y0 <= y1 && y <= y1) {
                if (visitor.isCancelled()) {
                    break
                }
                var x = x0

                forXLoop@ while (x0 <= x1 && x <= x1) {

                    if (visitor.isCancelled()) {
                        break@forYLoop
                    }
                    visitor.onTile(x, y, z)

                    if (x == x1)
                        break

                    x++
                }

                if (y == y1)
                    break

                y++
            }

            z++
        }

        // Reached after cancellation too, so onFinish runs once however the walk ended.
        visitor.onFinish()
    }
}
