/*
 * Renders a geometry store into a fresh ARGB bitmap without a live map, using a private off-screen
 * MapView that only projects and clips coordinates. renderBitmap sizes the bitmap from
 * RenderParams and paints the background. It places the snapshot view's center and zoom from
 * either an explicit bbox or the store's own bounding box, then draws polygons, multipolygons,
 * paths and objects through that view. The view's center and zoom are state that projectToScreen
 * reads, so both are set before any shape is drawn. Many of the view's tile, overlay and animation
 * methods do nothing or return fixed values.
 */
package app.geo2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import app.geo.GeoDistance
import app.geo.MapGeometry
import app.overlay.MapOverlay
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint
import app.track.GeoPoint2
import com.miberen.mapapp.MapView
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.TileMath
import com.miberen.mapapp.TiledMapLayer
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

/**
 * Renders a [GeometryStore] to a [Bitmap]
 */
class MapSnapshotRenderer {

    /**
     * Settings for one render: the bitmap size in pixels and an optional background, where null
     * skips painting. They also hold an optional area to show, an optional style passed to
     * polygons and multipolygons, and a zoom, where -1 means fit the zoom to the area.
     */
    class RenderParams {
        var width = 256
        var height = 256
        var backgroundColor: Int? = Color.parseColor("#ffffffff")
        var bbox: BoundingBox? = null
        var drawConfig: PaintStyle? = null
        var zoom = -1
    }

    /**
     * These buffers are instance fields, so all renders on one renderer share them.
     */
    private val path = Path()
    /**
     * Receives the chosen box's center before setMapCenter copies it into the view.
     */
    private val geoPoint = GeoPoint()

    // clip results of the line clipping in the snapshot map view
    private val screenPoint1 = FloatPoint()
    private val screenPoint2 = FloatPoint()

    /**
     * Renders a bitmap according to the set specifications.
     */
    fun renderBitmap(ftCollection: GeometryStore, params: RenderParams = RenderParams()): Bitmap {
        // Width and height go straight to createBitmap, which throws for zero or negative sizes.
        val bmp = params.width.let { w -> params.height.let { h -> Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) } }
        val canvas = Canvas(bmp)
        params.backgroundColor?.also {
            canvas.drawColor(it)
        }

        // A new view is created per render, so center, zoom and box from one call never carry into
        // the next.
        val mapView = SnapshotMapView(params.width, params.height)

        // With an explicit bbox the view uses it as its visible box and takes its center. Without
        // params.zoom the zoom is fitted to the bbox.
        val bbox: BoundingBox? = if (params.bbox != null) {
            params.bbox?.also { mapView.setMapBbox(it) }
            mapView.setMapCenter(params.bbox!!.getCenter(geoPoint))
            if (params.zoom != -1) {
                mapView.setZoomLevelIfSupported(params.zoom)
            } else {
                mapView.setZoomLevelIfSupported(mapView.getZoomLevelToFit(params.bbox!!))
            }
            params.bbox
        } else {
            // Without an explicit box, only center and zoom are set and the view's visible box
            // stays at its default; the store's box becomes the culling box passed to each shape.
            val collBbox = ftCollection.boundingBox
            mapView.setMapCenter(collBbox.getCenter(geoPoint))
            mapView.setZoomLevelIfSupported(mapView.getZoomLevelToFit(collBbox))
            collBbox
        }

        // Each shape gets the chosen box as its culling area; only polygons and multipolygons
        // receive params.drawConfig, while paths and objects are called without it.
        bbox?.also {
            for (p in ftCollection.polygons) {
                p.draw(canvas, mapView, it, path, params.drawConfig)
            }

            for (mp in ftCollection.multiPolygons) {
                mp.draw(canvas, mapView, it, path, params.drawConfig)
            }

            for (gdp in ftCollection.paths) {
                gdp.draw(canvas, mapView, it, path)
            }

            for (n in ftCollection.objects) {
                n.draw(canvas, mapView, it, Unit)
            }

        }

