/*
 * Reads the app's default dimension resource as whole pixels for a context.
 */
package com.miberen.mapapp

import android.content.Context

/**
 * Resource dimension helper.
 */
object ResourceDimens {
    fun dimensionFor(ctx: Context) = ctx.resources.getDimensionPixelSize(R.dimen.defaultDimension)
}
