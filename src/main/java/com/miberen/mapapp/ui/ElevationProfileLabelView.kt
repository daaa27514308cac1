/*
 * A label view whose value part is an ElevationProfileView recolored to match the label.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.miberen.mapapp.views.AbstractCLabel

class ElevationProfileLabelView(context: Context, attrs: AttributeSet?): AbstractCLabel<ElevationProfileView, ImageView>(context, attrs, false) {

    override fun createValueView(ctx: Context, attrs: AttributeSet?): ElevationProfileView {
        // The profile's avRes paints take the label's value and text colors, and its labels are
        // switched off.
        return ElevationProfileView(ctx, attrs).apply {
            avRes.apply {
                textPaint.color = this@ElevationProfileLabelView.valueColor
                linePaint.color = this@ElevationProfileLabelView.labelTextColor
                dashedPaint.color = this@ElevationProfileLabelView.labelTextColor
                labelPaint.color = this@ElevationProfileLabelView.labelTextColor
                labelsEnabled = false
            }
        }
    }

    override fun createBottomLeftIconView(ctx: Context, attrs: AttributeSet?, colorArgb: Int) = createIconView(ctx, attrs, colorArgb)

    /**
     * Base state is copied first; the profile view is copied only when other is the same type.
     */
    override fun copyFrom(other: View) {
        super.copyFrom(other)

        if(other is ElevationProfileLabelView) {
            valueView.copyFrom(other.valueView)
        }
    }
}
