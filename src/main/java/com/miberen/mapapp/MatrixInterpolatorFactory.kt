package com.miberen.mapapp

import app.geo.MatrixInterpolator

/**
 * Factory function to create a [MatrixInterpolator] instance.
 */
private object MatrixInterpolatorFactory: () -> MatrixInterpolator {
    /**
     * Returns a new MatrixInterpolator on every call; nothing is cached.
     */
    override fun invoke() = MatrixInterpolator()
}
