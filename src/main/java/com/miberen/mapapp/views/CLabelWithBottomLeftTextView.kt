package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * A C-Label with a bold text in its bottom left corner beside the value, label and unit.
 */
open class CLabelWithBottomLeftTextView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    AbstractLabelView<TextView>(ctx, attrs, true, true) {

    override fun createBottomLeftIconView(ctx: Context, attrs: AttributeSet?, padding: Int): TextView? {
        return createBoldTextView(ctx, attrs, padding)
    }
}
