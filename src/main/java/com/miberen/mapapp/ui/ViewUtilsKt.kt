/*
 * Small view helpers that assign a displayed child or visibility only when the value differs, plus
 * a lookup of a theme color attribute.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.ViewFlipper
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

/**
 * An unchanged index is left alone, so no redundant switch of the displayed child happens.
 */
fun ViewFlipper.setDisplayedChildIfChanged(idx: Int) {
    if (this.displayedChild != idx) {
        displayedChild = idx
    }
}

fun View.setVisibilityIfChanged(visibility: Int) {
    if (this.visibility != visibility) {
        this.visibility = visibility
    }
}

/**
 * Resolves a color attribute
 */
@ColorInt
fun Context.resolveColorAttr(
    @AttrRes attrColor: Int,
    typedValue: TypedValue = TypedValue(),
    resolveRefs: Boolean = true
): Int {
    // A caller may pass its own TypedValue to reuse it across calls.
    theme.resolveAttribute(attrColor, typedValue, resolveRefs)
    return typedValue.data
}
