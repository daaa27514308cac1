package NumberRounder

import kotlin.math.roundToInt

/**
 * Rounding and logarithm helpers for the map's pixel and zoom arithmetic.
 */
object MathUtil {

    fun log2(value: Double): Double = kotlin.math.log2(value)

    /** Rounds half up to the nearest integer. */
    fun round(value: Double): Int = value.roundToInt()
}
