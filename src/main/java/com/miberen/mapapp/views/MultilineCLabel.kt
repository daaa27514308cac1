package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.miberen.mapapp.R

/**
 * A C-Label whose value view is inflated from a layout and drawn in the value color.
 */
class MultilineCLabel(context: Context, attrs: AttributeSet?) :
    CLabelWithBottomLeftTextView(context, attrs) {

    /**
     * Runs inside the AbstractCLabel constructor after styled attributes are read, so valueColor
     * already holds the styled color.
     */
    override fun createValueView(ctx: Context, attrs: AttributeSet?): AdjustingTextView {
        val textView = View.inflate(ctx, R.layout.multiline_value_view, null) as AdjustingTextView
        textView.setTextColor(valueColor)
        return textView
    }
}
