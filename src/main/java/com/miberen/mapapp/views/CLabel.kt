package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * A plain C-Label: a value at its center, a small label top left and, unless turned off, a small
 * unit at the lower right; nothing in the bottom left corner.
 */
open class CLabel @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, withUnit: Boolean = true) :
    AbstractLabelView<View>(ctx, attrs, withUnit, false)
