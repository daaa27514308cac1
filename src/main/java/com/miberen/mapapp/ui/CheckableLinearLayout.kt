/*
 * A LinearLayout that keeps its own checked flag and exposes it as a drawable state for selectors.
 * On each change it mirrors the flag to an optional CompoundButton and notifies a listener.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.CompoundButton
import android.widget.LinearLayout

class CheckableLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), Checkable {

    private var checked = false

    var onCheckedChangedListener: OnCheckedChangedListener? = null

    var checker: CompoundButton? = null

    override fun isChecked(): Boolean {
        return checked
    }

    /**
     * Asks for one extra slot so the checked state can be merged into the array.
     */
    public override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked)
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        return drawableState
    }

    override fun setChecked(value: Boolean) {
        // Setting the current value again does nothing, so the checker and the listener are called
        // only on a real change.
        if (checked != value) {
            checked = value
            refreshDrawableState()
            checker?.isChecked = value
            onCheckedChangedListener?.onCheckedChanged(value)
        }
    }

    override fun toggle() {
        isChecked = !checked
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }

    interface OnCheckedChangedListener {
        fun onCheckedChanged(value: Boolean)
    }
}
