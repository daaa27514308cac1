/*
 * Renders a small map image with a location marker. A bundled world or quadrant drawable is chosen
 * from the latitude and longitude and copied into a mutable bitmap. The position, projected
 * through TileMath into that tile's pixel space, is marked with a circle and dashed crosshair
 * lines. selectTile returns one TileInfo that both picks the drawable and feeds lonToX and latToY,
 * so the image and the marker coordinates refer to the same tile.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import NumberRounder.MathUtil

class TileMarkerRenderer(ctx: Context) {
    private val context: Context = ctx

    private val dashPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#9933cc33")
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(R.dimen.line_stroke_width)
        pathEffect = DashPathEffect(ctx.resources.getDimension(R.dimen.dash_length).let {
            floatArrayOf(it, it)
        }, 0f)
    }

    private val linePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#ff44bb44")
        strokeWidth = ctx.resources.getDimension(R.dimen.line_stroke_width)
        isAntiAlias = true
    }

    private val drawLines = true
    private val drawCircle = true
    private val markerRadius: Float = ctx.resources.getDimension(R.dimen.marker_radius)

    private val projector = TileMath()

    /**
     * Describes a drawable as a tile: its resource id, edge length in pixels, zoom level, and tile
     * column and row at that zoom, used to shift global pixel coordinates into the drawable.
     */
    private class TileInfo(
        val id: Int,
        val tileSize: Int,
        val zoom: Int,
        val x: Int,
        val y: Int
    )

    /**
     * All bounds are exclusive, so quadrant tiles are used only beyond 25 degrees on both axes.
     * For example, lat 50, lon 10 matches the northern band but neither longitude branch, and
     * falls through to the whole-world tile at zoom 0.
     */
    private fun selectTile(lat: Double, lon: Double): TileInfo {
        if (lat < 90 && lat > 25) {
            when {
                lon < 180 && lon > 25 -> //north-east
                    return TileInfo(
                        id = R.drawable.map_ne,
                        tileSize = 64,
                        zoom = 1,
                        x = 1,
                        y = 0)
                lon < -25 && lon > -180 -> //north-west
                    return TileInfo(
                        id = R.drawable.map_nw,
                        tileSize = 64,
                        zoom = 1,
                        x = 0,
                        y = 0)
            }

        } else if (lat < -25 && lat > -90) {
            when {
                lon < 180 && lon > 25 -> //south-east
                    return TileInfo(
                        id = R.drawable.map_se,
                        tileSize = 64,
                        zoom = 1,
                        x = 1,
                        y = 1)

                lon < -25 && lon > -180 -> //south-west
                    return TileInfo(
                        id = R.drawable.map_sw,
                        tileSize = 64,
                        zoom = 1,
                        x = 0,
                        y = 1)
            }
        }
        return TileInfo(
            id = R.drawable.map_world,
            tileSize = 64,
            zoom = 0,
            x = 0,
            y = 0
        )
    }

    private fun lonToX(tile: TileInfo, lon: Double): Int {
        // Global pixel x minus the tile's left edge. For an eastern tile (x = 1, tileSize 64), a
        // global x of 100 becomes 36 within the drawable.
        return MathUtil.round(projector.lonToPixelX(lon, tile.zoom, tile.tileSize)) - tile.x * tile.tileSize
    }

    private fun latToY(tile: TileInfo, lat: Double): Int {
        return MathUtil.round(projector.latToPixelY(lat, tile.zoom, tile.tileSize)) - tile.y * tile.tileSize
    }

    fun renderTile(lat: Double, lon: Double): Bitmap {
        val tile = selectTile(lat, lon)
        val bitmap = BitmapFactory.decodeResource(
            context.resources,
            tile.id,
            null
        )
        // The decoded resource is drawn onto a fresh ARGB_8888 bitmap of the same size because a
        // Canvas needs a mutable target. The decoded bitmap is recycled right after the copy.
        val renderBitmap = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height,
            Bitmap.Config.ARGB_8888
        )
        val targetX = lonToX(tile, lon)
        val targetY = latToY(tile, lat)

        val canvas = Canvas(renderBitmap)
        canvas.drawBitmap(
            bitmap,
            0f,
            0f,
            null
        )
        bitmap.recycle()

        if (drawLines) {
            val canvasWidth = tile.tileSize.toFloat()
            val xt = targetX.toFloat()
            val yt = targetY.toFloat()
            // Each crosshair line stops markerRadius short of the target so the dashes meet the
            // circle's edge instead of crossing it. The far ends use tileSize on both axes;
            // canvasWidth also serves as the bottom end of the vertical line.
            canvas.drawLine(
                0f,
                yt,
                xt - markerRadius,
                yt,
                dashPaint
            )
            canvas.drawLine(
                xt + markerRadius,
                yt,
                canvasWidth,
                yt,
                dashPaint
            )
            canvas.drawLine(
                xt,
                0f,
                xt,
                yt - markerRadius,
                dashPaint
            )
            canvas.drawLine(
                xt,
                yt + markerRadius,
                xt,
                canvasWidth,
                dashPaint
            )
        }
        if (drawCircle) {
            canvas.drawCircle(
                targetX.toFloat(),
                targetY.toFloat(),
                markerRadius,
                linePaint
            )
        }

        return renderBitmap
    }

}
