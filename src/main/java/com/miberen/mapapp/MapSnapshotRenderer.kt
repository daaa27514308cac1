package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import app.geo.PathSimplifier
import app.track.BoundingBox
import app.track.FloatPoint
import app.track.GeoPoint
import app.track.GeoPoint2
import projection.Projection
import projection.WebMercatorProjection
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Render a map snapshot.
 *
 * @param ctx the context
 * @param outWidth the width of the map-snapshot
 * @param outHeight the height of the map-snapshot
 * @param type the shape of the map-snapshot; defaults to ShapeType.Circular
 */
class MapSnapshotRenderer(
    ctx: Context,
    private val outWidth: Int,
    private val outHeight: Int,
    var type: ShapeType = ShapeType.Circular
) {

    /**
     * Circular output is cropped to an oval that fills the output bounds. Square output is
     * returned as rendered.
     */
    enum class ShapeType {
        Square,
        Circular
    }

    /**
     * The color is fixed to white. When enabled is true, the whole bitmap is filled with it before
     * the route is drawn.
     */
    open class DefaultPaintConfig(val paint: Paint) {
        var overlayPaint: Paint? = null
        var enabled: Boolean = true
        val color: Int = Color.WHITE
    }

    open class RouteRenderConfig(
        paint: Paint, val markStartAndEndPoint: Boolean, val colorMarkerStart: Int, val colorMarkerEnd: Int
    ) : DefaultPaintConfig(paint) {
        val markerPaint: Paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }

        /**
         * Route configs start disabled, so route snapshots keep a transparent background unless a
         * caller sets enabled.
         */
        init {
            enabled = false
        }

    }

    class DefaultRouteConfig(ctx: Context) : RouteRenderConfig(
        StyleFactory.buildBasePaint(ctx),
        true,
        StyleFactory.resolveOpaqueColor(ctx, R.color.route_marker_start),
        StyleFactory.resolveOpaqueColor(ctx, R.color.route_marker_end)
    )

    class HighlightRouteConfig(ctx: Context) : RouteRenderConfig(
        StyleFactory.buildHighlightPaint(ctx),
        true,
        StyleFactory.resolveOpaqueColor(ctx, R.color.highlight_marker_start),
        StyleFactory.resolveOpaqueColor(ctx, R.color.highlight_marker_end)
    )

    /** Helper for creating commonly used styles. */
    companion object StyleFactory {
        /**
         * Resolve the color value with full opacity.
         *
         * @param ctx the context.
         * @param colorResId the color resource.
         * @return the color value of the color resource.
         */
        @ColorInt
        private fun resolveOpaqueColor(ctx: Context, @ColorRes colorResId: Int): Int {
            // Forces alpha to 255, so a translucent color resource still gives an opaque stroke or
            // marker.
            return ColorUtils.setAlphaComponent(ContextCompat.getColor(ctx, colorResId), 255)
        }

        private fun buildHighlightPaint(ctx: Context): Paint {
            // Copies the base paint, so stroke width, caps and joins match the default route; only
            // the color differs.
            return Paint(buildBasePaint(ctx)).apply {
                color = ContextCompat.getColor(ctx, R.color.route_highlight)
            }
        }

        private fun buildBasePaint(ctx: Context): Paint {
            return Paint().apply {
                isAntiAlias = true
                strokeWidth = ctx.resources.getDimension(R.dimen.route_stroke_width)
                style = Paint.Style.STROKE
                color = resolveOpaqueColor(ctx, R.color.route_default)
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
        }
    }

    /** The tile cache root directory. */
    private val cacheDir = StorageHelper.getCacheRootDir(ctx)

    /** The paint for the bitmap. */
    private val fillPaint = Paint().apply {
        isAntiAlias = true
    }

    /** If true draw a border. */
    private var drawBorder: Boolean = true

    /** The border paint.  */
    private val borderPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(R.dimen.line_stroke_width)
        color = Color.LTGRAY
    }

    /** The final bounds.  */
    private val bounds = RectF(0f, 0f, outWidth.toFloat(), outHeight.toFloat())

    /**
     * Project positions to x and y screen positions.
     *
     * @param proj the projection
     * @param zoom the zoom level
     * @param tileSize the size of a tile in pixels
     * @param origin used to avoid unnecessary allocation
     * @param originX the x origin
     * @param scale the scale
     * @param offsetX the x offset
     * @param paddingX the x padding
     * @param originY the y origin
     * @param offsetY the y offset
     * @param paddingY the y padding
     * @param point the point
     * @param target the target point
     */
    private fun projectPoint(
        proj: Projection,
        zoom: Int,
        tileSize: Int,
        origin: FloatPoint,
        originX: Float,
        scale: Float,
        offsetX: Float,
        paddingX: Float,
        originY: Float,
        offsetY: Float,
        paddingY: Float,
        point: GeoPoint2,
        target: PointF
    ): PointF {
        // origin is overwritten with the pixel position at this zoom. target is reused and
        // returned, so the result is valid only until the next call with the same target.
        proj.longLatToPixel(point.longitude, point.latitude, zoom, tileSize, origin)
        target.set(
            (origin.x - originX) * scale + offsetX + paddingX,
            (origin.y - originY) * scale + offsetY + paddingY
        )
        return target
    }

    /**
     * For a 'circular' out-shape this is helpful to get an exact result since otherwise with 45 degree
     * no position may detected since the rectangle goes outside the circle.
     *
     * @return the inset.
     */
    private fun circleInset(outSize: Int): Float {
        // This is the gap between the corner of the bounding square and the circle. For outSize
        // 200: radius 100, half diagonal sqrt(2 * 100^2) = 141.42, inset ≈ 41.42.
        val radius = outSize / 2.0
        val factor = sqrt(2 * radius.pow(2.0))
        return (factor - radius).toFloat()
    }

    private fun renderTiles(
        tcInfo: TiledMapLayer,
        centerLon: Double,
        centerLat: Double,
        zoom: Int
    ): Bitmap {
        var renderBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(renderBitmap)
        // Opaque white background, so tiles that are not in the cache show as white.
        canvas.drawARGB(255, 255, 255, 255)

        val projection = tcInfo.projection ?: WebMercatorProjection()

        val ts = tcInfo.tileSize
        val origin = FloatPoint()
        projection.longLatToPixel(centerLon, centerLat, zoom, ts, origin)
        val screenPositionX = origin.x - outWidth / 2f
        val screenPositionY = origin.y - outHeight / 2f

        // -ceil(-v) equals floor(v), also for negative values, where toLong() alone would truncate
        // toward zero.
        val tileX0 = -ceil(-screenPositionX / ts).toLong()
        val tileY0 = -ceil(-screenPositionY / ts).toLong()
        val tileX1 = ((screenPositionX + outWidth) / ts).toLong()
        val tileY1 = ((screenPositionY + outHeight) / ts).toLong()

        for (y in tileY1 downTo tileY0) {
            for (x in tileX1 downTo tileX0) {
                val tile = TileFileInfo(tcInfo, x, y, zoom)
                val tileFile = tile.getExistingFile(cacheDir)
                if (tileFile != null && tileFile.exists()) {
                    val tileBitmap = BitmapFactory.decodeFile(tileFile.absolutePath) ?: continue
                    canvas.drawBitmap(
                        tileBitmap,
                        (ts.toLong() * tile.tileX).toFloat() - screenPositionX,
                        (ts.toLong() * tile.tileY).toFloat() - screenPositionY,
                        fillPaint
                    )
                    // Each tile is recycled right after drawing, so only one decoded tile is held
                    // at a time.
                    tileBitmap.recycle()
                }
            }
        }

        when (type) {
            // cropToCircle recycles renderBitmap and returns a new bitmap.
            ShapeType.Circular -> return cropToCircle(renderBitmap)
            else -> {
                /* noop */
            }

        }

        return renderBitmap
    }

    /**
     * Crop the map to a circle.
     *
     * @param bmp the map to crop.
     * @return the cropped bitmap.
     */
    private fun cropToCircle(bmp: Bitmap): Bitmap {
        // make a circled bitmap
        val bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        fillPaint.shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Reset is required because the border inset below shrinks bounds in place; otherwise
        // every call would draw a smaller oval.
        bounds.set(0f, 0f, outWidth.toFloat(), outHeight.toFloat())
        canvas.drawOval(bounds, fillPaint)
        if (drawBorder) {
            val strokeWidth = borderPaint.strokeWidth
            // Insetting by half the stroke keeps the whole border inside the bitmap instead of
            // clipping it at the edges.
            bounds.inset(strokeWidth / 2f, strokeWidth / 2f)
            canvas.drawOval(bounds, borderPaint)
        }
        // The passed bitmap is recycled here; callers must not use it afterwards.
        bmp.recycle()
        return bitmap
    }

    /**
     * Render a route into a bitmap.
     *
     * @param gPoints the route-points
     * @param config the render config
     * @param proj the projection; defaults to web-mercator.
     */
    fun renderRoute(
        gPoints: List<GeoPoint2>,
        config: RouteRenderConfig,
        proj: Projection = WebMercatorProjection()
    ): Bitmap {
        // These values feed only the fit scale computed below, so they set the working pixel
        // resolution, not the output size.
        val scaleZoom = 18
        val tileSize = 256

        val imageWidth = outWidth.toFloat()
        val imageHeight = outHeight.toFloat()
        val strokeWidth = config.paint.strokeWidth

        val pathWidth: Float = when (type) {
            // The inset is truncated to whole pixels. Example: 200x200 output with stroke 8 gives
            // pathWidth 8 + 58 = 66, pathAreaWidth 134 and paddingX 33.
            ShapeType.Circular -> strokeWidth + (circleInset(max(outWidth, outHeight)) * sqrt(2f)).toInt()
            else -> strokeWidth
        }

        val pathHeight: Float = when (type) {
            ShapeType.Circular -> strokeWidth + (circleInset(max(outWidth, outHeight)) * sqrt(2f)).toInt()
            else -> strokeWidth
        }

        val pathAreaWidth = imageWidth - pathWidth
        val pathAreaHeight = imageHeight - pathHeight

        // Equals half of pathWidth, which centers the path area in the output.
        val paddingX = (outWidth - pathAreaWidth) / 2f
        val paddingY = (outHeight - pathAreaHeight) / 2f
        val pathCenterX = pathAreaWidth / 2f
        val pathCenterY = pathAreaHeight / 2f

        var renderBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(renderBitmap)

        if (config.enabled) {
            canvas.drawColor(config.color)
        }

        val bbox = BoundingBox.FACTORY.fromPoints(gPoints)
        val origin = FloatPoint()

        var mapOffsetX = 0f
        var mapOffsetY = 0f

        // North-west gives the smallest pixel x and y and south-east the largest, because pixel y
        // grows southwards.
        proj.longLatToPixel(bbox.west, bbox.north, scaleZoom, tileSize, origin)
        val minX = origin.x
        val minY = origin.y
        proj.longLatToPixel(bbox.east, bbox.south, scaleZoom, tileSize, origin)
        val maxX = origin.x
        val maxY = origin.y

        val mapWidth = maxX - minX
        val mapHeight = maxY - minY

        // A route with no east-west extent makes scaleX infinite, and min() then picks scaleY; the
        // same holds for the other axis.
        val scaleX = pathAreaWidth / mapWidth
        val scaleY = pathAreaHeight / mapHeight
        // One scale for both axes keeps the aspect ratio. The axis with spare room is centered
        // through the offsets below.
        val scale = min(scaleX, scaleY).let { if (it.isFinite()) it else 0f }

        val scaledMapWidth = mapWidth * scale
        val scaledMapHeight = mapHeight * scale
        if (scaledMapWidth < pathAreaWidth) {
            mapOffsetX = pathCenterX - (scaledMapWidth / 2f)
        }
        if (scaledMapHeight < pathAreaHeight) {
            mapOffsetY = pathCenterY - (scaledMapHeight / 2f)
        }

        val projectedPoint = PointF()

        val pointEvaluator = PathSimplifier.PointOps.PlanarOps()
        val startPoint: GeoPoint2 = GeoPoint(.0,.0)
        val simplifier = PathSimplifier(pointEvaluator, startPoint)
        // The tolerance is a paint stroke width times the meters covered by one pixel of the path
        // area (bbox width / pathAreaWidth).
        val simplifiedPoints = simplifier.simplify((fillPaint.strokeWidth * (bbox.getWidthMeters() / pathAreaWidth)).toFloat(), gPoints)

        val path = Path()
        for ((index, point) in simplifiedPoints.withIndex()) {
            // Every projection reuses projectedPoint; its value is used immediately.
            val scaled = projectPoint(proj, scaleZoom, tileSize, origin, minX, scale, mapOffsetX, paddingX, minY, mapOffsetY, paddingY, point, projectedPoint)
            when (index) {
                0 -> {
                    path.moveTo(scaled.x, scaled.y)
                }
                else -> {
                    path.lineTo(scaled.x, scaled.y)
                }
            }
        }

        canvas.drawPath(path, config.paint)

        config.overlayPaint?.let {
            // close() adds a segment back to the first point. It runs after the route stroke, so
            // only the overlay draws the closed shape.
            path.close()
            canvas.drawPath(path, it)
        }

        // Markers use the unsimplified first and last points, so gPoints must not be empty here.
        // The radius is half the stroke width, so each dot is as wide as the line.
        if (config.markStartAndEndPoint) {
            val startPoint = projectPoint(proj, scaleZoom, tileSize, origin, minX, scale, mapOffsetX, paddingX, minY, mapOffsetY, paddingY, gPoints.first(), projectedPoint)
            config.markerPaint.color = config.colorMarkerStart
            val endpointMarkerRadius = 0.5f * config.paint.strokeWidth
            canvas.drawCircle(startPoint.x, startPoint.y, endpointMarkerRadius, config.markerPaint)
            // This call overwrites the same PointF that startPoint refers to, so the start circle
            // must be drawn before it.
            val endPoint = projectPoint(proj, scaleZoom, tileSize, origin, minX, scale, mapOffsetX, paddingX, minY, mapOffsetY, paddingY, gPoints.last(), projectedPoint)
            config.markerPaint.color = config.colorMarkerEnd
            canvas.drawCircle(endPoint.x, endPoint.y, endpointMarkerRadius, config.markerPaint)
        }

        when (type) {
            ShapeType.Circular -> return cropToCircle(renderBitmap)
            else -> {
                /* noop */
            }

        }


        return renderBitmap
    }

    /**
     * Render centered in [center] for a given [zoom].
     *
     * @param tcInfo the tilechache info
     * @param center the center
     * @param zoom the zoom level
     *
     * @return the bitmap.
     */
    fun renderCentered(tcInfo: TiledMapLayer, center: GeoPoint, zoom: Int): Bitmap {
        return renderTiles(tcInfo, center.longitude, center.latitude, zoom)
    }
}
