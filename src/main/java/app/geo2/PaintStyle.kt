package app.geo2

import android.content.Context
import android.graphics.Paint
import com.miberen.mapapp.R

/**
 * Default styling for shapes.
 *
 * @param paintContour [Paint] for the contour
 * @param paintContourHighlighted [Paint] for the contour when highlighted
 * @param paintFill [Paint] for the fill
 */
open class PaintStyle(
    ctx: Context,
    val paintContour: Paint,
    val paintContourHighlighted: Paint,
    val paintFill: Paint?
) {

    /**
     * getDimension gives pixels for this device, read once at construction.
     */
    val contourWidth = ctx.resources.getDimension(R.dimen.contour_width)

    /**
     * Readable by anyone, but only this class can change it.
     */
    var visible: Boolean = true
        private set

    /*
     * The names the shapes read the paints and the visibility under.
     */
    val contourPaint: Paint get() = paintContour
    val contourHighlightedPaint: Paint get() = paintContourHighlighted
    val fillPaint: Paint? get() = paintFill
    val isVisible: Boolean get() = visible

    companion object {

        /**
         * Creates a paint object suitable for fill operations.
         *
         * @param color the color
         * @return a paint object
         */
        fun createFillPaint(color: Int): Paint = Paint().apply {
            isAntiAlias = true
            this@apply.color = color
            style = Paint.Style.FILL
        }

        /**
         * Creates a paint object suitable for stroke operations.
         *
         * @param ctx a Context
         * @param color the color
         * @param strokeWidth the strokeWidth
         * @param cap optional stroke cap
         * @return a paint object
         */
        fun createStrokePaint(
            ctx: Context,
            color: Int,
            strokeWidth: Float = ctx.resources.getDimension(R.dimen.stroke_width_default),
            cap: Paint.Cap? = null
        ): Paint = Paint().apply {
            isAntiAlias = true
            this@apply.color = color
            style = Paint.Style.STROKE
            this@apply.strokeWidth = strokeWidth
            // With no cap given, the Paint keeps its default cap (BUTT).
            if (cap != null) strokeCap = cap
        }
    }
}
