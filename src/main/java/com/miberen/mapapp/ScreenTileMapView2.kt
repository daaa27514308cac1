/*
 * Renders a tiled map as an Android View. It keeps a geographic center, an integer zoom level and
 * a transformation matrix, which is base scale times the over-zoom factor plus a rotation about
 * the view center. On each draw it projects the center, works out which tile rows and columns
 * cover the view, has a TileLayerRenderer draw them, then dispatches the overlays. init must run
 * first: it stores the cache root, layer and callback, sets ready and calls setupRenderer, which
 * builds the TileProvider, gesture detector and renderer once the view also has a size. Zoom,
 * over-zoom and rotation rewrite tileMatrix under its own lock before invalidating, and every
 * screen-to-geo conversion goes through that matrix or its inverse.
 */
package com.miberen.mapapp

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.annotation.VisibleForTesting
import app.track.BoundingBox
import app.track.DoublePoint
import app.track.FloatPoint
import app.track.GeoPoint
import app.track.GeoPoint2
import app.track.LongPoint
import app.track.SrsBounds
import app.overlay.CompassOverlay
import app.overlay.MapOverlay
import app.overlay.TileFilter
import projection.Projection
import projection.WebMercatorProjection
import app.geo.AppLog
import app.geo.CircularRange
import app.geo.GeoDistance
import app.geo.GeoMath
import app.geo.GeodesicCalculator
import app.geo.MapGeometry
import app.geo.MatrixInterpolator
import app.geo.MatrixScale
import java.io.File
import java.io.IOException
import java.util.Collections
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.pow

/**
 * View for displaying tiles.
 *
 * @param ctx the context.
 * @param attrs the attributeset.
 */
class ScreenTileMapView2(ctx: Context, attrs: AttributeSet) : View(ctx, attrs), MapView, MapOperations {

    /**
     * View size in pixels and its center, all set in onSizeChanged. The center is the pivot for
     * every scale and rotate applied to tileMatrix.
     */
    private var viewWidth = 0f
    internal var centerX = 0f
    private var viewHeight = 0f
    internal var centerY = 0f

    /** View rectangle. */
    private val viewRect = RectF()

    /**
     * Kept at the view center by onSizeChanged; zoomTo falls back to it when no zoom point is
     * given.
     */
    private val defaultZoomPoint = FloatPoint(0f, 0f)

    /**
     * The layer's pixel offset for the current zoom, refreshed on each onDraw; other code may read
     * it, but only this class writes it.
     */
    internal var pixelOffsetX = 0
        private set
    internal var pixelOffsetY = 0
        private set

    /**
     * The base layer; null until init or setTiledMapLayer supplies one, and most map operations
     * return early or false while it is null.
     */
    private var mapLayer: TiledMapLayer? = null

    override var tiledOverlay: TiledMapLayer? = null
        set(value) {
            // A new overlay layer is silently refused when its projectionId differs from the base
            // layer's, and the previous value stays. Null is always accepted, and any value is
            // accepted while there is no base layer.
            val layer = mapLayer
            if (layer != null && value != null && layer.projectionId != value.projectionId) return
            field = value
            renderer?.setOverlayLayer(value)
        }

    /**
     * Edge length of one tile in pixels. init and setTiledMapLayer replace it with the layer's
     * value, and every projection call and the renderer capacity depend on it.
     */
    private var tileSize = 256

    var fileRoot: File? = null
        private set

    private var cacheDir: File? = null

    /**
     * The current map projection.
     */
    var proj: Projection = WebMercatorProjection()
        /**
         * Assigning a projection also clears drawSuppressed, so drawing resumes with the next
         * frame.
         */
        @Synchronized set(newProjection) {
            field = newProjection
            drawSuppressed = false
        }

    /**
     * A callback set by owner of the view.
     */
    internal var callback: TileMapViewCallback? = null

