package app.geo

import kotlin.math.abs

/**
 * Represents a range of circular values.
 *
 * Example: To keep the value of a compas-transition in the range of [0..360[.
 */
class CircularRange private constructor(min: Float, max: Float) {
    /**
     * Defines a float as range from 0 up to the given max value.
     */
    constructor(max: Float) : this(0f, max) {}

    /**
     * min is always 0, so span equals max.
     */
    private var min = 0f
    private val max = max
    private val span = max - min
    private val center = min + span / 2f

    private fun forwardDistance(from: Float, to: Float): Float {
        return if (to > from) {
            max - to + from
        } else {
            abs(to - from)
        }
    }

    private fun backwardDistance(from: Float, to: Float): Float {
        return if (from > to) {
            abs(max - from + to)
        } else {
            to - from
        }
    }

    /**
     * Takes the distances between from and to in both directions (forward and backward) and returns
     * the normalized road considering the short way as the right one.
     *
     * Example: min = 0, max=360, from=350, to=10 -> forward distance=340, backward distance=20
     * Here the backward direction is the right way and therefore the method returns [-10, 10]
     *
     * @param from first normalized value.
     * @param to second normalized value.
     * @param currentSpan a float array with length >= 2 that will be used as return value if handed over. A new one is created if handed over value is null
     *
     * @see normalize
     */
    fun normalizeRange(from: Float, to: Float, currentSpan: FloatArray?): FloatArray {
        // A supplied array shorter than 2 is ignored and a new one returned, so callers must use
        // the return value.
        val range = if (currentSpan == null || currentSpan.size < 2) {
            FloatArray(2)
        } else {
            currentSpan
        }

        val nFrom = normalize(from)
        val nTo = normalize(to)

        // Distances use the raw from and to values, so both should already lie within [0, max].
        val forwardDist = forwardDistance(from, to)
        val backwardDist = backwardDistance(from, to)

        // Equal distances take the else branch.
        if (backwardDist < forwardDist) {
            if (from > to) {
                range[0] = nFrom - max
                range[1] = nTo
            } else {
                range[0] = nFrom
                range[1] = nTo
            }
        } else {
            if (to > from) {
                range[0] = nFrom
                // Example with max 360: from 10 to 350 gives [10, -10].
                range[1] = nTo - max
            } else {
                range[0] = nFrom
                range[1] = nTo
            }
        }

        return range
    }

    /**
     * Normalizes to the minimum and maximum.
     *
     * @param value Any value.
     * @return The normalized value.
     */
    fun normalize(value: Float): Float {
        return if (value >= min && value <= max) {
            value
        } else {
            // Kotlin's % keeps the dividend's sign, so with max 360, 400 becomes 40 but -30 stays
            // -30.
            value % max
        }
    }

    override fun toString(): String {
        return "$min - $max"
    }
}
