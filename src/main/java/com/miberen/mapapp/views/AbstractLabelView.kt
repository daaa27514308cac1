/*
 * Label view that shows its value in a single-line, centred AdjustingTextView that is cut off with
 * an ellipsis at the end, with an optional unit text and, by default, no bottom-left icon. The
 * value comes from the CLabel styled attribute at construction and later from either setValue
 * overload. Both overloads avoid needless updates by caching the last value text and unit.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import app.geo.Measure
import com.miberen.mapapp.R

/**
 * Layout with a value text, a unit text and a icon.
 *
 */
abstract class AbstractLabelView<Q : View>(context: Context, attrs: AttributeSet?, withUnit: Boolean, withBottomLeftIcon: Boolean) :
    AbstractCLabel<AdjustingTextView, Q>(context, attrs, withUnit, withBottomLeftIcon) {

    override fun createValueView(ctx: Context, attrs: AttributeSet?): AdjustingTextView {
        val atv = AdjustingTextView(ctx, attrs)
        atv.text = valueText
        atv.ellipsize = TextUtils.TruncateAt.END
        atv.setSingleLine()
        atv.background = null
        atv.gravity = Gravity.CENTER
        atv.setTextColor(valueColor)
        return atv
    }

    fun setTypicalValueViewTextLength(i: Int) {
        valueView.setTypicalTextLenght(i)
    }

    override fun createBottomLeftIconView(ctx: Context, attrs: AttributeSet?, padding: Int): Q? {
        // Returning null means no bottom-left icon view is created; subclasses override this to
        // supply one.
        return null
    }

    private var valueText: String? = ""
    private var unit: Measure.MeasureUnit? = null

    init {
        attrs?.let { readStyledAttributes(it) }
    }

    private fun readStyledAttributes(attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.CLabel)
        valueText = ta.getString(R.styleable.CLabel_value)
        valueText?.let {
            valueView.text = it
        }
        ta.recycle()
    }

    fun setValue(value: String?) {
        if (value == null) return
        // A null value is ignored, and a string equal to the cached one is not set again, so
        // repeated calls with the same value leave the TextView untouched.
        if (value != valueText) {
            valueView.text = value
            valueText = value
        }
    }

    public override fun setValue(unitValue: Measure) {
        valueView.text = unitValue.getValue()
        // The unit text is reformatted only when a unit view exists and the unit object differs by
        // reference from the one last shown; the value text is always set.
        if (unitView != null && unit !== unitValue.getUnit()) {
            val uVal = unitValue.format(context)
            unitView!!.text = uVal
            unit = unitValue.getUnit()
        }
    }

    override fun copyFrom(other: View) {
        super.copyFrom(other)
        if (other is AbstractLabelView<*>) {
            valueView.text = other.valueView.text
            valueView.setTypicalTextLenght(other.valueView.typicalTextLength)
            valueView.typeface = other.valueView.typeface
            unit = other.unit
        }
    }

    /**
     * Starts at -100, so the first call with any other accuracy applies a colour.
     */
    private var lastAccuracyColor: Int = -100

    fun setValueTextColorForAccuracy(accuracy: Int) {
        if (accuracy != lastAccuracyColor) {
            valueView.setTextColor(DistanceLabel.getColorForAccuracyOr(accuracy, valueColor))
            lastAccuracyColor = accuracy
        }
    }
}