    /**
     * Stroke paint passed to the renderer's draw call on every frame.
     */
    private val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
    }
    /**
     * Used only for the centered message drawn when there is no ready layer.
     */
    private val textPaint = TextPaint().apply {
        textSize = context.resources.getDimension(R.dimen.textSize)
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = 0xff333333.toInt()
    }

    /**
     * Set at the end of init; onDraw and setupRenderer do nothing until it is true.
     */
    private var ready = false

    /** Has the callback been informed that the view is ready? */
    private var readyNotified = false

    /**
     * Geographic center of the map. setMapCenter clamps latitude to ±85 and normalizes longitude,
     * but init stores the values it is given as they are.
     */
    private var centerLat = .0
    private var centerLon = .0

    override var zoomLevel: Int = 0
        private set

    /**
     * The center in projected pixels at the current zoom. onDraw and drawTiles recompute it first,
     * and tileToScreenX/Y read it afterwards.
     */
    private val centerPixel = FloatPoint(0f, 0f)

    /**
     * Tile that contains the center; isTileVisible always reports it as visible.
     */
    private val centerTile = LongPoint(0, 0)

    /**
     * Map overlays keep the order set by addOverlayAtLayer and may include TileFilter overlays
     * that are also handed to the renderer. View overlays are only ever appended. Both lists are
     * drawn after the tiles, map overlays first.
     */
    private val mapOverlayList = ArrayList<MapOverlay>()
    private val viewOverlayList = ArrayList<MapOverlay>()

    private var gestureDetector: GestureDetector? = null

    var tapZoomEnabled = true

    /**
     * Lowest zoom at which the world's width in pixels exceeds the larger view side; computed in
     * setupRenderer and used by canZoomOut.
     */
    override var uniqueTileZoomLevel = 0
        private set

    private var tileProvider: TileProvider? = null

    private var clipRounded = false
    private var clipPath: Path? = null

    /** Radius of the corners to round image. Default is 0. */
    var roundedCornersRadius = 0f
        set(cornerRadius) {
            // Any radius above zero turns clipping on. The clip path itself is only built in
            // onSizeChanged, so a new radius shows up in the path at the next size change.
            clipRounded = cornerRadius > 0f
            field = cornerRadius
        }

    private var renderer: TileLayerRenderer? = null
    private var touchHandler: MapGestureDetector? = null

    /**
     * Scratch box that drawTiles fills from the last visible bounding box.
     */
    private val tmpBbox = BoundingBox()
    /** An [SrsBounds] object for transformation. */
    private val projBounds = SrsBounds()
    /** The [Matrix] to apply after drawings tile. Used for rotation etc. */
    internal val tileMatrix = Matrix()
    /** The [Matrix] used to place a single tile. */
    private val tileTmpMatrix = Matrix()

    /** Geographic point: Top-left corner. */
    private val topLeftGeo = GeoPoint(.0, .0)
    /** Geographic point: Top-right corner. */
    private val topRightGeo = GeoPoint(.0, .0)
    /** Geographic point: Bottom-left corner. */
    private val bottomLeftGeo = GeoPoint(.0, .0)
    /** Geographic point: Bottom-right corner. */
    private val bottomRightGeo = GeoPoint(.0, .0)
    /** Reusable points: corners of a tile. */
    private val tileCorners = Array(4) { FloatPoint(0f, 0f) }
    internal val tmpGeoPoint = GeoPoint(.0, .0)

    /**
     * Rebuilds tileMatrix from scratch as the new scale times the over-zoom factor about the
     * center, then adds the current rotation. Any translation or animated value in the matrix is
     * lost.
     */
    override var baseScale = 1f
        set(scale) {
            field = scale
            synchronized(tileMatrix) {
                // For example, a base scale of 1.5 at over-zoom step 1 (factor 1.71) gives a
                // matrix scale of 2.565.
                val s = scale * overZoomFactor
                tileMatrix.setScale(s, s, centerX, centerY)
                tileMatrix.postRotate(mapRotation, centerX, centerY)
            }
        }

    private val defaultEnabled = true
    /**
     * Toggled by feature bit 16. While true, zoomIn at the layer's maximum level adds over-zoom
     * steps instead of failing.
     */
    private var overZoomAllowed = true
    /**
     * Over-zoom runs from step 0 to 3, and the factor is 1.71 raised to the step: 1, 1.71, about
     * 2.92 and about 5.0.
     */
    var overZoomStep = 0
        private set
    override var overZoomFactor = 1f
        private set
    /**
     * Feature bit 32. When false, onDraw skips overlays only while a zoom animation runs.
     */
    private var drawOverlays = true
    private val rendererFlag = true

    /** Are we in middle of a zoom in/out animation? */
    private var inZoomAnimation = false
    /**
     * Nine matrix values that the interpolator writes on each zoom animation frame before they are
     * copied into tileMatrix.
     */
    internal val matrixValues = FloatArray(9)
    private var rotationEnabled = true
    /**
     * Rotation in degrees passed to postRotate. The public heading is (360 - rotation) % 360, so a
     * rotation of 270 reads as heading 90.
     */
    override var mapRotation = 0f
        private set

    /** Flags for the drawing features. */
    private var featureFlags = 0

    /** Drawing local flag; if *true*, no drawing is done. */
    private var drawSuppressed = false

    /**
     * Supplies the distance and bearing calculations for getZoomLevelToFit and moveMap.
     */
    private val mathHelper = GeoDistance()
    private val appContext: Context = ctx.applicationContext
    private val geometryHelper = MapGeometry()
    private val tmpPixelPoint = FloatPoint(0f, 0f)
    private val tmpDoublePoint = DoublePoint(0.0, 0.0)
    private val tmpTile = LongPoint(0, 0)
    private var showZoomAnimation = true

    /**
     * Target matrix of the running zoom animation: the start matrix translated so the zoom point
     * reaches the center, then scaled about the center.
     */
    private val zoomAnimDstMatrix by lazy { Matrix() }

    // Members the gesture handler reaches.
    internal val layer: TiledMapLayer?
        get() = mapLayer
    internal val isZoomAnimating: Boolean
        get() = zoomAnimating
    /**
     * Writes the level directly, without the range checks, callback or invalidate that zoomTo
     * performs.
     */
    internal var zoomLevelValue: Int
        get() = zoomLevel
        set(value) {
            zoomLevel = value
        }
    /** During a gesture no new tiles are requested. */
    internal var isOverlaysOnly: Boolean
        get() = inZoomAnimation
        set(value) {
            inZoomAnimation = value
        }
    internal val isRotationEnabled: Boolean
        get() = rotationEnabled
    /**
     * Sets the angle only; tileMatrix keeps its old rotation until something rebuilds it.
     */
    internal var mapRotationValue: Float
        get() = mapRotation
        set(value) {
            mapRotation = value
        }
    internal val zoomMatrix: Matrix
        get() = zoomAnimDstMatrix
    /**
     * Interpolates between the start and target matrices of a zoom animation, fed by the
     * animator's 0 to 1 value.
     */
    private val matrixInterpolation by lazy { MatrixInterpolator() }

    /** Time of the last zoom change. */
    private var lastZoomTime = 0L

    /**
     * True from startZoomAnimation until its end listener runs; isAnimating reports it. The stored
     * animator lets zoomTo tell whether a zoom is still running.
     */
    private var zoomAnimating = false
    private var zoomAnimator: ValueAnimator? = null
    /**
     * Geographic position under the requested zoom point, computed before zooming so it can become
     * the new center.
     */
    private val tmpGeoPoint2 = GeoPoint(.0, .0)
    /**
     * Circular range with a 360 period. It supplies the start and end values of a rotation
     * animation and folds each frame's value back into range.
     */
    private val rotationRange = CircularRange(360f)
    private val rotationValues = FloatArray(2)
    /**
     * Scratch points for measureBetween's clipped ends and for the view edges that
     * intersectViewEdge tests against.
     */
    private val tmpClipA = FloatPoint(0f, 0f)
    private val tmpClipB = FloatPoint(0f, 0f)
    private val edgeStart = FloatPoint(0f, 0f)
    private val edgeEnd = FloatPoint(0f, 0f)

    /** The [BoundingBox] of the visible map. */
    private val visBbox = BoundingBox()
    /**
     * Two-element buffer shared by mapPoint, pixelToMeters and screenToMapPoint, so calls to these
     * must not interleave across threads.
     */
    private val floatTmp = FloatArray(2)

    /**
     * Set by calcProjBounds when the visible projected area extends past the projection's x bounds
     * on either side.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal var overWrappingLon = false

    /**
     * Matrix and pivots built by drawBitmapOverlay. The pivots are half the target bitmap's size,
     * so the requested point lands at the bitmap's center.
     */
    private val tmpMatrix by lazy { Matrix() }
    private var halfWidthPivot = 0f
    private var halfHeightPivot = 0f
    /**
     * Remembers the most recent overlay added under each layer hint; only TOPMOST entries are
     * consulted when placing overlays added without a hint.
     */
    private val poshint2overlay by lazy { HashMap<MapView.OverlayLayer, MapOverlay>() }

    /** internal callback called by the [TouchHandler]. */
    private val tileListener = ScreenTileMapView2GestureHandler(this)
    /**
     * Reused output of tileMatrixInverse, so each call overwrites the result of the previous one.
     */
    private val inverseMatrix = Matrix()

    private val tmpPixelSizeA: Int
    private val tmpPixelSizeB: Int

    /**
     * Fills the corner array and reads two pixel dimensions from resources once, at construction.
     */
    init {
        for (i in tileCorners.indices) {
            tileCorners[i] = FloatPoint(0f, 0f)
        }
        val resources = ctx.resources
        tmpPixelSizeA = resources.getDimensionPixelSize(R.dimen.pixelSize)
        tmpPixelSizeB = resources.getDimensionPixelSize(R.dimen.pixelSizeSecondary)
    }

    /**
     * Extracts the effective scale from tileMatrix so metersPerPixel follows animated and
     * over-zoomed scales.
     */
    private val scaleCalc = MatrixScale()

    /** Is a zoom animation in progress? */
    private var zoomChanging = false

    var drawingSpeed: Long = 0
        private set

    /**
     * Passed to each new TileProvider in setupRenderer and changed through setOffline.
     */
    private var offlineMode = false

    /**
     * Returns the left edge of tile column tx in unrotated screen pixels: the layer offset plus tx
     * times the tile size, minus the projected x at the screen's left edge. With tile size 256,
     * center pixel x 1000, center x 200 and offset 0, tile 3 starts at 768 - 800 = -32.
     */
    private fun tileToScreenX(tx: Long): Float =
        ((mapLayer?.getPixelOffsetX(zoomLevel) ?: 0) + tx * tileSize - (centerPixel.x - centerX))

    /**
     * Vertical counterpart of tileToScreenX, using the layer's y offset and the projected y at the
     * screen's top edge.
     */
    private fun tileToScreenY(ty: Long): Float {
        val tileTopY = (mapLayer?.getPixelOffsetY(zoomLevel) ?: 0) + ty * tileSize
        return (tileTopY - (centerPixel.y - centerY))
    }

    /**
     * Returns false without a layer or for a level outside the layer's range, and otherwise true
     * only when the level actually changes. It animates only when animations are requested, no
     * zoom animation is running and at least 350 ms have passed since the last zoom change.
     * Otherwise it switches the level at once.
     */
    private fun zoomTo(zoomLevelToSet: Int, zoomPoint: FloatPoint?, showZoomAnimations: Boolean): Boolean {
        val layer = mapLayer ?: return false
        val pointToZoom = zoomPoint ?: defaultZoomPoint

        // check if zoom within range of the layer
        if (zoomLevelToSet < layer.minZoomLevel || zoomLevelToSet > layer.maxZoomLevel) return false

        val newZoom = Math.max(0, Math.min(layer.maxZoomLevel, zoomLevelToSet))
        val changed = newZoom != zoomLevel
        if (changed) {
            // calculate pass time
            val time = System.currentTimeMillis()
            // Both paths update lastZoomTime, so a second zoom within 350 ms of the first skips
            // the animation.
            val diff = time - lastZoomTime
            lastZoomTime = time

            // translate zoom point to position
            val posZoomPoint: GeoPoint? =
                if (zoomPoint != null) screenToMapPoint(pointToZoom.x, pointToZoom.y, tmpGeoPoint2) else null

            // If we start an animation and are already animating, we jump directly to the zoom level.
            val animator = zoomAnimator
            // A zoom that arrives during a running animation cancels it and jumps straight to the
            // new level.
            val forceSetZoom = animator != null && animator.isRunning

            if (showZoomAnimations && !forceSetZoom && diff >= 350L) {
                // Each level doubles the scale: one level in gives 2, one level out gives 0.5.
                val scale = 2.0.pow((newZoom - zoomLevel).toDouble()).toFloat()
                startZoomAnimation(scale, newZoom, pointToZoom, posZoomPoint)
            } else {
                if (forceSetZoom) {
                    // Cancelling drops the animated transform; the matrix is then rebuilt at base
                    // scale with the current rotation.
                    animator?.cancel()
                    synchronized(tileMatrix) {
                        tileMatrix.setScale(baseScale, baseScale, centerX, centerY)
                        tileMatrix.postRotate(mapRotation, centerX, centerY)
                    }
                }
                if (posZoomPoint != null) {
                    centerLat = posZoomPoint.latitude
                    centerLon = posZoomPoint.longitude
                }
                zoomLevel = newZoom
                invalidate()
                // The range check above means the requested level always equals newZoom here.
                callback?.onZoomLevelChanged(zoomLevelToSet)
            }
        }
        return changed
    }

    /**
     * Scales the current picture toward the new level over 350 ms and commits the level only at
     * the end. For a 400×400 view zoomed in at (100,100), the target matrix moves the content by
     * (100,100) and then doubles it about (200,200). When the animation ends, the new zoom's tiles
     * replace the stretched image and the matrix goes back to base scale plus rotation.
     */
    private fun startZoomAnimation(scale: Float, newZoom: Int, zoomPoint: FloatPoint, center: GeoPoint?) {
        zoomAnimating = true
        val dx = centerX - zoomPoint.x
        val dy = centerY - zoomPoint.y
        val animator = ValueAnimator.ofFloat(0f, 1f)
        zoomAnimDstMatrix.reset()
        synchronized(tileMatrix) {
            zoomAnimDstMatrix.set(tileMatrix)
        }
        zoomAnimDstMatrix.postTranslate(dx, dy)
        zoomAnimDstMatrix.postScale(scale, scale, centerX, centerY)
        // Captures the start and target matrices; every update frame then interpolates between
        // them.
        matrixInterpolation.prepare(tileMatrix, zoomAnimDstMatrix)
        animator.duration = 350L
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                if (center != null) {
                    centerLat = center.latitude
                    centerLon = center.longitude
                }
                // Clears both animation flags before the level and matrix change, so the redraw
                // below requests tiles normally.
                inZoomAnimation = false
                zoomAnimating = inZoomAnimation
                zoomLevel = newZoom
                synchronized(tileMatrix) {
                    tileMatrix.setScale(baseScale, baseScale, centerX, centerY)
                    tileMatrix.postRotate(mapRotation, centerX, centerY)
                }
                invalidate()
                zoomChanging = false
                callback?.onZoomLevelChanged(zoomLevel)
            }

            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {
                // inZoomAnimation is passed to the renderer's updateView and can suppress overlays
                // while it is true.
                inZoomAnimation = true
                zoomChanging = true
            }
        })
        // Each frame copies the interpolated values into tileMatrix under its lock, so drawing
        // never sees a half-written matrix.
        animator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            matrixInterpolation.interpolate(value, matrixValues)
            synchronized(tileMatrix) { tileMatrix.setValues(matrixValues) }
            invalidate()
        }
        animator.start()
        zoomAnimator = animator
    }

    /**
     * Converts the four corners of a projected rectangle to lon/lat and keeps the extremes, so the
     * resulting box covers every corner. The result is set as north, east, south, west.
     */
    private fun projBoundsToBbox(bounds: SrsBounds, result: BoundingBox) {
        proj.metersToLonLat(bounds.lowerX, bounds.upperY, tmpDoublePoint, false)
        var minLon = tmpDoublePoint.x
        var maxLon = tmpDoublePoint.x
        var minLat = tmpDoublePoint.y
        var maxLat = tmpDoublePoint.y
        proj.metersToLonLat(bounds.upperX, bounds.upperY, tmpDoublePoint, false)
        minLon = Math.min(minLon, tmpDoublePoint.x)
        maxLon = Math.max(maxLon, tmpDoublePoint.x)
        minLat = Math.min(minLat, tmpDoublePoint.y)
        maxLat = Math.max(maxLat, tmpDoublePoint.y)
        proj.metersToLonLat(bounds.lowerX, bounds.lowerY, tmpDoublePoint, false)
        minLon = Math.min(minLon, tmpDoublePoint.x)
        maxLon = Math.max(maxLon, tmpDoublePoint.x)
        minLat = Math.min(minLat, tmpDoublePoint.y)
        maxLat = Math.max(maxLat, tmpDoublePoint.y)
        proj.metersToLonLat(bounds.upperX, bounds.lowerY, tmpDoublePoint, false)
        minLon = Math.min(minLon, tmpDoublePoint.x)
        maxLon = Math.max(maxLon, tmpDoublePoint.x)
        minLat = Math.min(minLat, tmpDoublePoint.y)
        result.set(Math.max(maxLat, tmpDoublePoint.y), maxLon, minLat, minLon)
    }

    /**
     * Calculates the projected bounds of the visible area.
     */
    private fun calcProjBounds(bounds: SrsBounds) {
        // top left corner
        pixelToMeters(.0f, .0f, tmpDoublePoint)
        bounds.lowerX = tmpDoublePoint.x
        bounds.upperY = tmpDoublePoint.y
        bounds.upperX = tmpDoublePoint.x
        bounds.lowerY = tmpDoublePoint.y

        // top right corner
        pixelToMeters(viewWidth, .0f, tmpDoublePoint)
        bounds.lowerX = Math.min(bounds.lowerX, tmpDoublePoint.x)
        bounds.upperY = Math.max(bounds.upperY, tmpDoublePoint.y)
        bounds.lowerY = Math.min(bounds.lowerY, tmpDoublePoint.y)
        bounds.upperX = Math.max(bounds.upperX, tmpDoublePoint.x)

        // bottom left corner
        pixelToMeters(.0f, viewHeight, tmpDoublePoint)
        bounds.lowerX = Math.min(bounds.lowerX, tmpDoublePoint.x)
        bounds.upperY = Math.max(bounds.upperY, tmpDoublePoint.y)
        bounds.lowerY = Math.min(bounds.lowerY, tmpDoublePoint.y)
        bounds.upperX = Math.max(bounds.upperX, tmpDoublePoint.x)

        // bottom right corner
        pixelToMeters(viewWidth, viewHeight, tmpDoublePoint)
        bounds.lowerX = Math.min(bounds.lowerX, tmpDoublePoint.x)
        bounds.upperY = Math.max(bounds.upperY, tmpDoublePoint.y)
        bounds.lowerY = Math.min(bounds.lowerY, tmpDoublePoint.y)
        bounds.upperX = Math.max(bounds.upperX, tmpDoublePoint.x)

        overWrappingLon = bounds.lowerX < proj.bounds.lowerX || bounds.upperX > proj.bounds.upperX
    }

    /**
     * Clears the given bits; clearBits(25, 8) gives 17.
     */
    private fun clearBits(bitset: Int, bits: Int): Int = bitset.and(bits.inv())

    /**
     * Offscreen version of the tile pass, used by drawBitmapOverlay. Tiles and overlays are placed
     * with the caller's matrix, but visibility is still tested with tileMatrix and the view
     * rectangle. The tile range comes from the box that the last onDraw computed, so at least one
     * on-screen frame must have been drawn first.
     */
    private fun drawTiles(canvas: Canvas, matrix: Matrix, forTileOverlay: List<Class<out MapOverlay>>?) {
        val tr = renderer ?: return
        val layer = mapLayer ?: return

        proj.longLatToPixel(centerLon, centerLat, zoomLevel, tileSize, centerPixel)
        proj.pixelToTile(centerPixel.x, centerPixel.y, zoomLevel, tileSize, centerTile)

        // determine the min- and max tile numbers
        getVisibleBoundingBox(tmpBbox)
        // The corner-point fields serve as scratch here: nw is stored in topLeftGeo and se in
        // topRightGeo.
        val nw = tmpBbox.getNorthWest(topLeftGeo)
        val se = tmpBbox.getSouthEast(topRightGeo)

        proj.longLatToTile(nw.longitude, nw.latitude, zoomLevel, tileSize, tmpTile, false)
        val left = floor(tmpTile.x.toDouble()).toLong()
        val top = floor(tmpTile.y.toDouble()).toLong()

        proj.longLatToTile(se.longitude, se.latitude, zoomLevel, tileSize, tmpTile, false)
        val right = ceil(tmpTile.x.toDouble()).toLong()
        val bottom = ceil(tmpTile.y.toDouble()).toLong()

        val offX = layer.getPixelOffsetX(zoomLevel)
        val offY = layer.getPixelOffsetY(zoomLevel)

        // A positive layer offset shifts tiles right or down, so one extra column or row before
        // the first visible tile is included to cover the edge.
        val startLeft = if (offX > 0 && left > 0L) left - 1L else left
        val startTop = if (offY > 0 && top > 0L) top - 1L else top

        val zl = zoomLevel
        // Unlike onDraw, this path always passes true as the last updateView argument.
        tr.updateView(centerTile.x, centerTile.y, zl, true)

        // process the grid
        for (tileY in startTop..bottom) {
            for (tileX in startLeft..right) {
                if (isTileVisible(tileX, tileY)) {
                    val sx = tileToScreenX(tileX)
                    val sy = tileToScreenY(tileY)
                    val m = tileTmpMatrix
                    m.reset()
                    m.setTranslate(sx, sy)
                    m.postConcat(matrix)
                    tr.drawTile(tileTmpMatrix, tileX, tileY, zl)
                }
            }
        }

        // Tiles are queued in the loop above; this call renders them to the canvas.
        tr.draw(appContext, canvas, strokePaint, zl)

        // Overlays here use draw with the caller's matrix, whereas onDraw uses dispatchDraw with
        // tileMatrix.
        synchronized(mapOverlayList) {
            for (overlay in mapOverlayList) {
                overlay.draw(canvas, this, matrix)
            }
        }
        synchronized(viewOverlayList) {
            for (overlay in viewOverlayList) {
                overlay.draw(canvas, this, matrix)
            }
        }

        // A compass is drawn whenever the map is rotated, unless the caller's list includes
        // CompassOverlay. A new CompassOverlay is created on each call.
        val drawsCompass = forTileOverlay != null && forTileOverlay.contains(CompassOverlay::class.java)

        // draw an own CompassOverlay when the map is rotated
        if (mapRotation != 0f && !drawsCompass)
            CompassOverlay(context).draw(canvas, this, matrix)
    }

    /**
     * Converts a screen point to projected meters. The point goes through the inverse matrix into
     * unrotated pixels, the world pixel of the screen origin is added, and the projection turns
     * the sum into meters. With a center pixel of (5000,3000) and a view center of (200,300),
     * screen origin (0,0) becomes world pixel (4800,2700) when the matrix is identity.
     */
    private fun pixelToMeters(x: Float, y: Float, reuse: DoublePoint): DoublePoint {
        floatTmp[0] = x
        floatTmp[1] = y
        mapPointsInverse(floatTmp)
        proj.longLatToPixel(centerLon, centerLat, zoomLevel, tileSize, tmpPixelPoint)
        val offX = tmpPixelPoint.x - centerX
        val offY = tmpPixelPoint.y - centerY
        tmpPixelPoint.setXY(offX + floatTmp[0], offY + floatTmp[1])
        AppLog.d("pixel $tmpPixelPoint")
        proj.pixelToMeters(tmpPixelPoint.x, tmpPixelPoint.y, zoomLevel, tileSize, reuse)
        return reuse
    }

    /**
     * Intersects the line p0-p1 with the view edges, skipping the edge [excludeDir].
     *
     * @return the direction of the intersected edge or -1.
     */
    private fun intersectViewEdge(excludeDir: Int, p0: FloatPoint, p1: FloatPoint, reuse: FloatPoint): Int = when {
        // Edges are tried in a fixed order: top (8), bottom (4), left (1), right (2). The first
        // hit wins and writes its point to reuse. Passing a code skips that edge, so a second call
        // with the first result finds the segment's other crossing.
        excludeDir != 8 && run {
            edgeStart.setXY(0f, 0f)
            edgeEnd.setXY(viewWidth, 0f)
            geometryHelper.intersect(edgeStart, edgeEnd, p0, p1, false, reuse)
        } -> 8

        excludeDir != 4 && run {
            edgeStart.setXY(0f, height.toFloat())
            edgeEnd.setXY(viewWidth, viewHeight)
            geometryHelper.intersect(edgeStart, edgeEnd, p0, p1, false, reuse)
        } -> 4

        excludeDir != 1 && run {
            edgeStart.setXY(0f, 0f)
            edgeEnd.setXY(0f, viewHeight)
            geometryHelper.intersect(edgeStart, edgeEnd, p0, p1, false, reuse)
        } -> 1

        excludeDir != 2 && run {
            edgeStart.setXY(viewWidth, 0f)
            edgeEnd.setXY(viewWidth, viewHeight)
            geometryHelper.intersect(edgeStart, edgeEnd, p0, p1, false, reuse)
        } -> 2

        else -> -1
    }

    /**
     * Tiles per axis at a zoom level; level 3 gives 8.
     */
    private fun tileCountForZoom(zoomLevel: Int): Int = 2.0.pow(zoomLevel.toDouble()).toInt()

    /**
     * Converts a heading to a map rotation: heading 90 gives rotation 270, and heading 0 or 360
     * gives 0.
     */
    private fun headingToRotation(heading: Float): Float = (360.0f - heading) % 360

    /**
     * Inverts into the shared inverseMatrix on every access. If tileMatrix cannot be inverted,
     * Matrix.invert leaves the previous inverse in place.
     */
    private val tileMatrixInverse: Matrix
        get() {
            tileMatrix.invert(inverseMatrix)
            return inverseMatrix
        }

    /**
     * Runs once the view is both initialized and sized, and again on every size change. For a
     * 1080×1920 view with 256-pixel tiles, level 2 gives 1920/1024 = 1 and level 3 gives 1920/2048
     * = 0, so the unique tile level is 3. The capacity is (1080/256 + 2) × (1920/256 + 2) = 6 × 9
     * = 54 tiles, using integer division. Each run replaces the old provider, gesture detector and
     * renderer.
     */
    @Synchronized
    private fun setupRenderer() {
        if (ready && width > 0 && height > 0) {
            val maxSize = Math.max(width, height)
            for (i in 0 until 20) {
                val tiles = tileCountForZoom(i)
                if (maxSize / (tiles * tileSize) < 1) {
                    uniqueTileZoomLevel = i
                    AppLog.d("uniqueTileLevel: $uniqueTileZoomLevel")
                    break
                }
            }
            // visible tiles plus a border of one tile
            val capacity = ((floor((width / tileSize).toDouble()) + 2.0) *
                    (floor((height / tileSize).toDouble()) + 2.0)).toInt()
            tileProvider?.reset()
            renderer?.destroy()
            // ready is set only after init has assigned fileRoot and cacheDir, so both are present
            // here.
            val provider = TileProvider(TileProvider.Config(context, capacity, fileRoot!!, cacheDir!!, this))
            provider.setOffline(isOffline())
            touchHandler = MapGestureDetector(context, tileListener, width, height)
            val tr = TileLayerRenderer(provider, capacity, rendererFlag)
            mapLayer?.let { tr.setLayer(it) }
            tr.setOverlayLayer(tiledOverlay)
            renderer = tr
            tileProvider = provider
            // The ready callback fires at most once. If no callback is set yet, a later setup
            // tries again.
            if (!readyNotified) {
                callback?.let {
                    it.onMapViewReady()
                    readyNotified = true
                }
            }
        }
    }

    /**
     * Converts an unrotated screen pixel to lon/lat by adding the screen origin's world pixel.
     * Returns null until the view has a size.
     */
    private fun pixelToGeo(x: Float, y: Float, reuse: GeoPoint): GeoPoint? {
        if (viewWidth <= 0f || viewHeight <= 0f) return null
        proj.longLatToPixel(centerLon, centerLat, zoomLevel, tileSize, tmpPixelPoint)
        val offX = tmpPixelPoint.x - centerX
        val offY = tmpPixelPoint.y - centerY
        tmpPixelPoint.setXY(offX + x, offY + y)
        AppLog.d("pixel $tmpPixelPoint")
        proj.pixelToLonLat(tmpPixelPoint.x, tmpPixelPoint.y, zoomLevel, tileSize, tmpDoublePoint)
        reuse.set(tmpDoublePoint.y, tmpDoublePoint.x)
        return reuse
    }

    /**
     * Converts lon/lat to an unrotated screen pixel. A point beyond a view edge is shifted by one
     * world width when that brings it nearer the edge. At zoom 2 with 256-pixel tiles the world is
     * 1024 wide, so x = -900 becomes 124 for a view from 0 to 400. Returns null until the view has
     * a size.
     */
    private fun latLonToUnrotatedPixel(lat: Double, lon: Double, out: FloatPoint): FloatPoint? {
        if (viewWidth <= 0f || viewHeight <= 0f) return null
        proj.longLatToPixel(centerLon, centerLat, zoomLevel, tileSize, tmpPixelPoint)
        val offX = tmpPixelPoint.x - centerX
        val offY = tmpPixelPoint.y - centerY
        proj.longLatToPixel(lon, lat, zoomLevel, tileSize, tmpPixelPoint)
        out.x = tmpPixelPoint.x - offX
        out.y = tmpPixelPoint.y - offY

        // use the wrapped position if it is closer to the view
        val wrappedX: Double
        if (out.x < viewRect.left) {
            val worldWidth = (tileCountForZoom(zoomLevel) * tileSize).toDouble()
            val dist = abs(out.x - viewRect.left).toDouble()
            wrappedX = out.x + worldWidth
            if (!(abs(wrappedX - viewRect.left) < dist)) return out
        } else {
            if (!(out.x > viewRect.right)) return out
            val worldWidth = (tileCountForZoom(zoomLevel) * tileSize).toDouble()
            val dist = abs(out.x - viewRect.right).toDouble()
            wrappedX = out.x - worldWidth
            if (!(abs(wrappedX - viewRect.right) < dist)) return out
        }
        out.x = wrappedX.toFloat()
        return out
    }

    /**
     * True when any of the bits overlap; hasBits(24, 8) is true.
     */
    private fun hasBits(bitset: Int, bits: Int): Boolean = (bitset.and(bits)) > 0

    /**
     * Only TileFilter overlays whose draw state is not Drawn are forwarded to the renderer.
     */
    private fun isTileOverlay(overlay: MapOverlay): Boolean =
        overlay.drawState != MapOverlay.DrawState.Drawn && overlay is TileFilter

    /**
     * Is the given tile relevant for the current view?
     *
     * @param tx The tile x number.
     * @param ty The tile y number.
     * @return *true* if the tile is within the visible area.
     */
    private fun isTileVisible(tx: Long, ty: Long): Boolean {

        // always allow drawing of center tile
        if (tx == centerTile.x && ty == centerTile.y)
            return true

        // bounds of tile
        val tileLeft = tileToScreenX(tx)
        // Corners are built in unrotated screen space and then mapped through tileMatrix, so the
        // test matches where the tile is actually drawn.
        val tileTop = tileToScreenY(ty)
        val tileRight = tileSize + tileLeft
        val tileBottom = tileSize + tileTop
        tileCorners[0].setXY(tileLeft, tileTop)
        tileCorners[1].setXY(tileRight, tileTop)
        tileCorners[2].setXY(tileRight, tileBottom)
        tileCorners[3].setXY(tileLeft, tileBottom)

        // select closest edge
        tmpPixelPoint.setXY(centerX, centerY)

        for (i in 0 until 4) {
            mapPoint(tileCorners[i])
        }

        // After sorting by distance to the view center, only the two nearest corners and the edge
        // between them are tested against the view rectangle.
        geometryHelper.sortByDistance(tileCorners, tmpPixelPoint)

        return viewRect.contains(tileCorners[0].x, tileCorners[0].y)
                ||
                viewRect.contains(tileCorners[1].x, tileCorners[1].y)
                ||
                geometryHelper.clipSegment(tileCorners[0], tileCorners[1], viewRect)
    }

    /**
     * Maps screen coordinates back to unrotated pixels in place.
     */
    private fun mapPointsInverse(fs: FloatArray) {
        tileMatrixInverse.mapPoints(fs)
    }

    /**
     * Maps an unrotated pixel to the screen in place and returns the same object.
     */
    private fun mapPoint(p: FloatPoint): FloatPoint {
        floatTmp[0] = p.x
        floatTmp[1] = p.y
        tileMatrix.mapPoints(floatTmp)
        p.x = floatTmp[0]
        p.y = floatTmp[1]
        return p
    }

    /**
     * Inverse of headingToRotation; rotation 270 gives heading 90.
     */
    private fun rotationToHeading(rotation: Float): Float = (360f - rotation) % 360f

    private fun setBits(bitset: Int, bits: Int): Int = bitset.or(bits)

    /**
     * Internal version of method rotateTo.
     *
     * @param rotation      new rotation in deg.
     * @param animate       animate or not.
     * @param cbOnCompleted inform callback or not.
     */
    private fun rotateToInternal(rotation: Float, animate: Boolean, cbOnCompleted: Boolean) {
        // Both paths take a heading and store rotation = (360 - heading) % 360. The immediate path
        // reports the heading to the callback only when asked to. The animated path always reports
        // it when the animation ends.
        if (!animate) {
            mapRotation = headingToRotation(rotation)
            synchronized(tileMatrix) {
                val scale = baseScale * overZoomFactor
                tileMatrix.setScale(scale, scale, centerX, centerY)
                tileMatrix.postRotate(mapRotation, centerX, centerY)
            }
            invalidate()
            if (cbOnCompleted) callback?.onRotate(rotation)
        } else {
            val targetDeg = headingToRotation(rotation)
            // The start and end values come from the circular range, and each frame's value is
            // normalized again before it is applied.
            rotationRange.normalizeRange(mapRotation, targetDeg, rotationValues)
            val animator = ValueAnimator.ofFloat(rotationValues[0], rotationValues[1])
            animator.duration = 350L
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    mapRotation = headingToRotation(rotation)
                    synchronized(tileMatrix) {
                        val scale = baseScale * overZoomFactor
                        tileMatrix.setScale(scale, scale, centerX, centerY)
                        tileMatrix.postRotate(mapRotation, centerX, centerY)
                    }
                    callback?.onRotate(rotation)
                }

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}
            })
            animator.addUpdateListener { animation ->
                val value = rotationRange.normalize(animation.animatedValue as Float)
                synchronized(tileMatrix) {
                    val scale = baseScale * overZoomFactor
                    tileMatrix.setScale(scale, scale, centerX, centerY)
                    tileMatrix.postRotate(value, centerX, centerY)
                }
                invalidate()
                // The stored rotation follows each frame, so heading and conversions track the
                // animation.
                mapRotation = value
            }
            animator.start()
        }
    }

    /**
     * Measures ground distances along all four edges of the box, keeps the larger width and
     * height, and asks zoomLevelForSize for the highest level whose view covers both.
     */
    override fun getZoomLevelToFit(bbox: BoundingBox): Int {
        val nw = bbox.getNorthWest(topLeftGeo)
        val ne = bbox.getNorthEast(topRightGeo)
        val sw = bbox.getSouthWest(bottomLeftGeo)
        val se = bbox.getSouthEast(bottomRightGeo)
        val maxWidth = Math.max(mathHelper.distance(nw, ne), mathHelper.distance(sw, se))
        val maxHeight = Math.max(mathHelper.distance(nw, sw), mathHelper.distance(ne, se))

        return zoomLevelForSize(maxWidth.toFloat(), maxHeight.toFloat())
    }

    /**
     * Allocates a GeoPoint when no reuse object is given, and returns null while the view has no
     * size.
     */
    override fun screenToMapPoint(x: Float, y: Float, reuse: GeoPoint?): GeoPoint? {
        val geo = reuse ?: GeoPoint(.0, .0)
        floatTmp[0] = x
        floatTmp[1] = y
        mapPointsInverse(floatTmp)
        return pixelToGeo(floatTmp[0], floatTmp[1], geo)
    }

    override fun isOffline(): Boolean = offlineMode

    /**
     * For the current zoom only: state 1 schedules a redraw from any thread, and state 3 asks the
     * provider for the tile again. Other states and other zoom levels are ignored.
     */
    override fun onItemUpdated(state: Int, tile: TileFileInfo) {
        if (state != 1) {
            if (state == 3 && tile.zoomLevel == zoomLevel) {
                tileProvider?.getTile(appContext, tile)
            }
        } else if (tile.zoomLevel == zoomLevel) {
            postInvalidate()
        }
    }

    /**
     * Pauses and empties the provider, destroys the renderer and recycles the layer, but keeps the
     * references.
     */
    override fun recycle() {
        tileProvider?.let {
            it.setPaused(true)
            it.clearMemory()
        }
        renderer?.destroy()
        mapLayer?.recycle()
    }

    /**
     * Busy while the gesture handler is active or a zoom animation has started and not yet ended.
     */
    override val isFetching: Boolean
        get() = tileListener.active || zoomChanging

    /**
     * Copies the box computed during the last onDraw; before the first drawn frame it holds the
     * box's initial value.
     */
    override fun getVisibleBoundingBox(reuse: BoundingBox): BoundingBox {
        reuse.copyFrom(visBbox)
        return reuse
    }

    override fun hasOverlay(overlay: MapOverlay): Boolean =
        mapOverlayList.contains(overlay) || viewOverlayList.contains(overlay)

    /**
     * Looks in the map list first, where a tile filter is also taken off the renderer, and falls
     * back to the view list.
     */
    override fun removeOverlay(overlay: MapOverlay): Boolean {
        if (mapOverlayList.contains(overlay)) {
            mapOverlayList.remove(overlay)
            if (isTileOverlay(overlay)) {
                renderer?.removeOverlay(overlay as TileFilter)
            }
            return true
        }
        return viewOverlayList.remove(overlay)
    }

    /**
     * At the layer's maximum level it adds an over-zoom step, up to three, instead of changing
     * level. Step 0 to 1 scales by 1.71 and reports through onScaleChanged. Otherwise it defers to
     * zoomTo.
     */
    fun zoomIn(zoomPoint: FloatPoint?): Boolean {
        if (mapLayer == null) return false
        if (overZoomAllowed) {
            val layer = mapLayer!!
            if (zoomLevel >= layer.maxZoomLevel) {
                if (overZoomStep < 3) {
                    overZoomStep++
                    overZoomFactor = 1.71.pow(overZoomStep.toDouble()).toFloat()
                    synchronized(tileMatrix) {
                        val scale = baseScale * overZoomFactor
                        tileMatrix.setScale(scale, scale, centerX, centerY)
                        tileMatrix.postRotate(mapRotation, centerX, centerY)
                    }
                    invalidate()
                    callback?.onScaleChanged(overZoomFactor)
                    return true
                }
            }
        }
        return zoomTo(zoomLevel + 1, zoomPoint, showZoomAnimation)
    }

    /**
     * Over-zoom steps are removed before any real level change, so three steps are undone before
     * the zoom level drops.
     */
    fun zoomOut(zoomPoint: FloatPoint?): Boolean {
        if (overZoomAllowed && overZoomStep > 0) {
            overZoomStep--
            overZoomFactor = 1.71.pow(overZoomStep.toDouble()).toFloat()
            synchronized(tileMatrix) {
                val scale = baseScale * overZoomFactor
                tileMatrix.setScale(scale, scale, centerX, centerY)
                tileMatrix.postRotate(mapRotation, centerX, centerY)
            }
            invalidate()
            callback?.onScaleChanged(overZoomFactor)
            return true
        }
        return zoomTo(zoomLevel - 1, zoomPoint, showZoomAnimation)
    }

    /**
     * Mirrors zoomIn: true below the maximum level, or at the maximum while over-zoom is allowed
     * and fewer than three steps are used.
     */
    fun canZoomIn(): Boolean {
        val layer = mapLayer ?: return false
        return zoomLevel < layer.maxZoomLevel ||
                (overZoomAllowed && zoomLevel == layer.maxZoomLevel && overZoomStep < 3)
    }

    /**
     * The reported floor is the highest of 0, uniqueTileZoomLevel - 1 and the layer minimum. With
     * a unique level of 3 and a layer minimum of 0, zooming out is reported possible while the
     * zoom is above 2.
     */
    fun canZoomOut(): Boolean {
        val layer = mapLayer ?: return false
        return overZoomStep > 0 ||
                zoomLevel > Math.max(Math.max(0, uniqueTileZoomLevel - 1), layer.minZoomLevel)
    }

    /**
     * Applies the current matrix, so the result is a rotated and scaled screen position.
     */
    override fun geoToPixel(point: GeoPoint2, reuse: FloatPoint): FloatPoint? {
        return latLonToPixel(point.latitude, point.longitude, reuse, true)
    }

    fun gc() {
        System.gc()
    }

    /**
     * Jumps straight to a supported, different level without animation. Any over-zoom is dropped
     * and the matrix reset to base scale plus rotation before the callback is told.
     */
    override fun setZoomLevelIfSupported(zoomLevel: Int): Boolean {
        val layer = mapLayer ?: return false

        if (zoomLevel >= layer.minZoomLevel && zoomLevel <= layer.maxZoomLevel && zoomLevel != this.zoomLevel) {
            this.zoomLevel = zoomLevel
            if (overZoomStep > 0) {
                overZoomStep = 0
                overZoomFactor = 1.0f
                synchronized(tileMatrix) {
                    tileMatrix.setScale(baseScale, baseScale, centerX, centerY)
                    tileMatrix.postRotate(mapRotation, centerX, centerY)
                }
            }
            postInvalidate()
            callback?.onZoomLevelChanged(zoomLevel)
            return true
        }
        return false
    }

    /**
     * Appends to the view list under its lock; these overlays are never forwarded to the renderer.
     */
    override fun addOverlay(overlay: MapOverlay) {
        synchronized(viewOverlayList) { viewOverlayList.add(overlay) }
    }

    /**
     * Walks down from the maximum level and returns the first level whose view covers both sizes
     * in meters, which is the highest level that fits. Meters per pixel already includes over-zoom
     * and base scale. Returns -1 without a layer, or when even the minimum level is too small.
     */
    fun zoomLevelForSize(mWidth: Float, mHeight: Float): Int {
        val layer = mapLayer ?: return -1
        var level = layer.maxZoomLevel
        val lowerLimit = layer.minZoomLevel
        if (lowerLimit <= level) {
            while (true) {
                val mpp = proj.getMetersPerPixel(centerLon, centerLat, level, overZoomFactor * baseScale, tileSize)
                if (width * mpp > mWidth && mpp * height > mHeight) return level
                if (level == lowerLimit) return -1
                level--
            }
        }
        return -1
    }

    /**
     * Only pauses the provider; nothing is cleared.
     */
    override fun cancelPendingRequests() {
        tileProvider?.setPaused(true)
    }

    override fun refresh() {
        redraw()
    }

    override val heading: Float
        get() = rotationToHeading(mapRotation)

    /**
     * A read-only view of the live list, so later changes show through.
     */
    override val mapOverlays: List<MapOverlay>
        get() = Collections.unmodifiableList(mapOverlayList)

    fun getMapTileProvider(): TileProvider? {
        return tileProvider
    }

    /**
     * Uses the scale actually present in tileMatrix, so during an animation or over-zoom the value
     * follows what is on screen.
     */
    override val metersPerPixel: Double
        get() {
            val az = scaleCalc.getScale(tileMatrix)
            AppLog.d("zaf: $az")
            return proj.getMetersPerPixel(centerLon, centerLat, zoomLevel, az, tileSize)
        }

    val pendingRequests: Collection<RunnableFutureTask>?
        get() = tileProvider?.getPendingTiles()

    override val pendingRequestsCount: Int
        get() = tileProvider?.getPendingRequestsCount() ?: 0

    override val tiledMapLayer: TiledMapLayer?
        get() = mapLayer

    override val viewOverlays: List<MapOverlay>
        get() = Collections.unmodifiableList(viewOverlayList)

    /**
     * Subtracts the layer's zoom offset; zoom 14 with offset 2 gives 12, and without a layer the
     * zoom is returned unchanged.
     */
    override val zoomLevelAdjustedToESPGS3857: Int
        get() = zoomLevel - (mapLayer?.zoomLevelOffset ?: 0)

    /**
     * Clamps and normalizes but does not redraw; centerAt adds the redraw. A latitude of 89 is
     * stored as 85.
     */
    override fun setMapCenter(lat: Double, lon: Double) {
        centerLat = lat.coerceIn(-85.0, 85.0)
        centerLon = GeoMath.normalizeLongitude(lon)
    }

    override fun latLonToPixel(
        lat: Double,
        lon: Double,
        reuse: FloatPoint,
        mapPointsWithCurrentMatrix: Boolean
    ): FloatPoint? {
        // Returns null while the view has no size. The matrix is applied only when asked.
        var p = latLonToUnrotatedPixel(lat, lon, reuse)
        if (mapPointsWithCurrentMatrix) {
            p = if (p != null) mapPoint(p) else null
        }
        return p
    }

    override fun clipToRect(reuse: Rect) {
        // Fills in the view's own left, top, right and bottom, which are in its parent's
        // coordinates.
        reuse.set(left, top, right, bottom)
    }

    fun isFeatureEnabled(feature: Int): Boolean {
        // When bit 1 is in the request, only the touch handler state counts and any other bits are
        // ignored. Without it, bit 16 takes precedence over bit 8, and any other request, such as
        // bit 32, returns false.
        if (hasBits(feature, 1)) {
            if (touchHandler?.isEnabled == true) return true
        } else {
            if (hasBits(feature, 16)) return overZoomAllowed
            if (hasBits(feature, 8)) return rotationEnabled
        }
        return false
    }

    override fun addMapOverlay(overlay: MapOverlay) {
        addOverlayAtLayer(overlay, null)
    }

    fun isDefaultEnabled(): Boolean = defaultEnabled

    override fun drawBitmapOverlay(
        bmp: Bitmap,
        x: Int,
        y: Int,
        scale: Float,
        forTileOverlay: List<Class<out MapOverlay>>?
    ) {
        // Renders the map into the bitmap so that screen point (x,y) lands at the bitmap's center.
        // A 200×200 bitmap centered on (540,960) gives a translation of (-440,-860). It locks the
        // same monitor as the synchronized methods.
        synchronized(this) {
            val canvas = Canvas(bmp)
            halfWidthPivot = bmp.width / 2.0f
            halfHeightPivot = bmp.height / 2.0f
            canvas.drawColor(0xCCCCCC)
            val s = baseScale * overZoomFactor
            val m = tmpMatrix
            m.reset()
            m.setScale(s, s, centerX, centerY)
            m.postRotate(mapRotation, centerX, centerY)
            m.postTranslate(-x + halfWidthPivot, -y + halfHeightPivot)
            drawTiles(canvas, tmpMatrix, forTileOverlay)
        }
    }

    /**
     * Here we draw our map tiles.
     *
     * @param canvas Draw operations host.
     */
    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn before init or while drawing is suppressed, for example during
        // setTiledMapLayer.
        if (!ready || drawSuppressed) return

        if (clipRounded) {
            clipPath?.let { canvas.clipPath(it) }
        }

        val layer = mapLayer
        // Without a ready layer, the fallback at the end paints a translucent layer and the
        // unavailable message.
        if (layer != null && layer.isReady) {
            proj.longLatToPixel(centerLon, centerLat, zoomLevel, tileSize, centerPixel)
            proj.pixelToTile(centerPixel.x, centerPixel.y, zoomLevel, tileSize, centerTile)
            // The projected bounds and visBbox are refreshed on every frame; getVisibleBoundingBox
            // and drawTiles read the result later.
            calcProjBounds(projBounds)
            projBoundsToBbox(projBounds, visBbox)
            // The first tile comes from the west and north bounds (x lower, y upper) and the last
            // from the east and south bounds.
            proj.targetCoordToTile(projBounds.lowerX, projBounds.upperY, zoomLevel, tileSize, tmpTile, false)
            var minTileX = tmpTile.x
            var minTileY = tmpTile.y
            proj.targetCoordToTile(projBounds.upperX, projBounds.lowerY, zoomLevel, tileSize, tmpTile, false)
            val maxTileX = tmpTile.x
            val maxTileY = tmpTile.y
            AppLog.d("proj bounds: $projBounds")
            AppLog.d("vis bbox: $visBbox")
            AppLog.d("x: $minTileX - $maxTileX, y: $minTileY - $maxTileY")
            pixelOffsetX = layer.getPixelOffsetX(zoomLevel)
            pixelOffsetY = layer.getPixelOffsetY(zoomLevel)
            // One extra column or row is included when the layer offset is positive, as in
            // drawTiles.
            if (pixelOffsetX > 0 && minTileX > 0L) minTileX--
            if (pixelOffsetY > 0 && minTileY > 0L) minTileY--

            val zl = zoomLevel
            renderer?.let { tr ->
                tr.updateView(centerTile.x, centerTile.y, zl, inZoomAnimation)
                AppLog.d("beginDraw: centerTile: $centerTile")
                for (tileY in minTileY..maxTileY) {
                    for (tileX in minTileX..maxTileX) {
                        val visible = isTileVisible(tileX, tileY)
                        AppLog.d("draw TileFileInfo $tileX, $tileY -> $visible")
                        if (visible) {
                            val sx = tileToScreenX(tileX)
                            val sy = tileToScreenY(tileY)
                            tileTmpMatrix.setTranslate(sx, sy)
                            tileTmpMatrix.postConcat(tileMatrix)
                            tr.drawTile(tileTmpMatrix, tileX, tileY, zl)
                        }
                    }
                }
                tr.draw(appContext, canvas, strokePaint, zl)
            }

            // Overlays are drawn unless the overlay feature is off and a zoom animation is
            // running.
            var drawOverlaysNow = drawOverlays
            if (!drawOverlaysNow) drawOverlaysNow = !inZoomAnimation
            if (drawOverlaysNow) {
                synchronized(mapOverlayList) {
                    for (overlay in mapOverlayList) {
                        overlay.dispatchDraw(canvas, this, tileMatrix)
                    }
                }
            }
            if (drawOverlaysNow) {
                synchronized(viewOverlayList) {
                    for (overlay in viewOverlayList) {
                        overlay.dispatchDraw(canvas, this, tileMatrix)
                    }
                }
            }
            return
        }
        // Alpha 204 over white, with the message centered at the view center.
        canvas.drawARGB(204, 255, 255, 255)
        canvas.drawText(appContext.getString(R.string.mapUnavailable), centerX, centerY, textPaint)
    }

    /**
     * Restores over-zoom and the feature flags. The flags can only switch touch, over-zoom and
     * rotation on; a cleared bit leaves the current setting. A state of another type is passed to
     * the superclass unchanged.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        AppLog.d("ScreenTileMapView: onRestoreInstanceState()")
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.superState)
        featureFlags = state.featureFlags
        overZoomStep = state.overZoomStep
        overZoomFactor = state.overZoomFactor
        if (hasBits(featureFlags, 1)) {
            touchHandler?.setIsEnabled(true)
        }
        if (hasBits(featureFlags, 16)) {
            overZoomAllowed = true
        }
        if (hasBits(featureFlags, 8)) {
            rotationEnabled = true
        }
    }

    /**
     * Returns null when the superclass has no state, so nothing is saved in that case.
     */
    override fun onSaveInstanceState(): Parcelable? {
        AppLog.d("ScreenTileMapView: onSaveInstanceState()")
        val superState = super.onSaveInstanceState()
        var savedState: SavedState? = null
        if (superState != null) {
            savedState = SavedState(superState)
            savedState.featureFlags = featureFlags
            savedState.overZoomStep = overZoomStep
            savedState.overZoomFactor = overZoomFactor
        }
        return savedState
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        AppLog.d("ScreenTileMapView: onSizeChanged()")
        // The size and center must be set before setupRenderer and the clip path below, because
        // both read them. The view rectangle's left and top stay at 0.
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        centerX = viewWidth / 2.0f
        centerY = viewHeight / 2.0f
        defaultZoomPoint.setXY(centerX, centerY)
        viewRect.right = viewWidth
        viewRect.bottom = viewHeight
        setupRenderer()
        val path = Path()
        path.addRoundRect(
            RectF(0.0f, 0.0f, viewWidth, viewHeight),
            roundedCornersRadius,
            roundedCornersRadius,
            Path.Direction.CW
        )
        clipPath = path
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Events go in this order: callback intercept, tap gestures, then the touch handler.
        if (callback?.onInterceptTouch(event) == true) return true
        if (gestureDetector?.onTouchEvent(event) == true) return true
        // Returns false until setupRenderer has created the touch handler.
        return touchHandler?.onTouchEvent(event) ?: false
    }

    override fun getMapCenter(reuse: GeoPoint): GeoPoint {
        reuse.set(centerLat, centerLon)
        return reuse
    }

    /**
     * TOPMOST appends and GROUND inserts at index 0; either way the overlay is remembered for its
     * hint. Without a hint the overlay goes just before the remembered TOPMOST overlay, so [G, A,
     * T] becomes [G, A, N, T]. It is appended when there is no such overlay or it is no longer in
     * the list.
     */
    override fun addOverlayAtLayer(overlay: MapOverlay, posHint: MapView.OverlayLayer?) {
        synchronized(mapOverlayList) {
            if (posHint != null) {
                poshint2overlay[posHint] = overlay
                when (posHint) {
                    MapView.OverlayLayer.TOPMOST -> mapOverlayList.add(overlay)
                    MapView.OverlayLayer.GROUND -> mapOverlayList.add(0, overlay)
                }
            } else {
                // insert below the topmost overlays
                var insertIndex = Int.MAX_VALUE
                if (poshint2overlay.isNotEmpty()) {
                    for ((key, value) in poshint2overlay.entries) {
                        if (key == MapView.OverlayLayer.TOPMOST) {
                            val index = mapOverlayList.indexOf(value)
                            if (index < insertIndex) insertIndex = index
                        }
                    }
                }
                if (insertIndex < 0 || insertIndex == Int.MAX_VALUE) {
                    mapOverlayList.add(overlay)
                } else {
                    mapOverlayList.add(insertIndex, overlay)
                }
            }
        }
        // Tile filters are registered outside the list lock. Without a renderer nothing is
        // registered here.
        if (isTileOverlay(overlay)) {
            renderer?.addOverlay(overlay as TileFilter)
        }
    }

    /**
     * Renders the view's current area into the bitmap, centered on the view's center coordinates.
     */
    @Synchronized
    fun snapshot(bmp: Bitmap) {
        drawBitmapOverlay(bmp, centerX.toInt(), centerY.toInt(), 1.0f, null)
    }

    override fun setDoDraw(doDraw: Boolean) {
        // True suppresses onDraw until drawing is re-enabled here, by the projection setter or at
        // the end of setTiledMapLayer.
        drawSuppressed = !doDraw
    }

    fun setMapCenter(location: Location) {
        setMapCenter(location.latitude, location.longitude)
    }

    override fun setMapCenter(center: GeoPoint2) {
        setMapCenter(center.latitude, center.longitude)
    }

    /**
     * Applies to the current provider and is remembered for providers that setupRenderer creates
     * later.
     */
    fun setOffline(offline: Boolean) {
        tileProvider?.setOffline(offline)
        offlineMode = offline
    }

    fun setRotated(rotated: Boolean) {
    }

    fun setShowZoomAnimation(show: Boolean) {
        showZoomAnimation = show
    }

    /**
     * Ignores the layer already in use. Otherwise it pauses and clears the provider and recycles
     * the old layer. It then adjusts the zoom for tile size and zoom offset, switches the
     * projection if needed, and installs the layer in the renderer. drawSuppressed is cleared in
     * finally, so drawing resumes even if a step throws.
     */
    @Synchronized
    override fun setTiledMapLayer(tiledMapLayer: TiledMapLayer) {
        val old = mapLayer
        if (old != null && old === tiledMapLayer)
            return

        try {
            drawSuppressed = true
            tileProvider?.let {
                it.setPaused(true)
                it.clearMemory()
            }
            old?.recycle()

            val newTileSize = tiledMapLayer.tileSize
            val oldTileSize = tileSize
            // A change in tile size shifts the zoom level by log2(new/old) so the ground
            // resolution stays about the same. For example, zoom 10 going from 256 to 512 px tiles
            // gives diff 1 and zoom 9, and going from 512 to 256 gives diff -1 and zoom 11. Both are
            // bounded by the new layer's min and max levels. The tiled overlay is dropped because its
            // tiles no longer match.
            if (newTileSize != oldTileSize && oldTileSize > 0) {
                val diff = log2(newTileSize.toDouble() / oldTileSize)
                if (diff < 0.0) {
                    zoomLevel = Math.min(
                        tiledMapLayer.maxZoomLevel.toDouble(),
                        Math.max(tiledMapLayer.minZoomLevel.toDouble(), zoomLevel - diff)
                    ).toInt()
                } else if (diff > 0.0) {
                    zoomLevel = Math.min(
                        tiledMapLayer.maxZoomLevel.toDouble(),
                        Math.max(tiledMapLayer.minZoomLevel.toDouble(), zoomLevel - diff)
                    ).toInt()
                }
                tiledOverlay = null
            }
            tileSize = newTileSize
            // The offset and projection comparisons need an old layer; for the first layer, init
            // has already chosen the projection.
            if (old != null) {
                // The difference in zoom level offset is added to the current level. For example,
                // an old offset of 0 and a new one of 2 turn zoom 12 into 14. The new layer's
                // min and max levels bound the result.
                if (tiledMapLayer.zoomLevelOffset != old.zoomLevelOffset) { // ZoomLevelOffset changed
                    val diff: Int = tiledMapLayer.zoomLevelOffset - old.zoomLevelOffset
                    val zl = zoomLevel + diff
                    zoomLevel = Math.min(tiledMapLayer.maxZoomLevel, Math.max(tiledMapLayer.minZoomLevel, zl))
                }
                if (old.projectionId != tiledMapLayer.projectionId) { // Projection changed
                    // A layer without its own projection falls back to Web Mercator, and the
                    // overlay layer is dropped because it no longer matches.
                    val p: Projection? = tiledMapLayer.projection
                    proj = p ?: WebMercatorProjection()
                    tiledOverlay = null
                    callback?.onProjectionChanged(proj)
                }
            }
            mapLayer = tiledMapLayer
            renderer?.setLayer(tiledMapLayer)
            // Over-zoom is cleared so the new layer starts at its native scale.
            if (overZoomStep > 0) resetOverZoom()
        } finally {
            drawSuppressed = false
        }
    }

    /**
     * Pauses and empties the provider and clears the renderer, then schedules a redraw from any
     * thread.
     */
    override fun resetTiles() {
        tileProvider?.let {
            it.setPaused(true)
            it.clearMemory()
        }
        renderer?.let {
            it.clear()
            it.invalidate()
        }
        postInvalidate()
    }

    /**
     * Returns to step 0 with factor 1, rebuilds the matrix with the current rotation, redraws and
     * reports the new scale.
     */
    fun resetOverZoom() {
        overZoomFactor = 1f
        overZoomStep = 0
        synchronized(tileMatrix) {
            val scale: Float = baseScale * overZoomFactor
            tileMatrix.setScale(scale, scale, centerX, centerY)
            tileMatrix.postRotate(mapRotation, centerX, centerY)
        }
        invalidate()
        callback?.onScaleChanged(overZoomFactor)
    }

    /**
     * Move the map to the given position (lat/lon).
     *
     * @param lat      Target latitude.
     * @param lon      Target longitude.
     * @param moveX    -
     * @param moveY    -
     * @param animated Move animated?
     * @return *true* when operation succeeded.
     */
    override fun moveMap(lat: Double, lon: Double, moveX: Float, moveY: Float, animated: Boolean): Boolean {
        // The animated path moves along a great-circle path: each frame places the center at the
        // animated distance along the initial bearing from the start, and the end snaps exactly to
        // the target. The immediate path sets the center without redrawing. Both paths return
        // true.
        if (animated) {
            val geoDistance = GeodesicCalculator.SphericalCalculator()
            val a = GeoPoint(centerLat, centerLon)
            val b = GeoPoint(lat, lon)
            val distance = geoDistance.distanceBetween(a, b)
            val bearing = mathHelper.bearing(a, b)
            val destination = GeoPoint(0.0, 0.0)

            val anim = ValueAnimator.ofFloat(0f, distance.toFloat())
            anim.duration = 350L
            anim.interpolator = AccelerateDecelerateInterpolator()
            anim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    setMapCenter(b)
                    invalidate()
                }

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}
            })
            anim.addUpdateListener { animation ->
                val value = (animation.animatedValue as Float).toDouble()
                geoDistance.destinationFrom(a, value, bearing, destination)
                setMapCenter(destination)
                invalidate()
            }
            anim.start()
        } else {
            setMapCenter(lat, lon)
        }
        return true
    }

    /**
     * Calculates the pixel positions of the given lon/lat pairs, clipped to the view rectangle.
     *
     * @param lat0 First point's latitude.
     * @param lon0 First point's longitude.
     * @param lat1 Second point's latitude.
     * @param lon1 Second point's longitude.
     * @param reuse0 calculated pixels of the first point
     * @param reuse1 calculated pixels of the second point
     * @return `false` if the line between both points is not visible.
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

        // Both ends are converted to screen pixels with the current matrix. While the view has no
        // size the reuse points keep their old values.
        latLonToPixel(lat0, lon0, reuse0, true)
        latLonToPixel(lat1, lon1, reuse1, true)

        val startInside = geometryHelper.containsPoint(viewRect, reuse0)
        val endInside = geometryHelper.containsPoint(viewRect, reuse1)

        if (startInside && endInside) {
            // no clipping required
            return true
        }
        if (!startInside && endInside) {
            // clip start point
            intersectViewEdge(0, reuse0, reuse1, tmpClipA)
            reuse0.copyFrom(tmpClipA)
            return true
        }
        if (startInside && !endInside) {
            // clip end point
            intersectViewEdge(0, reuse0, reuse1, tmpClipB)
            reuse1.copyFrom(tmpClipB)
            return true
        }
        if (!startInside && !endInside && geometryHelper.clipSegment(reuse0, reuse1, viewRect)) {
            // The inner call finds the first crossing and its edge code, and the outer call skips
            // that edge to find the second crossing.
            intersectViewEdge(intersectViewEdge(0, reuse0, reuse1, tmpClipA), reuse0, reuse1, tmpClipB)
            if (!keepOrder) {
                reuse0.copyFrom(tmpClipA)
                reuse1.copyFrom(tmpClipB)
                return true
            }
            // clip order of points
            val second: FloatPoint
            // The crossing nearer the original start becomes the new start, so the clipped segment
            // keeps the line's direction.
            if (geometryHelper.distancePoints(reuse0, tmpClipA) > geometryHelper.distancePoints(reuse0, tmpClipB)) {
                reuse0.copyFrom(tmpClipB)
                second = tmpClipA
            } else {
                reuse0.copyFrom(tmpClipA)
                second = tmpClipB
            }
            reuse1.copyFrom(second)
            return true
        }
        return false
    }

    /**
     * Initialize the view.
     *
     * @param ctx           The context this view is running in.
     * @param cacheRoot     The tile cache's root folder.
     * @param layer         The [TiledMapLayer] to use.
     * @param callback      A [TileMapViewCallback].
     * @param lat           The center's latitude.
     * @param lon           The center's longitude.
     * @param zoomLevel     The zoom level.
     */
    override fun init(
        ctx: Context,
        cacheRoot: File,
        layer: TiledMapLayer?,
        callback: TileMapViewCallback,
        lat: Double,
        lon: Double,
        zoomLevel: Int
    ) {
        // fileRoot, cacheDir and ready must be set before setupRenderer, which relies on all
        // three.
        this.fileRoot = cacheRoot
        this.mapLayer = layer
        this.callback = callback

        try {
            // An empty marker file in the cache root; if it cannot be created, the error is logged
            // and setup continues.
            val nomedia = File(fileRoot, ".nomedia")
            if (!nomedia.exists()) nomedia.createNewFile()
        } catch (e: IOException) {
            AppLog.e(e)
        }

        cacheDir = ctx.cacheDir

        // The background drawable is skipped when rounded corners are on.
        if (!clipRounded) setBackgroundResource(R.drawable.mapBackground)
        setWillNotDraw(false)

        centerLat = lat
        centerLon = lon
        // Clamped to the layer's range when there is a layer.
        this.zoomLevel = if (layer != null) Math.max(
            layer.minZoomLevel,
            Math.min(layer.maxZoomLevel, zoomLevel)
        ) else zoomLevel

        if (layer != null) {
            // The projection is replaced only when the layer's id differs from the current one and
            // the layer supplies a projection.
            if (layer.projectionId != proj.epsg) {
                val p = layer.projection
                if (p != null) proj = p
            }

            tileSize = layer.tileSize
        }

        // Long-press detection is off, so the listener's empty onLongPress is never reached.
        gestureDetector =
            GestureDetector(context, TapGestureListener()).apply { setIsLongpressEnabled(false) }

        // If the view is not sized yet, setupRenderer does nothing now and runs again from
        // onSizeChanged.
        ready = true
        setupRenderer()
    }

    fun applyDebugOptions(debugOptions: Int): Boolean = false

    override fun redraw() {
        // postInvalidate may be called from a non-UI thread.
        postInvalidate()
    }

    override fun redrawWithOverlays() {
        redraw()
    }

    override fun centerAt(lat: Double, lon: Double) {
        // Moves the center and schedules a redraw.
        setMapCenter(lat, lon)
        postInvalidate()
    }

    /**
     * Adds the overlay, or moves it, above the other map overlays.
     */
    override fun bringOverlayToFront(overlay: MapOverlay) {
        // Removing and re-adding without a hint places the overlay just below the remembered
        // TOPMOST overlay, not necessarily at the end.
        synchronized(mapOverlayList) { mapOverlayList.remove(overlay) }
        addOverlayAtLayer(overlay, null)
        postInvalidate()
    }

    /**
     * True only after init and a successful setupRenderer.
     */
    override fun isMapReady(): Boolean = ready && renderer != null

    override fun isAnimating(): Boolean = zoomAnimating

    /**
     * Zoom to the level, animated if zoom animations are on.
     */
    override fun zoomTo(zoomLevel: Int): Boolean = zoomTo(zoomLevel, null, showZoomAnimation)

    /**
     * Enable or disable the given feature(s).
     *
     * @param feature control what drawing options to enable/disable.
     */
    fun setFeatureEnabled(feature: Int, enable: Boolean) {
        // Several bits may be passed at once. setFeatureEnabled(24, false) turns off over-zoom,
        // undoing any steps, and turns off rotation, resetting to heading 0 without a callback.
        featureFlags = if (enable) setBits(featureFlags, feature) else clearBits(featureFlags, feature)
        if (hasBits(feature, 1)) {
            touchHandler?.setIsEnabled(enable)
        }
        if (hasBits(feature, 16)) {
            overZoomAllowed = enable
            if (!enable && overZoomStep > 0) {
                resetOverZoom()
            }
        }
        // Rotation is reset only when the setting actually changes to off.
        if (hasBits(feature, 8) && rotationEnabled != enable) {
            rotationEnabled = enable
            if (!enable) rotateToInternal(.0f, false, false)
        }
        if (hasBits(feature, 32)) {
            drawOverlays = enable
        }
    }

    /**
     * Uses the current matrix, like geoToPixel.
     */
    override fun locationToPixel(loc: Location, reuse: FloatPoint): FloatPoint? =
        latLonToPixel(loc.latitude, loc.longitude, reuse, true)

    /**
     * Set the rotation of the map content.
     */
    fun rotateTo(rotation: Float, animate: Boolean) {
        // The value is a heading; the callback is told when the rotation is applied.
        rotateToInternal(rotation, animate, true)
    }

    /**
     * Parcel state for over-zoom and feature flags; writeToParcel and the parcel constructor must
     * keep the same field order.
     */
    class SavedState : View.BaseSavedState {
        var featureFlags = 0
        var overZoomStep = 0
        var overZoomFactor = 0f

        private constructor(parcel: Parcel) : super(parcel) {
            featureFlags = parcel.readInt()
            overZoomStep = parcel.readInt()
            // A restored factor below 1 is raised to 1.
            overZoomFactor = Math.max(1.0f, parcel.readFloat())
        }

        constructor(superState: Parcelable) : super(superState)

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(featureFlags)
            out.writeInt(overZoomStep)
            out.writeFloat(overZoomFactor)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                // Required Parcelable creator that rebuilds the state through the private parcel
                // constructor.
                override fun createFromParcel(parcel: Parcel): SavedState = SavedState(parcel)

                override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Double tap zooms in at the tap point only below the layer's maximum level, so it never adds
     * over-zoom steps.
     */
    private inner class TapGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // With tap zoom off, the default listener handles the double tap.
            if (!tapZoomEnabled) {
                return super.onDoubleTap(e)
            }
            val layer = mapLayer
            if (layer != null) {
                if (zoomLevel < layer.maxZoomLevel) {
                    zoomIn(FloatPoint(e.x, e.y))
                    return true
                }
            }
            return false
        }

        override fun onLongPress(e: MotionEvent) {
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Single taps go to the callback; without one the default result is returned.
            return callback?.onSingleTapConfirmed(e) ?: super.onSingleTapConfirmed(e)
        }
    }

    companion object
}
