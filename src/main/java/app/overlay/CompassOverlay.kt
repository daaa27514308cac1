/*
 * Draws a compass rose at a fixed spot on the canvas, offset from the origin by padding plus
 * radius, and ignores the matrix passed to draw, so it does not pan or zoom with the map. The two
 * half-needle paths are built once in init from resource dimensions and share one center point.
 * drawCompass draws a shaded disc, rotates the canvas by the map rotation, and fills both halves
 * in red shades for north. It then turns a further 180° and reuses the same paths in grey shades
 * for south, restores the canvas and draws a small white hub.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import com.miberen.mapapp.MapView
import com.miberen.mapapp.R

class CompassOverlay(ctx: Context) : MapOverlay() {

    private val arrowPaint: Paint
    private val backgroundPaint: Paint

    private val shadowColor = Color.parseColor("#88888888")
    private val northRedColor = Color.parseColor("#ffcc3333")
    private val northDarkColor = Color.parseColor("#ff990000")
    private val southGrayColor = Color.parseColor("#ffcccccc")
    private val southLightColor = Color.parseColor("#fff0f0f0")

    init {
        arrowPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
        }

        backgroundPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = ctx.resources.getDimension(R.dimen.lineWidth)
        }
    }

    /**
     * These properties are initialized in declaration order, so the second init block below can
     * read padding, radius and arrowWidth; the first init block runs before they exist.
     */
    private val diameter = ctx.resources.getDimension(R.dimen.compassSize)
    private val radius = diameter / 2f
    private val northArrow = Path()
    private val southArrow = Path()
    private val padding: Float = ctx.resources.getDimension(R.dimen.compassPadding)
    /**
     * Disc radius inside the padding; with compassSize 48 and padding 4, radius is 24, the disc
     * radius is 20 and the center sits at (28, 28).
     */
    private val ringRadius = radius - padding
    /**
     * With a diameter of 48 this gives 6, so each needle half is 6 wide at the center and its tip
     * lies 3.5 × 6 = 21 above the center.
     */
    private val arrowWidth: Float = diameter / 8f

    init {
        val cx = padding + radius
        val cy = padding + radius
        // Left half of the needle: a triangle from the center, out to the left by arrowWidth, then
        // up to the shared tip.
        northArrow.apply {
            reset()
            moveTo(cx, cy)
            lineTo(cx - arrowWidth, cy)
            lineTo(cx, cy - arrowWidth * 3.5f)
            lineTo(cx, cy)
            close()
        }

        // Mirror image of northArrow to the right of the center, so the two halves together form
        // one full needle in two shades.
        southArrow.apply {
            reset()
            moveTo(cx, cy)
            lineTo(cx + arrowWidth, cy)
            lineTo(cx, cy - arrowWidth * 3.5f)
            lineTo(cx, cy)
            close()
        }
    }

    private fun drawCompass(canvas: Canvas, mapView: MapView) {
        backgroundPaint.style = Paint.Style.FILL
        backgroundPaint.color = shadowColor
        val cx = padding + radius
        val cy = padding + radius
        canvas.drawCircle(cx, cy, ringRadius, backgroundPaint)

        // The save/restore pair limits the map rotation and the 180° turn to the needle, so the
        // hub is drawn unrotated.
        canvas.save()
        canvas.rotate(mapView.mapRotation, cx, cy)

        // draw the north part of the compass
        arrowPaint.color = northRedColor
        canvas.drawPath(northArrow, arrowPaint)
        arrowPaint.color = northDarkColor
        canvas.drawPath(southArrow, arrowPaint)

        // draw the south part of the compass
        canvas.rotate(180f, cx, cy)
        // After the 180° turn around the center, the same two paths point the opposite way, so the
        // grey shades form the south needle.
        arrowPaint.color = southGrayColor
        canvas.drawPath(northArrow, arrowPaint)
        arrowPaint.color = southLightColor
        canvas.drawPath(southArrow, arrowPaint)

        canvas.restore()

        // draw the center of the compass
        backgroundPaint.style = Paint.Style.FILL
        backgroundPaint.color = Color.WHITE
        canvas.drawCircle(cx, cy, arrowWidth / 4f, backgroundPaint)
    }

    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        drawCompass(canvas, mapView)
    }
}
