package app.geo2

import android.content.Context
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * A [PaintStyle] with a round-capped contour and no fill.
 *
 * @param ctx a Context
 */
class PolylineStyle(ctx: Context) : PaintStyle(
    ctx,
    paintContour = PaintStyle.createStrokePaint(
        ctx,
        ContextCompat.getColor(ctx, R.color.shape_fill),
        ctx.resources.getDimension(R.dimen.stroke_width_line),
        Paint.Cap.ROUND
    ),
    paintContourHighlighted = PaintStyle.createStrokePaint(
        ctx,
        ContextCompat.getColor(ctx, R.color.shape_highlight),
        ctx.resources.getDimension(R.dimen.stroke_width_highlight)
    ),
    paintFill = null
)
