/*
 * Reads a Matrix into a reused nine-value buffer to report its scale.
 */
package app.geo

import android.graphics.Matrix
import android.graphics.Matrix.MSCALE_X
import android.graphics.Matrix.MSKEW_Y

import kotlin.math.sqrt

/**
 * Get the real "scale" of a [Matrix].
 */
class MatrixScale {

    companion object {}

    private val values = FloatArray(9)

    /**
     * Length of the mapped x unit vector, so rotation leaves it unchanged: scale 2 rotated 90
     * degrees gives MSCALE_X 0 and MSKEW_Y 2, hence 2.
     */
    fun getScale(m: Matrix): Float {
        m.getValues(values)
        val x = values[MSCALE_X].toDouble()
        val y = values[MSKEW_Y].toDouble()

        return sqrt(x * x + y * y).toFloat()
    }

    fun getScaleX(m: Matrix): Float {
        m.getValues(values)
        return values[MSCALE_X]
    }
}
