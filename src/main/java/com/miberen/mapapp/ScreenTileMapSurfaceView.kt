/*
 * Renders a tiled map onto a SurfaceView from a dedicated render thread and converts between
 * geographic and screen coordinates. Setup has two halves: init supplies the layer, cache root,
 * callback, center and zoom, and surfaceChanged supplies the surface size. Only when both have
 * happened does setupTileManager build the tile provider and renderer. Each frame, the render
 * thread projects the center to world pixels, works out the range of visible tiles and draws each
 * tile through tileMatrix and viewMatrix. It then draws the map overlays and the view overlays.
 * Gestures, overzoom and rotation change tileMatrix only, and the geographic center is changed
 * only by setMapCenter and centerAt.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.core.content.ContextCompat
import app.geo.AppLog
import app.geo.GeoDistance
import app.geo.MapGeometry
import app.overlay.MapOverlay
import projection.Projection
import projection.WebMercatorProjection
import app.track.BoundingBox
import app.track.DoublePoint
import app.track.FloatPoint
import app.track.GeoPoint
import app.track.GeoPoint2
import app.track.LongPoint
import java.io.File
import java.io.IOException
import java.util.Collections
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * The view registers itself as its own SurfaceHolder callback and acts as the gesture listener for
 * TouchGestureHandler, so surface lifecycle and touch events both arrive here.
 */
