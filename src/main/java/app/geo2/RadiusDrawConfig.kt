package app.geo2

import android.content.Context
import android.graphics.Paint

/**
 * [PaintStyle] with a radius.
 *
 */
open class RadiusDrawConfig(
	ctx: Context,
	paintContour: Paint,
	paintContourHighlighted: Paint,
	paintFill: Paint,
	strokeWidth: Float
) : PaintStyle(
	ctx,
	paintContour,
	paintContourHighlighted,
	paintFill
) {
	/** The point circle's radius. */
	val radius: Float = strokeWidth

	/*
	 * The point paints: the fill is the hotspot, the contour the circle (highlighted when
	 * clickable).
	 */
	val hotSpotPaint: Paint? get() = paintFill
	val normalPaint: Paint get() = paintContour
	val highlightPaint: Paint get() = paintContourHighlighted
}
