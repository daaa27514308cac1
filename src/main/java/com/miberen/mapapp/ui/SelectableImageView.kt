/*
 * Stacks two children in the frame: the icon filling it and a centred check mark that stays hidden
 * until checked. setChecked keeps the checked flag, the check mark and the icon's opacity in step.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.ImageView
import com.miberen.mapapp.R

/**
 * The icon of a list row that also shows whether the row is selected: checked, the icon is dimmed
 * and a check mark is drawn over it.
 */
class SelectableImageView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    FrameLayout(ctx, attrs), Checkable, Selectable {

    /** The icon itself. */
    val imageView: ImageView = ImageView(ctx)

    private val checkMark: ImageView = ImageView(ctx)
    private var checked = false

    init {
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // The check mark is drawn on a filled oval of its own.
        checkMark.setImageResource(R.drawable.ic_done_white_24dp)
        checkMark.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xcc1565c0.toInt())
        }
        // It starts hidden to match checked starting as false.
        checkMark.visibility = View.GONE
        addView(checkMark, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        checkMark.visibility = if (checked) View.VISIBLE else View.GONE
        // A checked icon drops to 40% opacity so the check mark stands out.
        imageView.alpha = if (checked) 0.4f else 1f
        refreshDrawableState()
    }

    override fun isChecked(): Boolean = checked

    override fun toggle() {
        // Toggling goes through setChecked, so the check mark and the opacity follow the new state
        // too.
        setChecked(!checked)
    }

    /**
     * The image setters go to the inner icon and leave the check mark untouched.
     */
    fun setImageBitmap(bitmap: Bitmap?) {
        imageView.setImageBitmap(bitmap)
    }

    fun setImageResource(resId: Int) {
        imageView.setImageResource(resId)
    }

    fun setImageDrawable(drawable: Drawable?) {
        imageView.setImageDrawable(drawable)
    }
}
