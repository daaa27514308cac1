/*
 * Custom view that previews a map line style over a checkerboard background. onDraw first paints
 * the checkerboard at the size recorded in onSizeChanged. It then either lets the assigned overlay
 * draw itself or, when there is no overlay, strokes a zig-zag path with linePaint. The color and
 * width of that paint are set through previewLineColor and previewLineWidth. The companion's
 * drawCheckerboard can be used on any canvas with its own colors and square size.
 */
package com.miberen.mapapp.prefs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.miberen.mapapp.R
import kotlin.math.min
import app.overlay.MapOverlay

class StylePreviewView(ctx: Context, attr: AttributeSet?) : View(ctx, attr) {

    private var previewWidth: Int = 0
    private var previewHeight: Int = 0

    private val linePaint = Paint().apply {
        isAntiAlias = true
        strokeJoin = Paint.Join.ROUND
        style = Paint.Style.STROKE
    }

    internal var overlay: MapOverlay? = null

    internal var previewLineColor: Int
        get() {
            return linePaint.color
        }
        set(c) {
            linePaint.color = c
        }

    internal var previewLineWidth: Float
        get() {
            return linePaint.strokeWidth
        }
        set(lw) {
            linePaint.strokeWidth = lw
        }

    private val linePath = Path()
    /**
     * Distance from the view's corners at which the default preview line starts and ends.
     */
    private var lineInset = this.resources.getDimension(R.dimen.style_preview_line_inset)
    private val squareSize = this.resources.getDimensionPixelSize(R.dimen.style_preview_square_size)

    companion object {
        val lightSquareColor = Color.parseColor("#ffdddddd")
        val darkSquareColor = Color.parseColor("#ff222222")
        // Template for all instances; each call copies it and sets the copy's color before drawing.
        private val squarePaint = Paint().apply {
            style = Paint.Style.FILL
        }

        /**
         * Draw a checkerboard pattern.
         */
        fun drawCheckerboard(
            c: Canvas,
            width: Int,
            height: Int,
            squareSize: Int,
            c0: Int = lightSquareColor,
            c1: Int = darkSquareColor
        ) {
            // Works on a copy so that setting colors here never changes the shared template.
            val squarePaint = Paint(squarePaint)
            squarePaint.color = c0
            val widthF = width.toFloat()
            val heightF = height.toFloat()
            // The whole area is filled with c0 first; afterwards only every other square is
            // painted with c1.
            c.drawRect(0f, 0f, widthF, heightF, squarePaint)

            val squareSizeF = squareSize.toFloat()
            // One extra column and row cover a partial square at the edge; for example, width 100
            // with size 30 gives 3+1 = 4 columns, and the last one spans 90 to 120.
            val squareWidthCount = (widthF / squareSizeF).toInt() + 1
            val squareHeightCount = (heightF / squareSizeF).toInt() + 1

            squarePaint.color = c1

            var ix: Int

            // every row starts with the other color than the row before
            var colorState = 0
            // ix starts at the row's parity, so row 0 paints columns 0, 2, 4 and row 1 paints
            // columns 1, 3, 5, which alternates the squares.
            for (iy in 0 until squareHeightCount) {
                ix = colorState
                colorState = colorState xor 1
                for (iz in 0 until squareWidthCount) {
                    if (ix++ % 2 == 0) {
                        c.drawRect(
                            (iz * squareSize).toFloat(), (iy * squareSize).toFloat(),
                            (iz * squareSize).toFloat() + squareSizeF, (iy * squareSize).toFloat() + squareSizeF, squarePaint
                        )
                    }
                }
            }

        }
    }

    private fun drawBackground(canvas: Canvas) {
        drawCheckerboard(canvas, previewWidth, previewHeight, squareSize)
    }

    private fun drawLine(canvas: Canvas, width: Int, height: Int) {
        linePath.reset()

        val wF = width.toFloat()
        val wF2 = wF / 2f
        val hF = height.toFloat()
        val hF2 = hF / 2f
        // A quarter of the shorter side; for a 200x100 view this gives 25, so the middle segment
        // runs from (75,25) to (125,75).
        val maxDist = min(width, height) / 4f

        // The line runs from the bottom-left inset corner, through points above-left and
        // below-right of the centre, to the top-right inset corner.
        linePath.moveTo(lineInset, hF - lineInset)
        linePath.lineTo(wF2 - maxDist, hF2 - maxDist)
        linePath.lineTo(wF2 + maxDist, hF2 + maxDist)
        linePath.lineTo(wF - lineInset, lineInset)
        canvas.drawPath(linePath, linePaint)
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawBackground(canvas)
        val o = overlay
        // An assigned overlay replaces the default line, so linePaint settings do not affect what
        // is drawn then.
        if (null != o) {
            o.drawOverlay(canvas)
        } else {
            drawLine(canvas, previewWidth, previewHeight)
        }
    }

    /**
     * Stores the size used by drawBackground and drawLine; both values are 0 until the first
     * layout.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        previewWidth = w
        previewHeight = h
    }

}
