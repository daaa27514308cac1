/*
 * A mutable pair of doubles that compares by value. Equal x and y make two points equal, with
 * matching hash codes.
 */
package app.track

class DoublePoint(
    var x: Double = 0.0,
    var y: Double = 0.0
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DoublePoint) return false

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
        return "APointD(x=$x, y=$y)"
    }

}
