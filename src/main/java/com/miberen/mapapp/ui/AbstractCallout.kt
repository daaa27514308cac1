/*
 * Draws a text callout next to an anchor point. Subclasses provide hasContent, layoutText and
 * drawContent, and bounds must describe the laid-out text before draw runs. draw moves the canvas
 * so that the aligned edge or centre of bounds sits on the anchor. It then rotates around the
 * anchor, shifts away by arrowLength, and paints the background before the content. The background
 * is a rectangle, rounded rectangle, circle or arrow path, optionally stroked again with
 * outlinePaint. While bounds tracking is on, each draw copies bounds into trackedBounds and shifts
 * the copy with every translation.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min
import com.miberen.mapapp.R

/**
 * Supports text with optional background shape and pointing arrow.
 */
@Suppress("unused")
abstract class AbstractCallout(ctx: Context, bgColor: Int, override var hAlign: TextOverlay.HorizontalAlign, override var vAlign: TextOverlay.VerticalAlign, textPadding: Float) : TextOverlay {

    /**
     * Choosing RoundedRect sets cornerRadius to half the dimension resource. Other styles keep the
     * current radius, so a radius set earlier also rounds the RectWithArrow path.
     */
    override var backgroundStyle: TextOverlay.ShapeType = TextOverlay.ShapeType.Rect
        set(value) {
            if (value == TextOverlay.ShapeType.RoundedRect) {
                cornerRadius = defaultCornerRadius / 2
            }

            field = value
        }
    /**
     * While true, translateBy mirrors each canvas translation onto trackedBounds; setTrackBounds
     * sets both fields together.
     */
    private var boundsTracking = false
    private var trackedBounds: RectF? = null
    override var cornerRadius: Float = 0f

    /**
     * buildArrowPath and draw treat these as half the width and height of bounds: bounds of 100 by
     * 40 only close into a rectangle with 50 and 20.
     */
    protected var arrowWidth = 0f
    protected var arrowHeight = 0f
    /**
     * Gap between anchor and callout: draw shifts by it along each non-centred axis, and
     * drawBackground uses it to size the arrow.
     */
    override var arrowLength = 0f

    // changing the padding lays out the current text again
    override var textPadding: Float = textPadding
        set(value) {
            field = value
            getText()?.let { layoutText(it) }
        }

    private val backgroundPaint = Paint().apply {
        isAntiAlias = true
        color = bgColor
        style = Paint.Style.FILL
    }
    private var outlinePaint: Paint? = null

    private val highlightPaint by lazy {
        Paint().apply {
            isAntiAlias = true
            strokeWidth = ctx.resources.getDimension(R.dimen.highlightStrokeWidth)
            style = Paint.Style.STROKE
            color = Color.GREEN
        }
    }
    private val defaultCornerRadius = ctx.resources.getDimension(R.dimen.calloutCornerRadius)
    private val allowOverflow = true
    /**
     * Scratch objects reused by every buildArrowPath call and created on first use.
     */
    private val shapePath: Path by lazy { Path() }
    private val arcRect: RectF by lazy { RectF() }
    private val matrix: Matrix by lazy { Matrix() }
    override val bounds = RectF()

