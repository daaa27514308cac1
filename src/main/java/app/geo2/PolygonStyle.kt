package app.geo2

import android.content.Context
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * A [PaintStyle] with contour and fill.
 *
 * @param ctx a Context
 */
class PolygonStyle(ctx: Context) : PaintStyle(
    ctx,
    paintContour = PaintStyle.createStrokePaint(
        ctx,
        ContextCompat.getColor(ctx, R.color.shape_contour)
    ),
    paintContourHighlighted = PaintStyle.createStrokePaint(
        ctx,
        ContextCompat.getColor(ctx, R.color.shape_highlight)
    ),
    paintFill = PaintStyle.createFillPaint(
        ContextCompat.getColor(ctx, R.color.shape_fill)
    )
)
