package app.geo

import android.graphics.Matrix

/**
 * Interpolate between 2 matrices in a naive linear way.
 */
class MatrixInterpolator {

    private lateinit var srcValues: FloatArray
    private lateinit var dstValues: FloatArray
    private lateinit var deltas: FloatArray

    constructor()

    constructor(src: Matrix, dst: Matrix) {
        prepare(src, dst)
    }

    /**
     * f = 0 yields the source values and f = 1 the destination values. Calling this before prepare
     * throws, since the arrays are still unset. reuse needs at least 9 slots.
     */
    fun interpolate(f: Float, reuse: FloatArray) {
        for (i in deltas.indices) {
            reuse[i] = srcValues[i] + deltas[i] * f
        }
    }

    /**
     * Prepare to interpolate. The values are indexed like [android.graphics.Matrix.MSCALE_X] etc.
     */
    fun prepare(src: Matrix, dst: Matrix) {
        srcValues = FloatArray(9)
        src.getValues(srcValues)

        dstValues = FloatArray(9)
        dst.getValues(dstValues)

        // The per-slot differences are worked out once here, so each interpolate call costs one
        // multiply-add per value.
        deltas = FloatArray(9)
        for (i in deltas.indices) {
            deltas[i] = dstValues[i] - srcValues[i]
        }
    }
}
