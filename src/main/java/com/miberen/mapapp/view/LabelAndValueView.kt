/*
 * Stacks a label above a value in a vertical LinearLayout, with equal padding on all four sides.
 * Both TextViews are built from style resources that XML attributes can override. The label can
 * come from XML or from labelText, while the value is set only through setValueText.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.widget.LinearLayout
import android.widget.TextView
import com.miberen.mapapp.R

/**
 * A view to display a label and a value in two different text views.
 */
class LabelAndValueView(ctx: Context, attr: AttributeSet?) : LinearLayout(ctx, attr) {

    private var padding: Int
    private val labelTV: TextView
    private val valueTV: TextView

    init {
        // The padding resource gives the default, which a padding attribute replaces when present;
        // getDimensionPixelSize yields whole pixels.
        padding = ctx.resources.getDimensionPixelSize(R.dimen.padding)
        var labelStyle = R.style.labelAndValueLabel
        var valueStyle = R.style.labelAndValueValue
        var txt: CharSequence? = null

        if (attr != null) {
            val a = context.obtainStyledAttributes(attr, R.styleable.LabelAndValueView)
            labelStyle = a.getResourceId(R.styleable.LabelAndValueView_labelStyle, labelStyle)
            valueStyle = a.getResourceId(R.styleable.LabelAndValueView_valueStyle, valueStyle)

            txt = if (a.hasValue(R.styleable.LabelAndValueView_labelText)) a.getText(R.styleable.LabelAndValueView_labelText) else null
            padding = a.getDimensionPixelSize(R.styleable.LabelAndValueView_padding, padding)
            a.recycle()
        }

        orientation = VERTICAL
        // This sets the same value on all four sides and replaces any padding applied from the
        // attributes passed to super.
        setPadding(padding, padding, padding, padding)

        // The style is passed both as a theme overlay and as the default style resource, so its
        // attributes reach the TextView.
        labelTV = TextView(ContextThemeWrapper(ctx, labelStyle), null, labelStyle)
        addView(labelTV)


        valueTV = TextView(ContextThemeWrapper(ctx, valueStyle), null, valueStyle)
        addView(valueTV)

        // The XML label text is applied only after both views are added; without it, the label's
        // text is left as the TextView sets it up.
        if (txt != null) {
            labelTV.text = txt
        }
    }

    var labelText: CharSequence
        get() = labelTV.text
        set(cs: CharSequence) {
            labelTV.text = cs
        }

    val valueText: CharSequence?
        get() = valueTV.text

    fun setValueText(cs: CharSequence?) {
        valueTV.text = cs
    }
}
