/*
 * A mutable pair of longs that compares by value. Equal x and y make two points equal, with
 * matching hash codes.
 */
package app.track

class LongPoint(
    var x: Long = 0,
    var y: Long = 0
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LongPoint) return false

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
        return "APointL(x=$x, y=$y)"
    }

}