class ScreenTileMapSurfaceView : SurfaceView, MapView, SurfaceHolder.Callback,
    MapOperations, MapGestureDetector.MapGestureListener {

    val ctx: Context

    /**
     * Reused box that getVisibleBoundingBox refills on every frame in drawMap.
     */
    private val viewBounds = BoundingBox()
    private var centerLatitude = 0.0
    private var centerLongitude = 0.0
    override var zoomLevel = 0
    /**
     * Set in setupTileManager to the first zoom in 0..19 whose whole map is wider than the view's
     * longer side. For example, with a longer side of 1080 and 256 px tiles, zoom 3 is chosen,
     * because 8 × 256 = 2048. If no zoom qualifies, the value is left unchanged.
     */
    override var uniqueTileZoomLevel = 0
        private set

    /**
     * Holds pan, overzoom scale and rotation. onPan and resetOverzoom write it. Tiles, overlays,
     * transformPoint and the inverse used by screenToMapPoint all read it.
     */
    private val tileMatrix = Matrix()
    /**
     * Holds only the base scale around the view center, set by setBaseScale. It is applied to
     * tiles after tileMatrix.
     */
    private val viewMatrix = Matrix()

    /**
     * Reused for each tile in drawMap so that a frame allocates no matrices.
     */
    private val tileTransform = Matrix()

    private var gestureHandler: TouchGestureHandler? = null

    /**
     * Read when setupTileManager runs. If false at that moment, no TouchGestureHandler is built,
     * and onTouchEvent falls back to the default View handling.
     */
    var gesturesEnabled = false

    // reused corner points of a bounding box
    private val mapNW = GeoPoint()
    private val mapNE = GeoPoint()
    private val mapSW = GeoPoint()
    private val mapSE = GeoPoint()

    /**
     * Passed to the renderer's updateView on each frame.
     */
    internal var doNotRequestNewTiles: Boolean = false

    private var mapLayer: TiledMapLayer? = null
    internal var stMan: TileLayerRenderer? = null
    private var tileManager: TileProvider? = null
    private var cacheEnabled = false

    /**
     * Half the surface size. It is the pivot for viewMatrix and the screen spot where the map
     * center is drawn.
     */
    private val viewCenter = PointF()

    var fileRoot: File? = null
        private set
    private lateinit var appCacheDir: File

    /**
     * Ticked on every frame with the milliseconds elapsed since startAnimation.
     */
    private var mapAnimation: OverlayRegistry? = null

    /**
     * Rounded-rect clip rebuilt in setSurfaceSize with the radius current at that time.
     */
    private var clipPath: Path? = null

    /**
     * If set to true, no calls are made to draw.
     */
    internal var doNotDraw: Boolean = false

    private var zoomAnimating = false

    private var offline = false

    /**
     * Created in surfaceCreated, started on the first surfaceChanged, and stopped and joined in
     * surfaceDestroyed.
     */
    private var drawThread: DrawThread? = null
    private var animationStartTime: Long = 0

    val drawingSpeed: Long = 0L

    /**
     * Passed to the tile renderer's draw. The render thread has a separate paint for the "not
     * ready" message.
     */
    internal val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
    }

    /**
     * The setter also clears doNotDraw. Assigning a projection inside setTiledMapLayer therefore
     * lets frames resume before its finally block runs.
     */
    var proj: Projection = WebMercatorProjection()
        @Synchronized set(newProjection) {
            field = newProjection
            doNotDraw = false
        }

    internal var callback: TileMapViewCallback? = null

    private val distanceCalc = GeoDistance()

    /**
     * Left and top stay 0, while right and bottom are set to the surface size. Tile visibility
     * tests and the horizontal wrap in projectGeoToScreen use it.
     */
    private val visibleBounds = RectF()
    /**
     * World-pixel position of the map center at the current zoom, recomputed at the start of every
     * drawMap.
     */
    private val origin = FloatPoint()
    private val originTile = LongPoint()
    /**
     * Drawn before viewOverlays. Both lists are guarded by their own monitor while being drawn or
     * added to.
     */
    override val mapOverlays = ArrayList<MapOverlay>()
    override val viewOverlays = ArrayList<MapOverlay>()

    /**
     * Replaced by the layer's tile size in init and setTiledMapLayer.
     */
    internal var tileSize = 256
    internal var overzoomFactor = 1f
    private val useAncestorTiles = true
    private val useDescendantTiles = true

    /**
     * Zero until surfaceChanged runs. While either is zero, the coordinate conversions return null
     * and setupTileManager does nothing.
     */
    internal var viewWidth = 0f
    internal var viewHeight = 0f

    internal var initCalled = false
    /**
     * Ensures onMapViewReady is sent only once, even though setupTileManager runs again on each
     * size change.
     */
    private var initNotified = false

    private var baseScaleValue = 1f

    override val baseScale: Float
        get() = baseScaleValue

    private val overzoomEnabled = true

    override val overZoomFactor: Float
        get() = overzoomFactor

    /**
     * Set only by setMapRotation and read by heading. resetOverzoom rotates by the View's own
     * rotation property instead.
     */
    private var rotationValue = 0f

    override val mapRotation: Float
        get() = rotationValue

    constructor(ctx: Context, attr: AttributeSet?) : super(ctx, attr) {
        this.ctx = ctx
        holder.addCallback(this)
    }

    /**
     * A different previous layer is recycled after its provider is unpaused and its memory
     * cleared. While the new layer is applied, doNotDraw keeps the render thread from drawing a
     * half-updated state.
     */
    override fun setTiledMapLayer(tiledMapLayer: TiledMapLayer) {
        mapLayer?.let { prevLayer ->
            if (prevLayer !== tiledMapLayer) {
                tileManager?.setPaused(false)
                tileManager?.clearMemory()
                prevLayer.recycle()
            }
        }

        try {
            doNotDraw = true
            val newTileSize = tiledMapLayer.tileSize
            if (newTileSize != tileSize && tileSize > 0) {
                // Changing the tile size rescales the zoom so that the map's pixel width stays the
                // same, because that width is 2^zoom * tileSize. For example, going from 256 to
                // 512 at zoom 10 gives delta 1.0 and zoom 9, since 2^9 * 512 = 2^10 * 256. A
                // rising zoom is capped at the new layer's maximum, a falling one at its minimum.
                val delta = log2(newTileSize / tileSize.toDouble())
                AppLog.i("delta: $delta")

                if (delta < 0) {
                    zoomLevel = Math.min(tiledMapLayer.maxZoomLevel.toDouble(), zoomLevel - delta).toInt()
                }
                if (delta > 0) {
                    // Because of the toInt truncation, a fractional delta also rounds down. For
                    // example, 256 to 384 at zoom 10 gives a delta of about 0.585 and zoom 9.
                    zoomLevel = Math.max(tiledMapLayer.minZoomLevel.toDouble(), zoomLevel - delta).toInt()
                }
            }
            tileSize = newTileSize

            mapLayer?.let { prevLayer ->
                if (tiledMapLayer.zoomLevelOffset != prevLayer.zoomLevelOffset) {
                    // Keeps the same ground scale when layers number their zooms differently. For
                    // example, an offset going from 0 to 1 at zoom 10 gives 11, with a floor at
                    // the layer's minimum.
                    val zoomDelta = tiledMapLayer.zoomLevelOffset - prevLayer.zoomLevelOffset
                    zoomLevel = Math.max(tiledMapLayer.minZoomLevel, zoomLevel + zoomDelta)
                }
                if (prevLayer.projectionId != tiledMapLayer.projectionId) {
                    proj = tiledMapLayer.projection ?: WebMercatorProjection()
                    // Clearing the overlay also clears it in the renderer through the tiledOverlay
                    // setter.
                    tiledOverlay = null

                    callback?.onProjectionChanged(proj)
                }
            }

            mapLayer = tiledMapLayer

            stMan?.setLayer(tiledMapLayer)

            if (overzoomSteps > 0) {
                resetOverzoom()
            }
        } finally {
            doNotDraw = false
        }
    }

    /**
     * The renderer may not exist yet. In that case, setupTileManager passes the current value when
     * it builds one.
     */
    override var tiledOverlay: TiledMapLayer? = null
        set(l) {
            field = l
            stMan?.setOverlayLayer(l)
        }

    /**
     * Rebuilds tileMatrix from scratch as scale and rotation around the view center. Any
     * translation accumulated by onPan is discarded.
     */
    fun resetOverzoom() {
        overzoomFactor = 1f
        overzoomSteps = 0
        synchronized(tileMatrix) {
            val scale = baseScaleValue * overzoomFactor
            val cX = viewWidth / 2f
            val cY = viewHeight / 2f
            tileMatrix.setScale(scale, scale, cX, cY)
            tileMatrix.postRotate(rotation, cX, cY)
        }
        invalidate()
        callback?.onScaleChanged(overzoomFactor)
    }

    override fun setMapCenter(center: GeoPoint2) {
        setMapCenter(center.latitude, center.longitude)
    }

    fun setMapCenter(location: Location) {
        setMapCenter(location.latitude, location.longitude)
    }

    /**
     * lat is the latitude and lon the longitude. Nothing is invalidated here; the draw thread picks
     * up the new center on its next frame.
     */
    override fun setMapCenter(lat: Double, lon: Double) {
        centerLatitude = lat
        centerLongitude = lon
    }

    /**
     * width and height are the new size. The tile manager is rebuilt for the new size before
     * the draw thread starts, so the first frame finds a renderer.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        viewWidth = width.toFloat()
        viewHeight = height.toFloat()
        // Later coordinate conversions and the viewMatrix pivot depend on this center.
        viewCenter.set(viewWidth / 2, viewHeight / 2)

        setupTileManager()

        drawThread?.let { dt ->
            dt.setSurfaceSize(viewWidth, viewHeight)
            // surfaceChanged can fire many times for one surface, and a thread may only be started
            // once.
            if (dt.state == Thread.State.NEW) dt.start()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The thread is not started here. It begins in surfaceChanged, once the surface size is
        // known.
        drawThread = DrawThread(ctx, this, holder)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // retry until the draw thread has been joined
        while (true) {
            try {
                drawThread?.let { dt ->
                    dt.stopRendering()
                    dt.join()
                }
            } catch (e: InterruptedException) {
                AppLog.logErrorTag(e)
                continue
            }
            drawThread = null
            break
        }
    }

    /**
     * Rebuilds the provider and renderer every time it passes both guards. fileRoot and mapLayer
     * must be non-null by then, because they are dereferenced with !!.
     */
    @Synchronized
    private fun setupTileManager() {
        if (!initCalled) return
        if (viewWidth <= 0 || viewHeight <= 0) return

        val longerSide = Math.max(viewWidth, viewHeight)

        for (i in 0..19) {
            if ((longerSide / (tilesPerAxis(i) * mapLayer!!.tileSize)) < 1f) {
                this.uniqueTileZoomLevel = i
                break
            }
        }

        // One ring of extra tiles around the screen. For example, 1080×1920 with 256 px tiles
        // gives (4+2) × (7+2) = 54.
        val cacheSize =
            ((floor(viewWidth / tileSize) + 2) * (floor(viewHeight / tileSize) + 2)).toInt()
        tileManager?.clearMemory()

        val config = TileProvider.Config(context, cacheSize, fileRoot!!, appCacheDir, this)
        val mgr = TileProvider(config)
        // Applies the stored offline flag, because a fresh provider does not inherit it from the
        // old one.
        mgr.setOffline(offline)
        stMan = TileLayerRenderer(
            mgr,
            cacheSize,
            useAncestorTiles && useDescendantTiles
        ).apply {
            setLayer(mapLayer!!)
            setOverlayLayer(tiledOverlay)
        }
        tileManager = mgr

        if (gesturesEnabled) {
            gestureHandler = TouchGestureHandler(ctx, this, viewWidth.toInt(), viewHeight.toInt())
        }

        if (!initNotified) {
            callback?.onMapViewReady()
            initNotified = true
        }
    }

    /**
     * Inner class, so it reads and writes the outer view's fields, such as origin, zoomLevel and
     * visibleBounds, directly.
     */
    private inner class DrawThread : Thread {
        private val context: Context
        private val mapView: ScreenTileMapSurfaceView
        private val holder: SurfaceHolder

        private val paint: Paint
        private val backgroundColor: Int

        private var running = false

        private val tileRenderer = MapGeometry()
        private val tmpPoint = FloatPoint()
        private val cornerPoints = Array(4) { FloatPoint() }
        private var lastFrameTime = 0L

        constructor(ctx: Context, mapView: ScreenTileMapSurfaceView, holder: SurfaceHolder) : super() {
            this.context = ctx
            this.mapView = mapView
            this.holder = holder

            this.paint = Paint().apply {
                isAntiAlias = true
                textSize = resources.getDimension(R.dimen.message_text_size)
                textAlign = Paint.Align.CENTER
                typeface = Typeface.MONOSPACE
                color = ContextCompat.getColor(ctx, R.color.message_text)
            }
            this.backgroundColor = ContextCompat.getColor(ctx, R.color.map_background)
        }

        /**
         * Called from surfaceChanged before start, so that setting running to true lets the loop
         * in run begin.
         */
        fun setSurfaceSize(right: Float, bottom: Float) {
            visibleBounds.right = right
            visibleBounds.bottom = bottom

            clipPath = Path().apply {
                addRoundRect(
                    RectF(0f, 0f, right, bottom),
                    roundedCornersRadius,
                    roundedCornersRadius,
                    Path.Direction.CW
                )
            }

            running = true
        }

        fun stopRendering() {
            running = false
        }

        /**
         * Loops without sleeping while running is true. Frames are skipped until init has run,
         * while doNotDraw is set, or while the surface is invalid.
         */
        override fun run() {
            while (running) {
                if (initCalled && !doNotDraw && holder.surface.isValid) {
                    val now = System.currentTimeMillis()
                    val elapsed = max((now - lastFrameTime).toDouble(), 1e-5)

                    // Hardware canvases are requested only on API 26 and above. A null canvas
                    // skips the frame.
                    val canvas: Canvas? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        holder.lockHardwareCanvas()
                    } else {
                        holder.lockCanvas()
                    }
                    if (canvas != null) {
                        // The first fill paints the area outside the clip so that the corners show
                        // the background. The second fill covers the clipped inside.
                        if (hasRoundedCorners) {
                            clipPath?.let { clipPath ->
                                canvas.drawColor(backgroundColor)
                                canvas.clipPath(clipPath)
                            }
                        }
                        canvas.drawColor(backgroundColor)

                        val anim = mapAnimation
                        anim?.dispatchTick(System.currentTimeMillis() - animationStartTime)

                        drawMap(canvas)
                        holder.unlockCanvasAndPost(canvas)
                    }
                    lastFrameTime = now
                }
            }
        }

        /**
         * Tiles are placed relative to the center's world pixel. The tile range comes from the
         * geographic box of the four screen corners, so a rotated or panned view still gets every
         * tile it shows.
         */
        private fun drawMap(canvas: Canvas) {
            val tl = mapLayer
            if (tl != null && tl.isReady) {
                proj.longLatToPixel(
                    centerLongitude,
                    centerLatitude,
                    zoomLevel,
                    tileSize,
                    origin
                )
                proj.pixelToTile(
                    origin.x, origin.y,
                    zoomLevel, tileSize,
                    originTile
                )
                getVisibleBoundingBox(viewBounds)
                proj.longLatToTile(
                    viewBounds.west,
                    viewBounds.north,
                    zoomLevel,
                    tileSize,
                    tmpTile,
                    false
                )
                // The range is inclusive, rounding the NW corner down and the SE corner up. Tile
                // coordinates 3.4 to 6.2 give tiles 3 through 7.
                var tileX0 = floor(tmpTile.x.toDouble()).toLong()
                var tileY0 = floor(tmpTile.y.toDouble()).toLong()

                proj.longLatToTile(
                    viewBounds.east,
                    viewBounds.south,
                    zoomLevel,
                    tileSize,
                    tmpTile,
                    false
                )
                val tileX1 = ceil(tmpTile.x.toDouble()).toLong()
                val tileY1 = ceil(tmpTile.y.toDouble()).toLong()

                val xOff = tl.getPixelOffsetX(zoomLevel)
                val yOff = tl.getPixelOffsetY(zoomLevel)

                // with a tile offset, expand the min tile coordinates by one
                if (xOff > 0 && tileX0 > 0L) {
                    tileX0 -= 1L
                }
                if (yOff > 0 && tileY0 > 0L) {
                    tileY0 -= 1L
                }

                // The tile requests and draws below all use this one captured value for the frame.
                val zoomLevel = zoomLevel

                stMan?.let { sTileManager ->
                    sTileManager.updateView(
                        originTile.x,
                        originTile.y,
                        zoomLevel,
                        doNotRequestNewTiles
                    )

                    for (ty in tileY0..tileY1) {
                        for (tx in tileX0..tileX1) {
                            // Tiles outside the view after the tileMatrix transform are skipped
                            // before any drawing.
                            if (!isTileVisible(tx, ty)) continue

                            val tileScreenX = tileToScreenX(tx)
                            val tileScreenY = tileToScreenY(ty)

                            // The order matters: translate to the tile's unscaled screen spot,
                            // then apply pan, zoom and rotation, then the base scale.
                            tileTransform.setTranslate(tileScreenX, tileScreenY)
                            tileTransform.postConcat(tileMatrix)
                            tileTransform.postConcat(viewMatrix)

                            sTileManager.drawTile(tileTransform, tx, ty, zoomLevel)
                        }
                    }

                    val appCtx = context.applicationContext
                    // Composes all tiles queued by drawTile onto the canvas.
                    sTileManager.draw(appCtx, canvas, this@ScreenTileMapSurfaceView.paint, zoomLevel)
                }

                synchronized(mapOverlays) {
                    for (overlay in mapOverlays) {
                        // Both overlay lists receive tileMatrix, so overlays can match the tiles'
                        // pan, scale and rotation.
                        overlay.dispatchDraw(canvas, mapView, tileMatrix)
                    }
                }

                synchronized(viewOverlays) {
                    for (overlay in viewOverlays) {
                        overlay.dispatchDraw(canvas, mapView, tileMatrix)
                    }
                }
            } else {
                // With no ready layer, the view is covered with translucent white and a centered
                // message.
                canvas.drawARGB(204, 255, 255, 255)
                canvas.drawText(
                    context.getString(R.string.layer_not_ready),
                    viewCenter.x,
                    viewCenter.y,
                    paint
                )
            }
        }

        /**
         * The origin tile is always visible. For any other tile, the corners are transformed and
         * sorted by distance to the view center. The tile counts as visible if either of the two
         * nearest corners is inside the bounds, or if the edge between them crosses the bounds.
         */
        private fun isTileVisible(tileX: Long, tileY: Long): Boolean {
            if (tileX == originTile.x && tileY == originTile.y) return true

            val left = tileToScreenX(tileX)
            val top = tileToScreenY(tileY)
            val right = left + tileSize
            val bottom = top + tileSize

            cornerPoints[0].setXY(left, top)
            cornerPoints[1].setXY(right, top)
            cornerPoints[2].setXY(right, bottom)
            cornerPoints[3].setXY(left, bottom)

            tmpPoint.setXY(viewCenter.x, viewCenter.y)
            for (i in 0 until 4) {
                transformPoint(cornerPoints[i])
            }
            tileRenderer.sortByDistance(cornerPoints, tmpPoint)

            return visibleBounds.contains(
                cornerPoints[0].x,
                cornerPoints[0].y
            ) || visibleBounds.contains(cornerPoints[1].x, cornerPoints[1].y) ||
                    tileRenderer.clipSegment(cornerPoints[0], cornerPoints[1], visibleBounds)
        }

        /**
         * Tile left edge in unscaled screen pixels. For example, with origin.x 1000, viewCenter.x
         * 540 and tile 3 at 256 px, the result is 768 − 460 = 308.
         */
        private fun tileToScreenX(tx: Long): Float {
            val xOffset = mapLayer?.getPixelOffsetX(zoomLevel) ?: 0
            return tx * tileSize + xOffset - (origin.x - viewCenter.x)
        }

        private fun tileToScreenY(ty: Long): Float {
            val yOffset = mapLayer?.getPixelOffsetY(zoomLevel) ?: 0
            return ty * tileSize + yOffset - (origin.y - viewCenter.y)
        }
    }

    override fun onDown(): Boolean {
        return true
    }

    /**
     * When gestures are on, the callback gets the first chance to consume the event. Without a
     * handler, the event is reported as not consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!gesturesEnabled) {
            return super.onTouchEvent(event)
        }

        callback?.let { cb ->
            if (cb.onInterceptTouch(event)) {
                return true
            }
        }
        return gestureHandler?.handleTouch(event) ?: false
    }

    override fun onScale(
        scaleFocusX: Float,
        scaleFocusY: Float,
        scaleFactor: Float,
        transX: Float,
        transY: Float
    ): Boolean = false

    override fun onPinchEnd(pivotX: Float, pivotY: Float) {
    }

    /**
     * Panning moves only tileMatrix. centerLatitude and centerLongitude stay as they were, and the
     * inverse matrix keeps conversions aligned.
     */
    override fun onPan(transX: Float, transY: Float): Boolean {
        // viewMatrix applies baseScaleValue after tileMatrix, so a screen movement is divided by it
        // here. For example, a 100 px drag at baseScaleValue 2 moves tileMatrix by 50.
        val pdx = transX / baseScaleValue
        val pdy = transY / baseScaleValue
        synchronized(tileMatrix) {
            tileMatrix.postTranslate(pdx, pdy)
        }
        return true
    }

    override fun onGestureStart(): Boolean {
        return false
    }

    override fun onTouchEnd() {
    }

    override fun onLongPress(x: Float, y: Float) {
    }

    override fun onGestureEnd(x: Float, y: Float) {
    }

    override fun onRotate(rotFocusX: Float, rotFocusY: Float, rotDeg: Float): Boolean {
        return false
    }

    override val tiledMapLayer: TiledMapLayer?
        get() = mapLayer

    override fun getMapCenter(reuse: GeoPoint): GeoPoint {
        reuse.set(centerLatitude, centerLongitude)
        return reuse
    }

    /**
     * Example: a rotation of 90 gives a heading of 270, and 0 stays 0.
     */
    override val heading: Float
        get() = invertRotation(rotationValue)

    /**
     * Maps each of the four screen corners back to geography and keeps the extremes, so a rotated
     * view is fully covered. If the view has no size, screenToMapPoint leaves tmpRectGeo with its
     * last values.
     */
    override fun getVisibleBoundingBox(reuse: BoundingBox): BoundingBox {
        screenToMapPoint(0f, 0f, tmpRectGeo)
        var minLon = tmpRectGeo.longitude
        var maxLon = tmpRectGeo.longitude
        var minLat = tmpRectGeo.latitude
        var maxLat = tmpRectGeo.latitude

        screenToMapPoint(viewWidth, 0f, tmpRectGeo)
        minLon = min(minLon, tmpRectGeo.longitude)
        minLat = min(minLat, tmpRectGeo.latitude)
        maxLon = max(maxLon, tmpRectGeo.longitude)
        maxLat = max(maxLat, tmpRectGeo.latitude)

        screenToMapPoint(0f, viewHeight, tmpRectGeo)
        minLon = min(minLon, tmpRectGeo.longitude)
        minLat = min(minLat, tmpRectGeo.latitude)
        maxLon = max(maxLon, tmpRectGeo.longitude)
        maxLat = max(maxLat, tmpRectGeo.latitude)

        screenToMapPoint(viewWidth, viewHeight, tmpRectGeo)
        minLon = min(minLon, tmpRectGeo.longitude)
        minLat = min(minLat, tmpRectGeo.latitude)
        maxLon = max(maxLon, tmpRectGeo.longitude)
        maxLat = max(maxLat, tmpRectGeo.latitude)

        reuse.set(maxLat, maxLon, minLat, minLon)
        return reuse
    }

    /**
     * Pauses the tile provider, the same as cancelPendingRequests.
     */
    override fun refresh() {
        tileManager?.setPaused(true)
    }

    /** The surface is drawn continuously, so nothing is to be scheduled. */
    override fun redraw() {
    }

    override fun zoomTo(zoomLevel: Int): Boolean = setZoomLevelIfSupported(zoomLevel)

    override fun centerAt(lat: Double, lon: Double) {
        setMapCenter(lat, lon)
    }

    override fun cancelPendingRequests() {
        tileManager?.setPaused(true)
    }

    override val isFetching: Boolean
        get() = (tileManager?.getPendingRequestsCount() ?: 0) > 0

    override fun addMapOverlay(overlay: MapOverlay) {
        addOverlayAtLayer(overlay, null)
    }

    /**
     * The base result places the point relative to the map center, ignoring pan and rotation. The
     * flag additionally applies tileMatrix, so the point matches what is drawn. The result is null
     * while the view has no size.
     */
    override fun latLonToPixel(
        latitude: Double,
        longitude: Double,
        reuse: FloatPoint,
        mapPointsUsingCurrentTileMatrix: Boolean
    ): FloatPoint? {
        var point = projectGeoToScreen(latitude, longitude, reuse)
        if (mapPointsUsingCurrentTileMatrix) {
            point = point?.let { transformPoint(it) }
        }
        return point
    }

    /**
     * The inverse tileMatrix removes pan, scale and rotation before the point is unprojected. A
     * new GeoPoint is allocated only when reuse is null.
     */
    override fun screenToMapPoint(x: Float, y: Float, reuse: GeoPoint?): GeoPoint? {
        val pGeo = reuse ?: GeoPoint()
        tmpPoints[0] = x
        tmpPoints[1] = y
        mapPointsInverse(tmpPoints)
        return offsetToGeo(tmpPoints[0], tmpPoints[1], pGeo)
    }

    override fun geoToPixel(gPoint: GeoPoint2, reuse: FloatPoint): FloatPoint? {
        return latLonToPixel(gPoint.latitude, gPoint.longitude, reuse, true)
    }

    override fun locationToPixel(loc: Location, reuse: FloatPoint): FloatPoint? {
        return latLonToPixel(loc.latitude, loc.longitude, reuse, true)
    }

    override fun isMapReady() = initCalled && stMan != null

    /**
     * Takes the same path as addMapOverlay.
     */
    override fun bringOverlayToFront(overlay: MapOverlay) {
        addOverlayAtLayer(overlay, null)
    }

    /**
     * A hinted overlay is recorded per layer, with later ones replacing the map entry. TOPMOST
     * appends and GROUND inserts at the bottom. An unhinted overlay is inserted just below the
     * recorded TOPMOST overlay, so that overlay stays on top.
     */
    override fun addOverlayAtLayer(overlay: MapOverlay, layer: MapView.OverlayLayer?) {
        synchronized(mapOverlays) {
            if (layer != null) {
                poshint2overlay[layer] = overlay
                when (layer) {
                    MapView.OverlayLayer.TOPMOST -> mapOverlays.add(overlay)
                    MapView.OverlayLayer.GROUND -> mapOverlays.add(0, overlay)
                }
            } else {
                // Example: for [g, a, t] with t recorded as TOPMOST, the index is 2, giving [g, a,
                // new, t]. If t is no longer in the list, indexOf is -1 and the overlay is
                // appended.
                val index =
                    if (poshint2overlay.isNotEmpty()) poshint2overlay.entries.filter { it.key == MapView.OverlayLayer.TOPMOST }
                        .minOfOrNull { mapOverlays.indexOf(it.value) } ?: Int.MAX_VALUE else Int.MAX_VALUE

                if (index < 0 || index == Int.MAX_VALUE) {
                    mapOverlays.add(overlay)
                } else {
                    mapOverlays.add(index, overlay)
                }
            }
        }
    }

    /**
     * Read and written only inside the mapOverlays lock.
     */
    private val poshint2overlay: HashMap<MapView.OverlayLayer, MapOverlay> by lazy { HashMap() }

    /**
     * View overlays are drawn after all map overlays, whatever their layer hints.
     */
    override fun addOverlay(overlay: MapOverlay) {
        synchronized(viewOverlays) {
            viewOverlays.add(overlay)
        }
    }

    override fun hasOverlay(overlay: MapOverlay): Boolean =
        mapOverlays.contains(overlay) || viewOverlays.contains(overlay)

    override fun removeOverlay(overlay: MapOverlay): Boolean {
        return if (mapOverlays.contains(overlay)) {
            synchronized(mapOverlays) { mapOverlays.remove(overlay) }
        } else synchronized(viewOverlays) { viewOverlays.remove(overlay) }
    }

    fun setShowZoomAnimation(show: Boolean) {
        TODO("not implemented")
    }

    /**
     * The field is assigned last, so the render thread only ticks an animation that already knows
     * its map view. Elapsed time counts from this call.
     */
    fun startAnimation(mapAnimation: OverlayRegistry) {
        mapAnimation.dispatchMapView(this)
        animationStartTime = System.currentTimeMillis()
        this.mapAnimation = mapAnimation
    }

    /**
     * The clip path is built from this radius in setSurfaceSize. A change only takes effect at the
     * next surface size change.
     */
    var roundedCornersRadius = 0f
        set(cornerRadius) {
            hasRoundedCorners = cornerRadius > 0f
            field = cornerRadius
        }
    private var hasRoundedCorners = false

    /**
     * The flag is stored so that setupTileManager can pass it to each new provider.
     */
    fun setOffline(offline: Boolean) {
        tileManager?.setOffline(offline)
        this.offline = offline
    }

    override fun isOffline(): Boolean {
        return offline
    }

    override fun isAnimating(): Boolean = zoomAnimating

    override fun recycle() {
    }

    override fun drawBitmapOverlay(
        bitmap: Bitmap,
        x: Int,
        y: Int,
        scale: Float,
        overlayClasses: List<Class<out MapOverlay>>?
    ) {
        TODO("not implemented")
    }

    /**
     * Only heading reads this value. tileMatrix is not rotated here.
     */
    fun setMapRotation(rotation: Float) {
        this.rotationValue = rotation
    }

    override fun resetTiles() {
        tileManager?.clearMemory()
        stMan?.let {
            it.destroy()
            it.clear()
        }
    }

    /**
     * Must run for setupTileManager to proceed. If the surface size is not known yet,
     * surfaceChanged completes the setup later.
     */
    override fun init(
        ctx: Context,
        cacheRoot: File,
        layer: TiledMapLayer?,
        callback: TileMapViewCallback,
        latitude: Double,
        longitude: Double,
        zoom: Int
    ) {
        this.fileRoot = cacheRoot
        this.mapLayer = layer
        this.callback = callback
        try {
            // Creating a .nomedia file in the tile cache root keeps Android's media scanner out of
            // that folder. A failure is only logged.
            val noMedia = File(fileRoot, ".nomedia")
            if (!noMedia.exists()) {
                noMedia.createNewFile()
            }
        } catch (e: IOException) {
            AppLog.logErrorTag(e)
        }

        this.appCacheDir = ctx.cacheDir

        setWillNotDraw(false)
        this.centerLatitude = latitude
        this.centerLongitude = longitude

        layer?.let { l ->
            zoomLevel = max(l.minZoomLevel, min(l.maxZoomLevel, zoom))

            // The layer's projection is adopted only when its id differs and it actually provides
            // one.
            if (l.projectionId != proj.epsg)
                l.projection?.let {
                    proj = it
                }

            tileSize = l.tileSize
        }

        initCalled = true
        setupTileManager()
    }

    override fun redrawWithOverlays() {
    }

    override fun moveMap(
        lat: Double,
        lon: Double,
        offX: Float,
        offY: Float,
        animated: Boolean
    ): Boolean {
        return false
    }

    override fun onItemUpdated(type: Int, tile: TileFileInfo) {
        when (type) {
            1 -> {
                if (tile.zoomLevel != zoomLevel) {
                    return
                }
            }
            // For type 3, asks the provider for the tile, but only when it belongs to the current
            // zoom.
            3 -> {
                if (tile.zoomLevel == zoomLevel) {
                    tileManager?.getTile(context.applicationContext, tile)
                }
            }
        }
    }

    /**
     * The top and bottom edges differ in length away from the equator, so the longer of each pair
     * is used. The distances must be in the same unit as metersPerPixel.
     */
    override fun getZoomLevelToFit(bbox: BoundingBox): Int {
        val nw = bbox.getNorthWest(mapNW)
        val ne = bbox.getNorthEast(mapNE)
        val sw = bbox.getSouthWest(mapSW)
        val se = bbox.getSouthEast(mapSE)
        val width = Math.max(distanceCalc.distance(nw, ne), distanceCalc.distance(sw, se))
        val height = Math.max(distanceCalc.distance(nw, sw), distanceCalc.distance(ne, se))
        return zoomForSize(width.toFloat(), height.toFloat())
    }

    /**
     * Example: zoom 3 gives 8 tiles per axis.
     */
    private fun tilesPerAxis(zoomLevel: Int): Int = 2.0.pow(zoomLevel).toInt()

    override fun measureBetween(
        lat0: Double,
        lon0: Double,
        lat1: Double,
        lon1: Double,
        reuse0: FloatPoint,
        reuse1: FloatPoint,
        keepOrder: Boolean
    ): Boolean {
        TODO("not implemented")
    }

    /**
     * Returns false when there is no layer, when the zoom is out of range, or when it equals the
     * current zoom. The overzoom factor is reset here, but tileMatrix is not rebuilt.
     */
    override fun setZoomLevelIfSupported(zl: Int): Boolean {
        mapLayer?.let { layer ->
            if (!(zl < layer.minZoomLevel || zl > layer.maxZoomLevel) && zl != zoomLevel) {
                zoomLevel = zl

                if (overzoomSteps > 0) {
                    overzoomSteps = 0
                    overzoomFactor = 1f
                }

                callback?.onZoomLevelChanged(zl)

                return true
            }
        }

        return false
    }

    fun setRotated(b: Boolean) {
    }

    override fun clipToRect(reuse: Rect) {
        // Uses the View's own position within its parent.
        reuse.set(left, top, right, bottom)
    }

    /**
     * Includes both base scale and overzoom, so the value reflects the scale on screen.
     */
    override val metersPerPixel: Double
        get() = proj.getMetersPerPixel(
            centerLongitude,
            centerLatitude,
            zoomLevel,
            baseScaleValue * overzoomFactor,
            tileSize
        )

    /**
     * The pivot is viewCenter, so this must follow surfaceChanged to scale around the true center.
     */
    fun setBaseScale(scale: Float) {
        if (scale != baseScaleValue) {
            baseScaleValue = scale
            synchronized(viewMatrix) {
                viewMatrix.setScale(scale, scale, viewCenter.x, viewCenter.y)
            }
        }
    }


    fun releaseResources() {
        tileManager?.let {
            it.setPaused()
            it.reset()
        }
        stMan?.let { it.invalidate() }
        mapLayer?.recycle()
    }

    /**
     * Example: zoom 12 with a layer offset of 2 gives 10.
     */
    override val zoomLevelAdjustedToESPGS3857: Int
        get() = zoomLevel - (mapLayer?.zoomLevelOffset ?: 0)

    override fun setDoDraw(b: Boolean) {

    }

    /**
     * Reset to 0 in setTiledMapLayer, resetOverzoom and setZoomLevelIfSupported.
     */
    private var overzoomSteps = 0

    override val pendingRequestsCount: Int
        get() = tileManager?.getPendingRequestsCount() ?: 0

    var tapZoomEnabled = true

    /**
     * Walks from the maximum zoom downward and returns the first, and so highest, zoom at which
     * the view spans more than the box on both axes. Zoom 0 is never tried, and -1 means nothing
     * down to 1 fits.
     */
    fun zoomForSize(mWidth: Float, mHeight: Float): Int {
        val layer = mapLayer!!
        for (zoom in (layer.maxZoomLevel downTo 1)) {
            val mpp = proj.getMetersPerPixel(
                centerLongitude,
                centerLatitude,
                zoom,
                baseScaleValue * overzoomFactor,
                tileSize
            )
            if (viewWidth * mpp > mWidth && viewHeight * mpp > mHeight) return zoom
        }

        return -1
    }


    /**
     * offX and offY are view pixels with tileMatrix already removed. The view's top-left is the
     * center's world pixel minus viewCenter. For example, center (1000, 800) and viewCenter (540,
     * 960) put screen (0, 0) at world (460, −160).
     */
    private fun offsetToGeo(offX: Float, offY: Float, reuse: GeoPoint): GeoPoint? {
        val w = viewWidth
        val h = viewHeight
        if (w <= 0 || h <= 0) return null

        val cLon: Double = centerLongitude
        val cLat: Double = centerLatitude
        val zL = zoomLevel
        proj.longLatToPixel(cLon, cLat, zL, tileSize, tmpPoint)
        val cCenterX = tmpPoint.x - viewCenter.x
        val cCenterY = tmpPoint.y - viewCenter.y

        tmpPoint.setXY(cCenterX + offX, cCenterY + offY)

        proj.pixelToLonLat(tmpPoint.x, tmpPoint.y, zL, tileSize, tmpGeoPoint)
        // tmpGeoPoint holds longitude in x and latitude in y, so the order is swapped here.
        reuse.set(tmpGeoPoint.y, tmpGeoPoint.x)
        return reuse
    }

    /**
     * Uses the same view-origin arithmetic as offsetToGeo, in reverse. Returns null while the view
     * has no size.
     */
    private fun projectGeoToScreen(lat: Double, lon: Double, out: FloatPoint): FloatPoint? {
        if (viewWidth <= 0 || viewHeight <= 0) return null

        val cLon: Double = centerLongitude
        val cLat: Double = centerLatitude
        proj.longLatToPixel(cLon, cLat, zoomLevel, tileSize, tmpPoint)
        val cCenterX = tmpPoint.x - viewCenter.x
        val cCenterY = tmpPoint.y - viewCenter.y
        proj.longLatToPixel(lon, lat, zoomLevel, tileSize, tmpPoint)
        out.x = tmpPoint.x - cCenterX
        out.y = tmpPoint.y - cCenterY

        // shift x by one map width if that brings it closer to the visible bounds
        when {
            // Only one wrap is tried. For example, at zoom 2 with 256 px tiles the map is 1024
            // wide, so x = −900 becomes 124, which is nearer the left bound.
            out.x < visibleBounds.left -> {
                val mapWidth = (tilesPerAxis(zoomLevel) * tileSize).toDouble()
                val leftDelta: Double = abs(out.x - visibleBounds.left).toDouble()
                val roundadjustX: Double = out.x + mapWidth
                if (abs(roundadjustX - visibleBounds.left) < leftDelta) out.x =
                    roundadjustX.toFloat()
            }
            out.x > visibleBounds.right -> {
                val mapWidth = (tilesPerAxis(zoomLevel) * tileSize).toDouble()
                val rightDelta: Double = abs(out.x - visibleBounds.right).toDouble()
                val roundadjustX: Double = out.x - mapWidth
                if (abs(roundadjustX - visibleBounds.right) < rightDelta) out.x =
                    roundadjustX.toFloat()
            }
        }

        return out
    }

    /**
     * Transforms p in place through tileMatrix using the shared tmpPoints buffer.
     */
    private fun transformPoint(p: FloatPoint): FloatPoint {
        tmpPoints[0] = p.x
        tmpPoints[1] = p.y
        tileMatrix.mapPoints(tmpPoints)
        p.setXY(tmpPoints[0], tmpPoints[1])
        return p
    }

    /**
     * Used by offsetToGeo and projectGeoToScreen. The render thread uses its own tmpPoint.
     */
    private val tmpPoint = FloatPoint()
    private val tmpGeoPoint = DoublePoint()
    private val tmpTile = LongPoint()
    private val tmpPoints = FloatArray(2)

    private val inverseTileMatrix = Matrix()

    private fun mapPointsInverse(fs: FloatArray) {
        this.getTileMatrixInverse().mapPoints(fs)
    }

    private val tmpRectGeo: GeoPoint = GeoPoint()

    /**
     * Get the inverted tileMatrix.
     */
    private fun getTileMatrixInverse(): Matrix {
        tileMatrix.invert(inverseTileMatrix)
        return inverseTileMatrix
    }

    private fun invertRotation(rotation: Float) = (360f - rotation) % 360f

    companion object
}
