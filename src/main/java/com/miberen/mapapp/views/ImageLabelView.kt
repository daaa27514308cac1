/*
 * Label view with an ImageView icon at the bottom left beside the value and optional unit; it
 * passes true for the icon flag and supplies the icon from createIconView.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Display a image, a value and a unit.
 *
 */
open class ImageLabelView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, withUnit: Boolean = true)
    : AbstractLabelView<ImageView>(ctx, attrs, withUnit, true) {

    override fun createBottomLeftIconView(ctx: Context, attrs: AttributeSet?, padding: Int): ImageView? {
        return createIconView(ctx, attrs, padding)
    }
}
