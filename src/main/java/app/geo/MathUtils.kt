/*
 * Small numeric helpers for the geo code: snapping values to multiples of a step, finding the
 * decimal exponent, comparing signs, a modulo that returns non-negative results, wrapping angles
 * and rounding to decimal places. The two Long helpers check the SDK level at run time and fall
 * back to hand-written comparisons below Android N. The object holds no state.
 */
package app.geo

import android.os.Build

/**
 * Utility functions usually provided by the Kotlin standard lib, but
 * using different, or no, function calls to keep compatibility with
 * older Android versions.
 *
 */
object MathUtils {
    val instance get() = this

    fun abs(lval: Long): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Math.abs(lval)
        } else {
            if (lval < 0L) -lval else lval
        }
    }

    /**
     * A value already on a multiple of the step comes back unchanged; otherwise the quotient is
     * rounded up and multiplied back, e.g. 7 with step 5 gives ceil(1.4) = 2, so 10.
     */
    fun ceilToStep(inVal: Double, step: Double): Double {
        return if ((inVal % step) == 0.0) {
            inVal
        } else {
            Math.ceil(inVal / step).toInt() * step
        }
    }

    /**
     * Same scheme rounding down: 7 with step 5 gives floor(1.4) = 1, so 5.
     */
    fun floorToStep(inVal: Double, step: Double): Double {
        return if ((inVal % step) == 0.0) {
            inVal
        } else {
            Math.floor(inVal / step).toInt() * step
        }
    }

    /**
     * Gives the power of ten of the leading digit: 250 gives 2, 0.05 gives floor(-1.3) = -2. Zero
     * is handled first because log10(0) is negative infinity.
     */
    fun exponent(inVal: Double): Int {
        return if (inVal == 0.0) 0 else Math.floor(Math.log10(Math.abs(inVal))).toInt()
    }

    fun signsDiffer(first: Double, second: Double): Boolean {
        return first < 0 && second >= 0 || second < 0 && first >= 0
    }

    fun maxOf(a: Long, b: Long): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Math.max(a, b)
        } else {
            if (a > b) {
                a
            } else {
                b
            }
        }
    }

    /**
     * Positive values use %, e.g. 7 and 3 give 1. Zero and negative values add second repeatedly
     * until the result is non-negative, e.g. -7 and 3 step through -7, -4, -1 and stop at 2.
     */
    fun modPositive(first: Long, second: Int): Long {
        if (second == 0) return 0L

        return if (first > 0) first % second else generateSequence(first) { it + second }.first { it >= 0 }
    }

    /**
     * A negative value gets enough whole multiples added, e.g. -30 with 360 gives -30 + (0 + 1) *
     * 360 = 330.
     */
    fun Float.wrap(degrees: Int): Float {
        return if (this > degrees) {
            this % degrees
        } else if (this < 0) {
            this + ((-this).toInt() / degrees + 1) * degrees
        } else {
            this
        }
    }

    fun Int.wrap(degrees: Int): Int {
        return if (this > degrees) {
            this % degrees
        } else if (this < 0) {
            this + ((-this) / degrees + 1) * degrees
        } else {
            this
        }
    }

    fun wrapFloat(value: Float, degrees: Int): Float = value.wrap(degrees)

    fun wrapInt(value: Int, degrees: Int): Int = value.wrap(degrees)

    /**
     * Math.rint rounds halves to even: 3.14159 with 2 places gives rint(314.159) / 100 = 3.14.
     */
    fun roundDecimals(value: Double, decimalPlaces: Int): Double {
        val prec = Math.pow(10.0, decimalPlaces.toDouble())
        return Math.rint(value * prec) / prec
    }
}
