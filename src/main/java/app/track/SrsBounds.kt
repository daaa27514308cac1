/*
 * Holds rectangle bounds as lower and upper X and Y values together with an integer srsEPSG code.
 * Bounds can be filled from a BoundingBox and turned into semicolon text that parse reads back.
 * Equality and hashing cover all five values.
 */
package app.track

import app.geo.AppLog
import org.apache.commons.lang3.builder.HashCodeBuilder

class SrsBounds(
    var lowerX: Double,
    var lowerY: Double,
    var upperX: Double,
    var upperY: Double,
    private var srsEPSG: Int
) {

    constructor() : this(0.0, 0.0, 0.0, 0.0, -1)

    /**
     * Takes max minus min, so swapped lower and upper values still give a non-negative size.
     */
    val width: Double
        get() = Math.max(upperX, lowerX) - Math.min(upperX, lowerX)

    val height: Double
        get() = Math.max(lowerY, upperY) - Math.min(lowerY, upperY)


    override fun equals(other: Any?): Boolean {
        return if (other is SrsBounds) {
            srsEPSG == other.srsEPSG && lowerX == other.lowerX && lowerY == other.lowerY && upperX == other.upperX && upperY == other.upperY
        } else {
            false
        }
    }

    /**
     * Overwrites this object in place and returns it, with west and east as X, south and north as
     * Y, and the code set to 4326.
     */
    fun fromBoundingBox(bbox: BoundingBox): SrsBounds {
        srsEPSG = 4326
        this.lowerX = bbox.west
        this.upperX = bbox.east
        this.upperY = bbox.north
        this.lowerY = bbox.south
        return this
    }

    override fun hashCode(): Int {
        val hcb = HashCodeBuilder()
        hcb.append(lowerX)
        hcb.append(lowerY)
        hcb.append(upperX)
        hcb.append(upperY)
        hcb.append(srsEPSG)
        return hcb.toHashCode()
    }

    fun toSrsString(): String {
        // Field order is code;lowerX;upperY;upperX;lowerY. parse reads indices 2 and 4 back in
        // that same crossed order.
        return "" + srsEPSG + ";" + lowerX + ";" + upperY + ";" + upperX + ";" + lowerY
    }

    var bbox: BoundingBox? = null

    companion object PARSER {
        /**
         * Fewer than five fields throws IllegalArgumentException. A non-numeric field is logged
         * and the method returns null instead of throwing.
         */
        fun parse(ps: String): SrsBounds? {
            val parts = ps.split(";")
            if (parts.size < 5) {
                throw IllegalArgumentException()
            } else {
                return try {
                    val srsEPSG = parts[0].toInt()
                    val lowerX = parts[1].toDouble()
                    val lowerY = parts[4].toDouble()
                    val upperX = parts[3].toDouble()
                    val upperY = parts[2].toDouble()
                    SrsBounds(lowerX, lowerY, upperX, upperY, srsEPSG)
                } catch (e: NumberFormatException) {
                    AppLog.logErrorTag(e)
                    null
                }
            }
        }
    }
}
