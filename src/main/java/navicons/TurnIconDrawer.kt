/*
 * Draws a turn maneuver icon onto a canvas using a layout grid computed by setSize. setSize must
 * run before draw, since every coordinate and stroke width starts at zero. draw dispatches on the
 * maneuver to one routine per shape; each routine builds its line in the shared path, strokes it
 * and finishes with drawArrowHead. Right-hand variants reuse the left-hand routine under a
 * horizontal flip about the centre. setTintColor recolours the main paints and leaves the dim and
 * grid paints unchanged.
 */
package navicons

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import androidx.core.content.ContextCompat
import app.track.TurnInstruction
import app.track.Waypoint2
import com.miberen.mapapp.R
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class TurnIconDrawer(ctx: Context) {

    private val defaultColor = ContextCompat.getColor(ctx, R.color.defaultColor)

    private val linePaint = Paint().apply {
        isAntiAlias = true
        color = defaultColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }

    private val dimPaint = Paint().apply {
        isAntiAlias = true
        color = defaultColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        // Shows secondary geometry; each caller sets its stroke width before use, because the
        // roundabout and keep-left routines need different widths.
        alpha = 0x71
    }

    private val outlinePaint = Paint().apply {
        isAntiAlias = true
        color = defaultColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }

    private val arrowPaint = Paint().apply {
        isAntiAlias = true
        color = defaultColor
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = ctx.resources.getDimension(R.dimen.lineWidth)
    }

    private val gridPaint by lazy {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = ctx.resources.getDimension(R.dimen.lineWidth)
            color = ContextCompat.getColor(ctx, R.color.gridColor)
        }
    }

    /**
     * All layout values are set in setSize from the smaller side. Because y grows downward on
     * screen, topY and innerTopY lie below the centre, while bottomY and innerBottomY lie above
     * it.
     */
    private var width = 0f
    private var height = 0f
    private var centerX = 0f
    private var centerY = 0f
    private var arcY = 0f
    private var unit = 0f
    private var radius = 0f
    private var inset = 0f
    private var innerLeftX = 0f
    private var innerRightX = 0f
    private var bottomY = 0f
    private var innerBottomY = 0f
    private var innerTopY = 0f
    private var topY = 0f

    private var leftEdge = 0f
    private var rightEdge = 0f
    private var topEdge = 0f
    private var bottomEdge = 0f
    private val arrowPath = Path()

    private var tintColor: Int? = null

    private val path = Path()

    /**
     * Draws a disc as wide as the line stroke to round off the line's end. It then draws the
     * triangle rotated clockwise by angle degrees: 0 points up, -90 left, 180 down. scale shrinks
     * both shapes for thinner strokes.
     */
    private fun drawArrowHead(canvas: Canvas, x: Float, y: Float, angle: Float, scale: Float) {
        canvas.save()
        canvas.translate(x, y)
        canvas.scale(scale, scale)

        val discRadius = linePaint.strokeWidth / 2f
        canvas.drawCircle(0f, 0f, discRadius, arrowPaint)

        canvas.rotate(angle)
        canvas.drawPath(arrowPath, arrowPaint)

        canvas.restore()
    }

    private fun drawGrid(canvas: Canvas) {
        canvas.drawRect(leftEdge, topEdge, rightEdge, bottomEdge, gridPaint)
        canvas.drawLine(centerX, topEdge, centerX, bottomEdge, gridPaint)
        canvas.drawLine(leftEdge, centerY, rightEdge, centerY, gridPaint)
        canvas.drawLine(innerLeftX, topEdge, innerLeftX, bottomEdge, gridPaint)
        canvas.drawLine(innerRightX, topEdge, innerRightX, bottomEdge, gridPaint)
        canvas.drawLine(leftEdge, bottomY, rightEdge, bottomY, gridPaint)
        canvas.drawLine(leftEdge, innerBottomY, rightEdge, innerBottomY, gridPaint)
        canvas.drawLine(leftEdge, innerTopY, rightEdge, innerTopY, gridPaint)
        canvas.drawLine(leftEdge, topY, rightEdge, topY, gridPaint)
    }

    private fun drawRoundabout(canvas: Canvas, instruction: Waypoint2) {

        canvas.save()
        canvas.translate(centerX, centerY)
        // The negated distance value is used as the arc sweep in degrees; a positive distance
        // gives a counterclockwise sweep on screen.
        val degs: Float = -instruction.distance.toFloat()
        val left = -7 * unit
        val right = 7 * unit
        val rad = (right - left) / 2
        dimPaint.strokeWidth = outlinePaint.strokeWidth
        canvas.drawCircle(0f, 0f, rad, dimPaint)

        path.reset()
        // The stem rises from 12 units below the centre and stops half an outline width short of
        // the circle's bottom. addArc then starts a separate contour at 90 degrees, which is the
        // circle's bottom point.
        path.moveTo(0f, 12 * unit)
        path.lineTo(0f, rad - outlinePaint.strokeWidth / 2f)
        path.addArc(left, left, right, right, 90f, degs)

        // Exit point 3 units outside the circle at the arc's end angle; for degs -90 it is (10
        // units, 0), and the arrow angle of 90 then points right.
        computeOffset(degs, rad + 3 * unit, tmpPoint)
        path.lineTo(tmpPoint.x, tmpPoint.y)
        canvas.drawPath(path, outlinePaint)

        // The scale is the ratio of the outline stroke to the line stroke (1/10 over 1/6 of the
        // small side, so 0.6), which fits the arrow to the thinner outline.
        drawArrowHead(
            canvas,
            tmpPoint.x,
            tmpPoint.y,
            degs + 180f,
            outlinePaint.strokeWidth / linePaint.strokeWidth
        )
        canvas.restore()
    }

    private fun drawRoundaboutLeft(canvas: Canvas, instruction: Waypoint2) {
        canvas.save()
        canvas.scale(-1f, 1f, centerX, centerY)
        drawRoundabout(canvas, instruction)
        canvas.restore()
    }

    private fun drawContinue(canvas: Canvas) {
        // A vertical line from arcY, below the centre, up to the centre, where the arrow tip
        // points up.
        canvas.drawLine(centerX, arcY, centerX, centerY, linePaint)
        drawArrowHead(canvas, centerX, centerY, 0f, 1f)
    }

    private fun drawKeepLeft(canvas: Canvas) {
        val rightX = centerX
        val footY = centerY
        val leftX = innerLeftX + 2 * unit
        path.reset()
        path.moveTo(rightX, topY)
        path.lineTo(rightX, footY + 2 * unit)
        path.lineTo(leftX, bottomY)
        // The dim line sketches the branch not taken, from the centre up and to the right. It is
        // drawn before the main path so that path lies on top.
        dimPaint.strokeWidth = linePaint.strokeWidth
        canvas.drawLine(centerX, centerY, innerRightX, bottomY - 2 * unit, dimPaint)
        canvas.drawPath(path, linePaint)
        drawArrowHead(canvas, leftX, bottomY, -39f, 1f)
    }

    private fun drawKeepRight(canvas: Canvas) {
        canvas.save()
        canvas.scale(-1f, 1f, centerX, centerY)
        drawKeepLeft(canvas)
        canvas.restore()
    }

    /**
     * The stem on the right inset line rises from topY to bottomY, then turns left to the centre,
     * where the arrow points left (-90).
     */
    private fun drawTurnLeft(canvas: Canvas) {
        val stemX = innerRightX
        path.reset()
        path.moveTo(stemX, topY)
        path.lineTo(stemX, bottomY)
        path.lineTo(centerX, bottomY)

        canvas.drawPath(path, linePaint)
        drawArrowHead(canvas, centerX, bottomY, -90f, 1f)
    }

    private fun drawTurnRight(canvas: Canvas) {
        canvas.save()
        canvas.scale(-1f, 1f, centerX, centerY)
        drawTurnLeft(canvas)
        canvas.restore()
    }

    /**
     * The stem stops 3 units before bottomY, and the foot doubles back down to the centre line, so
     * the arrow at -135 points down and left.
     */
    private fun drawTurnSharpLeft(canvas: Canvas) {
        val stemX = innerRightX
        val footX = centerX - 2 * unit
        path.reset()
        path.moveTo(stemX, topY)
        path.lineTo(stemX, bottomY - 3 * unit)
        path.lineTo(footX, centerY)
        canvas.drawPath(path, linePaint)
        drawArrowHead(canvas, footX, centerY, -135f, 1f)
    }

    private fun drawTurnSharpRight(canvas: Canvas) {
        canvas.save()
        canvas.scale(-1f, 1f, centerX, centerY)
        drawTurnSharpLeft(canvas)
        canvas.restore()
    }

    private fun drawTurnSlightLeft(canvas: Canvas) {
        val stemX = innerRightX - 2 * unit
        path.reset()
        path.moveTo(stemX, topY)
        path.lineTo(stemX, centerY)
        path.lineTo(centerX, bottomY)
        canvas.drawPath(path, linePaint)
        drawArrowHead(canvas, centerX, bottomY, -45f, 1f)
    }

    private fun drawTurnSlightRight(canvas: Canvas) {
        canvas.save()
        canvas.scale(-1f, 1f, centerX, centerY)
        drawTurnSlightLeft(canvas)
        canvas.restore()
    }

    private fun drawUTurn(canvas: Canvas) {
        val stemX = innerRightX
        path.reset()
        path.moveTo(stemX, topY)
        path.lineTo(stemX, centerY)
        // The oval spans innerLeftX..stemX and innerBottomY..centerY, so angle 0 is its right
        // middle, 6 units above centerY. With forceMoveTo false, a line joins the stem to that
        // point. The -180 sweep then passes over the top to the left side before the final line
        // back down to centerY.
        path.arcTo(innerLeftX, innerBottomY, stemX, centerY, 0f, -180f, false)
        path.lineTo(innerLeftX, centerY)

        canvas.drawPath(path, linePaint)
        drawArrowHead(canvas, innerLeftX, centerY, 180f, 1f)
    }

    private fun drawUTurnRight(canvas: Canvas) {
        canvas.save()
        canvas.scale(-1f, 1f, centerX, centerY)
        drawUTurn(canvas)
        canvas.restore()
    }

    private var showGrid = false

    private val tmpPoint = PointF()

    /**
     * Gives a point at radius on a circle whose zero angle points straight down (+y) and which
     * turns clockwise as degrees grow, matching addArc started at 90: degrees 0 gives (0, radius),
     * and -90 gives (radius, 0).
     */
    private fun computeOffset(degrees: Float, radius: Float, out: PointF) {
        val rad = Math.toRadians(degrees.toDouble())
        val endX = -sin(rad).toFloat()
        out.x = endX * radius
        val endY = cos(rad).toFloat()
        out.y = endY * radius
    }

    /**
     * Returns false without drawing an icon for any maneuver not listed, although the grid, if
     * enabled, has already been drawn.
     */
    fun draw(c: Canvas, instruction: Waypoint2): Boolean {
        if (showGrid) drawGrid(c)

        var ret = true
        when (instruction.maneuver) {
            TurnInstruction.TurnType.Continue -> drawContinue(c)
            TurnInstruction.TurnType.TurnLeft -> drawTurnLeft(c)
            TurnInstruction.TurnType.TurnRight -> drawTurnRight(c)
            TurnInstruction.TurnType.TurnSlightLeft -> drawTurnSlightLeft(c)
            TurnInstruction.TurnType.TurnSlightRight -> drawTurnSlightRight(c)
            TurnInstruction.TurnType.TurnSharpLeft -> drawTurnSharpLeft(c)
            TurnInstruction.TurnType.TurnSharpRight -> drawTurnSharpRight(c)
            TurnInstruction.TurnType.KeepLeft -> drawKeepLeft(c)
            TurnInstruction.TurnType.KeepRight -> drawKeepRight(c)
            TurnInstruction.TurnType.UTurn -> drawUTurn(c)
            TurnInstruction.TurnType.UTurnRight -> drawUTurnRight(c)
            TurnInstruction.TurnType.UseRoundabout -> drawRoundabout(c, instruction)
            TurnInstruction.TurnType.UseRoundaboutLeft -> drawRoundaboutLeft(c, instruction)
            else -> ret = false
        }
        return ret
    }

    fun setSize(w: Int, h: Int) {
        width = w.toFloat()
        height = h.toFloat()
        // Example: a 64x96 size gives minSize 64, unit 2, centre (32, 48), inner lines at x 16 and
        // 48, bottomY 36, innerBottomY 24, innerTopY 60, topY 72, arcY 72, a line stroke of about
        // 10.7 and an outline stroke of 6.4.
        val minSize = min(w, h).toFloat()
        centerX = width / 2f
        centerY = height / 2f
        radius = minSize / 2f
        leftEdge = centerX - radius
        rightEdge = centerX + radius
        topEdge = centerY - radius
        bottomEdge = centerY + radius
        inset = minSize / 4f
        arcY = centerY + radius - minSize / 8f
        unit = minSize / 32f
        innerRightX = centerX + inset
        innerLeftX = centerX - inset
        bottomY = centerY - 6 * unit
        innerBottomY = centerY - 12 * unit
        innerTopY = centerY + 6 * unit
        topY = centerY + 12 * unit
        linePaint.strokeWidth = minSize / 6f
        outlinePaint.strokeWidth = minSize / 10f

        // With unit 2, the arrow triangle is (12,0), (0,-20), (-12,0): 24 wide, with its tip 20
        // above the anchor point.
        arrowPath.reset()
        arrowPath.moveTo(6 * unit, 0f)
        arrowPath.lineTo(0f, -10 * unit)
        arrowPath.lineTo(-6 * unit, 0f)
        arrowPath.close()
    }

    /**
     * null restores the default colour; the dim paint and the grid paint keep their own colours.
     */
    fun setTintColor(tintColor: Int?) {
        val color = tintColor ?: defaultColor
        linePaint.color = color
        outlinePaint.color = color
        arrowPaint.color = color
        this.tintColor = tintColor
    }
}
