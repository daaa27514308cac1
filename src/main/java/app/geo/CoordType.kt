/*
 * Describes one coordinate display choice: its format kind, the label that toString returns,
 * whether it is geographic, and a projection code that defaults to -1.
 */
package app.geo

import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder

class CoordType(val type: CoordFormat, val label: String, val isLatLon: Boolean, val proj4Type: Int = -1) {
    var extra: String? = null
    var index: Int = 0
    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false
        if (other === this) {
            return true
        }

        if (other !is CoordType)
            return false

        // Equality and the hash below use only format, isLatLon and proj4Type, so label, extra and
        // index are ignored; for example, two Proj4 types with code 2193 are equal even when their
        // labels differ.
        return EqualsBuilder().append(type, other.type).append(isLatLon, other.isLatLon).append(proj4Type, other.proj4Type).isEquals
    }

    override fun hashCode(): Int {
        return HashCodeBuilder().append(type).append(isLatLon).append(proj4Type).toHashCode()
    }

    override fun toString(): String {
        return label
    }

    enum class CoordFormat constructor(val code: Int) {
        LatLon(0),
        LatLonDegMin(1),
        LatLonDegMinSec(2),
        UTM(3),
        MGRS(4),
        Proj4(5),
        Generic(7),
        Plugin(8)

    }
}
