/*
 * Builds a horizontal row with a single-line label and a value, each ellipsized at its end. Both
 * TextViews are created in code from style resources that XML attributes can replace. The spacing
 * attribute is split evenly between the label's end margin and the value's start margin, and
 * alignEnd flips which edge each text keeps to. The value's colour is captured after styling so
 * that setWarning can switch between a warning colour and that default.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * A view to display a label and a value.
 */
class InlineLabelAndValueView(ctx: Context, attr: AttributeSet?) : LinearLayout(ctx, attr) {

    private var spacing = 0f
    private val labelTV: TextView
    private val valueTV: TextView
    private var alignEnd = false

    private val valueDefaultColor: Int

    private var warning = false

    init {
        var labelStyle = R.style.inlineLabel
        var valueStyle = R.style.inlineValue
        var txt: CharSequence? = null

        if (attr != null) {
            val a = context.obtainStyledAttributes(attr, R.styleable.InlineLabelAndValueView)
            // getResourceId falls back to the default style when the attribute is missing.
            labelStyle = a.getResourceId(R.styleable.InlineLabelAndValueView_inlineLabelStyle, labelStyle)
            valueStyle = a.getResourceId(R.styleable.InlineLabelAndValueView_inlineValueStyle, valueStyle)

            txt = if (a.hasValue(R.styleable.InlineLabelAndValueView_inlineLabelText)) a.getText(R.styleable.InlineLabelAndValueView_inlineLabelText) else null
            if (a.hasValue(R.styleable.InlineLabelAndValueView_spacing)) {
                spacing = a.getDimension(R.styleable.InlineLabelAndValueView_spacing, 0f)
            }
            alignEnd = a.getBoolean(R.styleable.InlineLabelAndValueView_alignEnd, false)

            a.recycle()
        }

        orientation = HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // The style is passed both as a theme overlay and as the default style resource, so its
        // attributes reach the TextView.
        labelTV = TextView(ContextThemeWrapper(ctx, labelStyle), null, labelStyle).apply {
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
        }
        val lpLabel = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = when (alignEnd) {
                true -> Gravity.END
                else -> Gravity.START
            }
            // With spacing 16 px, each margin is 8 px, which puts 16 px between the texts. The
            // integer conversion drops fractions, so 15 px gives 7 px on each side.
            marginEnd = (spacing / 2f).toInt()
        }
        addView(labelTV, lpLabel)


        valueTV = TextView(ContextThemeWrapper(ctx, valueStyle), null, valueStyle).apply {
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
            // If alignEnd is false, the value text keeps to the end edge of its box; if true, it
            // keeps to the start, next to the label. Gravity and textAlignment are set to match
            // each other.
            gravity = when (alignEnd) {
                true -> Gravity.START
                else -> Gravity.END
            }
            textAlignment = when (alignEnd) {
                true -> View.TEXT_ALIGNMENT_VIEW_START
                else -> View.TEXT_ALIGNMENT_VIEW_END
            }
        }
        // MATCH_PARENT lets the value take the width that remains after the label's wrap_content
        // width.
        val lpValue = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = (spacing / 2f).toInt()
        }
        addView(valueTV, lpValue)
        lpValue.gravity = when (alignEnd) {
            true -> Gravity.START
            else -> Gravity.END
        }

        // The placeholder texts appear only in the layout editor preview.
        if (isInEditMode) {
            labelTV.text = "Label"
            valueTV.text = "Value"
        }

        // This runs after the placeholders, so a label given in XML also shows in the editor.
        if (txt != null) {
            labelTV.text = txt
        }

        // The colour is read after the style is applied, so setWarning(false) restores the style's
        // colour.
        valueDefaultColor = valueTV.currentTextColor
    }

    var labelText: CharSequence
        get() = labelTV.text
        set(cs: CharSequence) {
            labelTV.text = cs
        }

    val valueText: CharSequence?
        get() = valueTV.text

    /**
     * getText returns a CharSequence, so any styled spans in the resource are kept.
     */
    fun setValueText(resId: Int) {
        setValueText(context.getText(resId))
    }

    fun setValueText(cs: CharSequence?) {
        valueTV.text = cs
    }

    /**
     * Changes the color of the value TextView to signal a warning/error.
     */
    fun setWarning(warn: Boolean) {
        if (warn) {
            valueTV.setTextColor(ContextCompat.getColor(context, R.color.warning))
        } else {
            valueTV.setTextColor(valueDefaultColor)
        }
        warning = warn
    }
}
