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
	val radius: Float
) : PaintStyle(
	ctx,
	paintContour,
	paintContourHighlighted,
	paintFill
)
