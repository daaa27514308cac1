package com.miberen.mapapp.views

import android.view.View

/**
 * A data view whose shown state can be copied from another view of its kind, so that an enlarged
 * copy of a trip-computer field shows the same values at once.
 */
interface ClonableView {

    /** Copies the shown values and styling of [other] into this view. */
    fun copyFrom(other: View)
}
