package com.miberen.mapapp

import android.graphics.Matrix

/**
 * Factory function to create a [Matrix] instance.
 */
private object MatrixSupplierAlt: () -> Matrix {
    /**
     * Returns a new identity Matrix on every call; nothing is shared.
     */
    override fun invoke() = Matrix()
}
