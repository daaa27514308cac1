package com.miberen.mapapp

import app.geo.GeoMath
import app.geo.TileWalker.CountingVisitor
import app.geo.TileWalker.TileVisitor
import app.track.BoundingBox
import app.track.GeoPoint
import app.track.GeoPoint2

/**
 * Walks a path and returns the tile coordinates on that path to the caller
 * via a callback method defined in the `TileVisitor` interface.
 * For each zoom level, the path is walked completely before dealing with the
 * next zoom level.
 */
class PathTileWalker
/**
 * Create a path walker for the given points and the base scale to start with.
 */
    (private val points: ArrayList<out GeoPoint2>?, private val tileSize: Int, baseScale: Float) {

    private val projection = TileMath()
    private val segment = SegmentEndpoints()
    private val startTile = LongArray(2)
    private val endTile = LongArray(2)
    private val tileCoords = DoubleArray(2)
    private val tileBounds = BoundingBox()

    private val startPoint = GeoPoint()
    private val endPoint = GeoPoint()
    private val tmpPoint = GeoPoint()
    private var currentPoint = GeoPoint()
    private val pointsOnPath = ArrayList<GeoPoint2>()
    private val pointCount: Int
    // These start values make the first emitTile call always report, since lastZoom -1 never
    // equals a valid zoom.
    private var lastTileX = java.lang.Long.MAX_VALUE
    private var lastTileY = java.lang.Long.MIN_VALUE
    private var lastZoom = -1

    init {
        // A segment needs two points; null or fewer points throws IllegalArgumentException.
        if (points == null || points.size < 2) {
            throw IllegalArgumentException()
        }
        pointCount = points.size
        // Two-element scratch path reused by advancePoint: index 0 is the current position, index
        // 1 the segment end.
        pointsOnPath.add(points[0])
        pointsOnPath.add(points[1])
    }

    /**
     * Calls `onTile` in the visitor object. Avoids calling it with the same coordinates and zoom level
     * twice in a row.
     *
     * @param callback `TileVisitor` object that gets notified through its
     * `onTile` method for each valid tile.
     */
    private fun emitTile(tileX: Long, tileY: Long, zoom: Int, callback: TileVisitor) {
        // Only back-to-back repeats are suppressed. A tile reached again later is reported again,
        // and countTiles counts every report.
        if (lastTileX != tileX || lastTileY != tileY || lastZoom != zoom) {
            callback.onTile(tileX, tileY, zoom)
            lastTileX = tileX
            lastTileY = tileY
            lastZoom = zoom
        }
    }

    /**
     * Checks whether the segment represents a straight line. If so, every tile on the line is
     * reported.
     *
     * @param cTileX  current tile x coordinate
     * @param cTileY  current tile y coordinate
     * @param endTileX end tile x coordinate
     * @param endTileY end tile y coordinate
     * @param zoom zoom level in use
     * @param callback `TileVisitor` callback instance
     * @return true if this procedure handled the visit for this segment, else false.
     * Any subsequent segment handling may be omitted if it returns true.
     */
    private fun walkStraightLine(cTileX: Long, cTileY: Long, endTileX: Long, endTileY: Long, zoom: Int,
                                 callback: TileVisitor): Boolean {
        var cTileX = cTileX
        var cTileY = cTileY

        // When start and end share a tile, neither branch applies and the method returns false.
        if (cTileX == endTileX && cTileY != endTileY) {
            val direction: Long = if (cTileY < endTileY) 1 else -1
            // The loop stops one step past the end, so both ends are included: y from 3 to 5 emits
            // 3, 4, 5, and from 5 to 3 emits 5, 4, 3.
            while (cTileY != endTileY + direction) {
                emitTile(cTileX, cTileY, zoom, callback)
                cTileY += direction
            }
            return true
        }
        if (cTileY == endTileY && cTileX != endTileX) {
            val direction: Long = if (cTileX < endTileX) 1 else -1
            while (cTileX != endTileX + direction) {
                emitTile(cTileX, cTileY, zoom, callback)
                cTileX += direction
            }
            return true
        }
        return false
    }

    /**
     * Walk all segments once
     *
     * @param zoom the zoom level for the actual  tile
     * @param callback `TileVisitor` callback
     */
    private fun walkSegments(zoom: Int, callback: TileVisitor) {
        val pointCount = this.pointCount
        for (i in 1 until pointCount) {
            // init has already rejected null, so points is set here.
            segment.setEndpoints(points!![i - 1], points[i])
            walkSegment(segment, zoom, callback)
        }
    }

    /**
     * Walk segment once
     *
     * @param segment the segment
     * @param zoom the zoom level
     * @param callback `TileVisitor` callback object
     */
    private fun walkSegment(segment: SegmentEndpoints, zoom: Int, callback: TileVisitor) {
        projectToTile(segment.start!!, zoom, startTile)
        projectToTile(segment.end!!, zoom, endTile)
        var cTileX = startTile[0]
        var cTileY = startTile[1]
        val endTileX = endTile[0]
        val endTileY = endTile[1]

        // Start and end belong to the same tile
        if (cTileX == endTileX && cTileY == endTileY) {
            emitTile(cTileX, cTileY, zoom, callback)
            return
        }

        if (walkStraightLine(cTileX, cTileY, endTileX, endTileY, zoom, callback)) {
            return
        }

        emitTile(cTileX, cTileY, zoom, callback)

        // Each step covers the ground distance of four pixels, measured at the segment start's
        // latitude.
        val stepDistance = projection.metersPerPixel(segment.start!!.latitude, zoom, tileSize) * 4.0
        pointsOnPath[1] = segment.end!!
        currentPoint.set(segment.start!!)

        // Progressive geodesic walk only for non-axis-aligned segments.
        do {
            // Corner (x, y) gives the west and north bounds; corner (x+1, y+1) gives east and
            // south.
            projection.tilesToLatLon(cTileX, cTileY, zoom, tileSize, tileCoords)
            var coords = tileCoords
            val west = coords[0]
            val north = coords[1]
            projection.tilesToLatLon(cTileX + 1, cTileY + 1, zoom, tileSize, coords)
            val east = coords[0]
            val south = coords[1]
            tileBounds.set(west, south, east, north)
            val math = GeoMath

            // Edges are tested north, east, south, west. The first edge the remaining segment
            // crosses moves the walk one tile. If none is crossed, the tile stays.
            when {
                (math.intersectSegments(tileBounds.getNorthWest(startPoint), tileBounds.getNorthEast(endPoint), currentPoint, segment.end!!, false, tmpPoint)) -> --cTileY
                (math.intersectSegments(tileBounds.getNorthEast(startPoint), tileBounds.getSouthEast(endPoint), currentPoint, segment.end!!, false, tmpPoint)) -> ++cTileX
                (math.intersectSegments(tileBounds.getSouthWest(startPoint), tileBounds.getSouthEast(endPoint), currentPoint, segment.end!!, false, tmpPoint)) -> ++cTileY
                (math.intersectSegments(tileBounds.getSouthWest(startPoint), tileBounds.getNorthWest(endPoint), currentPoint, segment.end!!, false, tmpPoint)) -> --cTileX
            }
            emitTile(cTileX, cTileY, zoom, callback)
            // Once the row or column matches the end tile, the rest of the segment is a straight
            // run.
            if (walkStraightLine(cTileX, cTileY, endTileX, endTileY, zoom, callback)) {
                return
            }

            advancePoint(tmpPoint, stepDistance)

            projectToTile(currentPoint, zoom, startTile)
            val nextX = startTile[0]
            val nextY = startTile[1]

            // Still in the same tile: continue jumps to the loop condition, and the walk keeps
            // stepping.
            if (nextX == cTileX && nextY == cTileY) {
                continue
            }
            cTileX = nextX
            cTileY = nextY

            emitTile(cTileX, cTileY, zoom, callback)

        } while (cTileX != endTileX || cTileY != endTileY)
    }

    /**
     * Helper to calculate the tile data
     *
     * @param point the actual GeoPoint
     * @param zoom the zoom level
     * @param tile the data array
     */
    private fun projectToTile(point: GeoPoint2, zoom: Int, tile: LongArray) {
        projection.latLonToTiles(point.latitude, point.longitude, zoom, tileSize, tile)
    }

    /**
     * Advance the current projection according to step distance
     *
     * @param point the corresponding GeoPoint
     * @param stepDistance distance to advance
     */
    private fun advancePoint(point: GeoPoint, stepDistance: Double) {
        // currentPoint now refers to the passed point, which is moved stepDistance further toward
        // the segment end.
        currentPoint = point
        pointsOnPath[0] = currentPoint
        GeoMath.pointAtDistance(
            pointsOnPath,
            GeoMath.distance(currentPoint, pointsOnPath[1]),
            stepDistance,
            currentPoint
        )
    }

    /**
     * Convenience method to count all tiles in a zoom range. Delegates to the `walkZoomRange`
     * method internally.
     *
     * @param fromZoom the zoom level to start with
     * @param toZoom the zoom level to end with
     * @return the number of all tiles
     */
    fun countTiles(fromZoom: Int, toZoom: Int): Long {
        val counter = CountingVisitor()
        walkZoomRange(fromZoom, toZoom, counter)
        return counter.getCount()
    }

    /**
     * Walk all segments from zoom `from` to zoom `to` and calls the registered
     * callback with the respective tile.
     *
     * @param from the zoom level to start with
     * @param to the zoom level to end with
     * @param callback `TileVisitor` callback instance
     */
    fun walkZoomRange(from: Int, to: Int, callback: TileVisitor) {
        // The range is inclusive. If from > to, no segment is walked, but onFinish still runs.
        for (zoom in from..to) {
            walkSegments(zoom, callback)
        }
        callback.onFinish()
    }

    /**
     * Helper class for locating segment endpoints
     */
    private class SegmentEndpoints {

        var start: GeoPoint2? = null
            private set
        var end: GeoPoint2? = null
            private set

        fun setEndpoints(start: GeoPoint2, end: GeoPoint2) {
            this.start = start
            this.end = end
        }
    }
}
