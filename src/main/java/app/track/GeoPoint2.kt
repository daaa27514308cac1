package app.track

/**
 * Extended GeoPoint incl. time and some validation.
 */
interface GeoPoint2 {

    /**
     * The only mutable member; elevation code reads it as Double.
     */
    var altitude: Float

    val time: Long

    val isValid: Boolean

    val isFixed: Boolean

    val latitude: Double

    val longitude: Double
}