        return bmp
    }


    /**
     * A map view for rendering.
     */
    private inner class SnapshotMapView(width: Int, height: Int) : MapView {
        /**
         * Copies whatever setMapBbox stored, so shapes asking for the visible area see the render
         * box rather than one derived from center and zoom.
         */
        override fun getVisibleBoundingBox(reuse: BoundingBox): BoundingBox {
            reuse.copyFrom(mapBbox)
            return reuse
        }

        /**
         * No over-zoom and no rotation: projected points are axis-aligned with north up.
         */
        override val overZoomFactor = 1f

        override val mapRotation = 0f

        /**
         * The snapshot has no inverse projection, so screen points never map back to coordinates.
         */
        override fun screenToMapPoint(x: Float, y: Float, reuse: GeoPoint?): GeoPoint? {
            return null
        }

        override val heading: Float
            get() = 0f

        /**
         * Projects both ends to pixels and clips the segment to the bitmap rectangle in place.
         * When exactly one end is outside, that end is replaced by the point where the line
         * crosses an edge. When both are outside, clipSegment decides whether the segment touches
         * the rectangle and two crossing points are searched. Returns false only when both ends
         * are outside and clipSegment reports no overlap.
         */
        override fun measureBetween(
            lat0: Double,
            lon0: Double,
            lat1: Double,
            lon1: Double,
            reuse0: FloatPoint,
            reuse1: FloatPoint,
            keepOrder: Boolean
        ): Boolean {

            latLonToPixel(lat0, lon0, reuse0, true)
            latLonToPixel(lat1, lon1, reuse1, true)

            val f0Visible = mapGeometry.containsPoint(bounds, reuse0)
            val f1Visible = mapGeometry.containsPoint(bounds, reuse1)

            var retSuccess = false

            if (f0Visible && f1Visible) {
                retSuccess = true
            } else if (!f0Visible && f1Visible) {
                findExitEdge(0, reuse0, reuse1, screenPoint1)
                reuse0.copyFrom(screenPoint1)
                retSuccess = true
            } else if (f0Visible && !f1Visible) {
                findExitEdge(0, reuse0, reuse1, screenPoint2)
                reuse1.copyFrom(screenPoint2)
                retSuccess = true
            } else if (!f0Visible && !f1Visible) {
                if (mapGeometry.clipSegment(reuse0, reuse1, bounds)) {
                    // The first search excludes 0, which matches no edge; the second excludes the
                    // edge just found, so the two clip points come from different edges.
                    val edge1 = findExitEdge(0, reuse0, reuse1, screenPoint1)
                    findExitEdge(edge1, reuse0, reuse1, screenPoint2)

                    // Without keepOrder the points stay in search order; with it, the crossing
                    // nearer the original start becomes the new start, so the segment keeps its
                    // direction.
                    if (!keepOrder) {
                        reuse0.copyFrom(screenPoint1)
                        reuse1.copyFrom(screenPoint2)
                    } else {
                        val d1 = mapGeometry.distancePoints(reuse0, screenPoint1)
                        val d2 = mapGeometry.distancePoints(reuse0, screenPoint2)

                        if (d1 > d2) {
                            reuse0.copyFrom(screenPoint2)
                            reuse1.copyFrom(screenPoint1)
                        } else {
                            reuse0.copyFrom(screenPoint1)
                            reuse1.copyFrom(screenPoint2)
                        }

                    }
                    retSuccess = true
                }
            }

            return retSuccess
        }

        /**
         * Fresh empty lists on each read, since the snapshot view keeps no overlays.
         */
        override val viewOverlays: List<MapOverlay>
            get() = ArrayList()

        override val mapOverlays: List<MapOverlay>
            get() = ArrayList()

        override fun hasOverlay(overlay: MapOverlay): Boolean = false

        override fun setMapCenter(center: GeoPoint2) {
            this.center.set(center)
        }

        override fun getMapCenter(reuse: GeoPoint): GeoPoint {
            reuse.set(center)
            return reuse
        }

        override fun resetTiles() {
        }

        override fun isMapReady(): Boolean {
            return doDraw
        }

        override fun init(
            ctx: Context,
            cacheRoot: File,
            layer: TiledMapLayer?,
            callback: TileMapViewCallback,
            centerLat: Double,
            centerLon: Double,
            initialZoom: Int
        ) {
        }

        override fun redrawWithOverlays() {
        }

        override fun recycle() {
        }

        override fun isAnimating(): Boolean {
            return visible
        }

        override val tiledMapLayer: TiledMapLayer?
            get() = null

        override fun setTiledMapLayer(tiledMapLayer: TiledMapLayer) {
        }

        override fun setDoDraw(doDraw: Boolean) {
        }

        override fun addOverlayAtLayer(overlay: MapOverlay, position: MapView.OverlayLayer?) {
        }

        override fun invalidate() {
        }

        override fun clipToRect(reuse: Rect) {
        }

        override fun latLonToPixel(
            lat: Double,
            lon: Double,
            reuse: FloatPoint,
            mapPointsUsingCurrentTileMatrix: Boolean
        ): FloatPoint? {
            return projectToScreen(lat, lon, reuse)
        }

        override fun geoToPixel(gPoint: GeoPoint2, reuse: FloatPoint): FloatPoint? {
            return projectToScreen(gPoint.latitude, gPoint.longitude, reuse)
        }

        override fun locationToPixel(loc: Location, reuse: FloatPoint): FloatPoint? {
            return projectToScreen(loc.latitude, loc.longitude, reuse)
        }

        override fun moveMap(lat: Double, lon: Double, offX: Float, offY: Float, animated: Boolean): Boolean {
            return false
        }

        override fun refresh() {
        }

        /**
         * Any integer is accepted without range checks; projection and metersPerPixel use it from
         * then on.
         */
        override fun setZoomLevelIfSupported(zl: Int): Boolean {
            zoomLevel = zl
            return true
        }

        override val zoomLevelAdjustedToESPGS3857: Int
            get() = zoomLevel

        /**
         * For each axis, the larger of the two opposite edge distances of the box is used as the
         * size the view must span. Never returns less than 0.
         */
        override fun getZoomLevelToFit(bbox: BoundingBox): Int {
            val nw = bbox.getNorthWest(corner1)
            val ne = bbox.getNorthEast(corner2)
            val sw= bbox.getSouthWest(corner3)
            val se = bbox.getSouthEast(corner4)

            val dxMax = max(geoDistance.distance(nw, ne), geoDistance.distance(sw, se))
            val dyMax = max(geoDistance.distance(nw, sw), geoDistance.distance(ne, se))

            // findZoomForSize returns -1 when no level in its range fits, and max turns that into
            // 0.
            return max(0, findZoomForSize(dxMax.toFloat(), dyMax.toFloat()))
        }

        /**
         * Scans from zoom 23 downward and returns the first, highest level at which the view's
         * pixel size times the resolution exceeds both requested sizes. The resolution is taken at
         * the current center latitude, so the center must be set first, as renderBitmap does. The
         * comparison is strict, so an exact match does not fit. Returns -1 when even zoom 1 is too
         * small.
         */
        fun findZoomForSize(mWidth: Float, mHeight: Float): Int {
            var result = -1
            // find zoom: iterate maximum possible values to allow all tiles
            // to be fit in the given size
            for (z in 23 downTo 1) {
                val resolution = tileMath.metersPerPixel(center.latitude, z, tileSize, baseScale)
                if (mapWidth * resolution > mWidth && mapHeight * resolution > mHeight) {
                    result = z
                    break
                }
            }

            return result
        }

        override val pendingRequestsCount: Int
            get() = pendingRequests

        // base scale to be applied to the raw tile size
        override val baseScale = 1f

        // Map center as GeoPoint
        private val center = GeoPoint()

        // Current zoom level
        override var zoomLevel = 0
            private set

        // flags reported by isMapReady() and isAnimating()
        private var doDraw = false
        private var visible = true

        /**
         * Edge endpoints for findExitEdge, reset before each edge test, so they hold nothing
         * meaningful between calls.
         */
        private val tmpPoint1 = FloatPoint()
        private val tmpPoint2 = FloatPoint()
        private val tileMath = TileMath()

        // the tile bitmap size
        private val tileSize = 256
        private var pendingRequests = 0

        private val mapWidth: Int
        private val mapHeight: Int
        private val mapGeometry = MapGeometry()
        private val geoDistance = GeoDistance()
        private val corner1 = GeoPoint()
        private val corner2 = GeoPoint()
        private val corner3 = GeoPoint()
        private val corner4 = GeoPoint()

        /**
         * setMapBbox replaces this reference rather than copying the box, so the view shares the
         * caller's object.
         */
        private var mapBbox = BoundingBox.FACTORY.createDefault()
        fun setMapBbox(mapBbox: BoundingBox) {
            this.mapBbox = mapBbox
        }

        /**
         * Must stay above halfWidth and halfHeight: Kotlin runs property initializers and init
         * blocks in source order, and those two read mapWidth and mapHeight.
         */
        init {
            mapWidth = width
            mapHeight = height
        }

        // Precalculate some often used values
        private val halfWidth = (mapWidth.toFloat() / 2f).toInt()
        override val uniqueTileZoomLevel = 0
        private val halfHeight = (mapHeight.toFloat() / 2f).toInt()
        /**
         * Pixel rectangle used both for the visibility tests in measureBetween and as the wrap
         * limits in projectToScreen.
         */
        private val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        override var tiledOverlay: TiledMapLayer?
            get() = null
            set(value) {}

        /**
         * Convert zoom level to scale, which is 2 by <zoom-level> power
         *
         * @param zoom
         * current zoom-level
         * @return the scale of the current zoom level
         */
        private fun zoomToScale(zoom: Int): Int {
            // For example, zoom 3 gives 8, so projectToScreen treats the world as 8 * 256 = 2048
            // pixels wide.
            return 2.0.pow(zoom.toDouble()).toInt()
        }

        /**
         * Convert a given Latitude/Longitude position into a pixel for the current mapcenter.
         *
         * @param lat
         * Latitude of the point in WGS84
         * @param lon
         * Longitude of the point in WGS84
         * @return Pixel position in the Map based on current map center and zoom
         */
        private fun projectToScreen(lat: Double, lon: Double, out: FloatPoint): FloatPoint? {
            // A zero or negative view size yields null, which the public projection methods pass
            // through unchanged.
            if (mapWidth <= 0 || mapHeight <= 0) return null

            // The origin is the global pixel of the view's top-left corner, the center pixel minus
            // half the view, so a point at the center lands at (halfWidth, halfHeight).
            val originX = tileMath.lonToPixelX(center.longitude, zoomLevel, tileSize) - halfWidth
            val originY = tileMath.latToPixelY(center.latitude, zoomLevel, tileSize) - halfHeight

            val point = out
            point.x = (tileMath.lonToPixelX(lon, zoomLevel, tileSize) - originX).toFloat()
            point.y = (tileMath.latToPixelY(lat, zoomLevel, tileSize) - originY).toFloat()

            // Longitude wraps: a point left of the view is also tried one world width to the right
            // and kept there if that copy is nearer the left edge. At zoom 1 the world is 512
            // pixels, so x = -400 becomes 112, since 112 is nearer 0 than 400.
            if (point.x < bounds.left) {
                val moduloPoint =
                    point.x.toDouble() + (zoomToScale(zoomLevel) * tileSize).toDouble()
                val diffTo = abs(point.x - bounds.left)
                val diffToModulo = abs(moduloPoint - bounds.left)
                if (diffToModulo < diffTo) {
                    point.x = moduloPoint.toFloat()
                }
            } else if (point.x > bounds.right) {
                // Mirror case for points beyond the right edge, tried one world width to the left.
                val moduloPoint =
                    point.x.toDouble() - (zoomToScale(zoomLevel) * tileSize).toDouble()
                val diffTo = abs(point.x - bounds.right)
                val diffToModulo = abs(moduloPoint - bounds.right)
                if (diffToModulo < diffTo) {
                    point.x = moduloPoint.toFloat()
                }
            }

            return point
        }

        override fun addOverlay(overlay: MapOverlay) {
        }

        /**
         * Depends on the current zoom and center latitude, so it changes after setMapCenter or
         * setZoomLevelIfSupported.
         */
        override val metersPerPixel: Double
            get() = tileMath.metersPerPixel(center.latitude, zoomLevel, tileSize, baseScale)

        override fun removeOverlay(overlay: MapOverlay): Boolean = false

        override fun centerAt(lat: Double, lon: Double) {
            center.set(lat, lon)
        }

        override fun setMapCenter(lat: Double, lon: Double) {
            center.set(lat, lon)
        }

        override fun redraw() {
        }

        override fun addMapOverlay(overlay: MapOverlay) {
        }

        override fun bringOverlayToFront(overlay: MapOverlay) {
        }

        override val isFetching: Boolean
            get() = false

        override fun cancelPendingRequests() {
        }

        override fun zoomTo(zoomLevel: Int): Boolean = setZoomLevelIfSupported(zoomLevel)

        override fun drawBitmapOverlay(
            bmp: Bitmap,
            resX: Int,
            resY: Int,
            destX: Float,
            overlayClasses: List<Class<out MapOverlay>>?
        ) {
        }


        /**
         * Find the edge a line exits a rect.
         *
         * @param excludeEdgeIdx optional param for indicating which edge should be excluded.
         * @param p0 Start of the line.
         * @param p1 End of the line.
         * @param reuse Resulting point on the exit edge. If no exit edge is found, its content is undefined.
         * @return Returns the edge the line exits the rect. If no edge was found, -1 is returned instead.
         */
        private fun findExitEdge(excludeEdgeIdx: Int, p0: FloatPoint, p1: FloatPoint, reuse: FloatPoint): Int {
            // Edges are tested top (8), bottom (4), left (1) and right (2), and the first crossing
            // found wins. Each edge is built from tmpPoint1 and tmpPoint2 as a side of the bitmap
            // rectangle.
            if (excludeEdgeIdx != 8) {
                tmpPoint1.setXY(0f, 0f)
                tmpPoint2.setXY(mapWidth.toFloat(), 0f)
                if (mapGeometry.intersect(tmpPoint1, tmpPoint2, p0, p1, false, reuse)) {
                    return 8
                }
            }
            if (excludeEdgeIdx != 4) {
                tmpPoint1.setXY(0f, mapHeight.toFloat())
                tmpPoint2.setXY(mapWidth.toFloat(), mapHeight.toFloat())
                if (mapGeometry.intersect(tmpPoint1, tmpPoint2, p0, p1, false, reuse)) {
                    return 4
                }
            }

            if (excludeEdgeIdx != 1) {
                tmpPoint1.setXY(0f, 0f)
                tmpPoint2.setXY(0f, mapHeight.toFloat())
                if (mapGeometry.intersect(tmpPoint1, tmpPoint2, p0, p1, false, reuse)) {
                    return 1
                }
            }
            if (excludeEdgeIdx != 2) {
                tmpPoint1.setXY(mapWidth.toFloat(), 0f)
                tmpPoint2.setXY(mapWidth.toFloat(), mapHeight.toFloat())
                if (mapGeometry.intersect(tmpPoint1, tmpPoint2, p0, p1, false, reuse)) {
                    return 2
                }
            }

            return -1
        }

    }

}
