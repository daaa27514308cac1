package app.geo2

import android.content.Context
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * A [RadiusDrawConfig] using light colors.
 *
 * @param ctx a Context
 */
class LightStyle(ctx: Context) : RadiusDrawConfig(
    ctx,
    paintContour = PaintStyle.createStrokePaint(
        ctx,
        ContextCompat.getColor(ctx, R.color.shape_contour)
    ),
    paintContourHighlighted = PaintStyle.createStrokePaint(
        ctx,ContextCompat.getColor(ctx,R.color.shape_highlight)
    ),
    paintFill = PaintStyle.createFillPaint(ContextCompat.getColor(ctx, R.color.shape_fill)),
    strokeWidth = ctx.resources.getDimension(R.dimen.stroke_width_highlight)
)
