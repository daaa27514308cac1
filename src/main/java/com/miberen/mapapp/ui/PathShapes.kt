/*
 * Builds Android Path shapes for drawing: an arrow, a pin, a triangle, a diamond, and a dash stamp
 * wrapped in a PathDashPathEffect. Each public shape factory draws fixed coordinates around the
 * origin, then scalePath rescales it uniformly so that its larger bounding side equals the
 * requested size. The dash shape instead multiplies its coordinates by the factor directly.
 */
package com.miberen.mapapp.ui

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PathDashPathEffect
import android.graphics.RectF
import kotlin.math.max

/**
 * Helper collection of path shapes used for drawing.
 */
object PathShapes {

    // Scales the path so that its larger side matches the given size.
    private fun scalePath(path: Path, desiredSize: Float) {
        // A size of exactly 1 skips scaling, so the path keeps its raw coordinates rather than
        // being fitted to 1 unit.
        if (desiredSize == 1f) return
        val r = RectF()
        path.computeBounds(r, true)
        // The arrow spans 12 wide and 22 tall, so a size of 44 gives a scale of 2.
        val scale = desiredSize / max(r.width(), r.height())
        val matrix = Matrix().apply { postScale(scale, scale) }
        path.transform(matrix)
    }

    /**
     * The advance of 12 * scaleFactor equals the stamp's length along x, so stamps sit end to end
     * with no gap. ROTATE turns each stamp to follow the path's direction.
     */
    fun createDashEffect(scaleFactor: Float): PathDashPathEffect =
        PathDashPathEffect(createDashShape(scaleFactor), 12 * scaleFactor, 0f, PathDashPathEffect.Style.ROTATE)

    fun createArrow(scale: Float): Path {
        val path = Path()
        path.moveTo(-6f, -2f)
        path.lineTo(0f, -12f)
        path.lineTo(6f, -2f)
        path.lineTo(2f, -2f)
        path.lineTo(2f, 10f)
        path.lineTo(-2f, 10f)
        path.lineTo(-2f, -2f)
        path.close()
        scalePath(path, scale)
        return path
    }

    fun createPin(scale: Float): Path {
        val path = Path()
        path.moveTo(-6f, 11f)
        path.lineTo(0f, 22f)
        path.lineTo(6f, 11f)
        path.lineTo(1.8f, 12f)
        path.lineTo(1.8f, 4f)
        path.lineTo(-1.8f, 4f)
        path.lineTo(-1.8f, 12f)
        path.close()
        scalePath(path, scale)
        return path
    }

    fun createTriangle(scale: Float): Path {
        val path = Path()
        path.moveTo(-5f, 0f)
        path.lineTo(5f, 0f)
        path.lineTo(0f, 10f)
        path.lineTo(-5f, 0f)
        path.close()
        scalePath(path, scale)
        return path
    }

    fun createDiamond(scale: Float): Path {
        val path = Path()
        path.moveTo(-0.7f, -0.7f)
        path.lineTo(0f, -3f)
        path.lineTo(0.7f, -0.7f)
        path.lineTo(3f, 0f)
        path.lineTo(0.7f, 0.7f)
        path.lineTo(0f, 3f)
        path.lineTo(-0.7f, 0.7f)
        path.lineTo(-3f, 0f)
        path.close()
        scalePath(path, scale)
        return path
    }

    private fun createDashShape(strokeWidth: Float): Path {
        val p = Path()
        // The stamp spans 0 to 12 along x and -4 to 4 across, each multiplied by strokeWidth.
        p.moveTo(4 * strokeWidth, 0f)
        p.lineTo(0f, -4 * strokeWidth)
        p.lineTo(8 * strokeWidth, -4 * strokeWidth)
        p.lineTo(12 * strokeWidth, 0f)
        p.lineTo(8 * strokeWidth, 4 * strokeWidth)
        p.lineTo(0f, 4 * strokeWidth)
        p.close()
        return p
    }
}
