/*
 * Builds a RelativeLayout label with several children: a value view that fills the whole area, a
 * small caption pinned to the top, an optional unit at the bottom right, an optional icon button
 * at the top right and an optional subclass view at the bottom left. The constructor first reads
 * styled attributes into the text, unit, icon, color and size fields, then builds each child from
 * those fields, so the reading must come before any child is made. Subclasses supply the value
 * view and the bottom-left view through two factory methods called from this constructor. They can
 * reuse createIconView or createBoldTextView for the bottom-left view. copyFrom and setValue
 * update the children after construction.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import app.geo.Measure
import com.miberen.mapapp.R

/**
 * A generic C-Label which consists of a main value at its center, a small label top left and a small unit at the lower right.
 * Additionally can consist of another view in the bottom left corner.
 *
 */
abstract class AbstractCLabel<T : View, Q : View>(
        ctx: Context, attrs: AttributeSet?,
        withUnit: Boolean = true,
        withBottomLeftIcon: Boolean = false
) : RelativeLayout(ctx, attrs), ClonableView {

    var labelView: TextView
        protected set

    /**
     * Created by createValueView during construction and sized to match the parent, so the
     * caption, unit and icon are drawn over it.
     */
    var valueView: T
        protected set

    /**
     * Stays null when the label is built with withUnit false, so callers reach it with safe calls.
     */
    var unitView: TextView? = null
        protected set

    /**
     * Set only when withBottomLeftIcon is true and createBottomLeftIconView returns a view.
     */
    var bottomLeftIconView: Q? = null
        protected set

    protected var label: String? = null
    private var unitText: String? = null
    /**
     * Filled only by readStyledAttributes; with no attribute set it stays null and no icon button
     * is added.
     */
    private var iconDrawable: Drawable? = null

    @ColorInt
    protected var valueColor: Int = Color.WHITE

    @ColorInt
    protected var labelTextColor: Int = ContextCompat.getColor(ctx, R.color.clabel_label_text)

    /**
     * Pixel size shared by the caption and the unit text; a CLabel_labelTextSize attribute
     * replaces it.
     */
    private var labelSize: Float = resources.getDimension(R.dimen.clabel_label_text_size)

    init {
        // Must run before the children are built, because they take their text, color and size
        // from the fields this call overwrites.
        attrs?.let {
            readStyledAttributes(attrs)
        }

        val innerMargin = resources.getDimensionPixelSize(R.dimen.clabel_inner_margin)

        // Called from the base constructor, so an override can rely on base-class fields such as
        // valueColor but not on fields declared by its own class, which are not yet initialized.
        valueView = createValueView(ctx, attrs)
        addView(valueView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            addRule(CENTER_IN_PARENT)
        })

        labelView = TextView(ctx, attrs).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize)
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            typeface = Typeface.DEFAULT
            setTextColor(labelTextColor)
            label?.let { text = it }
            background = null
            setPadding(innerMargin, 0, 0, 0)
        }
        // No horizontal rule is added, so the caption sits at the top left.
        addView(labelView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE)
        })

        if (withUnit) {
            unitView = TextView(ctx, attrs).apply {
                unitText?.let { text = it }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize)
                isSingleLine = true
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(labelTextColor)
                background = null
                setPadding(0, 0, innerMargin, 0)
                gravity = Gravity.RIGHT or Gravity.BOTTOM
            }
            addView(unitView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
            })
        }

        // When attributes were given this is non-null unless the drawable lookup fails, because
        // readStyledAttributes falls back to the default icon.
        if (iconDrawable != null) {
            addView(ImageButton(ctx).apply {
                background = iconDrawable
                id = R.id.clabel_icon_button
                contentDescription = ctx.getString(R.string.clabel_icon_description)
            }, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
            })
        }

        if (withBottomLeftIcon) {
            val iconView = createBottomLeftIconView(ctx, attrs, innerMargin)
            if (iconView != null) {
                // Added with the view's own layout params, which is why createBottomLeftIconView
                // must set them.
                addView(iconView, iconView.layoutParams)
                bottomLeftIconView = iconView
            }
        }
    }

    private fun readStyledAttributes(attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.CLabel)

        // The hasValue guards keep the current value when an attribute is absent, so an unset
        // attribute does not clear the text.
        if (ta.hasValue(R.styleable.CLabel_label)) {
            label = ta.getString(R.styleable.CLabel_label)
        }
        if (ta.hasValue(R.styleable.CLabel_unit)) {
            unitText = ta.getString(R.styleable.CLabel_unit)
        }

        if (ta.hasValue(R.styleable.CLabel_icon)) {
            iconDrawable = ta.getDrawable(R.styleable.CLabel_icon)
        } else if(iconDrawable == null) {
            iconDrawable = ContextCompat.getDrawable(context, R.drawable.clabel_default_icon)
        }

        // The current field values serve as fallbacks, so absent attributes leave the defaults
        // from the field initializers.
        valueColor = ta.getColor(R.styleable.CLabel_valueColor, valueColor)
        labelTextColor = ta.getColor(R.styleable.CLabel_labelTextColor, labelTextColor)

        labelSize = ta.getDimension(R.styleable.CLabel_labelTextSize, labelSize)

        // The TypedArray must be recycled after the last read and must not be read afterwards.
        ta.recycle()
    }

    /**
     * Creates the view shown in the bottom left corner, or null for none.
     * The created view MUST set its LayoutParams because it will be added to the parent view as is.
     */
    protected abstract fun createBottomLeftIconView(ctx: Context, attrs: AttributeSet?, innerMargin: Int): Q?

    override fun copyFrom(other: View) {
        // Copies only the caption and unit text and their pixel sizes; the value view, colors and
        // icons are left as they are.
        if (other is AbstractCLabel<*,*>) {
            labelView.text = other.labelView.text
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, other.labelView.textSize)
            unitView?.text = other.unitView!!.text
            unitView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, other.unitView!!.textSize)
        }
    }

    protected fun createIconView(ctx: Context, attrs: AttributeSet?, innerMargin: Int): ImageView {
        val iconView = ImageView(ctx, attrs)
        iconView.background = null
        iconView.setPadding(innerMargin, 0, 0, 0)
        // Produces a square of dim by dim pixels pinned to the bottom-left corner, with params
        // already set so it can be returned from createBottomLeftIconView.
        val dim = iconView.resources.getDimensionPixelSize(R.dimen.clabel_icon_size)
        val rlp = LayoutParams(dim, dim).apply {
            addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
            addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
        }
        iconView.layoutParams = rlp
        return iconView
    }

    /**
     * Returns a single-line bold TextView pinned to the bottom left with wrap-content params
     * already set, so it can be returned from createBottomLeftIconView as is.
     */
    protected fun createBoldTextView(ctx: Context, attrs: AttributeSet?, innerMargin: Int): TextView {
        return TextView(ctx, attrs).apply {
            background = null
            setPadding(innerMargin, 0, 0, 0)
            isSingleLine = true
            typeface = Typeface.DEFAULT_BOLD

            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
            }
        }
    }

    /**
     * Create the view which displays the main value.
     *
     * @see valueView
     */
    protected abstract fun createValueView(ctx: Context, attrs: AttributeSet?): T

    /**
     * The base writes the formatted measure into the unit view only; with no unit view nothing
     * changes. Subclasses can override this to also fill the value view.
     */
    open fun setValue(unitValue: Measure) {
        unitView?.text = unitValue.format(context)
    }
}