    /**
     * Build an arrow shape.
     */
    private fun buildArrowPath(canvas: Canvas, arrowOffset: Float) {
        // Each side is added as a horizontal edge along the top. After each side, the whole path
        // rotates -90 degrees about the centre of bounds, bringing the right, then bottom, then
        // left side to the top. The fourth rotation restores the original orientation.
        val hasCorners = cornerRadius > 0
        val path = shapePath
        path.reset()

        val rotateOriginX = bounds.centerX()
        val rotateOriginY = bounds.centerY()
        matrix.reset()
        matrix.postRotate(-90f, rotateOriginX, rotateOriginY)

        var x = bounds.left
        var y = bounds.top

        // With corners the start moves right by cornerRadius, so the arc that ends the left side
        // joins the first straight segment.
        if (!hasCorners) {
            path.moveTo(x, y)
        } else {
            path.moveTo(x + cornerRadius, y)
        }

        // Top side; it carries the arrow when the callout is centred horizontally below the
        // anchor.
        path.addEdge(x, bounds.right, y, hAlign == TextOverlay.HorizontalAlign.CENTER && vAlign == TextOverlay.VerticalAlign.BOTTOM, arrowOffset, hasCorners, cornerRadius)

        // rotate the axes by 90 deg and repeat the same
        path.transform(matrix)
        // Right side in the rotated frame: it spans 2 x arrowHeight and lies arrowWidth above the
        // centre. It carries the arrow for a callout left of the anchor and vertically centred.
        path.addEdge(rotateOriginX - arrowHeight,
                rotateOriginX + arrowHeight,
                rotateOriginY - arrowWidth,
                vAlign == TextOverlay.VerticalAlign.CENTER && hAlign == TextOverlay.HorizontalAlign.LEFT,
                arrowOffset, hasCorners, cornerRadius)
        path.transform(matrix)
        path.addEdge(rotateOriginX - arrowWidth,
                rotateOriginX + arrowWidth,
                bounds.top,
                hAlign == TextOverlay.HorizontalAlign.CENTER && vAlign == TextOverlay.VerticalAlign.TOP,
                arrowOffset, hasCorners, cornerRadius)

        path.transform(matrix)
        path.addEdge(rotateOriginX - arrowHeight,
                rotateOriginX + arrowHeight,
                rotateOriginY - arrowWidth,
                vAlign == TextOverlay.VerticalAlign.CENTER && hAlign == TextOverlay.HorizontalAlign.RIGHT,
                arrowOffset, hasCorners, cornerRadius)
        path.transform(matrix)
        path.close()
    }

    /**
     * draw uses this for every translation; its rotate call goes straight to the canvas and does
     * not change trackedBounds.
     */
    private fun Canvas.translateBy(x: Float, y: Float) {
        translate(x, y)
        if (boundsTracking) {
            trackedBounds?.offset(x, y)
        }
    }

    /**
     * Appends one top edge from the pen towards xBorder at height y. The arrow is a triangle at
     * the midpoint whose half base and height both equal arrowOffset, pointing up, out of the
     * shape. With corners, an arc from 270 to 360 degrees ends the edge at (xBorder, y + radius).
     * For example, xBorder 100, y 0 and radius 8 give arc box (84, 0, 100, 16), running from (92,
     * 0) to (100, 8).
     */
    private fun Path.addEdge(
            x: Float,
            xBorder: Float,
            y: Float,
            showArrow: Boolean,
            arrowOffset: Float,
            hasCorners: Boolean,
            cornerRadius: Float) {
        var x = x
        var y = y

        if (!hasCorners && !showArrow) {
            lineTo(xBorder, y)
            return
        }

        if (showArrow) {
            // Example: x 0, xBorder 100, arrowOffset 6 give points (44, y), (50, y - 6), (56, y).
            x += (xBorder - x) / 2
            lineTo(x - arrowOffset, y)
            lineTo(x, y - arrowOffset)
            lineTo(x + arrowOffset, y)
        }

        if (hasCorners) {
            lineTo(xBorder - cornerRadius, y)
            val x1: Float = xBorder - 2f * cornerRadius
            val y1: Float = y
            val x2: Float = xBorder
            val y2: Float = y + 2f * cornerRadius

            arcRect.set(x1, y1, x2, y2)
            arcTo(arcRect, 270f, 90f, false)
            return
        }

        lineTo(xBorder, y)
    }

