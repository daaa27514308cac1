package app.geo2

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * A [RadiusDrawConfig] using dark colors.
 *
 * @param ctx a Context
 */
class DarkStyle(ctx: Context) : RadiusDrawConfig(
    ctx,
    paintContour = PaintStyle.createStrokePaint(
        ctx,
        Color.parseColor("#cc333333")
    ),
    paintContourHighlighted = PaintStyle.createStrokePaint(
        ctx,
        ContextCompat.getColor(
            ctx,
            R.color.shape_highlight
        )
    ),
    paintFill = PaintStyle.createFillPaint(Color.parseColor("#cc333333")),
    strokeWidth = ctx.resources.getDimension(R.dimen.stroke_width_highlight)
)
