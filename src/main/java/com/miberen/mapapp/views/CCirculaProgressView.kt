package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * A C-Label whose value is a [CircularProgressView]: the progress ring with its label top left
 * and its unit (e.g. "%") at the lower right.
 */
class CCirculaProgressView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    AbstractCLabel<CircularProgressView, View>(ctx, attrs, true, false) {

    override fun createValueView(ctx: Context, attrs: AttributeSet?): CircularProgressView {
        return CircularProgressView(ctx, attrs)
    }

    override fun createBottomLeftIconView(ctx: Context, attrs: AttributeSet?, innerMargin: Int): View? = null

    override fun copyFrom(other: View) {
        super.copyFrom(other)
        if (other is CCirculaProgressView) {
            valueView.copyFrom(other.valueView)
        }
    }
}
