package app.track

import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * A simple 2 dimensional vector.
 */
class Vector2 {

    /**
     * The X ordinate
     */
    var x = 0.0
        private set

    /**
     * The Y ordinate
     */
    var y = 0.0
        private set

    /**
     * Get the bearing towards the vector's ordinate.
     */
    val bearing: Float
        get() {
            // atan2 yields -180..180 degrees, measured from the +x axis toward +y.
            var rval = Math.toDegrees(atan2(y, x)).toFloat()
            // Shifts negatives into 0..360; (0, -1) gives -90, returned as 270.
            if (rval < 0) {
                rval += 360f
            }
            return rval
        }

    /**
     * Get the vector's length.
     *
     * ||v||
     */
    val length: Double
        get() = sqrt(x * x + y * y)

    /**
     * This will return a unit vector of this vector aka normalize.
     */
    fun normalize(): Vector2 {
        val length = length
        // A zero vector is returned unchanged; dividing would give NaN.
        if (length != 0.0) {
            x /= length
            y /= length
        }

        return this
    }

    /**
     * Set the vector's ordinates
     *
     * @param x The X ordinate.
     * @param y The Y ordinate.
     * @return The Vector2. So you can chain statements.
     */
    fun set(x: Float, y: Float): Vector2 {
        // Floats are widened to Double, keeping only float precision.
        this.x = x.toDouble()
        this.y = y.toDouble()
        return this
    }

    /**
     * Subtract this vector by passed vector.
     *
     * @param other The vector to subtract from this vector.
     */
    fun subtract(other: Vector2): Vector2 {
        // Mutates and returns this vector; other stays unchanged.
        this.x -= other.x
        this.y -= other.y
        return this
    }

    /**
     * Scaling operation
     *
     * @param scalar Scalar.
     */
    fun scale(scalar: Double): Vector2 {
        this.x *= scalar
        this.y *= scalar
        return this
    }
}
