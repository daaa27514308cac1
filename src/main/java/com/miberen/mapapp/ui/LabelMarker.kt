/*
 * Keeps an anchor point and a TextLabel aligned centred and BOTTOM to it; showLabel moves the
 * anchor and sets the text.
 */
package com.miberen.mapapp.ui

import android.content.Context
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

class LabelMarker(ctx: Context, var x: Float, var y: Float) {
    val item: TextLabel
    var labelOffset = 0f
    var labelVisible = false

    init {
        val res = ctx.resources

        val textPadding = res.getDimension(R.dimen.labelMarkerTextPadding)
        val radius = res.getDimension(R.dimen.smallSpacing)

        item = TextLabel(ctx, null, textPadding, ContextCompat.getColor(ctx, R.color.labelMarkerPrimary), ContextCompat.getColor(ctx, R.color.labelMarkerSecondary), TextOverlay.HorizontalAlign.CENTER, TextOverlay.VerticalAlign.BOTTOM, radius)

        labelOffset = res.getDimension(R.dimen.labelMarkerOffset)
        // The dimension becomes the arrow length; labelOffset then adds padding and radius, e.g.
        // 10 + 4 + 4 = 18.
        item.arrowLength = labelOffset

        labelOffset += textPadding + radius
    }

    fun showLabel(x: Float, y: Float, label: String) {
        this.x = x
        this.y = y
        // Nothing here sets labelVisible back to false.
        labelVisible = true
        item.setText(label)
    }
}
