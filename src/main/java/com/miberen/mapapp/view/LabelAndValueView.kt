package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.widget.LinearLayout
import android.widget.TextView
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.R.style as StyleRes
import com.miberen.mapapp.R.styleable as StyleableRes

/**
 * A view to display a label and a value in two different text views.
 */
class LabelAndValueView(ctx: Context, attr: AttributeSet?) : LinearLayout(ctx, attr) {

    private var padding: Int
    private val labelTV: TextView
    private val valueTV: TextView

    init {
        // The default padding can be overridden by the padding attribute.
        padding = ctx.resources.getDimensionPixelSize(DimenRes.padding)
        var labelStyle = StyleRes.labelAndValueLabel
        var valueStyle = StyleRes.labelAndValueValue
        var txt: CharSequence? = null

        if (attr != null) {
            val a = context.obtainStyledAttributes(attr, StyleableRes.LabelAndValueView)
            labelStyle = a.getResourceId(StyleableRes.LabelAndValueView_labelStyle, labelStyle)
            valueStyle = a.getResourceId(StyleableRes.LabelAndValueView_valueStyle, valueStyle)

            txt = if (a.hasValue(StyleableRes.LabelAndValueView_labelText)) a.getText(StyleableRes.LabelAndValueView_labelText) else null
            padding = a.getDimensionPixelSize(StyleableRes.LabelAndValueView_padding, padding)
            a.recycle()
        }

        orientation = VERTICAL
        // The same padding is applied to all four sides. It replaces any padding the superclass
        // constructor applied from the XML attributes.
        setPadding(padding, padding, padding, padding)

        // Children are added in order, so the label is always shown above the value.
        labelTV = TextView(ContextThemeWrapper(ctx, labelStyle), null, labelStyle)
        addView(labelTV)


        valueTV = TextView(ContextThemeWrapper(ctx, valueStyle), null, valueStyle)
        addView(valueTV)

        // Only the label text comes from attributes. The value is set in code through
        // setValueText().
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
