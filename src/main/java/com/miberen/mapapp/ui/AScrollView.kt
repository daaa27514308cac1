/*
 * Makes a ScrollView whose touch interception can be fixed from XML: when the interceptTouch
 * attribute is present, onInterceptTouchEvent always returns its value; otherwise ScrollView
 * decides as usual.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView
import com.miberen.mapapp.R

class AScrollView(ctx: Context, attrs: AttributeSet?) : ScrollView(ctx, attrs) {
    private var interceptTouch: Boolean = false
    /**
     * Tells a missing attribute apart from one explicitly set to false.
     */
    private var interceptTouchSet: Boolean = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (interceptTouchSet) interceptTouch
        else super.onInterceptTouchEvent(ev)
    }

    init {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AScrollView)
            if (typedArray.hasValue(R.styleable.AScrollView_interceptTouch)) {
                interceptTouch = typedArray.getBoolean(R.styleable.AScrollView_interceptTouch, false)
                interceptTouchSet = true
            }
            typedArray.recycle()
        }
    }
}
