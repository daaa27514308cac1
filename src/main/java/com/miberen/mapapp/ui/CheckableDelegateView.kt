/*
 * A FrameLayout that passes isChecked, setChecked and toggle on to a descendant tagged "checker",
 * which must implement Checkable.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.FrameLayout

class CheckableDelegateView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), Checkable {

    /**
     * Looked up on first use and then cached; the child is made non-focusable and non-clickable so
     * that focus and clicks stay with this container.
     */
    private val checkable by lazy {
        val checker = findViewWithTag<View>("checker")
        checker.isFocusable = false
        checker.isClickable = false
        checker as Checkable
    }

    override fun isChecked(): Boolean {
        return checkable.isChecked()
    }

    override fun setChecked(checked: Boolean) {
        checkable.setChecked(checked)
    }

    override fun toggle() {
        checkable.toggle()
    }

    companion object {

    }
}