    private fun Canvas.drawBackground() {
        when (backgroundStyle) {
            TextOverlay.ShapeType.Rect -> {
                drawRect(bounds, backgroundPaint)
                outlinePaint?.let { paint ->
                    drawRect(bounds, paint)
                }
            }
            TextOverlay.ShapeType.RoundedRect -> {
                drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint)
                outlinePaint?.let { paint ->
                    drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
                }
            }
            TextOverlay.ShapeType.Circle -> {
                // The larger side is the diameter, so the circle encloses bounds: 100 by 40 gives
                // radius 50.
                val r = max(bounds.height(), bounds.width()) / 2
                val cx = bounds.centerX()
                val cy = bounds.centerY()
                drawCircle(cx, cy, r, backgroundPaint)

                outlinePaint?.let { paint ->
                    drawCircle(cx, cy, r, paint)
                }
            }
            TextOverlay.ShapeType.RectWithArrow -> {
                // The arrow is arrowLength capped by the corner radius resource and, when
                // vertically centred, by half the height: 20, 12 and height 16 give 8.
                val arrow = min(arrowLength, defaultCornerRadius).let { a ->
                    if (vAlign == TextOverlay.VerticalAlign.CENTER) {
                        min(a, bounds.height() / 2f)
                    } else {
                        a
                    }
                }

                buildArrowPath(this, arrow)
                drawPath(shapePath, backgroundPaint)

                outlinePaint?.let { paint ->
                    drawPath(shapePath, paint)
                }
            }
            else -> {}
        }
    }

    override fun setTrackBounds(enabled: Boolean) {
        trackedBounds = if (enabled) RectF() else null
        boundsTracking = enabled
    }

    abstract fun hasContent(): Boolean
    abstract fun layoutText(text: String)
    abstract fun drawContent(canvas: Canvas)

    fun setAlignment(hAlign: TextOverlay.HorizontalAlign, vAlign: TextOverlay.VerticalAlign) {
        this.hAlign = hAlign
        this.vAlign = vAlign
    }

    /**
     * The caller's Paint object itself is switched to STROKE.
     */
    fun setOutlinePaint(outlinePaint: Paint?) {
        outlinePaint?.style = Paint.Style.STROKE
        this.outlinePaint = outlinePaint
    }

    override fun draw(canvas: Canvas, minX: Float, minY: Float, rotationDeg: Float) {
        if (!hasContent()) {
            return
        }

        with(canvas) {
            // restore undoes all translations and the rotation, leaving the caller's canvas as it
            // was.
            save()

            trackedBounds?.let {
                if (boundsTracking) {
                    it.set(bounds)
                }
            }

            // Puts the top-left of bounds on the anchor (minX, minY); the next steps choose which
            // point of bounds ends up there instead.
            translateBy(minX - bounds.left, minY - bounds.top)

            // Example: bounds (0, 0, 100, 40), anchor (200, 300), vAlign TOP and hAlign CENTER
            // with arrowWidth 50. The callout lands at x 150..250, y 260..300, and the pivot (50,
            // 40) lands on (200, 300).
            val yRot = when (vAlign) {
                TextOverlay.VerticalAlign.BOTTOM -> bounds.top
                TextOverlay.VerticalAlign.TOP -> {
                    translateBy(0f, -bounds.height())
                    bounds.bottom
                }
                TextOverlay.VerticalAlign.CENTER -> {
                    translateBy(0f, -arrowHeight)
                    bounds.top + arrowHeight
                }
            }

            val xRot = when (hAlign) {
                TextOverlay.HorizontalAlign.RIGHT -> bounds.left
                TextOverlay.HorizontalAlign.LEFT -> {
                    translateBy(-bounds.width(), 0f)
                    bounds.right
                }
                TextOverlay.HorizontalAlign.CENTER -> {
                    translateBy(-arrowWidth, 0f)
                    bounds.left + arrowWidth
                }
            }

            // The pivot is the anchor, and the arrowLength shifts that follow run along the
            // rotated axes.
            rotate(rotationDeg, xRot, yRot)

            when (vAlign) {
                TextOverlay.VerticalAlign.BOTTOM -> translateBy(0f, arrowLength)
                TextOverlay.VerticalAlign.TOP -> translateBy(0f, -arrowLength)
                TextOverlay.VerticalAlign.CENTER -> {
                }
            }

            when (hAlign) {
                TextOverlay.HorizontalAlign.RIGHT -> translateBy(arrowLength, 0f)
                TextOverlay.HorizontalAlign.LEFT -> translateBy(-arrowLength, 0f)
                TextOverlay.HorizontalAlign.CENTER -> {
                }
            }

            // Background first so the content paints over it.
            drawBackground()
            drawContent(this)

            restore()
        }
    }
}
