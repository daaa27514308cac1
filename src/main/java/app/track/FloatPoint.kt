/*
 * A mutable pair of floats that compares by value. setXY and copyFrom write in place and return
 * the same point, so calls can be chained.
 */
package app.track

class FloatPoint(
    var x: Float = 0f,
    var y: Float = 0f
) {

    /**
     * Copies the other point's values; later changes to either point do not affect the other.
     */
    constructor(
        other: FloatPoint
    ) : this(other.x, other.y)

    /**
     * copyFrom goes through this method, so both share the same write path.
     */
    fun setXY(
        x: Float,
        y: Float
    ): FloatPoint {
        this.x = x
        this.y = y
        return this
    }

    fun copyFrom(pointF: FloatPoint): FloatPoint {
        return setXY(pointF.x, pointF.y)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FloatPoint) return false

        if (x != other.x) return false
        if (y != other.y) return false

        return true
    }

    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        return result
    }

    override fun toString(): String {
        return "APointF(x=$x, y=$y)"
    }

}
