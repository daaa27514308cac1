package com.miberen.mapapp

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.miberen.mapapp.views.AbstractCLabel
import com.miberen.mapapp.views.CCirculaProgressView
import com.miberen.mapapp.views.CLabelWithBottomLeftTextView
import com.miberen.mapapp.views.CompassRoseView
import com.miberen.mapapp.views.CompassView
import com.miberen.mapapp.views.MultilineCLabel
import com.miberen.mapapp.views.SpeedometerView

/**
 * Creates the view of a data field by its field type: a C-label for plain values, a multi-line
 * C-label for coordinates, and C-labels around a compass, a compass rose, a speedometer or a
 * progress ring. Each view comes from a layout that adds the overflow button (bt_more) and the
 * action zone of the enlarged popup.
 */
class ViewFactory(private val inflater: LayoutInflater) {

    private fun isCoordinateType(type: Int) = when (type) {
        16, 23, 40, 41, 52, 2193, 2263, 3006, 3347, 3348, 4283, 25830, 25831, 25832, 27700, 28992, 100000 -> true
        else -> false
    }

    fun getViewClass(type: Int): Class<out View> = when {
        type == 18 -> CompassCLabel::class.java
        type == 19 -> CompassRoseCLabel::class.java
        type == 22 -> SpeedometerCLabel::class.java
        type == 55 -> CCirculaProgressView::class.java
        isCoordinateType(type) -> MultilineCLabel::class.java
        else -> CLabelWithBottomLeftTextView::class.java
    }

    fun createView(ctx: Context, type: Int): View {
        val layout = when (getViewClass(type)) {
            CompassCLabel::class.java -> R.layout.field_compass
            CompassRoseCLabel::class.java -> R.layout.field_compass_rose
            SpeedometerCLabel::class.java -> R.layout.field_speedometer
            CCirculaProgressView::class.java -> R.layout.field_progress
            MultilineCLabel::class.java -> R.layout.field_multiline
            else -> R.layout.field_clabel
        }
        return inflater.cloneInContext(ctx).inflate(layout, null, false)
    }

    /**
     * 0: the value may wrap over several lines; 1: one line, shortened in the middle.
     */
    fun getTextMode(type: Int): Int = if (isCoordinateType(type)) 0 else 1
}

/**
 * A C-label around a [CompassView].
 */
class CompassCLabel(ctx: Context, attrs: AttributeSet?) : AbstractCLabel<CompassView, View>(ctx, attrs, true, false) {
    override fun createValueView(ctx: Context, attrs: AttributeSet?) = CompassView(ctx, null)
    override fun createBottomLeftIconView(ctx: Context, attrs: AttributeSet?, innerMargin: Int): View? = null
}

/**
 * A C-label around a [CompassRoseView].
 */
class CompassRoseCLabel(ctx: Context, attrs: AttributeSet?) : AbstractCLabel<CompassRoseView, View>(ctx, attrs, true, false) {
    override fun createValueView(ctx: Context, attrs: AttributeSet?) = CompassRoseView(ctx, null)
    override fun createBottomLeftIconView(ctx: Context, attrs: AttributeSet?, innerMargin: Int): View? = null
}

/**
 * A C-label around a [SpeedometerView].
 */
class SpeedometerCLabel(ctx: Context, attrs: AttributeSet?) : AbstractCLabel<SpeedometerView, View>(ctx, attrs, false, false) {
    override fun createValueView(ctx: Context, attrs: AttributeSet?) = SpeedometerView(ctx, null)
    override fun createBottomLeftIconView(ctx: Context, attrs: AttributeSet?, innerMargin: Int): View? = null
}
